/*
 * Stores and loads medications in SQLite together with their linked pathologies, doctors, hours,
 * amount type, user and frequency, and works out which medication hours fall on a given day. Each
 * public operation wraps its SQL in a DBTask. Database work happens in onPreFinalizeTransaction,
 * and save also uses onBeginTransaction. Results reach the caller through the callbacks in
 * onCompletion. The static helpers take an open SQLiteDatabase and are shared by these tasks. Save
 * and delete collect Cron lists from NotificationExpertManager inside the task, then start or stop
 * them through ExpertApplication in onCompletion when the helper's context is non-null.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.ExpertApplication;
import com.seldalor.model.AmountType;
import com.seldalor.model.Doctor;
import com.seldalor.model.Frequency;
import com.seldalor.model.Hour;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The open helper passed in must be an ExpertOpenHelper, because delete and save cast
 * getOpenHelper() to it to reach the Context.
 */
public class MedicationManager extends DBManager<Medication> {

    /**
     * Tag used by every Log.d call in this class.
     */
    private static final String CLASSTAG = MedicationManager.class.getSimpleName();

    /**
     * Each result row is one medication-hour pair. A medication_date_to_end of 0 means the
     * medication has no end, and rows are ordered by hour id. The four placeholders bind in this
     * order: user id, date for the start bound, date for the end bound, favorite flag.
     */
    private static final String QUERY_FIND_INTAKES_BY_USER_AND_DATE = "SELECT medication.*, hour.* FROM medication_hour"
            + " INNER JOIN medication ON medication.medication_id = medication_hour.medication_hour_medication_id"
            + " INNER JOIN hour ON hour.hour_id = medication_hour.medication_hour_hour_id"
            + " WHERE medication.medication_user_id=? AND medication.medication_date_to_start<=? AND (medication_date_to_end>=? OR medication_date_to_end==0) AND medication.medication_favorite=? ORDER BY hour.hour_id";

    public MedicationManager(SQLiteOpenHelper oh) {
        super(oh);
    }

    @Override
    public void deleteAll(final DBDeleteAllCallbacks<Medication> callbacks) {
    }

    @Override
    public void delete(final Medication medication, final DBDeleteCallbacks<Medication> callbacks) {
        // Reads the row on a writable database before deleting it, so the Medication can be
        // rebuilt first. That object is needed afterwards to find the frequency, notifications and
        // link rows to remove.
        SelectDBTask selectDBTask = new SelectDBTask(getOpenHelper(), "medication", "medication_id"
                + "=?", new String[]{Long.toString(medication.id)},
                new DBTask.DBTaskCallbacks<Cursor>() {
                    // Stays null when no row matches the id; onCompletion treats null as failure.
                    private Medication medicationDeleted = null;
                    private List<Cron> cronsToRemove = new ArrayList<>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
                        if (data != null  && data.moveToFirst()) {
                            medicationDeleted = new Medication(data);
                        }

                        // The Integer result is unboxed here. Dependent rows are cleared only when
                        // the medication row itself was removed, so an unknown id leaves the other
                        // tables untouched.
                        Integer affectedRows = delete(db, "medication", "medication_id"
                                + "=?", new String[]{Long.toString(medication.id)});
                        if (affectedRows > 0) {
                            removeDependencies(db, medicationDeleted);
                            // Crons are only collected here; stopping them needs a Context and
                            // happens in onCompletion.
                            cronsToRemove = NotificationExpertManager.removeNotifications(db, medicationDeleted);
                            removeFrequencyDependencies(db, medicationDeleted);
                            // Uses the caller's medication rather than medicationDeleted; both
                            // carry the same id.
                            removeIntakes(db, medication);
                        }
                    }

                    @Override
                    public void onCompletion(Cursor data) {
                        // Success is judged by whether the row was read before deletion, not by
                        // affectedRows.
                        if (medicationDeleted != null) {
                            Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                            if (context != null) {
                                // delete cron tasks
                                ExpertApplication.stopCrons(context, (ExpertOpenHelper) getOpenHelper(), cronsToRemove);
                            }
                            Log.d(CLASSTAG, "medication deleted: " + medicationDeleted.toString());
                            if (callbacks != null) {
                                callbacks.dataDeleted(medicationDeleted);
                            }
                        } else {
                            Log.d(CLASSTAG, "medication NOT deleted");
                            if (callbacks != null) {
                                callbacks.dataDeleted(null);
                            }
                        }
                    }
                });
        // A writable database is required because onPreFinalizeTransaction deletes through the
        // same db.
        selectDBTask.setWritableDatabase(true);
        selectDBTask.execute();
    }

    @Override
    public void find(final String id,
                     final DBFindCallbacks<Medication> callbacks) {
        // The id string is bound as given; with no matching row the callback receives null.
        DBTask dbTask = new SelectDBTask(getOpenHelper(), "medication", "medication_id"
                + "=?", new String[]{id}, new DBTask.DBTaskCallbacks<Cursor>() {
            private Medication medication = null;

            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
                if (data != null
                        && data.moveToFirst()) {
                    medication = new Medication(data);
                    // Fills amount type, pathologies, doctors, hours, frequency details and user
                    // through extra queries on the same db.
                    findDependencies(db, medication);
                }
            }

            @Override
            public void onCompletion(Cursor data) {
                if (medication != null) {
                    Log.d(CLASSTAG, "medication found: " + medication.toString());
                } else {
                    Log.d(CLASSTAG, "medication not found: " + id);
                }
                if (callbacks != null) callbacks.dataFound(medication);
            }
        });
        dbTask.execute();
    }

    @Override
    public void findAll(final DBFindAllCallbacks<Medication> callbacks) {
        // Loads the medication rows of all users. Each row costs several extra queries in
        // findDependencies.
        DBTask dbTask = new SelectDBTask(getOpenHelper(), "medication", new DBTask.DBTaskCallbacks<Cursor>() {
            // Initialised here so the callback gets an empty list, never null, when no rows exist.
            private List<Medication> medications = new ArrayList<Medication>();

            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
                if (data != null
                        && data.moveToFirst()) {
                    do {
                        Medication medication = new Medication(data);

                        findDependencies(db, medication);

                        medications.add(medication);
                    } while (data.moveToNext());
                }

            }

            @Override
            public void onCompletion(Cursor data) {
                if (medications == null || medications.isEmpty()) {
                    Log.d(CLASSTAG, "medications not found");
                } else {
                    if (Log.isDebugEnabled()) {
                        for (Medication medication : medications) {
                            Log.d(CLASSTAG, "medication found: " + medication.toString());
                        }
                    }
                }
                if (callbacks != null) callbacks.dataFound(medications);
            }
        });
        dbTask.execute();
    }

    public void findAllByUser(User user,
                              final DBFindAllCallbacks<Medication> callbacks) {
        // Filters by user id only; dependencies are loaded per row as in findAll.
        DBTask dbTask = new SelectDBTask(getOpenHelper(), "medication", "medication_user_id" + "=?", new String[]{Long.toString(user.id)}, new DBTask.DBTaskCallbacks<Cursor>() {
            private List<Medication> medications = new ArrayList<Medication>();

            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
                if (data != null
                        && data.moveToFirst()) {
                    do {
                        Medication medication = new Medication(data);

                        findDependencies(db, medication);

                        medications.add(medication);
                    } while (data.moveToNext());
                }

            }

            @Override
            public void onCompletion(Cursor data) {
            	if (medications == null || medications.isEmpty()) {
                    Log.d(CLASSTAG, "medications not found");
                } else {
                	if (Log.isDebugEnabled()) {
                        for (Medication medication : medications) {
                            Log.d(CLASSTAG, "medication found: " + medication.toString());
                        }
                    }
                }
                if (callbacks != null) callbacks.dataFound(medications);
            }
        });
        dbTask.execute();
    }

    /**
     * Defaults to favorite medications only, which binds flag "1".
     */
    public void findIntakesByDate(final User user, final long currentDate, final DBFindAllCallbacks<Intake> callbacks) {
        findIntakesByDate(user, currentDate, true, callbacks);
    }

    public void findIntakesByDate(final User user, final long currentDate, final boolean favorites,
                                  final DBFindAllCallbacks<Intake> callbacks) {
        // The date range and favorite flag are applied by the query; the frequency rule is applied
        // per row below.
        DBTask dbTask = new SelectDBTask(getOpenHelper(), QUERY_FIND_INTAKES_BY_USER_AND_DATE, new String[]{Long.toString(user.id), Long.toString(currentDate), Long.toString(currentDate), favorites ? "1" : "0"}, new DBTask.DBTaskCallbacks<Cursor>() {
            private List<Intake> intakes = new ArrayList<Intake>();

            @Override
            public void onBeginTransaction(SQLiteDatabase db) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
                if (data != null
                        && data.moveToFirst()) {
                    // A medication with three hours yields three rows. It is rebuilt and
                    // re-queried three times, giving three Intake objects that each hold their own
                    // Medication instance.
                    do {
                        Medication medication = new Medication(data);

                        findDependencies(db, medication);

                        // findDependencies must run first, because the weekly, monthly and
                        // every-N-day values this check reads are loaded there. Pairs whose
                        // frequency does not fall on currentDate are dropped.
                        if (filterMedicationByFrequency(medication, currentDate)) {
                            Intake intake = new Intake();
                            intake.medication = medication;
                            // The cursor carries both medication.* and hour.* columns, so the same
                            // row feeds both constructors.
                            intake.hour = new Hour(data);
                            intakes.add(intake);
                        }

                    } while (data.moveToNext());
                }

            }

            @Override
            public void onCompletion(Cursor data) {
                if (intakes == null || intakes.isEmpty()) {
                    Log.d(CLASSTAG, "intakes not found");
                } else {
                    if (Log.isDebugEnabled()) {
                        for (Intake i : intakes) {
                            Log.d(CLASSTAG, "intake found: " + ObjectUtils.dump(i));
                        }
                    }
                }
                if (callbacks != null) callbacks.dataFound(intakes);
            }
        });
        dbTask.execute();
    }

    @Override
    public void save(final Medication medication, final DBSaveCallbacks<Medication> callbacks) {

        // The task's own save targets the frequency row, keyed by frequency id and type. The
        // medication row and everything linked to it are written in the callbacks.
        DBTask dbTask = new SaveDBTask(getOpenHelper(), "frequency",
                medication.frequency,
                "frequency_id" + "=? AND " + "frequency_type_id" + "=?",
                new String[]{
                        Long.toString(medication.frequency.id),
                        Long.toString(medication.frequency.type)},
                new DBTask.DBTaskCallbacks<Object>() {
                    List<Cron> cronsToRemove = new ArrayList<>();
                    List<Cron> cronsToCreate = new ArrayList<>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                        // Clearing runs first, using the ids the medication already carries.
                        // Frequency detail rows are later written with plain insert, so without
                        // this every save would add duplicate day rows. Without it, removed
                        // pathologies, doctors or hours would also stay linked.
                        // removeFrequencyDependencies also deletes the frequency row itself when
                        // its id is above 0.
                        cronsToRemove = NotificationExpertManager.removeNotifications(db, medication);
                        removeFrequencyDependencies(db, medication);
                        removeDependencies(db, medication);
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Object data) {
                        // A Long result is taken as the frequency's new row id. It is set before
                        // the medication's content values are built, so the medication row is
                        // written with the current frequency id.
                        if (data instanceof Long) {
                            medication.frequency.id = (long) data;
                        }
                        Object result = save(db, "medication", medication.readContentValues(),
                                "medication_id" + "=?",
                                new String[]{Long.toString(medication.id)});

                        // The same rule applies to the medication row. A Long result becomes
                        // medication.id, so a new medication has its id before the link rows,
                        // frequency rows and notifications that key on it are written.
                        if (result instanceof Long) {
                            medication.id = (long) result;
                        }

                        saveDependencies(db, medication);

                        saveFrequencyDependencies(db, medication);

                        // Notifications are built after the links and frequency rows exist, from
                        // the saved state.
                        cronsToCreate = NotificationExpertManager.createNotifications(db, medication);

                    }

                    @Override
                    public void onCompletion(Object data) {
                        // data is the result of the task's frequency save. A positive Long or
                        // Integer counts as success; any other type, or a value of zero or less,
                        // is reported as failure with null. For example, a Long 5 succeeds and an
                        // Integer 0 fails.
                        boolean operation = false;
                        if (data instanceof Long) {
                            operation = (((Long) data).intValue() > 0);
                        } else if (data instanceof Integer) {
                            operation = ((int) data > 0);
                        }
                        if (operation) {
                            Log.d(CLASSTAG, "medication saved: " + ObjectUtils.dump(medication));
                            Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
                            // Old crons are stopped before new ones start; both lists were filled
                            // inside the task.
                            if (context != null) {
                                // delete cron tasks
                                ExpertApplication.stopCrons(context, (ExpertOpenHelper) getOpenHelper(), cronsToRemove);
                                // create cron tasks
                                ExpertApplication.startCrons(context, (ExpertOpenHelper) getOpenHelper(), cronsToCreate);
                            }
                            if (callbacks != null) callbacks.dataSaved(medication);
                        } else {
                            Log.d(CLASSTAG, "medication NOT saved: " + ObjectUtils.dump(medication));
                            if (callbacks != null) callbacks.dataSaved(null);
                        }
                    }

                });

        dbTask.execute();
    }

    /**
     * Completes a Medication built from its own row. It reads amountType.id and user.id, so both
     * objects must be non-null before the call. List fields are appended to, so calling this twice
     * on one object repeats pathologies, doctors, hours and weekly or monthly days.
     */
    public static void findDependencies(final SQLiteDatabase db, final Medication medication) {
        // Amount Type
        Cursor data = select(db, "amount_type", "amount_type_id"
                + "=?", new String[]{Long.toString(medication.amountType.id)});
        if (data != null
                && data.moveToFirst()) {
            // If no amount_type row matches, the existing amountType object is kept.
            medication.amountType = new AmountType(data);
        }
        if (data != null) data.close();
        /*
		 * Pathologies
		 */
        // Medication-Pathology
        String query = "SELECT pathology.* FROM medication_pathology"
                + " INNER JOIN pathology ON pathology.pathology_id = medication_pathology.medication_pathology_pathology_id"
                + " WHERE medication_pathology.medication_pathology_medication_id = ?";
        data = select(db, query, new String[]{Long.toString(medication.id)});
        if (data != null
                && data.moveToFirst()) {
            do {
                medication.pathologies.add(new Pathology(data));
            } while (data.moveToNext());
        }
        if (data != null) data.close();
		/*
		 * Doctors
		 */
        query = "SELECT doctor.* FROM doctor_medication"
                + " INNER JOIN doctor ON doctor.doctor_id = doctor_medication.doctor_medication_doctor_id"
                + " WHERE doctor_medication.doctor_medication_medication_id = ?";
        data = select(db, query, new String[]{Long.toString(medication.id)});
        if (data != null
                && data.moveToFirst()) {
            do {
                medication.doctors.add(new Doctor(data));
            } while (data.moveToNext());
        }
        if (data != null) data.close();
		/*
		 * Hours
		 */
        query = "SELECT hour.* FROM medication_hour"
                + " INNER JOIN hour ON hour.hour_id = medication_hour.medication_hour_hour_id"
                + " WHERE medication_hour.medication_hour_medication_id = ?";
        data = select(db, query, new String[]{Long.toString(medication.id)});
        if (data != null
                && data.moveToFirst()) {
            do {
                medication.hours.add(new Hour(data));
            } while (data.moveToNext());
        }
        if (data != null) data.close();
		/*
		 * FREQUENCY
		 */
        query = "SELECT frequency.* FROM medication"
                + " INNER JOIN frequency ON frequency.frequency_id = medication.medication_frequency_id"
                + " WHERE medication.medication_id = ?";
        data = select(db, query, new String[]{Long.toString(medication.id)});
        if (data != null
                && data.moveToFirst()) {
            // Replaces the frequency object only when a joined frequency row exists; otherwise the
            // previous one stays.
            medication.frequency = new Frequency(data);
            data.close();
        }
        /*
         * FREQUENCY - DEPENDENCIES
		 */
        if (medication.frequency != null) {
            // Types 1 and 2 share frequency_days, and types 3 and 4 each have their own table. Any
            // other type loads no details.
            switch (medication.frequency.type) {
                case 1:
                case 2:
                    query = "SELECT * FROM frequency_days WHERE frequency_days_frequency_id = ?";
                    data = select(db, query, new String[]{Long.toString(medication.frequency.id)});
                    if (data != null
                            && data.moveToFirst()) {
                        // everyNDay is read from column index 1 of SELECT *, so it depends on the
                        // column order of frequency_days. Only the first matching row is used.
                        medication.frequency.everyNDay = data.getInt(1);
                    }
                    if (data != null) data.close();
                    break;
                case 3:
                    query = "SELECT * FROM frequency_days_of_week WHERE frequency_days_of_week_frequency_id = ?";
                    data = select(db, query, new String[]{Long.toString(medication.frequency.id)});
                    if (data != null
                            && data.moveToFirst()) {
                        do {
                            // Days are kept as strings of integers, which
                            // filterMedicationByFrequency later parses back.
                            medication.frequency.weekly.add(Integer.toString(data.getInt(1)));
                        } while (data.moveToNext());
                    }
                    if (data != null) data.close();
                    break;
                case 4:
                    query = "SELECT * FROM frequency_days_of_month WHERE frequency_days_of_month_frequency_id = ?";
                    data = select(db, query, new String[]{Long.toString(medication.frequency.id)});
                    if (data != null
                            && data.moveToFirst()) {
                        do {
                            medication.frequency.monthly.add(Integer.toString(data.getInt(1)));
                        } while (data.moveToNext());
                    }
                    if (data != null) data.close();
                    break;
            }
        }
        // The user is loaded last, replacing the existing object only when a matching row is
        // found.
        data = select(db, "user", "user_id"
                + "=?", new String[]{Long.toString(medication.user.id)});
        if (data != null
                && data.moveToFirst()) {
            medication.user = new User(data);
        }
        if (data != null) data.close();
    }

    /**
     * Writes one link row per pathology, doctor and hour. medication.id must already be set. Each
     * row is keyed by both ids, and the argument order follows the where clause, which puts the
     * doctor id first for doctor_medication.
     */
    public static void saveDependencies(SQLiteDatabase db, Medication medication) {
        // Medication - pathology
        for (Pathology pathology : medication.pathologies)
            save(db, "medication_pathology",
                    medication.getMPContentValues(pathology),
                    "medication_pathology_medication_id"
                            + " = ? AND " + "medication_pathology_pathology_id"
                            + " = ?",
                    new String[]{Long.toString(medication.id),
                            Long.toString(pathology.id)});
        // Doctor - medication
        for (Doctor doctor : medication.doctors)
            save(db, "doctor_medication",
                    medication.getDMContentValues(doctor),
                    "doctor_medication_doctor_id"
                            + " = ? AND " + "doctor_medication_medication_id"
                            + " = ?",
                    new String[]{Long.toString(doctor.id),
                            Long.toString(medication.id)});
        // Medication - Hour
        for (Hour hour : medication.hours)
            save(db, "medication_hour",
                    medication.getMHContentValues(hour),
                    "medication_hour_medication_id"
                            + " = ? AND " + "medication_hour_hour_id"
                            + " = ?",
                    new String[]{Long.toString(medication.id),
                            Long.toString(hour.id)});
    }

    /**
     * Types 1 and 2 write one frequency_days row, type 3 one row per weekly entry, and type 4 one
     * row per monthly entry. A null frequency or any other type writes nothing. Plain insert is
     * used, so callers must clear old rows first, as save does.
     */
    public static void saveFrequencyDependencies(SQLiteDatabase db, Medication medication) {
        if (medication.frequency != null) {
            switch (medication.frequency.type) {
                case 1:
                case 2:
                    insert(db, "frequency_days", medication.frequency.getFDContentValues());
                    break;
                case 3:
                    for (String weeklyDay : medication.frequency.weekly)
                        insert(db, "frequency_days_of_week", medication.frequency.getFDOWContentValues(weeklyDay));
                    break;
                case 4:
                    for (String monthlyDay : medication.frequency.monthly)
                        insert(db, "frequency_days_of_month", medication.frequency.getFDOMContentValues(monthlyDay));
                    break;
            }
        }
    }

    /**
     * Deletes every link row for the medication id, leaving the pathology, doctor and hour rows
     * themselves in place.
     */
    public static void removeDependencies(SQLiteDatabase db, Medication medication) {
        // Medication - pathology
        delete(db, "medication_pathology",
                "medication_pathology_medication_id"
                        + "=?",
                new String[]{Long.toString(medication.id)});
        // Doctor - medication
        delete(db, "doctor_medication",
                "doctor_medication_medication_id"
                        + "=?",
                new String[]{Long.toString(medication.id)});
        // Medication - Hour
        delete(db, "medication_hour",
                "medication_hour_medication_id"
                        + "=?",
                new String[]{Long.toString(medication.id)});
    }

    /**
     * Removes intake rows that point at the medication id; delete calls it, save does not.
     */
    public static void removeIntakes(SQLiteDatabase db, Medication medication) {
        // INTAKE - Medication
        delete(db, "intake",
                "intake_medication_id"
                        + "=?",
                new String[]{Long.toString(medication.id)});
    }

    public static void removeFrequencyDependencies(SQLiteDatabase db, Medication medication) {
        // A frequency id of 0 or less has no stored rows, so nothing is deleted. Detail rows in
        // all three tables are removed whatever the current type is, which also clears rows left
        // from an earlier type. The frequency row goes last.
        if (medication.frequency != null && medication.frequency.id > 0) {
            delete(db, "frequency_days",
                    "frequency_days_frequency_id"
                            + "=?",
                    new String[]{Long.toString(medication.frequency.id)});
            delete(db, "frequency_days_of_week",
                    "frequency_days_of_week_frequency_id"
                            + "=?",
                    new String[]{Long.toString(medication.frequency.id)});
            delete(db, "frequency_days_of_month",
                    "frequency_days_of_month_frequency_id"
                            + "=?",
                    new String[]{Long.toString(medication.frequency.id)});
            delete(db, "frequency",
                    "frequency_id"
                            + "=?",
                    new String[]{Long.toString(medication.frequency.id)});
        }
    }

    /**
     * Decides whether a medication is due on currentDate by its frequency type, so frequency must
     * be non-null. Any type other than 1 to 4 returns false.
     */
    public static boolean filterMedicationByFrequency(Medication medication, long currentDate) {
        boolean valid = false;
        Calendar current = Calendar.getInstance(Locale.getDefault());
        current.setTimeInMillis(currentDate);

        // Type 1, and type 2 with an interval of one day, match every date without looking at the
        // start date.
        if (medication.frequency.type == 1
                || (medication.frequency.type == 2 && medication.frequency.everyNDay == 1)) {
            valid = true;

        } else if (medication.frequency.type == 2) {
            Calendar start = Calendar.getInstance(Locale.getDefault());
            start.setTimeInMillis(medication.dateToStart);
            // Steps from dateToStart by everyNDay days until it passes currentDate, and a match
            // needs exact millisecond equality. Calendar.compareTo returns -1, 0 or 1, so != 1
            // means not after. Example: a start at 08:00 with an interval of 3 and a currentDate
            // of 08:00 six days later hits on the third step and returns true. A currentDate one
            // millisecond later is never hit, so the result is false.
            while (start.compareTo(current) != 1) { // start is not after current date
                if (start.compareTo(current) == 0) { // start is the same as current date
                    valid = true;
                    break;
                }
                start.add(Calendar.DATE, medication.frequency.everyNDay);
            }

        } else if (medication.frequency.type == 3) {
            for (String weeklyDay : medication.frequency.weekly) {
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekly entries
                // must use that numbering; an entry of "2" matches Mondays. Integer.parseInt
                // throws on a non-numeric entry.
                if (current.get(Calendar.DAY_OF_WEEK) == Integer.parseInt(weeklyDay)) {
                    valid = true;
                    break;
                }
            }

        } else if (medication.frequency.type == 4) {
            for (String monthlyDay : medication.frequency.monthly) {
                // Compares against day of month 1 to 31, so an entry of "31" never matches in
                // shorter months.
                if (current.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(monthlyDay)) {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

}
