/*
 * Supplies the SQL for the frequency table and for three side tables that list day values per
 * frequency id. Each frequency row has an id and a type id pointing at the type table. The
 * medication and control tables both reference frequency rows through these constants.
 */
package com.seldalor.db.model;

public class FrequencyDBConstants {

    //frequency

    public static final String FREQUENCY_TABLE_NAME = "frequency";
    /**
     * The frequency id is assigned by AUTOINCREMENT, and the type id is declared as a foreign key
     * into the type table's type_id column.
     */
    public static final String FREQUENCY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    FREQUENCY_TABLE_NAME + " (" +
                    FrequencyDBConstants.FREQUENCY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "  +
                    FrequencyDBConstants.FREQUENCY_TYPE_ID+" INT, "                           +
                    "FOREIGN KEY ("+FrequencyDBConstants.FREQUENCY_TYPE_ID+") REFERENCES "    +
                    TypeDBConstants.TYPE_TABLE_NAME+"("                  +
                    TypeDBConstants.TYPE_ID+") "                         +
                    ");"                                                 ;

    public static final String FREQUENCY_ID = "frequency_id";
    public static final String FREQUENCY_TYPE_ID = "frequency_type_id";

    //fd: frequency_days

    public static final String FD_TABLE_NAME = "frequency_days";
    /**
     * The day tables declare no key or unique constraint, so one frequency id may own many day
     * rows and the same id and day pair is accepted more than once.
     */
    public static final String FD_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    FD_TABLE_NAME + " (" +
                    FrequencyDBConstants.FD_FREQUENCY_ID+" INT, "      +
                    FrequencyDBConstants.FD_FREQUENCY_DAYS+" INT "     +
                    ");";
    public static final String FD_FREQUENCY_ID = "frequency_days_frequency_id";
    public static final String FD_FREQUENCY_DAYS = "frequency_days_frequency_days";

    //fdow: frequency_days_of_week

    public static final String FDOW_TABLE_NAME = "frequency_days_of_week";
    /**
     * This table uses the same two-column layout as frequency_days, and so does the days-of-month
     * table below; the three differ only in table and column names.
     */
    public static final String FDOW_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    FDOW_TABLE_NAME + " (" +
                    FrequencyDBConstants.FDOW_FREQUENCY_ID+" INT, "      +
                    FrequencyDBConstants.FDOW_FREQUENCY_DAYS+" INT "     +
                    ");";
    public static final String FDOW_FREQUENCY_ID = "frequency_days_of_week_frequency_id";
    public static final String FDOW_FREQUENCY_DAYS = "frequency_days_of_week_days";

    // fdom:   frequency_days_of_month

    public static final String FDOM_TABLE_NAME = "frequency_days_of_month";
    public static final String FDOM_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    FDOM_TABLE_NAME + " (" +
                    FrequencyDBConstants.FDOM_FREQUENCY_ID+" INT, "      +
                    FrequencyDBConstants.FDOM_FREQUENCY_DAYS+" INT "     +
                    ");";
    public static final String FDOM_FREQUENCY_ID = "frequency_days_of_month_frequency_id";
    public static final String FDOM_FREQUENCY_DAYS = "frequency_days_of_month_days";

}
