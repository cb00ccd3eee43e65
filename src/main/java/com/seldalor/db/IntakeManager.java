/*
 * Reads, saves and deletes medication intake rows in SQLite by wrapping each query in a select,
 * save or delete task. Each task's callbacks first work inside the task's database handle, then
 * report to the caller. Select methods turn each joined cursor row into an Intake, fill its
 * medication's amount type and user through findDependencies, and hand the list on. Saving an
 * intake removes its notification and stops the cron that returns; deleting one creates a
 * notification and starts a cron. Static helpers check whether an intake is already in a list and
 * whether its scheduled time has passed.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.ExpertApplication;
import com.seldalor.model.AmountType;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.DeleteDBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class IntakeManager extends DBManager<Intake> {

    private static final String CLASSTAG = IntakeManager.class.getSimpleName();

    /**
     * Joins each intake to its medication and keeps only rows whose medication belongs to the user
     * id bound to the single parameter; only intake columns are selected.
     */
    public static final String QUERY_FIND_ALL_BY_USER = "SELECT intake.* FROM intake INNER JOIN medication ON medication.medication_id = intake.intake_medication_id WHERE medication.medication_user_id=?";
    /**
     * Bound parameters, in order, are the intake date, the user id and the favorite flag as "1" or
     * "0". Rows whose intake_sync equals 2 are left out, and results are ordered by hour id.
     */
    private static final String QUERY_FIND_ALL_BY_DATE = "SELECT intake.*, medication.*, hour.* FROM intake INNER JOIN medication ON medication.medication_id = intake.intake_medication_id INNER JOIN hour ON hour.hour_id = intake.intake_hour_id WHERE intake.intake_date=? AND intake.intake_sync!=2 AND medication.medication_user_id=? AND medication.medication_favorite=? ORDER BY hour.hour_id";

    public IntakeManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public void deleteAll(DBDeleteAllCallbacks<Intake> callbacks) {

    }

    @Override
    public void find(String id, DBFindCallbacks<Intake> callbacks) {

    }

    /**
     * Runs QUERY_FIND_ALL_BY_DATE for one date value and favorite state, and delivers the matches
     * through callbacks. For example, user 7 with isFavorite true binds the user slot to "7" and
     * the flag slot to "1". The user must be non-null because its id is read at once.
     */
    public void findAllByDate(User user, long date, boolean isFavorite, final DBFindAllCallbacks<Intake> callbacks) {
        SelectDBTask selectDBTask = new SelectDBTask(getOpenHelper(), QUERY_FIND_ALL_BY_DATE, new String[]{Long.toString(date), Long.toString(user.id), isFavorite ? "1" : "0"}, new DBTask.DBTaskCallbacks<Cursor>() {
            // Rows are collected here during the transaction callback so that onCompletion can
            // hand on the same list; a new callback object, and so a new list, is made on each
            // call.
            private List<Intake> intakes = new ArrayList<Intake>();

            @Override
            public void onBeginTransaction(SQLiteDatabase database) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase database, Cursor data) {
                // moveToFirst returns false on an empty cursor, so the do-while runs only when at
                // least one row exists and never reads before the first row.
                if (data != null && data.moveToFirst()) {
                    do {
                        Intake intake = new Intake(data);
                        // Dependencies are looked up with the same open database handle the cursor
                        // came from, before the transaction callback returns.
                        findDependencies(database, intake.medication);
                        intakes.add(intake);
                    } while (data.moveToNext());
                }
            }

            @Override
            public void onCompletion(Cursor data) {
                // The dump of each intake is built only when debug logging is on; otherwise a
                // single line is logged for an empty result.
                if (intakes != null && !intakes.isEmpty()) {
                    if (Log.isDebugEnabled()) {
                        for (Intake intake : intakes) {
                            Log.d(CLASSTAG, "intake found: " + ObjectUtils.dump(intake));
                        }
                    }
                } else
                    Log.d(CLASSTAG, "intakes not found");

                // The list is passed even when it is empty, so callers receive a list rather than
                // null whether or not anything matched.
                if (callbacks != null) {
                    callbacks.dataFound(intakes);
                }
            }
        });
        selectDBTask.execute();
    }

    /**
     * Returns every intake whose intake_sync is not 0, across all users and dates, loading and
     * reporting it the same way findAllByDate does. No values are bound, so null is passed as the
     * argument array.
     */
    public void findAllToSync(final DBFindAllCallbacks<Intake> callbacks) {
        String QUERY_FIND_ALL_BY_TO_SYNC = "SELECT intake.*, medication.*, hour.* FROM intake INNER JOIN medication ON medication.medication_id = intake.intake_medication_id INNER JOIN hour ON hour.hour_id = intake.intake_hour_id WHERE intake.intake_sync!=0 ORDER BY hour.hour_id";
        SelectDBTask selectDBTask = new SelectDBTask(getOpenHelper(), QUERY_FIND_ALL_BY_TO_SYNC, null, new DBTask.DBTaskCallbacks<Cursor>() {
            private List<Intake> intakes = new ArrayList<Intake>();

            @Override
            public void onBeginTransaction(SQLiteDatabase database) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase database, Cursor data) {
                if (data != null && data.moveToFirst()) {
                    do {
                        Intake intake = new Intake(data);
                        findDependencies(database, intake.medication);
                        intakes.add(intake);
                    } while (data.moveToNext());
                }
            }

            @Override
            public void onCompletion(Cursor data) {
                if (intakes != null && !intakes.isEmpty()) {
                    if (Log.isDebugEnabled()) {
                        for (Intake intake : intakes) {
                            Log.d(CLASSTAG, "intake found: " + ObjectUtils.dump(intake));
                        }
                    }
                } else
                    Log.d(CLASSTAG, "intakes not found");

                if (callbacks != null) {
                    callbacks.dataFound(intakes);
                }
            }
        });
        selectDBTask.execute();
    }

    @Override
    public void findAll(final DBFindAllCallbacks<Intake> callbacks) {
        // Loads every intake joined to its medication and hour, with no filter or ordering; the
        // empty array means no bound arguments.
        String SQL_SELECT_ALL = "SELECT intake.*, medication.*, hour.* FROM intake INNER JOIN medication ON medication.medication_id = intake.intake_medication_id INNER JOIN hour ON hour.hour_id = intake.intake_hour_id";
        SelectDBTask selectDBTask = new SelectDBTask(getOpenHelper(), SQL_SELECT_ALL, new String[]{}, new DBTask.DBTaskCallbacks<Cursor>() {
            private List<Intake> intakes = new ArrayList<Intake>();

            @Override
            public void onBeginTransaction(SQLiteDatabase database) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase database, Cursor data) {
                if (data != null && data.moveToFirst()) {
                    do {
                        Intake intake = new Intake(data);
                        findDependencies(database, intake.medication);
                        intakes.add(intake);
                    } while (data.moveToNext());
                }
            }

            @Override
            public void onCompletion(Cursor data) {
                if (intakes != null && !intakes.isEmpty()) {
                    if (Log.isDebugEnabled()) {
                        for (Intake intake : intakes) {
                            Log.d(CLASSTAG, "intake found: " + ObjectUtils.dump(intake));
                        }
                    }
                } else
                    Log.d(CLASSTAG, "intakes not found");

                if (callbacks != null) {
                    callbacks.dataFound(intakes);
                }
            }
        });
        selectDBTask.execute();
    }

    @Override
    public void save(final Intake intake, final DBSaveCallbacks<Intake> callbacks) {
        // Passes the row values together with a where clause on medication id, hour id and date.
        // The intake's medication and hour must be non-null. The callbacks accept either a Long or
        // an Integer result from the task.
        SaveDBTask saveDBTask = new SaveDBTask(getOpenHelper(), "intake", intake.getContentValues(), "intake_medication_id=? AND intake_hour_id=? AND intake_date=?", new String[]{Long.toString(intake.medication.id), Long.toString(intake.hour.id), Long.toString(intake.date)}, new DBTask.DBTaskCallbacks<Object>() {
            // Set inside the transaction and read after it, so the cron to stop is known before
            // onCompletion needs it.
            Cron cronToRemove = null;

            @Override
            public void onBeginTransaction(SQLiteDatabase database) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase database, Object o) {
                // A Long result is stored as the intake's id before the intake is passed to
                // removeNotification.
                if (o instanceof Long) intake.id = (Long) o;
                // removeNotification runs for any result type, and the Cron it returns is kept for
                // onCompletion.
                cronToRemove = NotificationExpertManager.removeNotification(database, intake);
            }

            @Override
            public void onCompletion(Object o) {
                // Success means a positive value of either type; any other result type, including
                // null, counts as failure. For example, Long 12 gives true and Integer 0 gives
                // false.
                boolean operation = false;
                if (o instanceof Long) {
                    operation = ((Long) o).intValue() > 0;
                } else if (o instanceof Integer) {
                    operation = ((Integer) o).intValue() > 0;
                }

                if (operation) {
                    Log.d(CLASSTAG, "intake saved: " + ObjectUtils.dump(intake));
                    // Stop cron
                    Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                    if (context != null)
                        ExpertApplication.stopCron(context, (ExpertOpenHelper) getOpenHelper(), cronToRemove);

                    if (callbacks != null) {
                        callbacks.dataSaved(intake);
                    }
                } else {
                    Log.d(CLASSTAG, "intake NOT saved: " + ObjectUtils.dump(intake));
                    if (callbacks != null) {
                        // Failure is reported as dataSaved(null), so callers tell success from
                        // failure by checking for null.
                        callbacks.dataSaved(null);
                    }
                }
            }
        });
        saveDBTask.execute();
    }

    @Override
    public void delete(final Intake intake, final DBDeleteCallbacks<Intake> callbacks) {
        // Deletes by intake_id alone, so the intake must carry the id stored on it when it was
        // saved.
        DeleteDBTask deleteDBTask = new DeleteDBTask(getOpenHelper(), "intake", "intake_id=?", new String[]{Long.toString(intake.id)}, new DBTask.DBTaskCallbacks<Integer>() {
            Cron cronToCreate = null;

            @Override
            public void onBeginTransaction(SQLiteDatabase database) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase database, Integer data) {
                // A notification is created only when at least one row was removed, and only
                // inside the transaction; the returned Cron is kept for onCompletion.
                if (data > 0) {
                    cronToCreate = NotificationExpertManager.createNotification(database, intake);
                }
            }

            @Override
            public void onCompletion(Integer data) {
                if (data > 0) {
                    Log.d(CLASSTAG, "intake deleted: " + data + " " + intake.toString());
                    // Start cron
                    Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                    if (context != null)
                        ExpertApplication.startCron(context, (ExpertOpenHelper) getOpenHelper(), cronToCreate);

                    if (callbacks != null) {
                        callbacks.dataDeleted(intake);
                    }
                } else {
                    Log.d(CLASSTAG, "intake not deleted: " + data + " " + intake.toString());
                    if (callbacks != null) {
                        callbacks.dataDeleted(null);
                    }
                }
            }
        });
        deleteDBTask.execute();
    }

    /**
     * Replaces the medication's amount type and user with objects read from their own tables by
     * id; when a row isn't found, the existing object stays. The medication, its amountType and
     * its user must be non-null, since their ids are read first.
     */
    private void findDependencies(SQLiteDatabase database, Medication medication) {
        Cursor data = DBManager.select(database, "amount_type", "amount_type_id=?", new String[]{Long.toString(medication.amountType.id)});
        if (data != null && data.moveToFirst()) {
            medication.amountType = new AmountType(data);
        }
        // Each cursor is closed before the variable is reused for the next query.
        if (data != null) data.close();

        data = DBManager.select(database, "user", "user_id=?", new String[]{Long.toString(medication.user.id)});
        if (data != null && data.moveToFirst()) {
            medication.user = new User(data);
        }
        if (data != null) data.close();
    }

    /**
     * Matches on medication id and hour id only, ignoring date and intake id. A null or empty list
     * gives false.
     */
    public static boolean existIntake(Intake intake, List<Intake> intakes) {
        if (intakes == null  || intakes.isEmpty()) return false;

        for (Intake i : intakes) {
            if (i.medication.id == intake.medication.id && i.hour.id == intake.hour.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the scheduled moment on the day given by date from an hour label of the form
     * hour.minute. For example, "08.30" sets 8:30. Seconds and milliseconds keep their values from
     * date. A label without a dot throws ArrayIndexOutOfBoundsException when index 1 is read.
     */
    public static boolean isExpired(long date, Intake intake) {
        Calendar intakeTime = Calendar.getInstance(Locale.getDefault());
        intakeTime.setTimeInMillis(date);
        intakeTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(intake.hour.label.split("\\.")[0]));
        intakeTime.set(Calendar.MINUTE, Integer.parseInt(intake.hour.label.split("\\.")[1]));
        Calendar currentTime = Calendar.getInstance(Locale.getDefault());
        // Calendar.compareTo returns -1, 0 or 1, so this is true only when the intake time is
        // strictly earlier than now.
        return intakeTime.compareTo(currentTime) == -1;
    }

    /**
     * Like isExpired, but also requires more than 86400000 ms (24 hours) between the intake time
     * and now. An intake at 8:30 on the previous day returns true when checked at 9:00, since it
     * is 24.5 hours old, and false when checked at 8:00.
     */
    public static boolean isExpired24h(long date, Intake intake) {
        Calendar intakeTime = Calendar.getInstance(Locale.getDefault());
        intakeTime.setTimeInMillis(date);
        intakeTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(intake.hour.label.split("\\.")[0]));
        intakeTime.set(Calendar.MINUTE, Integer.parseInt(intake.hour.label.split("\\.")[1]));
        Calendar currentTime = Calendar.getInstance(Locale.getDefault());
        return ((intakeTime.compareTo(currentTime) == -1) && ((currentTime.getTimeInMillis() - intakeTime.getTimeInMillis()) > 86400000));
    }
}
