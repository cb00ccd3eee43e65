/*
 * Models one health-professional entry: a type code, contact fields, visit and notify timestamps,
 * flags, a linked user and cron, and lists of medications and controls. It converts that entry
 * between a Parcel, a database Cursor and ContentValues, a feed list item, server JSON and JSON
 * request bodies. The Parcel constructor must read fields in the same order writeToParcel writes
 * them. The Cursor constructor and readContentValues share column names, and the list-item
 * constructor reads the attribute keys writeToListItem writes. Every constructor runs the
 * no-argument one first, so user and cron exist before fields are assigned into them.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DatabaseParcelable;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Doctor implements Parcelable, DatabaseParcelable{

	private static final String CLASSTAG = Doctor.class.getSimpleName();
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DOCTOR = 1;
	public static final int TYPE_DOCTORA = 2;
	public static final int TYPE_ENFERMERO = 3;
	public static final int TYPE_ENFERMERA = 4;
	public static final int TYPE_FARMACEUTICO = 5;
	public static final int TYPE_FARMACEUTICA = 6;
    public static final int TYPE_OTRO = 7;
    public static final int TYPE_CENTRO = 8;
	
	/**
	 * Insertion-ordered map from type code to display label, which getTypeName reads. The
	 * LinkedHashMap iterates TYPE_CENTRO before TYPE_OTRO even though its code is higher, and the
	 * TYPE_NONE entry holds the prompt text rather than a profession.
	 */
	public static Map<Integer, String> mapTypes = new LinkedHashMap<Integer, String>() {
		{
	        put(TYPE_NONE, "Selecciona tu profesional sanitario");
	        put(TYPE_DOCTOR, "Doctor");
	        put(TYPE_DOCTORA, "Doctora");
	        put(TYPE_ENFERMERO, "Enfermero");
	        put(TYPE_ENFERMERA, "Enfermera");
	        put(TYPE_FARMACEUTICO, "Farmacutico");
	        put(TYPE_FARMACEUTICA, "Farmacutica");
            put(TYPE_CENTRO, "Centro");
            put(TYPE_OTRO, "Otro");
	    }
	};

    /**
     * Local row id. readContentValues leaves it out when it is not positive, so the database can
     * assign one on insert.
     */
    public long id;
	/**
	 * Kept apart from id. The JSON constructor fills it from the "medico_id" field, but
	 * getJSONParams never sends it.
	 */
	public long medico_id;
	public int type;
	public String name;
	public String phone;
	public String address;
	public String code;
    public String notes;
	/**
	 * date and notifyDate are epoch milliseconds, and 0 means unset. getJSONParams sends an empty
	 * string for 0, and the JSON constructor maps a missing, empty or all-zero date back to 0.
	 */
	public long date;
	public long notifyDate;
	public boolean calendar = false;
	public long eventId;
	public boolean notification = false;
	public boolean vinculado = false;
	
	public User user;
	
	/**
	 * Only the Parcel constructor fills these lists; the Cursor, list-item and JSON constructors
	 * leave them empty.
	 */
	public List<Medication> medications = new ArrayList<Medication>();
	public List<Control> controls = new ArrayList<Control>();
	
	public Cron cron;

	/**
	 * Creates the user and a cron with id 0, so the other constructors can assign user.id and the
	 * cron id directly.
	 */
	public Doctor() {
		user = new User();
		cron = new Cron(0L);
	}
	
	public Doctor(long id) {
		this();
		this.id = id;
	}
	
	public Doctor(Parcel in) {
		this();
		id = in.readLong();
		medico_id = in.readLong();
		type = in.readInt();
		name = in.readString();
		phone = in.readString();
		address = in.readString();
		code = in.readString();
        notes = in.readString();
		date = in.readLong();
		notifyDate = in.readLong();
		calendar = in.readInt() == 1;
		eventId = in.readLong();
		notification = in.readInt() == 1;
		vinculado = in.readInt() == 1;
		// readTypedList fills the existing lists, which are still empty at this point.
		in.readTypedList(medications, Medication.CREATOR);
		in.readTypedList(controls, Control.CREATOR);
		// Reading user and cron replaces the instances created by this().
		user = in.readParcelable(User.class.getClassLoader());
		cron = in.readParcelable(Cron.class.getClassLoader());
	}
	
	/**
	 * Columns are looked up by name, so the query must return every one of these aliases; integer
	 * flags count any non-zero value as true.
	 */
	public Doctor(Cursor cursor) {
		this();
		id = cursor.getLong(cursor.getColumnIndex("doctor_id"));
		medico_id = cursor.getLong(cursor.getColumnIndex("medico_id"));
		type = cursor.getInt(cursor.getColumnIndex("doctor_type"));
		name = cursor.getString(cursor.getColumnIndex("doctor_name"));
		phone = cursor.getString(cursor.getColumnIndex("doctor_phone"));
		address = cursor.getString(cursor.getColumnIndex("doctor_address"));
		code = cursor.getString(cursor.getColumnIndex("doctor_code"));
        notes = cursor.getString(cursor.getColumnIndex("doctor_notes"));
		date = cursor.getLong(cursor.getColumnIndex("doctor_date"));
		notifyDate = cursor.getLong(cursor.getColumnIndex("doctor_notify_date"));
		calendar = cursor.getInt(cursor.getColumnIndex("doctor_calendar")) != 0;
		eventId = cursor.getLong(cursor.getColumnIndex("doctor_evento_id"));
		notification = cursor.getInt(cursor.getColumnIndex("doctor_notification")) != 0;
		vinculado = cursor.getInt(cursor.getColumnIndex("doctor_vinculation")) != 0;
		user.id = cursor.getInt(cursor.getColumnIndex("doctor_user_id"));
		cron.setId(cursor.getInt(cursor.getColumnIndex("doctor_cron_id")));
	}
		
	/**
	 * Reverses writeToListItem. id, medico_id and eventId are parsed without a null check, so
	 * those attributes must be present or Long.parseLong throws NumberFormatException. Other
	 * attributes fall back to 0 or "". The name comes from the title, which writeToListItem
	 * upper-cased. Phone, address, code and notes are not carried.
	 */
	public Doctor(LIListItem listItem) {
		this();
		id = Long.parseLong(listItem.getAttribute("id"));
		medico_id = Long.parseLong(listItem.getAttribute("medico_id"));
		type = listItem.getAttribute("type") != null ? Integer.parseInt(listItem.getAttribute("type")) : 0;
		name = listItem.getTitle();
		date = listItem.getAttribute("date") != null ? Long.parseLong(listItem.getAttribute("date")) : 0;
		eventId = Long.parseLong(listItem.getAttribute("eventId"));
		vinculado = listItem.getAttribute("vinculado") != null && Integer.parseInt(listItem.getAttribute("vinculado")) == 1 ? true : false;
		user.id = listItem.getAttribute("user.id") != null ? Long.parseLong(listItem.getAttribute("user.id")) : 0;
		user.userName = listItem.getAttribute("user.userName") != null ? listItem.getAttribute("user.userName") : "";
		user.password = listItem.getAttribute("user.password") != null ? listItem.getAttribute("user.password") : "";
	}

	/**
	 * Accepts either the doctor object itself or a wrapper whose non-null "result" holds it. Each
	 * field falls back to 0, "" or false when it is absent or JSON null.
	 */
	public Doctor(JSONObject jsonObject) throws JSONException {
		this();
        if(jsonObject.has("result") && !jsonObject.isNull("result")) {
            jsonObject = jsonObject.getJSONObject("result");
        }
		id = jsonObject.has("id") && !jsonObject.isNull("id") ? jsonObject.getLong("id") : 0;
		medico_id = jsonObject.has("medico_id") && !jsonObject.isNull("medico_id") ? jsonObject.getLong("medico_id") : 0;
		type = jsonObject.has("profesion_id") && !jsonObject.isNull("profesion_id") ? jsonObject.getInt("profesion_id") : 0;
		name = jsonObject.has("nombre") && !jsonObject.isNull("nombre") ? jsonObject.getString("nombre") : "";
		address = jsonObject.has("direccion") && !jsonObject.isNull("direccion") ? jsonObject.getString("direccion") : "";
		phone = jsonObject.has("telefono") && !jsonObject.isNull("telefono") ? jsonObject.getString("telefono") : "";
        notes = jsonObject.has("comentario") && !jsonObject.isNull("comentario") ? jsonObject.getString("comentario") : "";
        code = jsonObject.has("codigo_doctor") && !jsonObject.isNull("codigo_doctor") ? jsonObject.getString("codigo_doctor") : "";
		user.id = jsonObject.has("usuario_id") && !jsonObject.isNull("usuario_id") ? jsonObject.getLong("usuario_id") : 0L;
		// Dates are parsed with the same "yyyy-MM-dd HH:mm:ss" pattern getJSONParams writes; an
		// empty value or the all-zero placeholder gives 0 instead of a parse.
		date = jsonObject.has("fecha_visita") && !jsonObject.isNull("fecha_visita") && Utils.hasValue(jsonObject.getString("fecha_visita")) && !jsonObject.getString("fecha_visita").equals("0000-00-00 00:00:00") ? DateFormatUtils.stringToDate(jsonObject.getString("fecha_visita"), "yyyy-MM-dd HH:mm:ss").getTime() : 0L;
		notifyDate = jsonObject.has("fecha_aviso") && !jsonObject.isNull("fecha_aviso") && Utils.hasValue(jsonObject.getString("fecha_aviso")) && !jsonObject.getString("fecha_aviso").equals("0000-00-00 00:00:00")  ? DateFormatUtils.stringToDate(jsonObject.getString("fecha_aviso"), "yyyy-MM-dd HH:mm:ss").getTime() : 0L;
		calendar = jsonObject.has("agendar") && !jsonObject.isNull("agendar") ? jsonObject.getInt("agendar") == 1 : false;
		vinculado = jsonObject.has("vinculado") && !jsonObject.isNull("vinculado") && jsonObject.getInt("vinculado") == 1 ? true : false;
        // An es_centro of 1 overrides profesion_id, so a center always ends up as TYPE_CENTRO (8)
        // whatever profession code was sent.
        if(jsonObject.has("es_centro") && !jsonObject.isNull("es_centro") && jsonObject.getInt("es_centro") == 1) {
            type = TYPE_CENTRO;
        }
	}
	
	/**
	 * Builds a feed item in category "doctor" whose attributes are all strings, with flags written
	 * as "1" or "0". name must be non-null because it is upper-cased for the title.
	 */
	public LIListItem writeToListItem(Resources resources) {
		LIListItem listItem = new LIFeedItem();
		((LIFeedItem) listItem).setCategory("doctor");
		listItem.setTitle(name.toUpperCase(Locale.getDefault()));
		listItem.getAttributes().put("id", Long.toString(id));
		listItem.getAttributes().put("medico_id", Long.toString(medico_id));
		listItem.getAttributes().put("type", Integer.toString(type));
		
		// Joins medication names with ", " after every name but the last. Each piece, separator
		// included, is lower-cased and then passed to StringUtils.capitalize. For example, names A
		// and B yield the pieces "a, " and "b".
		String mds = "";
		for(int i=0; i < medications.size(); i++) {
			 mds += StringUtils.capitalize(
					 (medications.get(i).name + (i == medications.size() - 1 ? "" : ", "))
					 .toLowerCase(Locale.getDefault()));
		}
		
		// An empty controls list, like an empty medications list, leaves its summary as "".
		String ctls = "";
		for(int i=0; i < controls.size(); i++) {
			// Control types DOLOR, EJERCICIO and PERSONALIZADO use the typeName field, while all others use
			// getTypeName(). Each entry is prefixed "Control de " and separated as above.
			ctls += controls.get(i).type == Control.TYPE_DOLOR || 
			controls.get(i).type == Control.TYPE_EJERCICIO || 
			controls.get(i).type == Control.TYPE_PERSONALIZADO ? 
			"Control de " + controls.get(i).typeName.toLowerCase(Locale.getDefault()) 
			+ (i == controls.size() - 1 ? "" : ", ") :
			"Control de " + controls.get(i).getTypeName().toLowerCase(Locale.getDefault()) 
			+ (i == controls.size() - 1 ? "" : ", "); 
		}
		
		listItem.getAttributes().put("date", Long.toString(date));
		
		listItem.getAttributes().put("medications", mds);
		listItem.getAttributes().put("controls", ctls);
		
		listItem.getAttributes().put("eventId", Long.toString(eventId));
		listItem.getAttributes().put("vinculado", vinculado ? "1" : "0");
		
		listItem.getAttributes().put("user.id", Long.toString(user.id));
		listItem.getAttributes().put("user.userName", user.userName);
		listItem.getAttributes().put("user.password", user.password);
		
		return listItem;
	}
		
	/** Parcelable mandatory implementations **/
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract the Parcel constructor reads back. Booleans are written
	 * as 1 or 0 ints, and the lists go before user and cron.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(medico_id);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(address);
		dest.writeString(code);
        dest.writeString(notes);
		dest.writeLong(date);
		dest.writeLong(notifyDate);
		dest.writeInt(calendar ? 1 : 0);
		dest.writeLong(eventId);
		dest.writeInt(notification ? 1 : 0);
		dest.writeInt(vinculado ? 1 : 0);
		dest.writeTypedList(medications);
		dest.writeTypedList(controls);
		dest.writeParcelable(user, 0);
		dest.writeParcelable(cron, 0);
	}
	
	public static final Parcelable.Creator<Doctor> CREATOR
    	= new Parcelable.Creator<Doctor>() {
	public Doctor createFromParcel(Parcel in) {
		return new Doctor(in);
		}

	public Doctor[] newArray(int size) {
		return new Doctor[size];
		}
	};
	
	/** Parcelable mandatory implementations **/

	@Override
	public ContentValues readContentValues() {
		// Booleans are stored as 1 or 0, and the cron is stored only by its id, matching what the
		// Cursor constructor reads.
		ContentValues values = new ContentValues();
		if(id > 0) {
			values.put("doctor_id", id);
		}
		values.put("medico_id", medico_id);
		values.put("doctor_type", type);
		values.put("doctor_name", name);
		values.put("doctor_phone", phone);
		values.put("doctor_address", address);
		values.put("doctor_code", code);
        values.put("doctor_notes", notes);
		values.put("doctor_date", date);
		values.put("doctor_notify_date", notifyDate);
		values.put("doctor_calendar", calendar ? 1 : 0);
		values.put("doctor_evento_id", eventId);
		values.put("doctor_notification", notification ? 1 : 0);
		values.put("doctor_vinculation", vinculado ? 1 : 0);
		values.put("doctor_user_id", user.id);
		values.put("doctor_cron_id", cron.getId());
		
		return values;
	}
	
	/**
	 * Lets generic database code build a Doctor through the Cursor constructor.
	 */
	public static final DatabaseParcelable.Creator<Doctor> DB_PARCELABLE_CREATOR
	= new DatabaseParcelable.Creator<Doctor>() {
		public Doctor createFromCursor(Cursor cursor) {
			return new Doctor(cursor);
		}
	};

	/**
	 * Request body for saving this entry. It leaves out id and medico_id and adds device and
	 * device_id taken from the context. If a put throws, the error is logged and the object is
	 * returned with only the fields added before the failure.
	 */
	public JSONObject getJSONParams(Context context) {
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject();
			jsonParams.put("profesion_id", type);
			jsonParams.put("nombre", name);
			jsonParams.put("telefono", phone);
			jsonParams.put("direccion", address);
            jsonParams.put("comentario", notes);
			jsonParams.put("codigo_doctor", code);
			jsonParams.put("usuario_id", user.id);
			jsonParams.put("fecha_visita", date > 0 ? DateFormatUtils.dateToString(date, "yyyy-MM-dd HH:mm:ss") : "");
			jsonParams.put("fecha_aviso", notifyDate > 0 ? DateFormatUtils.dateToString(notifyDate, "yyyy-MM-dd HH:mm:ss") : "");
			jsonParams.put("agendar", calendar ? 1 : 0);
			jsonParams.put("vinculado", vinculado ? 1 : 0);
            jsonParams.put("device", LIUtils.getDensityPlatform(context));
            jsonParams.put("device_id", LIUtils.getAndroidID(context));
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return jsonParams;
	}
	
	/**
	 * The body names one medication only by its id under "medicamento_id"; no field of this doctor
	 * is included.
	 */
	public JSONObject getJSONParams(Medication medication) {
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject();
			jsonParams.put("medicamento_id", medication.id);
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return jsonParams;
	}
	
	/**
	 * Same shape as the medication body, sending only the control id under "dato_id".
	 */
	public JSONObject getJSONParams(Control control) {
		JSONObject jsonParams = null;
		try {
			jsonParams = new JSONObject();
			jsonParams.put("dato_id", control.id);
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return jsonParams;
	}
	
	/**
	 * Map.get returns null for any type code not present in mapTypes.
	 */
	public String getTypeName() {
		return mapTypes.get(type);
	}
}
