/*
 * Supplies the SQL for the incontrol table and for incontrol_cron. Each incontrol row records an
 * entry against a control, with hour, date, numeric, value, data and comment fields plus time,
 * state and sync columns. Each incontrol_cron row is keyed by control, hour, date and user and is
 * tied to a cron entry. The cron table reuses the incontrol column-name constants for its control,
 * hour and date columns, so those names match across both tables.
 */
package com.seldalor.db.model;

public class IncontrolDBConstants {

    //incontrol

    public static final String INCONTROL_TABLE_NAME = "incontrol";
    /**
     * Only the control id is declared as a foreign key; the hour id and api id are plain INT
     * columns, and the row id comes from AUTOINCREMENT.
     */
    public static final String INCONTROL_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    INCONTROL_TABLE_NAME + " (" +
                    IncontrolDBConstants.INCONTROL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    IncontrolDBConstants.INCONTROL_API_ID + " INT , "                            +
                    IncontrolDBConstants.INCONTROL_CONTROL_ID + " INT , "                        +
                    IncontrolDBConstants.INCONTROL_HOUR_ID + " INT , "                           +
                    IncontrolDBConstants.INCONTROL_DATE + " INT , "                              +
                    IncontrolDBConstants.INCONTROL_NUMERIC+ " TEXT , "                           +
                    IncontrolDBConstants.INCONTROL_VALUE  + " TEXT , "                           +
                    IncontrolDBConstants.INCONTROL_DATA+ " TEXT , "                              +
                    IncontrolDBConstants.INCONTROL_COMMENT+ " TEXT , "                           +
                    IncontrolDBConstants.INCONTROL_TIME+ " INT, "                                +
                    IncontrolDBConstants.INCONTROL_STATE+ " INT, "                               +
                    IncontrolDBConstants.INCONTROL_SYNC+ " INT, "                                +
                    "FOREIGN KEY ("+IncontrolDBConstants.INCONTROL_CONTROL_ID+") REFERENCES "    +
                            ControlDBConstants.CONTROL_TABLE_NAME+"("       +
                            ControlDBConstants.CONTROL_ID+") "              +
                    ");"
            ;

    public static final String INCONTROL_ID = "incontrol_id";
    public static final String INCONTROL_API_ID = "incontrol_api_id";
    public static final String INCONTROL_CONTROL_ID = "incontrol_control_id";
    public static final String INCONTROL_HOUR_ID = "incontrol_hour_id";
    public static final String INCONTROL_DATE = "incontrol_date";
    /**
     * The numeric column is TEXT here while the control table's numeric column is INT, so values
     * read from the two are not typed alike.
     */
    public static final String INCONTROL_NUMERIC = "incontrol_numeric";
    public static final String INCONTROL_VALUE = "incontrol_value";
    public static final String INCONTROL_DATA = "incontrol_data";
    public static final String INCONTROL_COMMENT = "incontrol_comment";
    public static final String INCONTROL_TIME = "incontrol_time";
    public static final String INCONTROL_STATE = "incontrol_state";
    public static final String INCONTROL_SYNC = "incontrol_sync";

    //incontrol_cron

    public static final String INCONTROL_CRON_TABLE_NAME = "incontrol_cron";
    /**
     * The unqualified names before the user id compile because those constants are declared
     * earlier; the user and cron ids come later and are reached through the qualified name. The
     * primary key spans control, hour, date and user, so for user 1, control 4 and hour 2 on one
     * date only one row exists, whichever cron id it holds.
     */
    public static final String INCONTROL_CRON_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    INCONTROL_CRON_TABLE_NAME + " (" +
                    INCONTROL_CONTROL_ID + " INT , "                        +
                    INCONTROL_HOUR_ID + " INT , "                           +
                    INCONTROL_DATE + " INT , "                              +
                    IncontrolDBConstants.INCONTROL_USER_ID + " INT , "                           +
                    IncontrolDBConstants.INCONTROL_CRON_ID +" INT , "                            +
                    "PRIMARY KEY  ("                                        +
                    INCONTROL_CONTROL_ID+","                                +
                    INCONTROL_HOUR_ID+","                                   +
                    INCONTROL_DATE+","                                      +
                    IncontrolDBConstants.INCONTROL_USER_ID+") "                                  +
                    "FOREIGN KEY ("+INCONTROL_CONTROL_ID+") REFERENCES "    +
                            ControlDBConstants.CONTROL_TABLE_NAME+"("       +
                            ControlDBConstants.CONTROL_ID+"), "             +
                    "FOREIGN KEY ("+INCONTROL_HOUR_ID+") REFERENCES "       +
                            HourDBConstants.HOUR_TABLE_NAME+"("             +
                            HourDBConstants.HOUR_ID+"), "                   +
                    "FOREIGN KEY ("+IncontrolDBConstants.INCONTROL_CRON_ID+") REFERENCES "       +
                            "com_esthar_cron"+"("             +
                            "cron_id"+") "                    +
                    ");"
            ;

    public static final String INCONTROL_USER_ID = "incontrol_user_id";
    /**
     * The cron foreign key names its target table and column as literal strings rather than
     * constants, so a change to that table's name must be made here and in the intake cron
     * statement as well.
     */
    public static final String INCONTROL_CRON_ID = "incontrol_cron_id";

}
