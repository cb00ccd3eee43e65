/*
 * Supplies the SQL for the control table and for control_hour, which links controls to hour rows.
 * The control table stores each control's type, display flags, start and end dates, frequency,
 * notification settings and owning user. Both CREATE strings are built by concatenating
 * column-name constants from this class and from the frequency, user and hour classes, so each
 * name is written once. IF NOT EXISTS makes each statement a no-op on an existing table, so
 * editing a definition here does not change a table already created.
 */
package com.seldalor.db.model;

public class ControlDBConstants {

    //control

    public static final String CONTROL_TABLE_NAME = "control";
    /**
     * The string reaches columns declared further down through the qualified class name, since a
     * bare forward reference in a field initializer does not compile. Every part is a string
     * constant, so the compiler folds the statement into one literal, and the later declaration
     * order yields no null names.
     */
    public static final String CONTROL_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    CONTROL_TABLE_NAME + " (" +
                    ControlDBConstants.CONTROL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "               +
                    ControlDBConstants.CONTROL_TYPE+" INT, "                                           +
                    ControlDBConstants.CONTROL_TYPE_NAME+" TEXT, "                                     +
                    ControlDBConstants.CONTROL_ANONYMIZE+" TEXT, "                                     +
                    ControlDBConstants.CONTROL_MEASURE+" TEXT, "                                       +
                    ControlDBConstants.CONTROL_NUMERIC+" INT, "                                        +
                    ControlDBConstants.CONTROL_VISUAL+" INT, "                                         +
                    ControlDBConstants.CONTROL_DATE_TO_START+" INT, "                                  +
                    ControlDBConstants.CONTROL_DATE_TO_END+" INT, "                                    +
                    ControlDBConstants.CONTROL_FREQUENCY_TYPE+" INT, "                                 +
                    ControlDBConstants.CONTROL_FREQUENCY_VALUES+" TEXT, "                              +
                    ControlDBConstants.CONTROL_NOTIFICATION+" INT, "                                   +
                    ControlDBConstants.CONTROL_NOTIFICATION_SOUND+" INT, "                             +
                    ControlDBConstants.CONTROL_FREQUENCY_ID+" INT, "                                   +
                    ControlDBConstants.CONTROL_FREQUENCY_TYPE_ID+" INT, "                              +
                    ControlDBConstants.CONTROL_USER_ID+" INT, "                                        +
                    "FOREIGN KEY ("+ControlDBConstants.CONTROL_FREQUENCY_ID+") REFERENCES "            +
                            FrequencyDBConstants.FREQUENCY_TABLE_NAME+"("           +
                            FrequencyDBConstants.FREQUENCY_ID+"), "                 +
                    "FOREIGN KEY ("+ControlDBConstants.CONTROL_FREQUENCY_TYPE_ID+") REFERENCES "       +
                            FrequencyDBConstants.FREQUENCY_TABLE_NAME+"("           +
                            FrequencyDBConstants.FREQUENCY_TYPE_ID+"), "            +
                    "FOREIGN KEY ("+ControlDBConstants.CONTROL_USER_ID+") REFERENCES "                 +
                            UserDBConstants.USER_TABLE_NAME+"("                     +
                            UserDBConstants.USER_ID+") "                            +
                    ");"
                    ;
    /**
     * The statement above declares this column INTEGER PRIMARY KEY AUTOINCREMENT, so the database
     * assigns it. SQLite's AUTOINCREMENT also keeps ids from being reused after rows are deleted.
     */
    public static final String CONTROL_ID = "control_id";
    public static final String CONTROL_TYPE = "control_type";
    public static final String CONTROL_TYPE_NAME = "control_type_name";
    public static final String CONTROL_ANONYMIZE = "control_anonymize";
    public static final String CONTROL_MEASURE = "control_measure";
    public static final String CONTROL_NUMERIC = "control_numeric";
    public static final String CONTROL_VISUAL = "control_visual";
    /**
     * The column text includes a resource segment that the constant name leaves out, so code
     * should refer to these columns by constant rather than by retyping the name.
     */
    public static final String CONTROL_DATE_TO_START = "control_resource_date_to_start";
    public static final String CONTROL_DATE_TO_END = "control_resource_date_to_end";
    public static final String CONTROL_FREQUENCY_TYPE = "control_frequency_type";
    public static final String CONTROL_FREQUENCY_VALUES = "control_frequency_values";
    public static final String CONTROL_NOTIFICATION = "control_notification";
    public static final String CONTROL_NOTIFICATION_SOUND = "control_notification_sound";
    /**
     * The frequency id and frequency type id columns each carry a foreign key into the frequency
     * table, and the user id column below points at the user table's id.
     */
    public static final String CONTROL_FREQUENCY_ID = "control_frequency_id";
    public static final String CONTROL_FREQUENCY_TYPE_ID = "control_frequency_type_id";
    public static final String CONTROL_USER_ID = "control_user_id";

    //ch: control_hour

    public static final String CH_TABLE_NAME = "control_hour";
    /**
     * The composite primary key admits each control and hour pair once: linking control 4 to hour
     * 2 twice is rejected as a key conflict, while control 4 with hour 3 is a new row.
     */
    public static final String CH_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    CH_TABLE_NAME + " (" +
                    ControlDBConstants.CH_CONTROL_ID +" INT, "                 +
                    ControlDBConstants.CH_HOUR_ID +" INT, "                    +
                    "PRIMARY KEY ("+ControlDBConstants.CH_CONTROL_ID+","+ControlDBConstants.CH_HOUR_ID+") "+
                    "FOREIGN KEY ("+ControlDBConstants.CH_CONTROL_ID+") REFERENCES "+ ControlDBConstants.CONTROL_TABLE_NAME +"("+ ControlDBConstants.CONTROL_ID+"), "+
                    "FOREIGN KEY ("+ControlDBConstants.CH_HOUR_ID+") REFERENCES "+ HourDBConstants.HOUR_TABLE_NAME +"("+ HourDBConstants.HOUR_ID+") "+
                    ");"
                    ;
    public static final String CH_CONTROL_ID = "control_hour_control_id";
    public static final String CH_HOUR_ID = "control_hour_hour_id";
}
