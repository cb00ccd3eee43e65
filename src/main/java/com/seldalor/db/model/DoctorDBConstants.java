/*
 * Supplies the SQL for the doctor table and for two link tables, doctor_control and
 * doctor_medication, which pair doctor rows with control rows and with medication rows. The doctor
 * table holds contact details, notes, date and notification columns and an owning user; the link
 * tables store only pairs of ids. Every CREATE string is assembled from column-name constants of
 * this class and of the user, control and medication classes. IF NOT EXISTS lets each statement
 * run again without error.
 */
package com.seldalor.db.model;

public class DoctorDBConstants {

    //doctor

    public static final String DOCTOR_TABLE_NAME = "doctor";
    /**
     * Only the user link is declared as a foreign key; medico id, event id and cron id are plain
     * INT columns whose values the database does not check against any table.
     */
    public static final String DOCTOR_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    DOCTOR_TABLE_NAME + " (" +
                    DoctorDBConstants.DOCTOR_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "            +
                    DoctorDBConstants.DOCTOR_MEDICO_ID+" INT, "                                   +
                    DoctorDBConstants.DOCTOR_TYPE+" INT, "                                        +
                    DoctorDBConstants.DOCTOR_NAME+" TEXT, "                                       +
                    DoctorDBConstants.DOCTOR_PHONE+" TEXT, "                                      +
                    DoctorDBConstants.DOCTOR_ADDRESS+" TEXT, "                                    +
                    DoctorDBConstants.DOCTOR_CODE+" TEXT, "                                       +
                    DoctorDBConstants.DOCTOR_NOTES+" TEXT, "                                      +
                    DoctorDBConstants.DOCTOR_DATE+" INT, "                                        +
                    DoctorDBConstants.DOCTOR_NOTIFY_DATE+" INT, "                                 +
                    DoctorDBConstants.DOCTOR_CALENDAR+" INT, "                                    +
                    DoctorDBConstants.DOCTOR_EVENT_ID+" INT, "                                    +
                    DoctorDBConstants.DOCTOR_NOTIFICATION+" INT, "                                +
                    DoctorDBConstants.DOCTOR_VINCULATION+" INT, "                                 +
                    DoctorDBConstants.DOCTOR_USER_ID+" INT, "                                     +
                    DoctorDBConstants.DOCTOR_CRON_ID+" INT, "                                     +
                    "FOREIGN KEY ("+DoctorDBConstants.DOCTOR_USER_ID+") REFERENCES "              +
                            UserDBConstants.USER_TABLE_NAME+"("                 +
                            UserDBConstants.USER_ID+") "                        +
                    ");"
                    ;
    public static final String DOCTOR_ID = "doctor_id";
    /**
     * Unlike the other doctor columns, this name lacks the doctor_ prefix, so callers must use
     * this constant rather than build the name from the prefix.
     */
    public static final String DOCTOR_MEDICO_ID = "medico_id";
    public static final String DOCTOR_TYPE = "doctor_type";
    public static final String DOCTOR_NAME = "doctor_name";
    public static final String DOCTOR_PHONE = "doctor_phone";
    public static final String DOCTOR_ADDRESS = "doctor_address";
    public static final String DOCTOR_CODE = "doctor_code";
    public static final String DOCTOR_NOTES = "doctor_notes";
    /**
     * The date and notify date columns are INT, so the time encoding is set by the code that
     * writes them and must be read back the same way.
     */
    public static final String DOCTOR_DATE = "doctor_date";
    public static final String DOCTOR_NOTIFY_DATE = "doctor_notify_date";
    public static final String DOCTOR_CALENDAR = "doctor_calendar";
    /**
     * The column text says evento while the constant says EVENT, so code should go through the
     * constant.
     */
    public static final String DOCTOR_EVENT_ID = "doctor_evento_id";
    public static final String DOCTOR_NOTIFICATION = "doctor_notification";
    public static final String DOCTOR_VINCULATION = "doctor_vinculation";
    public static final String DOCTOR_USER_ID = "doctor_user_id";
    /**
     * The cron id is a plain INT with no foreign key here, unlike the cron id columns in the
     * intake and incontrol cron tables.
     */
    public static final String DOCTOR_CRON_ID = "doctor_cron_id";


    // dc: doctor_control

    public static final String DC_TABLE_NAME = "doctor_control";
    /**
     * The composite primary key links a doctor to a given control only once: a second insert of
     * doctor 2 with control 5 fails, while doctor 2 with control 6 adds a new link.
     */
    public static final String DC_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    DC_TABLE_NAME + " (" +
                    DoctorDBConstants.DC_DOCTOR_ID +" INT, "                  +
                    DoctorDBConstants.DC_CONTROL_ID +" INT, "                 +
                    "PRIMARY KEY ("+DoctorDBConstants.DC_DOCTOR_ID+","+DoctorDBConstants.DC_CONTROL_ID+") "+
                    "FOREIGN KEY ("+DoctorDBConstants.DC_DOCTOR_ID+") REFERENCES "+ DoctorDBConstants.DOCTOR_TABLE_NAME +"("+ DoctorDBConstants.DOCTOR_ID+"), "+
                    "FOREIGN KEY ("+DoctorDBConstants.DC_CONTROL_ID+") REFERENCES "+ ControlDBConstants.CONTROL_TABLE_NAME +"("+ ControlDBConstants.CONTROL_ID+") "+
                    ");"
                    ;
    public static final String DC_DOCTOR_ID = "doctor_control_doctor_id";
    public static final String DC_CONTROL_ID = "doctor_control_control_id";

    //dm: doctor_medication

    public static final String DM_TABLE_NAME = "doctor_medication";
    /**
     * The same pair-key rule as doctor_control applies here to doctor and medication ids. The
     * second foreign key points at the medication table's autoincrement id.
     */
    public static final String DM_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    DM_TABLE_NAME + " (" +
                    DoctorDBConstants.DM_DOCTOR_ID +" INT, "                  +
                    DoctorDBConstants.DM_MEDICATION_ID +" INT, "              +
                    "PRIMARY KEY ("+DoctorDBConstants.DM_DOCTOR_ID+","+DoctorDBConstants.DM_MEDICATION_ID+") "+
                    "FOREIGN KEY ("+DoctorDBConstants.DM_DOCTOR_ID+") REFERENCES "+ DoctorDBConstants.DOCTOR_TABLE_NAME +"("+ DoctorDBConstants.DOCTOR_ID+") "+
                    "FOREIGN KEY ("+DoctorDBConstants.DM_MEDICATION_ID+") REFERENCES "+ MedicationDBConstants.MEDICATION_TABLE_NAME +"("+ MedicationDBConstants.MEDICATION_ID+") "+
                    ");"
                    ;
    public static final String DM_DOCTOR_ID = "doctor_medication_doctor_id";
    public static final String DM_MEDICATION_ID = "doctor_medication_medication_id";

}
