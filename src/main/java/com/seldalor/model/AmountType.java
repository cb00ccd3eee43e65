/*
 * Holds one amount type (id, label, measure, order) built from a database cursor or a Parcel and
 * written back to a Parcel, so it can be passed between Android components.
 */
package com.seldalor.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AmountType implements Parcelable {

    /**
     * Cursor param
     */
    public long id;
    public String label;
    public String measure;
    public int order;

    public AmountType() {
    }

    public AmountType(long id) {
        this.id = id;
    }

    public AmountType(long id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them (long, string, string, int);
     * changing one side without the other shifts every later value.
     */
    public AmountType(Parcel value) {
        this.id = value.readLong();
        this.label = value.readString();
        this.measure = value.readString();
        this.order = value.readInt();
    }

    /**
     * Each amount_type_ column must be present in the cursor's result set, since the index from
     * getColumnIndex is used without a check.
     */
    public AmountType(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("amount_type_id"));
        this.label = cursor.getString(cursor.getColumnIndex("amount_type_label"));
        this.measure = cursor.getString(cursor.getColumnIndex("amount_type_measure"));
        this.order = cursor.getInt(cursor.getColumnIndex("amount_type_order"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.label);
        parcel.writeString(this.measure);
        parcel.writeInt(this.order);
    }

    public static final Parcelable.Creator<AmountType> CREATOR = new Parcelable.Creator<AmountType>() {
        public AmountType createFromParcel(Parcel in) {
            return new AmountType(in);
        }

        public AmountType[] newArray(int size) {
            return new AmountType[size];
        }
    };
}
