/*
 * Supplies the SQL for the hour table, a list of hour ids with text labels that the intake,
 * incontrol cron, control_hour and medication_hour tables reference by foreign key.
 */
package com.seldalor.db.model;

public class HourDBConstants {

    //hour

    public static final String HOUR_TABLE_NAME = "hour";
    public static final String HOUR_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    HOUR_TABLE_NAME + " (" +
                    HourDBConstants.HOUR_ID+" INT , "       +
                    HourDBConstants.HOUR_LABEL+" TEXT, "    +
                    "PRIMARY KEY ("+HourDBConstants.HOUR_ID+") "+
                    ");"
                    ;
    public static final String HOUR_ID = "hour_id";
    public static final String HOUR_LABEL = "hour_label";
}
