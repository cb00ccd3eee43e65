/*
 * Holds a recurrence rule: a type code plus either a day interval, weekday values or month-day
 * values. setValues routes a value list into the field matching the type. readContentValues writes
 * the main row, and the three get…ContentValues methods build rows for side tables keyed by id, so
 * id must be set before they are called. The Parcel constructor and writeToParcel keep the same
 * field order.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvario.commons.db.DatabaseParcelable;

import java.util.ArrayList;
import java.util.List;

public class Frequency implements DatabaseParcelable, Parcelable {

	public static final Parcelable.Creator<Frequency> CREATOR
    	= new Parcelable.Creator<Frequency>() {
	public Frequency createFromParcel(Parcel in) {
		return new Frequency(in);
		}

	public Frequency[] newArray(int size) {
		return new Frequency[size];
		}
	};

    public long id;
	public int type;
	
	/**
	 * everyNDay is used for types 1 and 2, weekly for type 3 and monthly for type 4.
	 */
	public int everyNDay = 0;
	public List<String> weekly = new ArrayList<String>();
	public List<String> monthly = new ArrayList<String>();
	
	public Frequency() {}
	
	public Frequency(Parcel in) {
		id = in.readLong();
		type = in.readInt();
		
		everyNDay = in.readInt();
		in.readStringList(weekly);
		in.readStringList(monthly);
	}
	
	/**
	 * Reads columns by position, so the query must select the id first and the type second. Values
	 * are left empty for setValues to fill.
	 */
	public Frequency(Cursor cursor) {
		id = cursor.getLong(0);
		type = cursor.getInt(1);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * A null or empty list changes nothing, and types outside 1–4 are ignored. Types 1 and 2 parse
	 * only the first element, so ["3","7"] gives everyNDay 3. Types 3 and 4 keep the caller's list
	 * object itself.
	 */
	public void setValues(List<String> values) {
		if(values != null && !values.isEmpty()) {
			switch (type) {
				case 1:
				case 2:
					everyNDay = Integer.parseInt(values.get(0));
					break;

				case 3:
					weekly = values;
					break;
					
				case 4:
					monthly = values;
					break;
			}
		}
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(type);
		dest.writeInt(everyNDay);
		dest.writeStringList(weekly);
		dest.writeStringList(monthly);
	}

	@Override
	public ContentValues readContentValues() {
		ContentValues values = new ContentValues();
		if(id > 0) {
			values.put("frequency_id", id);
		}
		values.put("frequency_type_id", type);
		return values;
	}
	
	/**
	 * Unlike readContentValues, this writes id even when it is 0.
	 */
	public ContentValues getFDContentValues() {
		ContentValues values = new ContentValues();
		values.put("frequency_days_frequency_id", id);
		values.put("frequency_days_frequency_days", everyNDay);
		return values;
	}

	public ContentValues getFDOWContentValues(String dayOfWeek) {
		ContentValues values = new ContentValues();
		values.put("frequency_days_of_week_frequency_id", id);
		values.put("frequency_days_of_week_days", dayOfWeek);
		return values;
	}

	public ContentValues getFDOMContentValues(String dayOfMonth) {
		ContentValues values = new ContentValues();
		values.put("frequency_days_of_month_frequency_id", id);
		values.put("frequency_days_of_month_days", dayOfMonth);
		return values;
	}
}
