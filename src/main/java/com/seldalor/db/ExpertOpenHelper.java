/*
 * Defines and maintains the app's SQLite schema on top of CronOpenHelper. On first creation it
 * builds tables for users, medications, controls, pathologies and doctors, their hour and
 * frequency links, and the daily intake and control-check records. It then fills the lookup tables
 * hour, type, amount_type and pathology_type from array resources, which it reads through the
 * Resources cached by the constructor. On any version change onUpgrade drops every table created
 * here, dependants first, and then hands over to the parent. Two debug methods log row counts,
 * either for every table or for one user's records.
 */
package com.seldalor.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldalor.R;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.db.CronOpenHelper;

/**
 * dumbDB reads com_esthar_cron through the same database, and the cron link tables below declare
 * foreign keys to it.
 */
public class ExpertOpenHelper extends CronOpenHelper {

	private static final String CLASSTAG = ExpertOpenHelper.class.getSimpleName();

    /**
     * Version for the Database
     */
	private static final int DATABASE_VERSION = 140;
	
	/**
	 *  Name for the SQLiteDatabase
	 */
	public static final String BD_NAME = "com_seldalor.db";

    /**
     * Cached once from the constructor's context. onCreate reads all five seed arrays through it,
     * and getResources returns this same instance.
     */
    private Resources resources;

    /**
     * Kept only so getContext can return it; nothing else in this class reads it.
     */
    private Context context;
	
	/**
	 * DATABASE_VERSION is handed to the parent as the schema version. onUpgrade below drops every
	 * table, so raising the constant while a database file already exists discards all of its
	 * rows.
	 */
	public ExpertOpenHelper(Context context) {
		super (context, BD_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.resources = context.getResources();
	}

	@Override
	public void onCreate (SQLiteDatabase db) {
        // Runs the parent's creation step before any table here is built, so whatever it sets up
        // already exists when intake_cron and incontrol_cron declare their references to
        // com_esthar_cron(cron_id).
        super.onCreate(db);
        // Create the tables
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user (" +
                        "user_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "user_user_name TEXT, " +
                        "user_password TEXT, " +
                        "user_email TEXT, " +
                        "user_name TEXT, " +
                        "user_surname TEXT, " +
                        "user_height TEXT, " +
                        "user_weight TEXT, " +
                        "user_birthdate INT, " +
                        "user_province INT, " +
                        "user_gender INT, " +
                        "user_notes TEXT, " +
                        "user_photo TEXT, " +
                        "user_terms INT, " +
                        "user_active INT, " +
                        "user_logged INT, " +
                        "user_ticsalut INT, " +
                        "user_recovery_key TEXT, " +
                        "user_registration_id TEXT );"
        );
        // hour_id is an explicit key rather than autoincrement because the seed loop assigns ids
        // 1..n in hour_entries order. Rows in intake, medication_hour and control_hour point at
        // those ids.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS hour (" +
                        "hour_id INT , " +
                        "hour_label TEXT, " +
                        "PRIMARY KEY (hour_id) );"
        );
        // Rows are seeded from type_entries, and frequency.frequency_type_id references type_id.
        // Unlike hour, this table declares no key.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS type (" +
                        "type_id INT, " +
                        "type_name TEXT );"
        );
        // amount_type_order stores a separate value taken from amount_type_orders, so the order
        // value can differ from the position-based id.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS amount_type (" +
                        "amount_type_id INT , " +
                        "amount_type_label TEXT, " +
                        "amount_type_measure TEXT, " +
                        "amount_type_order INT , " +
                        "PRIMARY KEY (amount_type_id) );"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS pathology_type (" +
                        "pt_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "pt_name TEXT );"
        );
        // A frequency row carries only its type. The day values for it are stored in the three
        // frequency_days tables, each of which has a frequency id column.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS frequency (" +
                        "frequency_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "frequency_type_id INT, " +
                        "FOREIGN KEY (frequency_type_id) REFERENCES type(type_id) );"
        );
        // Dates, flags, the pill resource and its colour are stored as INT. Each medication points
        // at its frequency, its amount type and its owning user, and medication_frequency_type_id
        // also refers to the frequency's type column.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS medication (" +
                        "medication_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "medication_name TEXT, " +
                        "medication_photo_file TEXT, " +
                        "medication_amount TEXT, " +
                        "medication_amount_type_id INT, " +
                        "medication_anonymize TEXT, " +
                        "medication_notes TEXT, " +
                        "medication_resource_pill INT, " +
                        "medication_resource_pill_color INT, " +
                        "medication_date_to_start INT, " +
                        "medication_date_to_end INT, " +
                        "medication_notification INT, " +
                        "medication_notification_sound INT, " +
                        "medication_favorite INT, " +
                        "medication_code TEXT, " +
                        "medication_presentation TEXT, " +
                        "medication_group_description TEXT, " +
                        "medication_code_description TEXT, " +
                        "medication_generic INT, " +
                        "medication_frequency_id INT, " +
                        "medication_frequency_type_id INT, " +
                        "medication_user_id INT, " +
                        "FOREIGN KEY (medication_frequency_id) REFERENCES frequency(frequency_id), " +
                        "FOREIGN KEY (medication_frequency_type_id) REFERENCES frequency(frequency_type_id), " +
                        "FOREIGN KEY (medication_amount_type_id) REFERENCES amount_type(amount_type_id), " +
                        "FOREIGN KEY (medication_user_id) REFERENCES user(user_id) );"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS pathology (" +
                        "pathology_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "pathology_name TEXT, " +
                        "pathology_type_id INT, " +
                        "pathology_user_id INT, " +
                        "FOREIGN KEY (pathology_type_id) REFERENCES pathology_type(pt_id), " +
                        "FOREIGN KEY (pathology_user_id) REFERENCES user(user_id) );"
        );
        // control repeats medication's frequency and user links, and additionally keeps its own
        // control_frequency_type and control_frequency_values columns.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS control (" +
                        "control_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "control_type INT, " +
                        "control_type_name TEXT, " +
                        "control_anonymize TEXT, " +
                        "control_measure TEXT, " +
                        "control_numeric INT, " +
                        "control_visual INT, " +
                        "control_resource_date_to_start INT, " +
                        "control_resource_date_to_end INT, " +
                        "control_frequency_type INT, " +
                        "control_frequency_values TEXT, " +
                        "control_notification INT, " +
                        "control_notification_sound INT, " +
                        "control_frequency_id INT, " +
                        "control_frequency_type_id INT, " +
                        "control_user_id INT, " +
                        "FOREIGN KEY (control_frequency_id) REFERENCES frequency(frequency_id), " +
                        "FOREIGN KEY (control_frequency_type_id) REFERENCES frequency(frequency_type_id), " +
                        "FOREIGN KEY (control_user_id) REFERENCES user(user_id) );"
        );
        // Each doctor row belongs to a user. doctor_cron_id holds a cron id with no declared
        // foreign key, unlike the cron link tables below.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS doctor (" +
                        "doctor_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "medico_id INT, " +
                        "doctor_type INT, " +
                        "doctor_name TEXT, " +
                        "doctor_phone TEXT, " +
                        "doctor_address TEXT, " +
                        "doctor_code TEXT, " +
                        "doctor_notes TEXT, " +
                        "doctor_date INT, " +
                        "doctor_notify_date INT, " +
                        "doctor_calendar INT, " +
                        "doctor_evento_id INT, " +
                        "doctor_notification INT, " +
                        "doctor_vinculation INT, " +
                        "doctor_user_id INT, " +
                        "doctor_cron_id INT, " +
                        "FOREIGN KEY (doctor_user_id) REFERENCES user(user_id) );"
        );
        // Holds one row per medication, hour slot and date. Because of the UNIQUE triple, a second
        // insert for the same dose on the same day conflicts instead of adding a duplicate.
        // intake_api_id and intake_sync sit beside the local autoincrement id.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS intake (" +
                        "intake_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "intake_api_id INT , " +
                        "intake_medication_id INT , " +
                        "intake_hour_id INT , " +
                        "intake_date INT , " +
                        "intake_check INT , " +
                        "intake_comment TEXT , " +
                        "intake_time INT, " +
                        "intake_sync INT, " +
                        "UNIQUE  (intake_medication_id,intake_hour_id,intake_date) " +
                        "FOREIGN KEY (intake_medication_id) REFERENCES medication(medication_id), " +
                        "FOREIGN KEY (intake_hour_id) REFERENCES hour(hour_id) );"
        );
        // incontrol declares no uniqueness over control, hour and date, so, unlike intake, several
        // checks for the same slot and day can coexist.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS incontrol (" +
                        "incontrol_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "incontrol_api_id INT , " +
                        "incontrol_control_id INT , " +
                        "incontrol_hour_id INT , " +
                        "incontrol_date INT , " +
                        "incontrol_numeric TEXT , " +
                        "incontrol_value TEXT , " +
                        "incontrol_data TEXT , " +
                        "incontrol_comment TEXT , " +
                        "incontrol_time INT, " +
                        "incontrol_state INT, " +
                        "incontrol_sync INT, " +
                        "FOREIGN KEY (incontrol_control_id) REFERENCES control(control_id) );"
        );
        // Links a scheduled dose to its cron entry. The key adds intake_user_id to intake's
        // medication, hour and date triple, so the same slot can appear once per user.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS intake_cron (" +
                        "intake_medication_id INT , " +
                        "intake_hour_id INT , " +
                        "intake_date INT , " +
                        "intake_user_id INT , " +
                        "intake_cron_id INT , " +
                        "PRIMARY KEY  (intake_medication_id,intake_hour_id,intake_date,intake_user_id) " +
                        "FOREIGN KEY (intake_medication_id) REFERENCES medication(medication_id), " +
                        "FOREIGN KEY (intake_hour_id) REFERENCES hour(hour_id), " +
                        "FOREIGN KEY (intake_cron_id) REFERENCES com_esthar_cron(cron_id) );"
        );
        // Same layout as intake_cron, applied to control checks: control, hour, date and user form
        // the key, and incontrol_cron_id points at the cron entry.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS incontrol_cron (" +
                        "incontrol_control_id INT , " +
                        "incontrol_hour_id INT , " +
                        "incontrol_date INT , " +
                        "incontrol_user_id INT , " +
                        "incontrol_cron_id INT , " +
                        "PRIMARY KEY  (incontrol_control_id,incontrol_hour_id,incontrol_date,incontrol_user_id) " +
                        "FOREIGN KEY (incontrol_control_id) REFERENCES control(control_id), " +
                        "FOREIGN KEY (incontrol_hour_id) REFERENCES hour(hour_id), " +
                        "FOREIGN KEY (incontrol_cron_id) REFERENCES com_esthar_cron(cron_id) );"
        );
        // Plain many-to-many link with no declared foreign keys. The composite key stops a
        // medication from being tied to the same pathology twice.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS medication_pathology (" +
                        "medication_pathology_medication_id INT, " +
                        "medication_pathology_pathology_id INT, " +
                        "PRIMARY KEY (medication_pathology_medication_id,medication_pathology_pathology_id) );"
        );
        // Lists the hours a medication is scheduled at; the composite key allows each
        // medication-hour pair only once.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS medication_hour (" +
                        "medication_hour_medication_id INT, " +
                        "medication_hour_hour_id INT, " +
                        "PRIMARY KEY (medication_hour_medication_id,medication_hour_hour_id) " +
                        "FOREIGN KEY (medication_hour_medication_id) REFERENCES medication(medication_id), " +
                        "FOREIGN KEY (medication_hour_hour_id) REFERENCES hour(hour_id) );"
        );
        // Lists the hours a control is scheduled at, with the same one-row-per-pair rule as
        // medication_hour.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS control_hour (" +
                        "control_hour_control_id INT, " +
                        "control_hour_hour_id INT, " +
                        "PRIMARY KEY (control_hour_control_id,control_hour_hour_id) " +
                        "FOREIGN KEY (control_hour_control_id) REFERENCES control(control_id), " +
                        "FOREIGN KEY (control_hour_hour_id) REFERENCES hour(hour_id) );"
        );
        // doctor_medication and doctor_control attach medications and controls to doctors, each
        // pair at most once.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS doctor_medication (" +
                        "doctor_medication_doctor_id INT, " +
                        "doctor_medication_medication_id INT, " +
                        "PRIMARY KEY (doctor_medication_doctor_id,doctor_medication_medication_id) " +
                        "FOREIGN KEY (doctor_medication_doctor_id) REFERENCES doctor(doctor_id) " +
                        "FOREIGN KEY (doctor_medication_medication_id) REFERENCES medication(medication_id) );"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS doctor_control (" +
                        "doctor_control_doctor_id INT, " +
                        "doctor_control_control_id INT, " +
                        "PRIMARY KEY (doctor_control_doctor_id,doctor_control_control_id) " +
                        "FOREIGN KEY (doctor_control_doctor_id) REFERENCES doctor(doctor_id), " +
                        "FOREIGN KEY (doctor_control_control_id) REFERENCES control(control_id) );"
        );
        // frequency_days, frequency_days_of_week and frequency_days_of_month each store one day
        // value per row next to its frequency id, with no key. A frequency with three days
        // therefore has three rows.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS frequency_days (" +
                        "frequency_days_frequency_id INT, " +
                        "frequency_days_frequency_days INT );"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS frequency_days_of_week (" +
                        "frequency_days_of_week_frequency_id INT, " +
                        "frequency_days_of_week_days INT );"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS frequency_days_of_month (" +
                        "frequency_days_of_month_frequency_id INT, " +
                        "frequency_days_of_month_days INT );"
        );

        // Now we add the default data.
        // First, hours.
        int position;
        // Seeds hours with ids starting at 1: position 0 becomes hour_id 1, so three labels yield
        // ids 1, 2 and 3.
        String[] horas = resources.getStringArray(R.array.hour_entries);
        for (position=0;position<horas.length;position++) {
            // INSERT OR REPLACE overwrites a row whose hour_id is already present instead of
            // failing on the primary key.
            db.execSQL("INSERT OR REPLACE INTO hour (hour_id,hour_label) " +
                            "VALUES (" + (position+1) + ", '" + horas[position] + "')"
            );
        }

        // Uses the same position-plus-one numbering as the hour loop, so the first type_entries
        // item gets type_id 1.
        String[] types = resources.getStringArray(R.array.type_entries);
        for (position=0;position<types.length;position++) {
            db.execSQL("INSERT OR REPLACE INTO type (type_id,type_name) " +
                            "VALUES (" + (position+1) + ", '" + types[position] + "')"
            );
        }

        String[] amount_type_entries = resources.getStringArray(R.array.amount_type_entries);
        // Orders are read at the same position as labels, so amount_type_orders needs at least as
        // many entries as amount_type_entries, or the loop throws ArrayIndexOutOfBoundsException.
        // For example, the label at position 2 gets id 3 and the value amount_type_orders[2].
        int[] amount_type_orders = resources.getIntArray(R.array.amount_type_orders);
        for (position=0;position<amount_type_entries.length;position++) {
            // amount_type_measure is written blank for every seeded row; only the label and the
            // order come from resources.
            db.execSQL("INSERT OR REPLACE INTO amount_type (amount_type_id,amount_type_label,amount_type_measure,amount_type_order)" +
                            " VALUES (" + (position+1) + ", '" + amount_type_entries[position] + "', " +
                            "'', " + amount_type_orders[position] + ")"
            );
        }

        // pt_id is AUTOINCREMENT, but the explicit position+1 is inserted, so the seeded ids still
        // follow array order, starting at 1.
        String[] pathology_types = resources.getStringArray(R.array.pathologies_entries);
        for (position=0;position<pathology_types.length;position++) {
            db.execSQL("INSERT OR REPLACE INTO pathology_type (pt_id,pt_name) " +
                            "VALUES (" + (position+1) + ", '" + pathology_types[position] + "')"
            );
        }
	}

    /**
     * Ignores oldVersion and newVersion and discards the whole schema rather than migrating it, so
     * every user, medication and check row is lost on any version change.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops run in reverse dependency order: day, link, cron and check tables go before the
        // tables they reference, ending with user.
        db.execSQL("DROP TABLE IF EXISTS frequency_days_of_month");
        db.execSQL("DROP TABLE IF EXISTS frequency_days_of_week");
        db.execSQL("DROP TABLE IF EXISTS frequency_days");
        db.execSQL("DROP TABLE IF EXISTS doctor_control");
        db.execSQL("DROP TABLE IF EXISTS doctor_medication");
        db.execSQL("DROP TABLE IF EXISTS control_hour");
        db.execSQL("DROP TABLE IF EXISTS medication_hour");
        db.execSQL("DROP TABLE IF EXISTS medication_pathology");
        db.execSQL("DROP TABLE IF EXISTS incontrol_cron");
        db.execSQL("DROP TABLE IF EXISTS intake_cron");
        db.execSQL("DROP TABLE IF EXISTS incontrol");
        db.execSQL("DROP TABLE IF EXISTS intake");
        db.execSQL("DROP TABLE IF EXISTS control");
        db.execSQL("DROP TABLE IF EXISTS doctor");
        db.execSQL("DROP TABLE IF EXISTS pathology");
        db.execSQL("DROP TABLE IF EXISTS medication");
        db.execSQL("DROP TABLE IF EXISTS frequency");
        db.execSQL("DROP TABLE IF EXISTS pathology_type");
        db.execSQL("DROP TABLE IF EXISTS amount_type");
        db.execSQL("DROP TABLE IF EXISTS type");
        db.execSQL("DROP TABLE IF EXISTS hour");
        db.execSQL("DROP TABLE IF EXISTS user");
        // Called only after all drops, so the parent receives the same versions once these tables
        // are gone.
        super.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Log the row count of every table for debugging purpose
	 */
	public void dumbDB() {
        // getReadableDatabase opens the database and runs creation or upgrade first when needed,
        // so calling this method can itself trigger onCreate or onUpgrade.
        SQLiteDatabase db = getReadableDatabase();

        Log.d(CLASSTAG, "======================= [dumbDB] =======================");
        // Queries every table created in onCreate plus com_esthar_cron before logging any count.
        // All of these cursors stay open until the close block below.
        Cursor usuariosC = DBManager.selectAll(db, "user");
        Cursor horasC = DBManager.selectAll(db, "hour");
        Cursor typesC = DBManager.selectAll(db, "type");
        Cursor amountTypes = DBManager.selectAll(db, "amount_type");
        Cursor pathologyTypes = DBManager.selectAll(db, "pathology_type");
        Cursor frequency = DBManager.selectAll(db, "frequency");
        Cursor medication = DBManager.selectAll(db, "medication");
        Cursor pathology = DBManager.selectAll(db, "pathology");
        Cursor control = DBManager.selectAll(db, "control");
        Cursor doctors = DBManager.selectAll(db, "doctor");
        Cursor intake = DBManager.selectAll(db, "intake");
        Cursor incontrol = DBManager.selectAll(db, "incontrol");
        Cursor intakeCron = DBManager.selectAll(db, "intake_cron");
        Cursor incontrolCron = DBManager.selectAll(db, "incontrol_cron");
        Cursor medicationPathology = DBManager.selectAll(db, "medication_pathology");
        Cursor medicationHour = DBManager.selectAll(db, "medication_hour");
        Cursor controlHour = DBManager.selectAll(db, "control_hour");
        Cursor doctorMedication = DBManager.selectAll(db, "doctor_medication");
        Cursor doctorControl = DBManager.selectAll(db, "doctor_control");
        Cursor frequencyDays = DBManager.selectAll(db, "frequency_days");
        Cursor frequencyDaysOfWeek = DBManager.selectAll(db, "frequency_days_of_week");
        Cursor frequencyDaysOfMonth = DBManager.selectAll(db, "frequency_days_of_month");
        Cursor crons = DBManager.selectAll(db, "com_esthar_cron");

		// getCount gives each cursor's total row count, so every line reports the full size of one
		// table.
		Log.d(CLASSTAG, "La tabla usuarios contiene " + usuariosC.getCount() + " registros");
		Log.d(CLASSTAG, "La tabla horas contiene " + horasC.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla type contiene " + typesC.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla amountType contiene " + amountTypes.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla pathologyType contiene " + pathologyTypes.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla frequency contiene " + frequency.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla medication contiene " + medication.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla pathology contiene " + pathology.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla control contiene " + control.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla doctor contiene " + doctors.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla intake contiene " + intake.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla incontrol contiene " + incontrol.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla intakeCron contiene " + intakeCron.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla incontrolCron contiene " + incontrolCron.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla medicationPathology contiene " + medicationPathology.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla medicationHour contiene " + medicationHour.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla controlHour contiene " + controlHour.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla doctorMedication contiene " + doctorMedication.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla doctorControl contiene " + doctorControl.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla frequencyDays contiene " + frequencyDays.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla frequencyDaysOfWeek contiene " + frequencyDaysOfWeek.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla frequnecyDaysOfMonth contiene " + frequencyDaysOfMonth.getCount() + " registros");
        Log.d(CLASSTAG, "La tabla crons contiene " + crons.getCount() + " registros");

        // Each cursor is closed once its count has been logged. The database returned by
        // getReadableDatabase is left open.
        if (usuariosC != null) usuariosC.close();
		if (horasC != null) horasC.close();
        if (typesC != null) typesC.close();
        if (amountTypes != null) amountTypes.close();
        if (pathologyTypes != null) pathologyTypes.close();
        if (pathologyTypes != null) pathologyTypes.close();
        if (frequency != null) frequency.close();
        if (medication != null) medication.close();
        if (pathology != null) pathology.close();
        if (control != null) control.close();
        if (doctors != null) doctors.close();
        if (intake != null) intake.close();
        if (incontrol != null) incontrol.close();
        if (intakeCron != null) intakeCron.close();
        if (incontrolCron != null) incontrolCron.close();
        if (medicationPathology != null) medicationPathology.close();
        if (medicationHour != null) medicationHour.close();
        if (controlHour != null) controlHour.close();
        if (doctorMedication != null) doctorMedication.close();
        if (doctorControl != null) doctorControl.close();
        if (frequencyDays != null) frequencyDays.close();
        if (frequencyDaysOfWeek != null) frequencyDaysOfWeek.close();
        if (frequencyDaysOfMonth != null) frequencyDaysOfMonth.close();
        if (crons != null) crons.close();

        // Closing banner that marks the end of one dump in the log.
        Log.d(CLASSTAG, "======================= ======== =======================");
	}

    /**
     * Logs counts for one user using the given db instead of opening one. Tables that carry a user
     * id column are filtered on it directly; intake and incontrol have no user column and are
     * reached through their medication or control.
     */
    public void dumbDB(SQLiteDatabase db, User user) {
        // user.id is bound as text to the ? placeholder; an id of 7 becomes "7".
        Cursor medication = DBManager.select(db, "medication", "medication_user_id=?",
                new String[]{ Long.toString(user.id) });
        Cursor pathology = DBManager.select(db, "pathology", "pathology_user_id=?",
                new String[]{ Long.toString(user.id) });
        Cursor control = DBManager.select(db, "control", "control_user_id=?",
                new String[]{ Long.toString(user.id) });
        Cursor doctors = DBManager.select(db, "doctor", "doctor_user_id=?",
                new String[]{ Long.toString(user.id) });
        // Joins intake to medication so only checks for this user's medications are counted. An
        // intake whose medication row no longer exists matches nothing and is left out.
        Cursor intake = DBManager.select(db, "SELECT intake.* " +
                "FROM intake " +
                "INNER JOIN medication " +
                "ON medication.medication_id = intake.intake_medication_id " +
                "WHERE medication.medication_user_id=?",
                new String[]{ Long.toString(user.id) });
        // Uses the same join through control, counting only incontrol rows whose control belongs
        // to the user.
        Cursor incontrol = DBManager.select(db, "SELECT incontrol.* " +
                "FROM incontrol " +
                "INNER JOIN control " +
                "ON control.control_id = incontrol.incontrol_control_id " +
                "WHERE control.control_user_id=?",
                new String[]{ Long.toString(user.id) });

        // The counts are per user and are labelled with user.id, unlike the whole-table totals of
        // the no-argument dump.
        Log.d(CLASSTAG, "La tabla medicamentos contiene " + medication.getCount() + " registros del usuario " + user.id);
        Log.d(CLASSTAG, "La tabla patologias contiene " + pathology.getCount() + " registros del usuario " + user.id);
        Log.d(CLASSTAG, "La tabla controles contiene " + control.getCount() + " registros del usuario " + user.id);
        Log.d(CLASSTAG, "La tabla doctores contiene " + doctors.getCount() + " registros del usuario " + user.id);
        Log.d(CLASSTAG, "La tabla checks(intake) contiene " + intake.getCount() + " registros del usuario " + user.id);
        Log.d(CLASSTAG, "La tabla checks(incontrol) contiene " + incontrol.getCount() + " registros del usuario " + user.id);

        // The cursors are closed here, but db belongs to the caller and stays open.
        if (medication != null) medication.close();
        if (pathology != null) pathology.close();
        if (control != null) control.close();
        if (doctors != null) doctors.close();
        if (intake != null) intake.close();
        if (incontrol != null) incontrol.close();
    }

    /**
     * Returns the Resources instance cached in the constructor, which is the same one onCreate
     * seeds from.
     */
    public Resources getResources () {
        return resources;
    }

    /**
     * Returns the context given to the constructor.
     */
    public Context getContext () {
        return context;
    }

}
