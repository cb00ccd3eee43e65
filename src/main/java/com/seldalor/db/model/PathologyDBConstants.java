/*
 * Supplies the SQL for the pathology table, with a name, a type and an owning user, and for the
 * pathology_type table that holds the type names. Pathology rows reference pathology_type through
 * the PT_ID constant, so the type table's column names feed into the pathology statement.
 */
package com.seldalor.db.model;

public class PathologyDBConstants {

    //pathology

    public static final String PATHOLOGY_TABLE_NAME = "pathology";
    /**
     * The statement reaches PT_ID and the type table name, both declared further down, through the
     * qualified class name. As string constants they are inlined, so the forward reference
     * resolves to their real values.
     */
    public static final String PATHOLOGY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    PATHOLOGY_TABLE_NAME + " (" +
                        PathologyDBConstants.PATHOLOGY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "     +
                        PathologyDBConstants.PATHOLOGY_NAME+" TEXT, "                                +
                        PathologyDBConstants.PATHOLOGY_TYPE_ID+" INT, "                              +
                        PathologyDBConstants.PATHOLOGY_USER_ID+" INT, "                              +
                        "FOREIGN KEY ("+PathologyDBConstants.PATHOLOGY_TYPE_ID+") REFERENCES "       +
                            PathologyDBConstants.PATHOLOGY_TYPE_TABLE_NAME+"("                       +
                            PathologyDBConstants.PT_ID+"), "                                         +
                        "FOREIGN KEY ("+PathologyDBConstants.PATHOLOGY_USER_ID+") REFERENCES "       +
                            UserDBConstants.USER_TABLE_NAME+"("                 +
                            UserDBConstants.USER_ID+") "                        +
                    ");"
                    ;
    public static final String PATHOLOGY_ID = "pathology_id";
    public static final String PATHOLOGY_NAME = "pathology_name";
    public static final String PATHOLOGY_TYPE_ID = "pathology_type_id";
    public static final String PATHOLOGY_USER_ID = "pathology_user_id";

    //pt: pathology_type

    public static final String PATHOLOGY_TYPE_TABLE_NAME = "pathology_type";
    public static final String PATHOLOGY_TYPE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    PATHOLOGY_TYPE_TABLE_NAME + " (" +
                        PathologyDBConstants.PT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "    +
                        PathologyDBConstants.PT_NAME+" TEXT "                                +
                    ");"
                    ;
    /**
     * Both ids in this class use AUTOINCREMENT, so type ids are assigned by the database. A
     * pathology row must refer to a type id that already exists for the foreign key to hold.
     */
    public static final String PT_ID = "pt_id";
    public static final String PT_NAME= "pt_name";
}
