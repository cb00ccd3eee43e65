/*
 * Supplies the table name, the CREATE statement and the column names for the amount_type table,
 * whose rows give an amount type its id, label, measure and sort order; the medication table
 * declares a foreign key to its id.
 */
package com.seldalor.db.model;

public class AmountTypeDBConstants {

    //amount_type

    public static final String AMOUNT_TYPE_TABLE_NAME = "amount_type";
    /**
     * The id is a plain INT primary key with no AUTOINCREMENT, so the database does not number
     * rows itself and each insert gives the id.
     */
    public static final String AMOUNT_TYPE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " +
                    AMOUNT_TYPE_TABLE_NAME +" (" +
                    AmountTypeDBConstants.AMOUNT_TYPE_ID+" INT , "                                    +
                    AmountTypeDBConstants.AMOUNT_TYPE_LABEL+" TEXT, "                                 +
                    AmountTypeDBConstants.AMOUNT_TYPE_MEASURE+" TEXT, "                               +
                    AmountTypeDBConstants.AMOUNT_TYPE_ORDER+" INT , "                                 +
                    "PRIMARY KEY (" + AmountTypeDBConstants.AMOUNT_TYPE_ID + ") " +
                    ");"
            ;

    public static final String AMOUNT_TYPE_ID = "amount_type_id";
    public static final String AMOUNT_TYPE_LABEL = "amount_type_label";
    public static final String AMOUNT_TYPE_MEASURE = "amount_type_measure";
    public static final String AMOUNT_TYPE_ORDER = "amount_type_order";
}
