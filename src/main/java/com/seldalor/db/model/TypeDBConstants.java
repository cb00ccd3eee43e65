/*
 * Supplies the SQL for the type table, which pairs type ids with names; the frequency table's
 * foreign key names type_id as its target column.
 */
package com.seldalor.db.model;

public class TypeDBConstants {

    //type

    public static final String TYPE_TABLE_NAME = "type";
    public static final String TYPE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    TYPE_TABLE_NAME + " (" +
                            TypeDBConstants.TYPE_ID+" INT, "     +
                            TypeDBConstants.TYPE_NAME+" TEXT "   +
                            ");"                 ;

    public static final String TYPE_ID = "type_id";
    public static final String TYPE_NAME = "type_name";
}
