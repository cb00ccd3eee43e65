/*
 * Abstract base for an intake schedule, holding its id, start and end dates, hour slots,
 * frequency, notification flags and user. It is built from a Parcel or from server JSON and
 * written back to either, and the Parcel constructor reads in the same order as writeToParcel. The
 * JSON side covers only id, the dates, the user id and the notification flags, so hours and
 * frequency travel only through the Parcel.
 */
package com.seldalor.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IntakeConfig implements Parcelable {

	private static final String CLASSTAG = IntakeConfig.class.getSimpleName();

	/***********************************************************************************************
	 * Fields
	 **********************************************************************************************/

	public long id;

	/**
	 * Start and end are epoch milliseconds, with 0 meaning unset; getJSONParams sends 0 as an
	 * empty string.
	 */
	public long dateToStart;

	public long dateToEnd;

	public List<Hour> hours;

	public Frequency frequency;

	public boolean notification;
	
	public boolean notificationSound;

	public User user;

	/***********************************************************************************************
	 * Constructors
	 **********************************************************************************************/

	public IntakeConfig() {
		this.hours = new ArrayList<Hour>();
		this.frequency = new Frequency();
		this.notification = false;
		this.notificationSound = false;
		this.user = new User();
	}

	public IntakeConfig(long id) {
		this.hours = new ArrayList<Hour>();
		this.frequency = new Frequency();
		this.notification = false;
		this.notificationSound = false;
		this.user = new User();
		this.id = id;
	}

	/**
	 * Defaults are set first, then each field is read in writeToParcel's order; readTypedList
	 * fills the fresh, empty hours list.
	 */
	public IntakeConfig(Parcel parcel) {
		this.hours = new ArrayList<Hour>();
		this.frequency = new Frequency();
		this.notification = false;
		this.notificationSound = false;
		this.user = new User();
		this.id = parcel.readLong();
		this.dateToStart = parcel.readLong();
		this.dateToEnd = parcel.readLong();
		parcel.readTypedList(this.hours, Hour.CREATOR);
		this.frequency = parcel.readParcelable(Frequency.class.getClassLoader());
		this.notification = parcel.readInt() == 1 ? true : false;
		this.notificationSound = parcel.readInt() == 1 ? true : false;
		this.user = parcel.readParcelable(User.class.getClassLoader());
	}

	public IntakeConfig(JSONObject json) throws JSONException {
		this.hours = new ArrayList<Hour>();
		this.frequency = new Frequency();
		this.notification = false;
		this.notificationSound = false;
		this.user = new User();
		// A response may wrap the object under result; it is unwrapped so the keys below are read
		// from the inner object either way.
		if (json.has("result") && !json.isNull("result")) {
			json = json.getJSONObject("result");
		}
		this.id = json.has("id") && !json.isNull("id") ? json.getLong("id") : 0;
		// An empty date or "0000-00-00 00:00:00" counts as unset and gives 0.
		this.dateToStart = json.has("fecha_inicio") && !json.isNull("fecha_inicio") && Utils.hasValue(json.getString("fecha_inicio"))
				&& !json.getString("fecha_inicio").equals("0000-00-00 00:00:00") ? DateFormatUtils.stringToDate(json.getString("fecha_inicio"),
				"yyyy-MM-dd HH:mm:ss").getTime() : 0;
		this.dateToEnd = json.has("fecha_fin") && !json.isNull("fecha_fin") && Utils.hasValue(json.getString("fecha_fin"))
				&& !json.getString("fecha_fin").equals("0000-00-00 00:00:00") ? DateFormatUtils.stringToDate(json.getString("fecha_fin"), "yyyy-MM-dd HH:mm:ss")
				.getTime() : 0;
		this.user.id = json.has("usuario_id") && !json.isNull("usuario_id") ? json.getLong("usuario_id") : 0;
		// Only the integer 1 turns a flag on; an absent key, a null or any other value leaves it
		// false.
		this.notification = json.has("notificacion") && !json.isNull("notificacion") ? json.getInt("notificacion") == 1 : false;
		this.notificationSound = json.has("notificacion_sonido") && !json.isNull("notificacion_sonido") ? json.getInt("notificacion_sonido") == 1 : false;
	}

	/***********************************************************************************************
	 * Overrides
	 **********************************************************************************************/

	public JSONObject getJSONParams(Context context) {
		// id, hours and frequency are not sent, and the flags go as the strings "1" and "0". A
		// JSONException is logged and the partly filled object is returned.
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("fecha_inicio", dateToStart > 0 ? DateFormatUtils.dateToString(this.dateToStart, "yyyy-MM-dd HH:mm:ss") : "");
			params.put("fecha_fin", dateToEnd > 0 ? DateFormatUtils.dateToString(this.dateToEnd, "yyyy-MM-dd HH:mm:ss") : "");
			params.put("usuario_id", this.user.id);
			params.put("notificacion", this.notification ? "1" : "0");
			params.put("notificacion_sonido", this.notificationSound ? "1" : "0");
			params.put("device", LIUtils.getDensityPlatform(context));
			params.put("device_id", LIUtils.getAndroidID(context));
		} catch (JSONException e) {
			Log.d(CLASSTAG,e.getMessage(), e);
		}
		return params;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.dateToStart);
		dest.writeLong(this.dateToEnd);
		dest.writeTypedList(this.hours);
		dest.writeParcelable(this.frequency, 0);
		dest.writeInt(this.notification ? 1 : 0);
		dest.writeInt(this.notificationSound ? 1 : 0);
		dest.writeParcelable(this.user, 0);
	}

}
