/*
 * Stores and queries incontrol rows, each joined to a control row, and keeps scheduled
 * notifications in step with them. Inside the transaction callback, a save removes the entry's
 * notification through NotificationExpertManager and a delete creates one. After completion, the
 * returned Cron is stopped or started through ExpertApplication if the helper has a context. Reads
 * join incontrol with control, and with hour for the by-date query. They build an Incontrol per
 * row and reload each control's user on the same database handle. Static helpers check a list for
 * a matching control and hour and test whether an hour label has passed.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.ExpertApplication;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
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

public class IncontrolManager extends DBManager<Incontrol> {

    private static final String CLASSTAG = IncontrolManager.class.getSimpleName();

    /**
     * Selects the incontrol columns of every entry whose control belongs to the user id bound to
     * the single placeholder.
     */
    public static final String QUERY_FIND_ALL_BY_USER = "SELECT incontrol.* "
            + "FROM incontrol "
            + "INNER JOIN control ON control.control_id = incontrol.incontrol_control_id "
            + "WHERE control.control_user_id=?"
            ;

    /**
     * The date is bound first and the user id second, matching the argument array built in
     * findAllByDate. Rows with incontrol_sync equal to 2 are left out. The LEFT JOIN keeps entries
     * without a matching hour row, and results are ordered by hour id.
     */
    private static final String QUERY_FIND_ALL_BY_DATE = "SELECT incontrol.*, control.*, hour.* "
            + "FROM incontrol "
            + "INNER JOIN control ON control.control_id = incontrol.incontrol_control_id "
            + "LEFT JOIN hour ON hour.hour_id = incontrol.incontrol_hour_id "
            + "WHERE incontrol.incontrol_date=? AND incontrol.incontrol_sync!=2 AND control.control_user_id=? "
            + "ORDER BY hour.hour_id"
            ;

    /**
     * save and delete cast getOpenHelper() to ExpertOpenHelper after completion, so the helper
     * passed here must be one for those paths to work.
     */
    public IncontrolManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    /**
     * The where clause handed to SaveDBTask keys the entry by control id, time and date, so saves
     * with the same three values target the same row. data.control must be non-null because its id
     * is read here.
     */
    @Override
    public void save(final Incontrol data, final DBSaveCallbacks<Incontrol> callbacks) {
        new SaveDBTask(this.getOpenHelper(),
                "incontrol",
                data.getContentValues(),
                "incontrol_control_id=? AND incontrol_time=? AND incontrol_date=?",
                new String[]{Long.toString(data.control.id),
                        Long.toString(data.time),
                        Long.toString(data.date)},
                new DBTask.DBTaskCallbacks<Object>() {

                    // Cron returned by removeNotification inside the transaction, kept so
                    // onCompletion can stop it once the write has finished.
                    Cron cronToRemove = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
                        // A Long result is written back as data.id, so the object later passed to
                        // dataSaved carries that value as its id.
                        if (result instanceof Long) {
                            data.id = (Long) result;
                        }
                        cronToRemove = NotificationExpertManager.removeNotification(db, data);
                    }

                    @Override
                    public void onCompletion(Object result) {
                        // Success is read from either a Long or an Integer result, and counts only
                        // when the value is greater than zero; any other type, including null,
                        // counts as failure. For example, a Long of 15 gives success and an
                        // Integer of 0 gives failure.
                        boolean operation = false;
                        if (result instanceof Long) {
                            operation = ((Long) result).intValue() > 0;
                        } else if (result instanceof Integer) {
                            operation = ((Integer) result).intValue() > 0;
                        }
                        if (operation) {
                            Log.d(CLASSTAG, "incontrol saved: " + ObjectUtils.dump(data));
                            // stopCron is called only when the helper has a context. Without one,
                            // the caller still receives dataSaved(data).
                            final Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                            if (context != null) {
                                ExpertApplication.stopCron(context,
                                        ((ExpertOpenHelper) getOpenHelper()),
                                        cronToRemove);
                            }
                            if (callbacks != null)
                                callbacks.dataSaved(data);
                        } else {
                            Log.d(CLASSTAG, "incontrol NOT saved: " + ObjectUtils.dump(data));
                            // Failure is reported by passing null to dataSaved, so callers must
                            // check the argument for null.
                            if (callbacks != null)
                                callbacks.dataSaved(null);
                        }
                    }
                }).execute();
    }

    @Override
    public void find(String id, DBFindCallbacks<Incontrol> callbacks) {
    }

    @Override
    public void findAll(final DBFindAllCallbacks<Incontrol> callbacks) {
        // Returns every incontrol that has a matching control row, with no filter or ordering; an
        // empty result gives an empty list.
        final String query = "SELECT incontrol.*, control.* "
                + "FROM incontrol "
                + "INNER JOIN control ON control.control_id = incontrol.incontrol_control_id";
        new SelectDBTask(this.getOpenHelper(), query, new String[]{},
                new DBTask.DBTaskCallbacks<Cursor>() {
                    private List<Incontrol> incontrols = new ArrayList<Incontrol>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final Incontrol incontrol = new Incontrol(cursor);
                                // Each control's user is reloaded from the user table on the same
                                // db handle while the transaction callback is running, one extra
                                // query per row.
                                findDependencies(db, incontrol.control);
                                incontrols.add(incontrol);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (incontrols != null && !incontrols.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (final Incontrol incontrol : incontrols) {
                                    Log.d(CLASSTAG, "incontrol found: " + incontrol.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "incontrols not found");
                        }
                        if (callbacks != null)
                            callbacks.dataFound(incontrols);
                    }
                }).execute();
    }

    /**
     * Filters on control_type, with the int appended directly into the SQL text instead of bound,
     * which is why the argument array is empty.
     */
    public void findAllByType(int type, final DBFindAllCallbacks<Incontrol> callbacks) {
        final String query = "SELECT incontrol.*, control.* "
                + "FROM incontrol "
                + "INNER JOIN control ON control.control_id = incontrol.incontrol_control_id WHERE control_type = " + type;
        new SelectDBTask(this.getOpenHelper(), query, new String[]{},
                new DBTask.DBTaskCallbacks<Cursor>() {
                    private List<Incontrol> incontrols = new ArrayList<Incontrol>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final Incontrol incontrol = new Incontrol(cursor);
                                findDependencies(db, incontrol.control);
                                incontrols.add(incontrol);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (incontrols != null && !incontrols.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (final Incontrol incontrol : incontrols) {
                                    Log.d(CLASSTAG, "incontrol found: " + incontrol.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "incontrols not found");
                        }
                        if (callbacks != null)
                            callbacks.dataFound(incontrols);
                    }
                }).execute();
    }

    /**
     * Returns entries whose incontrol_sync is anything other than 0, earliest incontrol_time
     * first, each with its control's user reloaded.
     */
    public void findAllToSync(final DBFindAllCallbacks<Incontrol> callbacks) {
        final String query = "SELECT incontrol.*, control.* "
                + "FROM incontrol "
                + "INNER JOIN control ON control.control_id = incontrol.incontrol_control_id "
                + "WHERE incontrol.incontrol_sync!=0 "
                + "ORDER BY incontrol.incontrol_time"
                ;
        // Selection arguments are null here because the query has no placeholders.
        new SelectDBTask(this.getOpenHelper(), query, null, new DBTask.DBTaskCallbacks<Cursor>() {

                    private List<Incontrol> incontrols = new ArrayList<>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final Incontrol incontrol = new Incontrol(cursor);
                                findDependencies(db, incontrol.control);
                                incontrols.add(incontrol);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (incontrols != null && !incontrols.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (final Incontrol incontrol : incontrols) {
                                    Log.d(CLASSTAG, "incontrol found: " + incontrol.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "incontrols not found");
                        }
                        if (callbacks != null)
                            callbacks.dataFound(incontrols);
                    }
                }).execute();
    }

    /**
     * user must be non-null because its id is bound as the second query argument.
     */
    public void findAllByDate(final User user, final long date, final DBFindAllCallbacks<Incontrol> callbacks) {
        new SelectDBTask(this.getOpenHelper(), QUERY_FIND_ALL_BY_DATE,
                new String[]{Long.toString(date), Long.toString(user.id)},
                new DBTask.DBTaskCallbacks<Cursor>() {

                    private List<Incontrol> incontrols = new ArrayList<Incontrol>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final Incontrol incontrol = new Incontrol(cursor);
                                findDependencies(db, incontrol.control);
                                // The hour is read from the same joined row, since the query also
                                // selects hour.*. Every entry gets an Hour object, including those
                                // for which the LEFT JOIN found no hour row.
                                incontrol.hour = new Hour(cursor);
                                incontrols.add(incontrol);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (incontrols != null && !incontrols.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (final Incontrol incontrol : incontrols) {
                                    Log.d(CLASSTAG, "incontrol found: " + incontrol.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "incontrols not found");
                        }
                        if (callbacks != null)
                            callbacks.dataFound(incontrols);
                    }
                }).execute();
    }

    /**
     * Deletes by data.id alone. On success, a notification for the entry is created inside the
     * transaction and its Cron is started after completion when a context is available.
     */
    @Override
    public void delete(final Incontrol data, final DBDeleteCallbacks<Incontrol> callbacks) {
        new DeleteDBTask(this.getOpenHelper(),
                "incontrol",
                "incontrol_id=?",
                new String[]{Long.toString(data.id)},
                new DBTask.DBTaskCallbacks<Integer>() {

                    Cron cronToCreate = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Integer result) {
                        // The notification is created only when at least one row was deleted, so
                        // deleting a missing id leaves cronToCreate null.
                        if (result > 0) {
                            cronToCreate = NotificationExpertManager.createNotification(db, data);
                        }
                    }

                    @Override
                    public void onCompletion(Integer result) {
                        if (result > 0) {
                            Log.d(CLASSTAG, "incontrol deleted: " + result + " " + data.toString());
                            final Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                            // startCron runs only when the helper has a context, but the caller is
                            // told of the deletion either way.
                            if (context != null)
                                ExpertApplication.startCron(context,
                                        ((ExpertOpenHelper) getOpenHelper()),
                                        cronToCreate);
                            if (callbacks != null)
                                callbacks.dataDeleted(data);
                        } else {
                            // Zero deleted rows is reported by passing null to dataDeleted.
                            Log.d(CLASSTAG, "incontrol not deleted: " + result + " " + data.toString());
                            if (callbacks != null)
                                callbacks.dataDeleted(null);
                        }
                    }
                }).execute();
    }

    @Override
    public void deleteAll(DBDeleteAllCallbacks<Incontrol> callbacks) {
    }

    /**
     * Replaces control.user with the full user row matched by its id, leaving the existing object
     * in place when no row matches. control.user must be non-null because its id is read first.
     * The cursor is closed whenever one was returned.
     */
    private void findDependencies(final SQLiteDatabase db, final Control control) {
        final Cursor cursorUser = DBManager.select(db, "user", "user_id=?", new String[]{Long.toString(control.user.id)});
        if (cursorUser != null) {
            if (cursorUser.moveToFirst()) {
                control.user = new User(cursorUser);
            }
            cursorUser.close();
        }
    }

    /**
     * Returns true when any entry has the same control id and hour id as preIncontrol; a null or
     * empty list gives false. Every entry, and preIncontrol, needs a non-null control and hour.
     */
    public static boolean existControl(final Incontrol preIncontrol, final List<Incontrol> incontrols) {
        if (incontrols != null && !incontrols.isEmpty()) {
            for (final Incontrol incontrol : incontrols) {
                if (incontrol.control.id == preIncontrol.control.id
                        && incontrol.hour.id == preIncontrol.hour.id)
                    return true;
            }
        }
        return false;
    }

    public static boolean isExpired(final long today, final Incontrol incontrol) {
        // The calendar uses the default time zone and locale, so the hour label is read as local
        // time on the day given by today.
        final Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(today);
        // The hour label is split on a dot: the first part sets the hour of day and the second
        // sets the minute. For example, a label of 14.30 sets 14:30. A label without a dot, or
        // with non-numeric parts, throws.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(incontrol.hour.label.split("\\.")[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(incontrol.hour.label.split("\\.")[1]));

        // Seconds and milliseconds stay as they were in today. compareTo gives -1 only when that
        // moment is before the current time, so an entry counts as expired once its hour has
        // passed, and an equal time does not.
        return cal.compareTo(Calendar.getInstance(Locale.getDefault())) == -1 ? true : false;

    }
}
