/*
 * Holds one user's profile and converts it between three forms: the server's JSON, whose keys
 * differ from the field names; a database row, read through a Cursor and written as ContentValues;
 * and an Android Parcel. The JSON constructor and getJSON map each field to its key and translate
 * gender, birth date, province and the terms flag into the server's encodings. The Cursor
 * constructor and getContentValues share the same user_-prefixed column names. The Parcel
 * constructor and writeToParcel must read and write fields in the same order. Fields are public
 * and mutable, and getJSON also rewrites height and weight in place.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldalor.R;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public static final String CLASSTAG = User.class.getSimpleName();

    public long     id;
    public String   userName;
    public String   password;
    public String   email;
    public String   name;
    public String   surname;
    /**
     * Height and weight are kept as strings; getJSON parses them as whole numbers and writes them
     * back clamped to 0..250.
     */
    public String   height;
    public String   weight;
    /**
     * Milliseconds since the epoch, as given by Date.getTime; 0 means no birth date, and getJSON
     * then leaves the key out.
     */
    public long     birthDate;
    /**
     * Set to 1 or 2 from JSON; getJSON sends 2 as "M" and any other value as "H".
     */
    public int      gender;
    public String   notes;
    public String   photo;
    public boolean  terms;
    public boolean  active;
    public boolean  logged;
    public String   recoveryKey;
    public String   deviceToken;
    public boolean  ticSalut;
    /**
     * Index into the province_entries string array, not a code; getJSON looks up that array with
     * it, so the index must stay within the array's bounds.
     */
    public int      province;

    public User() {
    }

    /**
     * A key that is missing or JSON null gives a default: 0 for id and an empty string for text
     * fields. Password is never read, so it stays null, and active, logged and ticSalut stay
     * false. The resources are used only to resolve the province name.
     */
    public User(Resources resources, JSONObject json) throws JSONException {
        this.id = json.has("id") && !json.isNull("id")
                ? json.getLong("id") : 0;
        this.userName = json.has("nickname") && !json.isNull("nickname")
                ? json.getString("nickname") : "";
        this.email = json.has("email") && !json.isNull("email")
                ? json.getString("email") : "";
        this.name = json.has("nombre") && !json.isNull("nombre")
                ? json.getString("nombre") : "";
        this.surname = json.has("apellidos") && !json.isNull("apellidos")
                ? json.getString("apellidos") : "";
        this.photo = json.has("foto") && !json.isNull("foto")
                ? json.getString("foto") : "";
        if( json.has("fecha_nacimiento") && !json.isNull("fecha_nacimiento") ) {
            // A string that does not match the pattern gives null and leaves birthDate at 0, the
            // same result as a missing key.
            Date d = DateFormatUtils.stringToDate(json.getString("fecha_nacimiento"), "yyyy-MM-dd HH:mm:ss");
            if( d != null ) {
                this.birthDate = d.getTime();
            }
        }
        // "M" marks gender 2, anything else gender 1
        this.gender = ( json.has("sexo") && !json.isNull("sexo")
                && json.getString("sexo").equals("M")) ? 2 : 1;
        this.height = json.has("altura") && !json.isNull("altura")
                ? json.getString("altura") : "";
        this.weight = json.has("peso") && !json.isNull("peso")
                ? json.getString("peso") : "";
        // The name is compared case-insensitively, using the default locale, with each entry of
        // province_entries, and the first match sets the index. With no match or no key, province
        // keeps its default of 0, so an unknown name is later sent back as the array's first
        // entry.
        if( json.has("provincia") && !json.isNull("provincia") ) {
            String[] provinces = resources.getStringArray(R.array.province_entries);
            for( int i = 0; i < provinces.length; i++ ) {
                if( json.getString("provincia").toLowerCase(Locale.getDefault())
                        .equals(provinces[i].toLowerCase(Locale.getDefault())) ) {
                    province = i;
                    break;
                }
            }
        }
        // Only the integer 1 sets terms; 0, any other number or a missing key leaves it false.
        this.terms = json.has("acepta_lopd") && !json.isNull("acepta_lopd")
                && (json.getInt("acepta_lopd") == 1);
        this.recoveryKey = json.has("recovery_key") && !json.isNull("recovery_key")
                ? json.getString("recovery_key") : "";
        this.notes = json.has("notas") && !json.isNull("notas")
                ? json.getString("notas") : "";
        this.deviceToken = json.has("device_token") && !json.isNull("device_token")
                ? json.getString("device_token") : "";
    }

    /**
     * Builds the upload payload, including the password, which the JSON constructor never reads
     * back. Null fields, such as a password never set, are left out, because JSONObject.put
     * removes a key when given null. A JSONException is logged and the partly filled object is
     * returned, not null. Only JSONException is caught, so a province index outside the array
     * throws out of this method.
     */
    public JSONObject getJSON(Context context) {
        JSONObject user = null;
        try {
            user = new JSONObject();
            user.put("nickname", this.userName);
            user.put("email", this.email);
            user.put("password", this.password);
            user.put("nombre", this.name);
            user.put("apellidos", this.surname);
            user.put("foto", this.photo);
            // A birth date of 0 counts as unset, so fecha_nacimiento is left out rather than sent
            // as the epoch.
            if( this.birthDate > 0 ) {
                user.put("fecha_nacimiento",
                        DateFormatUtils.dateToString(this.birthDate, "yyyy-MM-dd HH:mm:ss"));
            }
            user.put("sexo", this.gender == 2 ? "M" : "H");
            // height is clamped to 0..250
            if( Utils.hasValue(this.height) ) {
                // Text that is not a whole number, such as "1.75", is logged and counts as 0;
                // "300" becomes "250" and "-5" becomes "0". The clamped text replaces this.height,
                // so calling getJSON changes the object.
                int height = 0;
                try {
                    height = Integer.parseInt(this.height);
                } catch( NumberFormatException e ) {
                    Log.e(CLASSTAG, e.getMessage(), e);
                }
                if( height < 0 ) {
                    height = 0;
                } else if( height > 250 ) {
                    height = 250;
                }
                this.height = Integer.toString(height);
            }
            user.put("altura", this.height);
            // weight is clamped to 0..250
            if( Utils.hasValue(this.weight) ) {
                // Handled the same way as height: "72" stays "72", while "abc" becomes "0" after
                // the exception is logged, and the result replaces this.weight.
                int weight = 0;
                try {
                    weight = Integer.parseInt(this.weight);
                } catch( NumberFormatException e ) {
                    Log.e(CLASSTAG, e.getMessage(), e);
                }
                if( weight < 0 ) {
                    weight = 0;
                } else if( weight > 250 ) {
                    weight = 250;
                }
                this.weight = Integer.toString(weight);
            }
            user.put("peso", this.weight);
            // Turns the stored index back into the resource name the JSON constructor matched
            // against; index 0 gives the array's first entry.
            user.put("provincia",
                    context.getResources().getStringArray(R.array.province_entries)[this.province]);
            // Sent as 1 or 0, the integer form the JSON constructor reads back.
            user.put("acepta_lopd", this.terms ? 1 : 0);
            user.put("notas", this.notes);
            user.put("device_token", this.deviceToken);
            // These device details are added on every call, and the JSON constructor reads neither
            // of them back.
            user.put("device", LIUtils.getDensityPlatform(context));
            user.put("device_id", LIUtils.getAndroidID(context));
        } catch( JSONException e ) {
            Log.d(CLASSTAG, e.getMessage(), e);
        }
        return user;
    }

    /**
     * Reads one row by column name, so the cursor must already be on a row that has all these
     * columns. A boolean stored as an integer is true for any non-zero value. The device token
     * comes from user_registration_id, the column getContentValues writes it to.
     */
    public User(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("user_id"));
        this.userName = cursor.getString(cursor.getColumnIndex("user_user_name"));
        this.password = cursor.getString(cursor.getColumnIndex("user_password"));
        this.email = cursor.getString(cursor.getColumnIndex("user_email"));
        this.name = cursor.getString(cursor.getColumnIndex("user_name"));
        this.surname = cursor.getString(cursor.getColumnIndex("user_surname"));
        this.height = cursor.getString(cursor.getColumnIndex("user_height"));
        this.weight = cursor.getString(cursor.getColumnIndex("user_weight"));
        this.birthDate = cursor.getLong(cursor.getColumnIndex("user_birthdate"));
        this.province = cursor.getInt(cursor.getColumnIndex("user_province"));
        this.gender = cursor.getInt(cursor.getColumnIndex("user_gender"));
        this.notes = cursor.getString(cursor.getColumnIndex("user_notes"));
        this.photo = cursor.getString(cursor.getColumnIndex("user_photo"));
        this.terms = cursor.getInt(cursor.getColumnIndex("user_terms")) != 0;
        this.active = cursor.getInt(cursor.getColumnIndex("user_active")) != 0;
        this.logged = cursor.getInt(cursor.getColumnIndex("user_logged")) != 0;
        this.ticSalut = cursor.getInt(cursor.getColumnIndex("user_ticsalut")) != 0;
        this.recoveryKey = cursor.getString(cursor.getColumnIndex("user_recovery_key"));
        this.deviceToken = cursor.getString(cursor.getColumnIndex("user_registration_id"));
    }

    /**
     * Fills the same columns the Cursor constructor reads. An id of 0 or less is left out, so a
     * user without an id carries no user_id value. Booleans are stored as 1 or 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if( this.id > 0 ) {
            values.put("user_id", this.id);
        }
        values.put("user_user_name", this.userName);
        values.put("user_password", this.password);
        values.put("user_email", this.email);
        values.put("user_name", this.name);
        values.put("user_surname", this.surname);
        values.put("user_height", this.height);
        values.put("user_weight", this.weight);
        values.put("user_birthdate", this.birthDate);
        values.put("user_province", this.province);
        values.put("user_gender", this.gender);
        values.put("user_notes", this.notes);
        values.put("user_photo", this.photo);
        values.put("user_terms", this.terms ? 1 : 0);
        values.put("user_active", this.active ? 1 : 0);
        values.put("user_logged", this.logged ? 1 : 0);
        values.put("user_ticsalut", this.ticSalut ? 1 : 0);
        values.put("user_recovery_key", this.recoveryKey);
        values.put("user_registration_id", this.deviceToken);
        return values;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side without the other shifts every later value. A boolean is true only when
     * the stored int is 1.
     */
    public User(Parcel in) {
        this.id = in.readLong();
        this.userName = in.readString();
        this.password = in.readString();
        this.email = in.readString();
        this.name = in.readString();
        this.surname = in.readString();
        this.height = in.readString();
        this.weight = in.readString();
        this.birthDate = in.readLong();
        this.province = in.readInt();
        this.gender = in.readInt();
        this.notes = in.readString();
        this.photo = in.readString();
        this.terms = in.readInt() == 1;
        this.active = in.readInt() == 1;
        this.logged = in.readInt() == 1;
        this.recoveryKey = in.readString();
        this.deviceToken = in.readString();
        this.ticSalut = in.readInt() == 1;
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * ticSalut is written last, after deviceToken, to match the Parcel constructor rather than the
     * database column order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.userName);
        dest.writeString(this.password);
        dest.writeString(this.email);
        dest.writeString(this.name);
        dest.writeString(this.surname);
        dest.writeString(this.height);
        dest.writeString(this.weight);
        dest.writeLong(this.birthDate);
        dest.writeInt(this.province);
        dest.writeInt(this.gender);
        dest.writeString(this.notes);
        dest.writeString(this.photo);
        dest.writeInt(this.terms ? 1 : 0);
        dest.writeInt(this.active ? 1 : 0);
        dest.writeInt(this.logged ? 1 : 0);
        dest.writeString(this.recoveryKey);
        dest.writeString(this.deviceToken);
        dest.writeInt(this.ticSalut ? 1 : 0);
    }

    /**
     * Android calls this creator to rebuild a User, or an array of them, when a parcel is
     * unmarshalled.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
