/*
 * Supplies the SQL for the intake table and for intake_cron. Each intake row records a check mark,
 * comment, time and sync value for one medication at one hour on one date. Each intake_cron row is
 * keyed by medication, hour, date and user and is tied to a cron entry. The layout mirrors the
 * incontrol tables, with medication in place of control.
 */
package com.seldalor.db.model;

public class IntakeDBConstants {

    //intake

    public static final String INTAKE_TABLE_NAME = "intake";
    /**
     * UNIQUE over medication, hour and date allows one intake per slot: a second row for
     * medication 3 and hour 2 on the same date is rejected, while a different date is accepted.
     * Rows with a null in any of these columns do not conflict, because nulls count as distinct.
     */
    public static final String INTAKE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    INTAKE_TABLE_NAME + " (" +
                    IntakeDBConstants.INTAKE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "  +
                    IntakeDBConstants.INTAKE_API_ID + " INT , "                           +
                    IntakeDBConstants.INTAKE_MEDICATION_ID + " INT , "                    +
                    IntakeDBConstants.INTAKE_HOUR_ID + " INT , "                          +
                    IntakeDBConstants.INTAKE_DATE + " INT , "                             +
                    IntakeDBConstants.INTAKE_CHECK+ " INT , "                             +
                    IntakeDBConstants.INTAKE_COMMENT+ " TEXT , "                          +
                    IntakeDBConstants.INTAKE_TIME+ " INT, "                               +
                    IntakeDBConstants.INTAKE_SYNC+ " INT, "                               +
                    "UNIQUE  ("                                         +
                    IntakeDBConstants.INTAKE_MEDICATION_ID+","                            +
                    IntakeDBConstants.INTAKE_HOUR_ID+","                                  +
                    IntakeDBConstants.INTAKE_DATE+") "                                    +
                    "FOREIGN KEY ("+IntakeDBConstants.INTAKE_MEDICATION_ID+") REFERENCES "+
                            MedicationDBConstants.MEDICATION_TABLE_NAME+"(" +
                            MedicationDBConstants.MEDICATION_ID+"), "   +
                    "FOREIGN KEY ("+IntakeDBConstants.INTAKE_HOUR_ID+") REFERENCES "      +
                            HourDBConstants.HOUR_TABLE_NAME+"("         +
                            HourDBConstants.HOUR_ID+") "                +
                    ");"
            ;

    public static final String INTAKE_ID = "intake_id";
    public static final String INTAKE_API_ID = "intake_api_id";
    /**
     * This column is shared with intake_cron, whose statement reuses the same constants for
     * medication, hour and date.
     */
    public static final String INTAKE_MEDICATION_ID = "intake_medication_id";
    public static final String INTAKE_HOUR_ID = "intake_hour_id";
    public static final String INTAKE_DATE = "intake_date";
    public static final String INTAKE_CHECK = "intake_check";
    public static final String INTAKE_COMMENT = "intake_comment";
    public static final String INTAKE_TIME = "intake_time";
    public static final String INTAKE_SYNC = "intake_sync";

    //intake_cron

    public static final String INTAKE_CRON_TABLE_NAME = "intake_cron";
    /**
     * The primary key adds the user id to the intake triple, so two users can each hold a cron row
     * for medication 3 and hour 2 on the same date, but one user cannot hold two.
     */
    public static final String INTAKE_CRON_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    INTAKE_CRON_TABLE_NAME + " (" +
                    INTAKE_MEDICATION_ID + " INT , "                        +
                    INTAKE_HOUR_ID + " INT , "                              +
                    INTAKE_DATE + " INT , "                                 +
                    IntakeDBConstants.INTAKE_USER_ID + " INT , "                              +
                    IntakeDBConstants.INTAKE_CRON_ID +" INT , "                               +
                    "PRIMARY KEY  ("                                        +
                    INTAKE_MEDICATION_ID+","                                +
                    INTAKE_HOUR_ID+","                                      +
                    INTAKE_DATE+","                                         +
                    IntakeDBConstants.INTAKE_USER_ID+") "                                     +
                    "FOREIGN KEY ("+INTAKE_MEDICATION_ID+") REFERENCES "    +
                            MedicationDBConstants.MEDICATION_TABLE_NAME+"(" +
                            MedicationDBConstants.MEDICATION_ID+"), "       +
                    "FOREIGN KEY ("+INTAKE_HOUR_ID+") REFERENCES "          +
                            HourDBConstants.HOUR_TABLE_NAME+"("             +
                            HourDBConstants.HOUR_ID+"), "                   +
                    "FOREIGN KEY ("+IntakeDBConstants.INTAKE_CRON_ID+") REFERENCES "          +
                            "com_esthar_cron"+"("             +
                            "cron_id"+") "                    +
                    ");"
            ;

    public static final String INTAKE_USER_ID = "intake_user_id";
    /**
     * The cron foreign key target is written as literal table and column strings, matching the
     * incontrol cron statement, so the two must be changed together.
     */
    public static final String INTAKE_CRON_ID = "intake_cron_id";

}
