/*
 * Models one scheduled medication intake and converts it between five forms: a Parcel, a database
 * Cursor row, server JSON, a list item's string attributes and ContentValues. Each source has its
 * own constructor and each target its own writer, paired by key or by order. Intake(Parcel) reads
 * in writeToParcel's order, Intake(LIListItem) reads the keys writeToListItem puts, and
 * Intake(Cursor) reads intake_ columns like those getContentValues fills. The JSON path is
 * asymmetric: the constructor splits the server timestamp into a midnight date and an hour slot,
 * and getJSONParams rebuilds the timestamp from date plus hour.label.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldalor.R;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Intake implements Parcelable {

	private static final String CLASSTAG = Intake.class.getSimpleName();

	/**
	 * Constants for sync; this class only copies sync between forms and never compares it against
	 * them.
	 */
	public static final int SYNC_NONE = 0;
	public static final int SYNC_CREATE = 1;
	public static final int SYNC_DELETE = 2;

	/***********************************************************************************************
	 * Fields
	 **********************************************************************************************/

	public long id;
	public long apiId;
	public Medication medication;
	public Hour hour;
	/**
	 * Day of the intake in epoch milliseconds; the JSON constructor stores local midnight here,
	 * and getJSONParams treats 0 as no date.
	 */
	public long date;
	public boolean check;
	public String comment;
	/**
	 * Epoch milliseconds of the check-in; getJSONParams compares it with the scheduled timestamp
	 * to pick the realizado code.
	 */
	public long time;
	public int sync;

	/***********************************************************************************************
	 * Constructors
	 **********************************************************************************************/

	public Intake() {
		this.medication = new Medication();
		this.hour = new Hour();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later field.
	 */
	public Intake(Parcel parcel) {
		this.medication = new Medication();
		this.hour = new Hour();
		this.id = parcel.readLong();
		this.apiId = parcel.readLong();
		this.medication = parcel.readParcelable(Medication.class.getClassLoader());
		this.hour = parcel.readParcelable(Hour.class.getClassLoader());
		this.date = parcel.readLong();
		this.check = parcel.readInt() == 1 ? true : false;
		this.comment = parcel.readString();
		this.time = parcel.readLong();
		this.sync = parcel.readInt();
	}

	public Intake(Medication medication, Hour hour, long date) {
		this.medication = new Medication();
		this.hour = new Hour();
		this.medication = medication;
		this.hour = hour;
		this.date = date;
	}

	/**
	 * Expects a row carrying the intake_ columns named here; Medication and Hour read their own
	 * columns from the same row.
	 */
	public Intake(Cursor cursor) {
		this.medication = new Medication();
		this.hour = new Hour();
		this.id = cursor.getLong(cursor.getColumnIndex("intake_id"));
		this.apiId = cursor.getLong(cursor.getColumnIndex("intake_api_id"));
		this.medication = new Medication(cursor);
		this.hour = new Hour(cursor);
		this.date = cursor.getLong(cursor.getColumnIndex("intake_date"));
		this.check = cursor.getInt(cursor.getColumnIndex("intake_check")) == 1;
		this.comment = cursor.getString(cursor.getColumnIndex("intake_comment"));
		this.time = cursor.getLong(cursor.getColumnIndex("intake_time"));
		this.sync = cursor.getInt(cursor.getColumnIndex("intake_sync"));
	}

	public Intake(Resources resources, JSONObject json) throws JSONException {
		this.medication = new Medication();
		this.hour = new Hour();
		// Absent or null keys fall back to 0, an empty string or false rather than throwing.
		this.apiId = json.has("id") && !json.isNull("id") ? json.getLong("id") : 0;
		// A date string that is empty or equal to "0000-00-00 00:00:00" counts as no date and
		// gives 0.
		this.date = json.has("fecha") && !json.isNull("fecha") && Utils.hasValue(json.getString("fecha")) && !json.getString("fecha").equals("0000-00-00 00:00:00") 
		? DateFormatUtils.stringToDate(json.getString("fecha"), "yyyy-MM-dd HH:mm:ss").getTime() : 0;
		this.time = json.has("fecha_checkin") && !json.isNull("fecha_checkin") && Utils.hasValue(json.getString("fecha_checkin")) && !json.getString("fecha_checkin").equals("0000-00-00 00:00:00") 
		? DateFormatUtils.stringToDate(json.getString("fecha_checkin"), "yyyy-MM-dd HH:mm:ss").getTime() : 0;
		this.comment = json.has("comentario") && !json.isNull("comentario") ? json.getString("comentario") : "";
		// realizado codes 1 and 3 both mean checked, matching what getJSONParams sends for on-time
		// and late check-ins; 2 or any other code means unchecked.
		this.check = json.has("realizado") && !json.isNull("realizado") ? json.getInt("realizado") == 1 || json.getInt("realizado") == 3 ? 
		true : false : false;
		this.medication.id = json.has("medicamento_id") && !json.isNull("medicamento_id") ? json.getLong("medicamento_id") : 0;
		// Only a nonzero date selects an hour slot and is split; otherwise date and time stay as
		// parsed.
		if (this.date > 0) {
			// Formats the scheduled time as "HH.mm", matches it against the hour_entries array and
			// stores the 1-based position as hour.id; if "08.30" is the third entry, hour.id
			// becomes 3. With no match, hour.id keeps the value the new Hour gave it.
			String labelHour = DateFormatUtils.dateToString(this.date, "HH.mm");
			String[] hours = resources.getStringArray(R.array.hour_entries);
			for (int i = 0; i < hours.length; i++) {
				if (hours[i].equals(labelHour)) {
					this.hour.id = i + 1;
					break;
				}
			}
			// Truncates to local midnight so date identifies the day alone, while time takes the
			// full scheduled timestamp; the fecha_checkin value read above is replaced in this
			// branch.
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(this.date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			this.time = this.date;
			this.date = cal.getTimeInMillis();
		}
	}

	/**
	 * Reverses writeToListItem. Only id, apiId and comment are checked with hasValue; the other
	 * attributes are only null-checked, so they must hold parseable text such as writeToListItem
	 * produces.
	 */
	public Intake(LIListItem item) {
		this.medication = new Medication();
		this.hour = new Hour();
		if (LIUtils.hasValue(item.getAttribute("id"))) {
			this.id = Long.parseLong(item.getAttribute("id"));
		}
		if (LIUtils.hasValue(item.getAttribute("apiId"))) {
			this.apiId = Long.parseLong(item.getAttribute("apiId"));
		}
		this.medication = new Medication();
		this.medication.id = item.getAttribute("medication.id") != null ? Long.parseLong(item.getAttribute("medication.id")) : 0;
		this.medication.favorite = item.getAttribute("medication.favorite") != null ? Boolean.parseBoolean(item
				.getAttribute("medication.favorite")) : false;
		this.medication.resourcePill = item.getAttribute("medication.resourcePill") != null ? Integer.parseInt(item
				.getAttribute("medication.resourcePill")) : 0;
		this.medication.resourcePillColor = item.getAttribute("medication.resourcePillColor") != null ? Integer.parseInt(item
				.getAttribute("medication.resourcePillColor")) : 0;
		this.medication.user.id = item.getAttribute("medication.user.id") != null ? Long.parseLong(item.getAttribute("medication.user.id"))
				: 0;
		this.medication.user.userName = item.getAttribute("medication.user.userName") != null ? item.getAttribute("medication.user.userName")
				: "";
		this.medication.user.password = item.getAttribute("medication.user.password") != null ? item.getAttribute("medication.user.password")
				: "";
		this.hour = new Hour();
		this.hour.id = item.getAttribute("hour.id") != null ? Long.parseLong(item.getAttribute("hour.id")) : 0;
		this.hour.label = item.getAttribute("hour.label");
		this.date = item.getAttribute("date") != null ? Long.parseLong(item.getAttribute("date")) : 0;
		this.time = item.getAttribute("time") != null ? Long.parseLong(item.getAttribute("time")) : 0;
		this.check = item.getAttribute("check") != null ? Boolean.parseBoolean(item.getAttribute("check")) : false;
		this.comment = LIUtils.hasValue(item.getAttribute("comment")) ? item.getAttribute("comment") : "";
		this.sync = item.getAttribute("sync") != null ? Integer.parseInt(item.getAttribute("sync")) : 0;
	}

	/***********************************************************************************************
	 * Overrides
	 **********************************************************************************************/

	public JSONObject getJSONParams(Context context) {
		// Builds the server request body. params is created before any put, so a JSONException
		// part-way through returns a partly filled object rather than null.
		JSONObject params = null;
		try {
			params = new JSONObject();
			Calendar cal = null;
			// Rebuilds the scheduled timestamp from the midnight date plus hour.label: "08.30"
			// splits into 8 and 30, giving 08:30:00.000 on that day. A label without a dot keeps
			// date's own time of day.
			if (this.date > 0) {
				cal = Calendar.getInstance();
				cal.setTimeInMillis(this.date);
				String[] separatedHour = this.hour.label.split("\\.");
				if (separatedHour.length > 1) {
					try {
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedHour[0]));
						cal.set(Calendar.MINUTE, Integer.parseInt(separatedHour[1]));
					} catch (NumberFormatException e) {
						// A non-numeric part is logged and skipped; if only the minute fails, the
						// hour has already been set.
						Log.d(CLASSTAG,e.getMessage());
					}
				}
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
			}
			// With no date, fecha is sent as an empty string, whereas fecha_checkin is always
			// formatted, even when time is 0.
			params.put("fecha", cal != null ? DateFormatUtils.dateToString(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss") : "");
			params.put("fecha_checkin", DateFormatUtils.dateToString(this.time, "yyyy-MM-dd HH:mm:ss"));
			params.put("comentario", this.comment);
			if (this.check) {
				// Late check-ins are flagged by the gap between scheduled and check-in time. A
				// check-in 30 hours after an 08:30 slot gives 108,000,000 ms, above one day's
				// 86,400,000, so realizado is 3; within a day it is 1. With no date the gap is 0
				// and the code is 1.
				long checkinRealizado = cal != null ? Math.abs(cal.getTimeInMillis() - this.time ) : 0;
				long unDia = (1000 * 60 * 60 * 24); //Day
				if(checkinRealizado > unDia){ // over 24 hours
					params.put("realizado", "3");
				}else{
					params.put("realizado", "1");
				}
			} else {
				params.put("realizado", "2");
			}
			params.put("medicamento_id", this.medication.id);
			params.put("usuario_id", this.medication.user.id);
			params.put("device", LIUtils.getDensityPlatform(context));
			params.put("device_id", LIUtils.getAndroidID(context));
		} catch (JSONException e) {
			Log.d(CLASSTAG,e.getMessage(), e);
		}
		return params;
	}

	public LIListItem writeToListItem(Resources resources) {
		// Flattens the intake into string attributes under the keys Intake(LIListItem) reads back;
		// the title and subtitle serve display only and are not read back.
		LIListItem item = new LIFeedItem();
		item.setTitle(this.medication.name + " ");
		item.setSubtitle(this.medication.getLabelPill(resources) + ", " + this.medication.amount + " " + this.medication.amountType.label);
		item.getAttributes().put("id", Long.toString(this.id));
		item.getAttributes().put("apiId", Long.toString(this.apiId));
		item.getAttributes().put("medication.id", Long.toString(this.medication.id));
		item.getAttributes().put("medication.favorite", Boolean.toString(this.medication.favorite));
		item.getAttributes().put("medication.resourcePill", Integer.toString(this.medication.resourcePill));
		item.getAttributes().put("medication.resourcePillColor", Integer.toString(this.medication.resourcePillColor));
		item.getAttributes().put("medication.user.id", Long.toString(this.medication.user.id));
		item.getAttributes().put("medication.user.userName", this.medication.user.userName);
		item.getAttributes().put("medication.user.password", this.medication.user.password);
		item.getAttributes().put("hour.id", Long.toString(this.hour.id));
		item.getAttributes().put("hour.label", this.hour.label);
		item.getAttributes().put("date", Long.toString(this.date));
		item.getAttributes().put("time", Long.toString(this.time));
		item.getAttributes().put("check", Boolean.toString(this.check));
		item.getAttributes().put("comment", this.comment);
		item.getAttributes().put("sync", Integer.toString(this.sync));
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match Intake(Parcel) field for field.
		dest.writeLong(this.id);
		dest.writeLong(this.apiId);
		dest.writeParcelable(this.medication, 0);
		dest.writeParcelable(this.hour, 0);
		dest.writeLong(this.date);
		dest.writeInt(this.check ? 1 : 0);
		dest.writeString(this.comment);
		dest.writeLong(this.time);
		dest.writeInt(this.sync);
	}

	public static final Parcelable.Creator<Intake> CREATOR = new Parcelable.Creator<Intake>() {

		@Override
		public Intake createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which reads in writeToParcel's order.
			return new Intake(source);
		}

		@Override
		public Intake[] newArray(int size) {
			return new Intake[size];
		}

	};

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// An id of 0 marks an intake not yet stored, so no intake_id column is written; every
		// other column is always written.
		if (this.id > 0)
			values.put("intake_id", this.id);
		values.put("intake_api_id", this.apiId);
		values.put("intake_medication_id", this.medication.id);
		values.put("intake_hour_id", this.hour.id);
		values.put("intake_date", this.date);
		values.put("intake_check", this.check ? 1 : 0);
		values.put("intake_comment", this.comment);
		values.put("intake_time", this.time);
		values.put("intake_sync", this.sync);
		return values;
	}

}
