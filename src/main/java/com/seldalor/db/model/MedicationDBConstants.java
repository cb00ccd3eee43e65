/*
 * Supplies the SQL for the medication table and two link tables: medication_pathology pairs
 * medications with pathology ids, and medication_hour pairs medications with hour rows. The
 * medication table holds name, photo, amount and amount type, notes, pill resources, start and end
 * dates, notification and favorite flags, code and description texts, a generic flag, a frequency
 * and an owning user. Its foreign keys point at the frequency, amount_type and user tables, and
 * intake, doctor_medication and medication_hour point back at its id.
 */
package com.seldalor.db.model;

public class MedicationDBConstants {

    //medication

    public static final String MEDICATION_TABLE_NAME = "medication";
    /**
     * The statement draws names from the frequency, amount type and user constants classes, so
     * renaming a column there changes this statement at compile time. The database table changes
     * only if it is created anew, since IF NOT EXISTS skips an existing one.
     */
    public static final String MEDICATION_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    MEDICATION_TABLE_NAME + " (" +
                    MedicationDBConstants.MEDICATION_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "        +
                    MedicationDBConstants.MEDICATION_NAME+" TEXT, "                                   +
                    MedicationDBConstants.MEDICATION_PHOTO_FILE+" TEXT, "                             +
                    MedicationDBConstants.MEDICATION_AMOUNT+" TEXT, "                                 +
                    MedicationDBConstants.MEDICATION_AMOUNT_TYPE_ID+" INT, "                          +
                    MedicationDBConstants.MEDICATION_ANONYMIZE+" TEXT, "                              +
                    MedicationDBConstants.MEDICATION_NOTES+" TEXT, "                                  +
                    MedicationDBConstants.MEDICATION_RESOURCE_PILL+" INT, "                           +
                    MedicationDBConstants.MEDICATION_RESOURCE_PILL_COLOR+" INT, "                     +
                    MedicationDBConstants.MEDICATION_DATE_TO_START+" INT, "                           +
                    MedicationDBConstants.MEDICATION_DATE_TO_END+" INT, "                             +
                    MedicationDBConstants.MEDICATION_NOTIFICATION+" INT, "                            +
                    MedicationDBConstants.MEDICATION_NOTIFICATION_SOUND+" INT, "                      +
                    MedicationDBConstants.MEDICATION_FAVORITE+" INT, "                                +
                    MedicationDBConstants.MEDICATION_CODE+" TEXT, "                                   +
                    MedicationDBConstants.MEDICATION_PRESENTATION+" TEXT, "                           +
                    MedicationDBConstants.MEDICATION_GROUP_DESCRIPTION+" TEXT, "                      +
                    MedicationDBConstants.MEDICATION_CODE_DESCRIPTION+" TEXT, "                       +
                    MedicationDBConstants.MEDICATION_GENERIC+" INT, "                                 +
                    MedicationDBConstants.MEDICATION_FREQUENCY_ID+" INT, "                            +
                    MedicationDBConstants.MEDICATION_FREQUENCY_TYPE_ID+" INT, "                       +
                    MedicationDBConstants.MEDICATION_USER_ID+" INT, "                                 +
                    "FOREIGN KEY ("+MedicationDBConstants.MEDICATION_FREQUENCY_ID+") REFERENCES "     +
                            FrequencyDBConstants.FREQUENCY_TABLE_NAME+"("       +
                            FrequencyDBConstants.FREQUENCY_ID+"), "             +
                    "FOREIGN KEY ("+MedicationDBConstants.MEDICATION_FREQUENCY_TYPE_ID+") REFERENCES "+
                            FrequencyDBConstants.FREQUENCY_TABLE_NAME+"("       +
                            FrequencyDBConstants.FREQUENCY_TYPE_ID+"), "        +
                    "FOREIGN KEY ("+MedicationDBConstants.MEDICATION_AMOUNT_TYPE_ID+") REFERENCES "   +
                            AmountTypeDBConstants.AMOUNT_TYPE_TABLE_NAME+"("    +
                            AmountTypeDBConstants.AMOUNT_TYPE_ID+"), "          +
                    "FOREIGN KEY ("+MedicationDBConstants.MEDICATION_USER_ID+") REFERENCES "          +
                            UserDBConstants.USER_TABLE_NAME+"("                 +
                            UserDBConstants.USER_ID+") "                        +
                    ");"
                    ;

    /**
     * This id is assigned by AUTOINCREMENT, and intake, intake_cron, doctor_medication and
     * medication_hour reference it by foreign key.
     */
    public static final String MEDICATION_ID = "medication_id";
    public static final String MEDICATION_NAME = "medication_name";
    public static final String MEDICATION_PHOTO_FILE = "medication_photo_file";
    /**
     * The amount is stored as TEXT while its unit comes from the amount type id, so the value is
     * kept as written rather than as a number.
     */
    public static final String MEDICATION_AMOUNT = "medication_amount";
    public static final String MEDICATION_AMOUNT_TYPE_ID = "medication_amount_type_id";
    public static final String MEDICATION_ANONYMIZE = "medication_anonymize";
    public static final String MEDICATION_NOTES = "medication_notes";
    public static final String MEDICATION_RESOURCE_PILL = "medication_resource_pill";
    public static final String MEDICATION_RESOURCE_PILL_COLOR = "medication_resource_pill_color";
    /**
     * The start and end dates are INT columns, and their encoding is set by whatever code writes
     * them.
     */
    public static final String MEDICATION_DATE_TO_START = "medication_date_to_start";
    public static final String MEDICATION_DATE_TO_END = "medication_date_to_end";
    public static final String MEDICATION_NOTIFICATION = "medication_notification";
    public static final String MEDICATION_NOTIFICATION_SOUND = "medication_notification_sound";
    public static final String MEDICATION_FAVORITE = "medication_favorite";
    public static final String MEDICATION_CODE = "medication_code";
    public static final String MEDICATION_PRESENTATION = "medication_presentation";
    public static final String MEDICATION_GROUP_DESCRIPTION = "medication_group_description";
    public static final String MEDICATION_CODE_DESCRIPTION = "medication_code_description";
    public static final String MEDICATION_GENERIC = "medication_generic";
    /**
     * The frequency id and frequency type id each carry a foreign key into the frequency table,
     * the same pair of links the control table declares.
     */
    public static final String MEDICATION_FREQUENCY_ID = "medication_frequency_id";
    public static final String MEDICATION_FREQUENCY_TYPE_ID = "medication_frequency_type_id";
    /**
     * The owning user is linked by foreign key to the user table's autoincrement id.
     */
    public static final String MEDICATION_USER_ID = "medication_user_id";

    //mp: medication_pathology

    public static final String MP_TABLE_NAME = "medication_pathology";
    /**
     * Unlike the other link tables, this one declares no foreign keys, so pathology ids are not
     * checked against the pathology table. The composite primary key still allows each medication
     * and pathology pair only once.
     */
    public static final String MP_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    MP_TABLE_NAME + " (" +
                    MedicationDBConstants.MP_MEDICATION_ID+" INT, "                                   +
                    MedicationDBConstants.MP_PATHOLOGY_ID+" INT, "                                    +
                    "PRIMARY KEY ("+MedicationDBConstants.MP_MEDICATION_ID+","+MedicationDBConstants.MP_PATHOLOGY_ID+") "   +
                    ");"
                    ;
    public static final String MP_MEDICATION_ID = "medication_pathology_medication_id";
    public static final String MP_PATHOLOGY_ID = "medication_pathology_pathology_id";

    //mh: medication_hour

    public static final String MH_TABLE_NAME = "medication_hour";
    /**
     * The composite primary key keeps each medication and hour pair unique: medication 3 with hour
     * 2 can be stored once, and medication 3 with hour 4 is a separate row. Both columns are
     * foreign keys into the medication and hour tables.
     */
    public static final String MH_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    MH_TABLE_NAME + " (" +
                    MedicationDBConstants.MH_MEDICATION_ID +" INT, "              +
                    MedicationDBConstants.MH_HOUR_ID +" INT, "                    +
                    "PRIMARY KEY ("+MedicationDBConstants.MH_MEDICATION_ID+","+MedicationDBConstants.MH_HOUR_ID+") "+
                    "FOREIGN KEY ("+MedicationDBConstants.MH_MEDICATION_ID+") REFERENCES "+
                            MedicationDBConstants.MEDICATION_TABLE_NAME+"("+
                            MedicationDBConstants.MEDICATION_ID+"), "       +
                    "FOREIGN KEY ("+MedicationDBConstants.MH_HOUR_ID+") REFERENCES "              +
                            HourDBConstants.HOUR_TABLE_NAME+"("             +
                            HourDBConstants.HOUR_ID+") "                    +
                    ");"
                    ;
    /**
     * These names follow the table-then-column pattern, which keeps them distinct from the intake
     * hour and medication column names when tables are joined.
     */
    public static final String MH_MEDICATION_ID = "medication_hour_medication_id";
    public static final String MH_HOUR_ID = "medication_hour_hour_id";

}
