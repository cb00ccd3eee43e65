/*
 * Holds one cron's id and trigger time, built from a database cursor row or from a parcel, and
 * turns back into ContentValues for saving or into a parcel for passing between components. The
 * cursor constructor and readContentValues use the same two column names, and writeToParcel and
 * CREATOR use the same field order.
 */
package com.ixvario.cron.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvario.commons.db.DatabaseParcelable;

/**
 * A scheduled job: a row of com_esthar_cron (cron_id, cron_trigger_at_time in epoch ms).
 */
public class Cron implements DatabaseParcelable, Parcelable {

    private long id;
    private long triggerAtTime;

    public Cron(long id) {
        this.id = id;
    }

    /**
     * The cursor must already sit on a row, and getColumnIndexOrThrow throws when either column is
     * missing from its projection.
     */
    public Cron(Cursor c) {
        this(c.getLong(c.getColumnIndexOrThrow("cron_id")));
        this.triggerAtTime = c.getLong(c.getColumnIndexOrThrow("cron_trigger_at_time"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTriggerAtTime() {
        return triggerAtTime;
    }

    public void setTriggerAtTime(long triggerAtTime) {
        this.triggerAtTime = triggerAtTime;
    }

    /**
     * An id of 0 or less is left out, so the row gets a new one.
     */
    @Override
    public ContentValues readContentValues() {
        ContentValues values = new ContentValues();
        // For example, id 0 yields only cron_trigger_at_time, while id 5 yields both keys, so
        // saving it targets row 5.
        if (id > 0) {
            values.put("cron_id", id);
        }
        values.put("cron_trigger_at_time", triggerAtTime);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: id first, then trigger time. Swapping either side
        // would exchange the two values.
        dest.writeLong(id);
        dest.writeLong(triggerAtTime);
    }

    public static final Parcelable.Creator<Cron> CREATOR = new Parcelable.Creator<Cron>() {
        @Override
        public Cron createFromParcel(Parcel in) {
            Cron cron = new Cron(in.readLong());
            cron.triggerAtTime = in.readLong();
            return cron;
        }

        @Override
        public Cron[] newArray(int size) {
            return new Cron[size];
        }
    };
}
