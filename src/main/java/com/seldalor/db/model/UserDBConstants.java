/*
 * Supplies the SQL for the user table, which stores login fields, personal details, a photo, flags
 * for terms, activity and login state, and recovery and registration texts. The control, doctor,
 * medication and pathology tables each declare a foreign key to its user_id, so their CREATE
 * strings depend on these constants.
 */
package com.seldalor.db.model;

public class UserDBConstants {

    //user

    public static final String USER_TABLE_NAME = "user";
    /**
     * The id is the only key and is assigned by AUTOINCREMENT. Nothing in the statement makes the
     * user name or email unique, so this schema accepts duplicate values for them.
     */
    public static final String USER_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " +
                USER_TABLE_NAME + " (" +
                        UserDBConstants.USER_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "      +
                        UserDBConstants.USER_USER_NAME+" TEXT, "                            +
                        UserDBConstants.USER_PASSWORD+" TEXT, "                             +
                        UserDBConstants.USER_EMAIL+" TEXT, "                                +
                        UserDBConstants.USER_NAME+" TEXT, "                                 +
                        UserDBConstants.USER_SURNAME+" TEXT, "                              +
                        UserDBConstants.USER_HEIGHT+" TEXT, "                               +
                        UserDBConstants.USER_WEIGHT+" TEXT, "                               +
                        UserDBConstants.USER_BIRTHDATE+" INT, "                             +
                        UserDBConstants.USER_PROVINCE+" INT, "                              +
                        UserDBConstants.USER_GENDER+" INT, "                                +
                        UserDBConstants.USER_NOTES+" TEXT, "                                +
                        UserDBConstants.USER_PHOTO+" TEXT, "                                +
                        UserDBConstants.USER_TERMS+" INT, "                                  +
                        UserDBConstants.USER_ACTIVE+" INT, "                                +
                        UserDBConstants.USER_LOGGED+" INT, "                                +
                        UserDBConstants.USER_TICSALUT+" INT, "                              +
                        UserDBConstants.USER_RECOVERY_KEY+" TEXT, "                         +
                        UserDBConstants.USER_REGISTRATION_ID+" TEXT "                       +
                        ");"
                        ;

    public static final String USER_ID = "user_id";
    public static final String USER_USER_NAME = "user_user_name";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_NAME = "user_name";
    public static final String USER_SURNAME = "user_surname";
    /**
     * Height and weight are TEXT columns, so they are stored as given, and comparing or sorting
     * them in SQL follows text rules.
     */
    public static final String USER_HEIGHT = "user_height";
    public static final String USER_WEIGHT = "user_weight";
    /**
     * Birthdate is INT, like the other date columns in these tables, so its encoding is chosen by
     * the code that writes it.
     */
    public static final String USER_BIRTHDATE = "user_birthdate";
    public static final String USER_PROVINCE = "user_province";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_NOTES = "user_notes";
    public static final String USER_PHOTO = "user_photo";
    /**
     * The terms, active, logged and ticsalut flags are INT columns with no defaults, so a row
     * inserted without them holds null.
     */
    public static final String USER_TERMS = "user_terms";
    public static final String USER_ACTIVE = "user_active";
    public static final String USER_LOGGED = "user_logged";
    public static final String USER_TICSALUT = "user_ticsalut";
    public static final String USER_RECOVERY_KEY = "user_recovery_key";
    public static final String USER_REGISTRATION_ID = "user_registration_id";
}
