/*
 * Holds a time of day as a label of the form "hour.minute" plus an id. setCalendar writes the
 * label from a Calendar, getCalendar parses it back onto the current date, and getAPIHour swaps
 * the dot for a colon.
 */
package com.seldalor.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;

public class Hour implements Parcelable {
	
	public static final Creator<Hour> CREATOR
    	= new Creator<Hour>() {
	public Hour createFromParcel(Parcel in) {
		return new Hour(in);
		}

	public Hour[] newArray(int size) {
		return new Hour[size];
		}
	};

    public long id;
	public String label;

	public Hour() {}
	
	public Hour(long id) {
		this.id = id;
	}

	public Hour(long id, String label) {
        this.id = id;
		this.label = label;
	}
	
	public Hour(Parcel in) {
		this();
		id = in.readLong();
		label = in.readString();
	}
	
	/**
	 * Fields are read only when the hour_id column exists; otherwise id stays 0 and label stays
	 * null.
	 */
	public Hour(Cursor cursor) {
		this();
		if(cursor.getColumnIndex("hour_id") != -1) {
			id = cursor.getLong(cursor.getColumnIndex("hour_id"));
			label = cursor.getString(cursor.getColumnIndex("hour_label"));
		}
	}
	
	/** Parcelable mandatory implementations **/
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(label);
	}
	
	/** Parcelable mandatory implementations **/
	
	public void setCalendar(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Neither part is zero-padded, so 9:05 is stored as "9.5".
		label = hour + "." + minute;
	}
	
	/**
	 * The label must contain a dot with integers on both sides. The result keeps today's date from
	 * getInstance, with seconds and milliseconds cleared; for example, "9.5" gives 09:05:00.000
	 * today.
	 */
	public Calendar getCalendar() {
		int hour = Integer.parseInt(label.split("\\.")[0]);
		int minute = Integer.parseInt(label.split("\\.")[1]);
		
		// INIT A NEW CALENDAR
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar;
	}
	
	public String getAPIHour() {
		// The label keeps its unpadded parts, so "9.5" becomes "9:5".
		return label.replaceAll("\\.", ":");
	}
}
