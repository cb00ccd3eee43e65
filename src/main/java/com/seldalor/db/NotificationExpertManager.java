/*
 * Keeps reminders for medication intakes, control appointments and doctor visits in SQLite. Each
 * reminder is a row in com_esthar_cron. Intake and control reminders are also tied to their
 * medication or control, hour, date and user through the intake_cron and incontrol_cron link
 * tables. The create methods read joined medication or control rows with their hours for one day
 * and keep those the frequency filters accept. For each future hour they save the cron row first,
 * then the link row holding its id. The remove methods go the other way: they find cron ids
 * through the link tables and delete each link row and then its cron row.
 */
package com.seldalor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and the fields are constants, so nothing is carried between calls; each
 * method works only on the database handle it is given.
 */
public class NotificationExpertManager {

    /**
     * Tag passed to every Log.d call so messages from these methods can be filtered together.
     */
    private static final String CLASSTAG = NotificationExpertManager.class.getSimpleName();

    /**
     * Returns one row per hour attached to a single medication, with medication and hour columns
     * side by side so that Medication(cursor) and Hour(cursor) can both be built from the same
     * row. The parameters, in order, are the medication id, the day for the start bound, the same
     * day for the end bound and the favorite flag. An end date of 0 passes the end check, so a
     * medication with no end date is matched on every day from its start.
     */
    private static final String QUERY_FIND_INTAKES_BY_MEDICATION_AND_DATE =
            "SELECT medication.*, hour.* FROM medication_hour INNER JOIN medication ON medication.medication_id = medication_hour.medication_hour_medication_id" +
                    " INNER JOIN hour ON hour.hour_id = medication_hour.medication_hour_hour_id" +
                    " WHERE medication.medication_id=? AND medication.medication_date_to_start<=?" +
                    " AND (medication_date_to_end>=? OR medication_date_to_end==0) AND medication.medication_favorite=? ORDER BY hour.hour_id";

    /**
     * Same join as the per-medication query but across all medications, with three parameters: the
     * day for the start bound, the day for the end bound and the favorite flag.
     */
    private static final String QUERY_FIND_INTAKES_BY_DATE =
            "SELECT medication.*, hour.* FROM medication_hour INNER JOIN medication ON medication.medication_id = medication_hour.medication_hour_medication_id" +
                    " INNER JOIN hour ON hour.hour_id = medication_hour.medication_hour_hour_id" +
                    " WHERE medication.medication_date_to_start<=? AND (medication_date_to_end>=? OR medication_date_to_end==0) AND medication.medication_favorite=? ORDER BY hour.hour_id";

    /**
     * Control counterpart of the per-medication query. Its parameters are the control id, the day
     * for the start bound and the day for the end bound. There is no favorite filter, and an end
     * date of 0 again counts as open-ended.
     */
    private static final String QUERY_FIND_INCONTROLS_BY_CONTROL_AND_DATE =
            "SELECT control.*, hour.* FROM control_hour INNER JOIN control ON control.control_id = control_hour.control_hour_control_id" +
                    " INNER JOIN hour ON hour.hour_id = control_hour.control_hour_hour_id" +
                    " WHERE control.control_id=? AND control.control_resource_date_to_start<=?" +
                    " AND (control_resource_date_to_end>=? OR control_resource_date_to_end==0) ORDER BY hour.hour_id";

    /**
     * All-controls version with two parameters, the day given twice, used when scheduling every
     * control for one date.
     */
    private static final String QUERY_FIND_INCONTROLS_BY_DATE =
            "SELECT control.*, hour.* FROM control_hour INNER JOIN control ON control.control_id = control_hour.control_hour_control_id" +
                    " INNER JOIN hour ON hour.hour_id = control_hour.control_hour_hour_id" +
                    " WHERE control.control_resource_date_to_start<=? AND (control_resource_date_to_end>=? OR control_resource_date_to_end==0) ORDER BY hour.hour_id";

    /*
     * GETTER METHODS
     */

    public static List<Cron> getIntakeNotifications(SQLiteDatabase db) {
        // Builds one Cron per intake_cron row, holding only the id read from intake_cron_id, which
        // is all the remove methods need. A null cursor or an empty table yields an empty list
        // rather than null.
        List<Cron> crons = new ArrayList<>();
        Cursor cursor = DBManager.selectAll(db, "intake_cron");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    crons.add(new Cron(cursor.getLong(cursor.getColumnIndex("intake_cron_id"))));
                } while (cursor.moveToNext());
            }
            // Closed on both the empty and non-empty paths, so the cursor is released before the
            // list is returned.
            cursor.close();
        }
        return crons;
    }

    /**
     * Same as the intake version but over incontrol_cron, returning one id-only Cron per control
     * link row.
     */
    public static List<Cron> getIncontrolNotifications(SQLiteDatabase db) {
        List<Cron> crons = new ArrayList<>();
        Cursor cursor = DBManager.selectAll(db, "incontrol_cron");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    crons.add(new Cron(cursor.getLong(cursor.getColumnIndex("incontrol_cron_id"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return crons;
    }

    /**
     * Restricts the intake_cron lookup to one medication id, so only that medication's reminders
     * come back; removeNotifications(Medication) relies on this.
     */
    public static List<Cron> getNotifications(SQLiteDatabase db, Medication medication) {
        List<Cron> crons = new ArrayList<>();
        Cursor cursor = DBManager.select(db, "intake_cron", "intake_medication_id=?", new
                String[]{Long.toString(medication.id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    crons.add(new Cron(cursor.getLong(cursor.getColumnIndex("intake_cron_id"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return crons;
    }

    /**
     * Control version of the per-medication lookup, filtered on incontrol_control_id.
     */
    public static List<Cron> getNotifications(SQLiteDatabase db, Control control) {
        List<Cron> crons = new ArrayList<>();
        Cursor cursor = DBManager.select(db, "incontrol_cron", "incontrol_control_id=?", new
                String[]{Long.toString(control.id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    crons.add(new Cron(cursor.getLong(cursor.getColumnIndex("incontrol_cron_id"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return crons;
    }

    /*
     * CREATE NOTIFICATION METHODS
     */

    public static Cron createNotification(SQLiteDatabase db, Doctor doctor) {
        // Schedules a doctor reminder directly in com_esthar_cron, with no link row.
        Log.d(CLASSTAG, "[createNotification][doctor] " + ObjectUtils.dump(doctor));

        // A Cron with id 0 is stored on the doctor and returned even when nothing is saved.
        // removeNotification(Doctor) treats an id of 0 as no reminder, so callers can tell the two
        // cases apart by the id.
        Cron cron = new Cron(0);
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(doctor.notifyDate);
        // Saves only for a set, future notify time. A notifyDate of 0 fails the first test, and
        // Calendar.compareTo returns 1 only when cal is later than now, so a time equal to or
        // before the current instant is skipped.
        if (doctor.notifyDate > 0 && cal.compareTo(Calendar.getInstance(Locale.getDefault())) == 1) {
            // Creamos el cron en la base de datos
            cron.setTriggerAtTime(doctor.notifyDate);
            // Saved with the key cron_id and the fresh id 0. When the result is a Long it is taken
            // as the row id and set on the Cron; otherwise the Cron keeps id 0.
            Object obj = DBManager.save(db, "com_esthar_cron", cron.readContentValues(), "cron_id=?", new
                    String[]{Long.toString(cron.getId())});
            if (obj instanceof Long) cron.setId((Long) obj);

            Log.d(CLASSTAG, "[createNotification][doctor] " + ObjectUtils.dump(cron));
        }

        // Assigned on every path. This replaces any earlier cron reference on the doctor without
        // deleting that reminder's stored row.
        doctor.cron = cron;
        return cron;
    }

    public static Cron createNotification(SQLiteDatabase db, Intake intake) {
        Log.d(CLASSTAG, "[createNotification][intake] " + ObjectUtils.dump(intake));

        // Stays null when the hour has passed, so callers add to their lists only reminders that
        // were actually scheduled.
        Cron cron = null;
        Calendar cal = intake.hour.getCalendar();
        // The reminder time comes from the intake's hour calendar, and only a time strictly after
        // now is scheduled.
        if (cal.compareTo(Calendar.getInstance(Locale.getDefault())) == 1) {
            // Creamos el cron en la base de datos
            cron = new Cron(0);
            cron.setTriggerAtTime(cal.getTimeInMillis());
            // The cron row is saved first because its id is written into intake_cron_id of the
            // link row below.
            Object obj = DBManager.save(db, "com_esthar_cron", cron.readContentValues(), "cron_id=?", new
                    String[]{Long.toString(cron.getId())});
            if (obj instanceof Long) cron.setId((Long) obj);
            Log.d(CLASSTAG, "[createNotification][intake] " + ObjectUtils.dump(cron));

            ContentValues contentValues = new ContentValues();
            contentValues.put("intake_medication_id", intake.medication.id);
            contentValues.put("intake_hour_id", intake.hour.id);
            contentValues.put("intake_date", intake.date);
            contentValues.put("intake_user_id", intake.medication.user.id);
            contentValues.put("intake_cron_id", cron.getId());

            // The link row is saved under the four-column key of medication, hour, date and user.
            // removeNotification(Intake) looks it up by that exact key, so the date it is given
            // must equal the one stored here.
            obj = DBManager.save(db, "intake_cron", contentValues, "intake_medication_id=? AND " +
                            "intake_hour_id=? AND " + "intake_date=? AND " + "intake_user_id=?",
                    new String[]{Long.toString(intake.medication.id), Long.toString(intake.hour.id), Long.toString(intake.date), Long.toString
                            (intake.medication.user.id)});
            // The save counts as successful only when it returns a positive Long or Integer;
            // anything else, including null, leaves res false. A failure is only logged: the cron
            // row already saved stays, and the Cron is still returned.
            boolean res = false;
            if (obj instanceof Long) res = ((Long) obj).intValue() > 0;
            else if (obj instanceof Integer) res = ((Integer) obj) > 0;

            if (res) Log.d(CLASSTAG, "[createNotification][intake] creada " + ObjectUtils.dump(cron));
            else Log.d(CLASSTAG, "[createNotification][intake] No se ha podido crear la notificacin...");

        } else {
            Log.d(CLASSTAG, "[createNotification][intake] No se crea la notificacin porque ya ha caducado. " + cal.getTime().toString());
        }

        return cron;
    }

    public static Cron createNotification(SQLiteDatabase db, Incontrol incontrol) {
        Log.d(CLASSTAG, "[createNotification][incontrol] " + ObjectUtils.dump(incontrol));

        Cron cron = null;
        // A missing hour or one with id 0 skips scheduling and returns null. The link row stores
        // the hour id.
        if (incontrol.hour != null && incontrol.hour.id != 0) {
            Calendar cal = incontrol.hour.getCalendar();
            // Same strictly-after-now rule as for intakes.
            if (cal.compareTo(Calendar.getInstance(Locale.getDefault())) == 1) {
                // Creamos el cron en la base de datos
                cron = new Cron(0);
                cron.setTriggerAtTime(cal.getTimeInMillis());
                // Saved before the incontrol_cron link row so that its id can be stored in
                // incontrol_cron_id.
                Object obj = DBManager.save(db, "com_esthar_cron", cron.readContentValues(), "cron_id=?", new
                        String[]{Long.toString(cron.getId())});
                if (obj instanceof Long) cron.setId((Long) obj);
                Log.d(CLASSTAG, "[createNotification][incontrol] " + ObjectUtils.dump(cron));

                ContentValues contentValues = new ContentValues();
                contentValues.put("incontrol_control_id", incontrol.control.id);
                contentValues.put("incontrol_hour_id", incontrol.hour.id);
                contentValues.put("incontrol_date", incontrol.date);
                contentValues.put("incontrol_user_id", incontrol.control.user.id);
                contentValues.put("incontrol_cron_id", cron.getId());

                // Keyed on control, hour, date and user, matching the lookup in
                // removeNotification(Incontrol).
                obj = DBManager.save(db, "incontrol_cron", contentValues, "incontrol_control_id=? AND " +
                                "incontrol_hour_id=? AND " + "incontrol_date=? AND " + "incontrol_user_id=?",
                        new String[]{Long.toString(incontrol.control.id), Long.toString(incontrol.hour.id), Long.toString(incontrol.date), Long
                                .toString(incontrol.control.user.id)});
                // Same success test as in the intake case. A failed link save is only logged; the
                // saved cron row and the returned Cron remain.
                boolean res = false;
                if (obj instanceof Long) res = ((Long) obj).intValue() > 0;
                else if (obj instanceof Integer) res = ((Integer) obj) > 0;

                if (res) Log.d(CLASSTAG, "[createNotification][incontrol] Notificacin creada " + ObjectUtils.dump(cron));
                else Log.d(CLASSTAG, "[createNotification][incontrol] No se ha podido crear la notificacin...");

            } else {
                Log.d(CLASSTAG, "[createNotification][incontrol] No se crea la notificacin porque ya ha caducado. " +
                        cal.getTime().toString());
            }
        }
        return cron;
    }

    public static List<Cron> createNotifications(SQLiteDatabase db, Medication medication) {
        Log.d(CLASSTAG, "[createNotifications][medication] " + ObjectUtils.dump(medication));

        List<Cron> crons = new ArrayList<>();

        // Nothing is scheduled unless the medication is both a favorite and has notifications on.
        // The favorite requirement is also passed to the query as its last parameter, "1".
        if (medication.favorite && medication.notification) {
            // Today is truncated to midnight. That single value serves as both date bounds of the
            // query, as the intake date and as the day given to the frequency filter. For example,
            // a medication that starts at or before today's midnight and ends at 0 or at or after
            // that midnight is selected.
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Each returned row pairs the medication with one of its hours, so a medication with
            // three hours produces three loop passes.
            Cursor cursor = DBManager.select(db, QUERY_FIND_INTAKES_BY_MEDICATION_AND_DATE, new String[]{Long.toString(medication.id), Long
                    .toString(cal.getTimeInMillis()), Long.toString(cal.getTimeInMillis()), "1"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Intake intake = new Intake();
                        intake.medication = new Medication(cursor);
                        intake.hour = new Hour(cursor);
                        intake.date = cal.getTimeInMillis();

                        // Called on each row's medication before the frequency check and
                        // createNotification use it.
                        MedicationManager.findDependencies(db, intake.medication);

                        // Rows whose frequency does not fall on today are skipped without saving
                        // anything. createNotification still drops hours that are not after now,
                        // so three accepted hours of which one has passed give a list of two
                        // crons.
                        if (MedicationManager.filterMedicationByFrequency(intake.medication, cal.getTimeInMillis())) {
                            Cron cron = NotificationExpertManager.createNotification(db, intake);
                            if (cron != null) crons.add(cron);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // The summary and the per-cron dumps are built only when debug logging is on.
        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[createNotifications][medication] Se van a crear " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[createNotifications][medication] notificacin creada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[createNotifications][medication] No se van a crear notificaciones");
        }

        // Holds only the crons actually created; an empty list means no hour qualified.
        return crons;
    }

    public static List<Cron> createNotifications(SQLiteDatabase db, Control control) {
        Log.d(CLASSTAG, "[createNotifications][control] " + ObjectUtils.dump(control));

        List<Cron> crons = new ArrayList<>();

        // Controls have no favorite check here; only the notification flag gates scheduling.
        if (control.notification) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Parameters are the control id and today's midnight, given twice for the start and
            // end bounds.
            Cursor cursor = DBManager.select(db, QUERY_FIND_INCONTROLS_BY_CONTROL_AND_DATE, new String[]{Long.toString(control.id), Long
                    .toString(cal.getTimeInMillis()), Long.toString(cal.getTimeInMillis())});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Incontrol incontrol = new Incontrol();
                        incontrol.control = new Control(cursor);
                        incontrol.hour = new Hour(cursor);
                        incontrol.date = cal.getTimeInMillis();

                        // Called on each row's control before the frequency check and
                        // createNotification use it.
                        ControlManager.findDependencies(db, incontrol.control);

                        // Controls not due today by their frequency are skipped.
                        // createNotification also returns null for past hours or a missing hour,
                        // and those are not added.
                        if (ControlManager.filterControlByFrequency(incontrol.control, cal.getTimeInMillis())) {
                            Cron cron = NotificationExpertManager.createNotification(db, incontrol);
                            if (cron != null) crons.add(cron);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[createNotifications][control] Se van a crear " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[createNotifications][control] notificacin creada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[createNotifications][control] No se van a crear notificaciones");
        }

        return crons;
    }

    public static List<Cron> createIntakeNotifications(SQLiteDatabase db, long intakeDate) {
        Log.d(CLASSTAG, "[createIntakeNotifications][date] " + new Date(intakeDate).toString());

        List<Cron> crons = new ArrayList<>();

        // Midnight of intakeDate's day becomes the intake date and the day passed to the frequency
        // filter.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(intakeDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The query bounds use intakeDate exactly as passed, not the midnight value, so start and
        // end dates are compared against that exact instant. The favorite flag is fixed at "1".
        Cursor cursor = DBManager.select(db, QUERY_FIND_INTAKES_BY_DATE, new String[]{Long.toString(intakeDate), Long.toString(intakeDate),
                "1"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Intake intake = new Intake();
                    intake.medication = new Medication(cursor);
                    intake.hour = new Hour(cursor);
                    intake.date = cal.getTimeInMillis();

                    MedicationManager.findDependencies(db, intake.medication);

                    // Each joined row still has to pass the frequency filter for that day, and
                    // createNotification skips hours that are not in the future.
                    if (MedicationManager.filterMedicationByFrequency(intake.medication, cal.getTimeInMillis())) {
                        Cron cron = NotificationExpertManager.createNotification(db, intake);
                        if (cron != null) crons.add(cron);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[createIntakeNotifications][date] Se van a crear " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[createIntakeNotifications][date] notificacin creada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[createIntakeNotifications][date] No se van a crear notificaciones");
        }

        return crons;
    }

    public static List<Cron> createIncontrolNotifications(SQLiteDatabase db, long incontrolDate) {
        Log.d(CLASSTAG, "[createIncontrolNotifications][date] " + new Date(incontrolDate).toString());

        List<Cron> crons = new ArrayList<>();

        // Midnight of incontrolDate's day becomes the incontrol date and the day passed to the
        // frequency filter.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(incontrolDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Both bounds use incontrolDate as passed rather than its midnight.
        Cursor cursor = DBManager.select(db, QUERY_FIND_INCONTROLS_BY_DATE, new String[]{Long.toString(incontrolDate), Long.toString
                (incontrolDate)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Incontrol incontrol = new Incontrol();
                    incontrol.control = new Control(cursor);
                    incontrol.hour = new Hour(cursor);
                    incontrol.date = cal.getTimeInMillis();

                    ControlManager.findDependencies(db, incontrol.control);

                    // Same per-row frequency check and future-hour rule as for intakes.
                    if (ControlManager.filterControlByFrequency(incontrol.control, cal.getTimeInMillis())) {
                        Cron cron = NotificationExpertManager.createNotification(db, incontrol);
                        if (cron != null) crons.add(cron);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[createIncontrolNotifications][date] Se van a crear " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[createIncontrolNotifications][date] notificacin creada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[createIncontrolNotifications][date] No se van a crear notificaciones");
        }

        return crons;
    }
    /*
    * REMOVE INTAKE NOTIFICATIONS
    */

    public static List<Cron> removeIntakeNotifications(SQLiteDatabase db) {
        Log.d(CLASSTAG, "[removeIntakeNotifications]");

        // Every intake link row is read first, then each one is deleted together with its cron
        // row. The returned list is that snapshot taken before deletion, so its size is the number
        // of reminders found.
        List<Cron> crons = getIntakeNotifications(db);
        if (crons != null && !crons.isEmpty()) {
            for (Cron cron : crons) removeIntakeNotification(db, cron);
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[removeIntakeNotifications] Se van a eliminar " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[removeIntakeNotifications] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[removeIntakeNotifications] No se han encontrado notificaciones a eliminar.");
        }

        return crons;
    }

    /*
     * REMOVE INCONTROL NOTIFICATIONS
     */

    public static List<Cron> removeIncontrolNotifications(SQLiteDatabase db) {
        Log.d(CLASSTAG, "[removeIncontrolNotifications]");

        // Same read-then-delete sequence over incontrol_cron, returning the crons found before
        // deletion.
        List<Cron> crons = getIncontrolNotifications(db);
        if (crons != null && !crons.isEmpty()) {
            for (Cron cron : crons) removeIncontrolNotification(db, cron);
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[removeIncontrolNotifications] Se van a eliminar " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[removeIncontrolNotifications] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[removeIncontrolNotifications] No se han encontrado notificaciones a eliminar.");
        }

        return crons;
    }

    /*
    * REMOVE NOTIFICATIONS
    */

    public static List<Cron> removeNotifications(SQLiteDatabase db, Medication medication) {
        Log.d(CLASSTAG, "[removeNotifications][medication] " + ObjectUtils.dump(medication));

        // Only this medication's link rows are read, so other medications' reminders are left in
        // place.
        List<Cron> crons = getNotifications(db, medication);
        if (crons != null && !crons.isEmpty()) {
            for (Cron cron : crons) removeIntakeNotification(db, cron);
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[removeNotifications][medication] Se van a eliminar " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[removeNotifications][medication] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[removeNotifications][medication] No se han encontrado notificaciones a eliminar.");
        }

        return crons;
    }

    public static List<Cron> removeNotifications(SQLiteDatabase db, Control control) {
        Log.d(CLASSTAG, "[removeNotifications][control] " + ObjectUtils.dump(control));

        // Only this control's link rows are read and removed.
        List<Cron> crons = getNotifications(db, control);
        if (crons != null && !crons.isEmpty()) {
            for (Cron cron : crons) removeIncontrolNotification(db, cron);
        }

        if (Log.isDebugEnabled()) {
            if (crons != null && !crons.isEmpty()) {
                Log.d(CLASSTAG, "[removeNotifications][control] Se van a eliminar " + crons.size() + " notificaciones.");
                for (Cron cron : crons)
                    Log.d(CLASSTAG, "[removeNotifications][control] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            } else Log.d(CLASSTAG, "[removeNotifications][control] No se han encontrado notificaciones a eliminar.");
        }

        return crons;
    }

    /*
     * REMOVE NOTIFICATIONS
     */

    public static Cron removeNotification(SQLiteDatabase db, Doctor doctor) {
        // Uses the cron id held on the doctor. An id of 0 or below, as left by
        // createNotification(Doctor) when no future time was set, means there is nothing to
        // delete, and null is returned.
        Log.d(CLASSTAG, "[removeNotifications][doctor] " + ObjectUtils.dump(doctor));

        Cron cron = null;
        if (doctor.cron.getId() > 0) {
            cron = new Cron(doctor.cron.getId());
        }

        if (cron != null) {
            Log.d(CLASSTAG, "[removeNotification][doctor] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            // Doctor reminders have no link row, so only com_esthar_cron is touched.
            removeNotification(db, cron);
        } else Log.d(CLASSTAG, "[removeNotification][doctor] No se ha encontrado ninguna notificacin a eliminar.");

        return cron;
    }

    public static Cron removeNotification(SQLiteDatabase db, Intake intake) {
        Log.d(CLASSTAG, "[removeNotification][intake] " + ObjectUtils.dump(intake));

        // Finds the link row by the same four-part key createNotification(Intake) saved it under.
        // If several rows match, only the first is removed; if none matches, null is returned.
        Cron cron = null;
        Cursor cursor = DBManager.select(db, "intake_cron", "intake_medication_id=? AND " +
                "intake_hour_id=? AND " + "intake_date=? AND " + "intake_user_id=?", new
                String[]{Long.toString(intake.medication.id), Long.toString(intake.hour.id), Long.toString(intake.date), Long.toString
                (intake.medication.user.id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cron = new Cron(cursor.getLong(cursor.getColumnIndex("intake_cron_id")));
            }
            cursor.close();
        }

        if (cron != null) {
            Log.d(CLASSTAG, "[removeNotification][intake] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            // Deletes both the link row and the cron row for the id found.
            removeIntakeNotification(db, cron);
        } else Log.d(CLASSTAG, "[removeNotification][intake] No se han encontrado notificaciones a eliminar.");

        return cron;
    }

    public static Cron removeNotification(SQLiteDatabase db, Incontrol incontrol) {
        Log.d(CLASSTAG, "[removeNotification][incontrol] " + ObjectUtils.dump(incontrol));

        // Looks up the control link by the key createNotification(Incontrol) used. Only the first
        // match is removed, and null is returned when there is none.
        Cron cron = null;
        Cursor cursor = DBManager.select(db, "incontrol_cron", "incontrol_control_id=? AND " +
                "incontrol_hour_id=? AND " + "incontrol_date=? AND " + "incontrol_user_id=?", new
                String[]{Long.toString(incontrol.control.id), Long.toString(incontrol.hour.id), Long.toString(incontrol.date), Long.toString
                (incontrol.control.user.id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cron = new Cron(cursor.getLong(cursor.getColumnIndex("incontrol_cron_id")));
            }
            cursor.close();
        }

        if (cron != null) {
            Log.d(CLASSTAG, "[removeNotification][incontrol] notificacin eliminada ...: " + ObjectUtils.dump(cron));
            removeIncontrolNotification(db, cron);
        } else Log.d(CLASSTAG, "[removeNotification][incontrol] No se han encontrado notificaciones a eliminar.");

        return cron;
    }

    /**
     * Deletes the link row before the cron row. Both deletes are keyed on the same cron id, so a
     * Cron holding just its id is enough.
     */
    public static void removeIntakeNotification(SQLiteDatabase db, Cron cron) {
        DBManager.delete(db, "intake_cron", "intake_cron_id=?", new String[]{Long.toString
                (cron.getId())});
        removeNotification(db, cron);
    }

    /**
     * Control counterpart: removes the incontrol_cron row, then the cron row with the same id.
     */
    public static void removeIncontrolNotification(SQLiteDatabase db, Cron cron) {
        DBManager.delete(db, "incontrol_cron", "incontrol_cron_id=?", new String[]{Long.toString
                (cron.getId())});
        removeNotification(db, cron);
    }

    /**
     * Deletes only the com_esthar_cron row. Any intake_cron or incontrol_cron row with this id is
     * left in place; link-table reminders are removed through the two methods above, which call
     * this one last.
     */
    public static void removeNotification(SQLiteDatabase db, Cron cron) {
        DBManager.delete(db, "com_esthar_cron", "cron_id=?", new String[]{Long.toString(cron.getId())});
    }
}
