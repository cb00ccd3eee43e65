/*
 * Incontrol holds one scheduled measurement record: a Control taken at an Hour on a day, with its
 * numeric or text reading, check flag and sync state. It is converted among several forms: a
 * database row (the Cursor constructor and getContentValues), string attributes on a list item
 * (the LIListItem constructor and writeToListItem), server JSON (the JSONObject constructor and
 * getJSONParams), a Parcel, and coded PSDData entries. JSON parsing splits the server timestamp
 * into a midnight date, an hour index and a full time. getJSONParams joins date and hour.label
 * back into one timestamp, so the two methods depend on the same "HH.mm" hour format.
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

import es.in2.ticsalut.services.models.PSDData;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Incontrol implements Parcelable {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String CLASSTAG = Incontrol.class.getSimpleName();

    /**
     * Values of sync, stored in incontrol_sync and carried through the Parcel; SYNC_CREATE makes
     * TYPE_TEST list items show a pending-validation subtitle.
     */
    public static final int SYNC_NONE   = 0;
    public static final int SYNC_CREATE = 1;
    public static final int SYNC_DELETE = 2;


    /**
     * Chooses how parsePSDData formats a clamped reading: FLOAT keeps the fraction, INTEGER
     * truncates it by an int cast.
     */
    public enum TypeData {
        FLOAT,
        INTEGER
    }


    /**
     * Output format per control type for getPSDData; each type here also has a code in
     * mapPSDCodes.
     */
    public static Map<Integer,TypeData> mapPSDDataType = new LinkedHashMap<Integer,TypeData>() {{
        put(Control.TYPE_PESO, TypeData.FLOAT);
        put(Control.TYPE_PRESION, TypeData.INTEGER);
        put(Control.TYPE_PULSO, TypeData.INTEGER);
        put(Control.TYPE_GLUCOSA, TypeData.FLOAT);
        put(Control.TYPE_ESTRES, TypeData.INTEGER);
        put(Control.TYPE_FIEBRE, TypeData.FLOAT);
        put(Control.TYPE_MAREO, TypeData.INTEGER);
    }};

    /**
     * PSD code per control type, and getPSDData only emits data for types in this map. A code
     * containing "-" joins two codes, so a reading such as "120-80" can be split into two entries.
     */
    public static Map<Integer,String> mapPSDCodes = new LinkedHashMap<Integer,String>() {{
        put(Control.TYPE_PESO, "27113001");
        put(Control.TYPE_PRESION, "72313002" + "-" + "271650006");
        put(Control.TYPE_PULSO, "364075005");
        put(Control.TYPE_GLUCOSA, "434912009");
        put(Control.TYPE_ESTRES, "405052004");
        put(Control.TYPE_FIEBRE, "386725007");
        put(Control.TYPE_MAREO, "206451000135100");
    }};

    /**
     * id is the local row id, written to ContentValues only when above 0; apiId is the server id
     * read from the JSON "id" field.
     */
    public long id;
    public long apiId;

    public Control control;
    public Hour hour;

    /**
     * After JSON parsing with a non-empty fecha, date holds that day's local midnight and time
     * holds the full timestamp.
     */
    public long date;
    /**
     * numeric and value are both strings; value may hold two readings joined by "-".
     */
    public String numeric;
    public String value;
    public String data;
    public String comment;
    public long time;
    /**
     * Persisted as incontrol_state 1 or 0.
     */
    public boolean check;
    public int sync;

    public Incontrol() {
        control = new Control();
        hour = new Hour();
    }

    public Incontrol(Control control, Hour hour, long date) {
        this.control = new Control();
        this.hour = new Hour();
        // The fresh Control and Hour made just above are replaced by the arguments, so this record
        // shares those objects with the caller.
        this.control = control;
        this.hour = hour;
        this.date = date;
    }

    public Incontrol(Cursor c) {
        // The cursor must be on a row holding every incontrol_ column plus the columns Control(c)
        // and Hour(c) read, because the nested objects are rebuilt from the same row.
        control = new Control();
        hour = new Hour();
        id = c.getLong(c.getColumnIndex("incontrol_id"));
        apiId = c.getLong(c.getColumnIndex("incontrol_api_id"));
        control = new Control(c);
        hour = new Hour(c);
        date = c.getLong(c.getColumnIndex("incontrol_date"));
        numeric = c.getString(c.getColumnIndex("incontrol_numeric"));
        value = c.getString(c.getColumnIndex("incontrol_value"));
        data = c.getString(c.getColumnIndex("incontrol_data"));
        comment = c.getString(c.getColumnIndex("incontrol_comment"));
        time = c.getLong(c.getColumnIndex("incontrol_time"));
        check = c.getInt(c.getColumnIndex("incontrol_state")) == 1;
        sync = c.getInt(c.getColumnIndex("incontrol_sync"));
    }

    public Incontrol(LIListItem item) {
        control = new Control();
        hour = new Hour();

        // Reverses writeToListItem. id and apiId are parsed only when they have a value, but the
        // other numeric attributes only need to be non-null, so an empty string there makes
        // parseLong or parseInt throw. The "sync" attribute is not read, so sync stays 0
        // (SYNC_NONE).
        if (LIUtils.hasValue(item.getAttribute("id"))) {
            this.id = Long.parseLong(item.getAttribute("id"));
        }
        if (LIUtils.hasValue(item.getAttribute("apiId"))) {
            this.apiId = Long.parseLong(item.getAttribute("apiId"));
        }

        this.control = new Control();
        this.control.id = item.getAttribute("control.id") != null ? Long.parseLong(item.getAttribute("control.id")) : 0;
        this.control.type = item.getAttribute("control.type") != null ? Integer.parseInt(item.getAttribute("control.type")) : 0;
        this.control.typeName = item.getAttribute("control.typeName");
        this.control.measure = item.getAttribute("control.measure");
        this.control.numeric = item.getAttribute("control.numeric") != null ? Boolean.parseBoolean(item.getAttribute("control.numeric")) : false;
        this.control.visual = item.getAttribute("control.visual") != null ? Boolean.parseBoolean(item.getAttribute("control.visual")) : false;
        this.control.user.id = item.getAttribute("control.user.id") != null ? Long.parseLong(item.getAttribute("control.user.id")) : 0;
        this.control.user.userName = item.getAttribute("control.user.userName") != null ? item.getAttribute("control.user.userName") : "";
        this.control.user.password = item.getAttribute("control.user.password") != null ? item.getAttribute("control.user.password") : "";


        this.hour = new Hour();
        this.hour.id = item.getAttribute("hour.id") != null ? Long.parseLong(item.getAttribute("hour.id")) : 0;
        this.hour.label = item.getAttribute("hour.label");

        this.numeric = item.getAttribute("numeric") != null ? item.getAttribute("numeric") : "";
        this.value = item.getAttribute("value") != null ? item.getAttribute("value") : "";
        this.data = item.getAttribute("datos");
        this.comment = item.getAttribute("comment");
        this.date = item.getAttribute("date") != null ? Long.parseLong(item.getAttribute("date")) : 0;
        this.time = item.getAttribute("time") != null ? Long.parseLong(item.getAttribute("time")) : 0;
        this.check = item.getAttribute("check") != null ? Boolean.parseBoolean(item.getAttribute("check")) : false;
    }

    public Incontrol(Resources resources, JSONObject obj) throws JSONException {
        control = new Control();
        hour = new Hour();

        // Each field falls back to 0, "" or false when its key is missing or null. A fecha of
        // "0000-00-00 00:00:00" or an empty fecha also gives 0. realizado 1 or 3 means checked and
        // any other number means unchecked, matching the codes getJSONParams sends.
        apiId       = obj.has("id")                                             && !obj.isNull("id") ?                                      obj.getLong("id") : 0;
        date        = obj.has("fecha")                  && !obj.isNull("fecha") && Utils.hasValue(obj.getString("fecha"))                   && !obj.getString("fecha").equals("0000-00-00 00:00:00") ?    DateFormatUtils.stringToDate(obj.getString("fecha"), "yyyy-MM-dd HH:mm:ss").getTime() : 0;
        time        = obj.has("fecha_checkin")          && !obj.isNull("fecha_checkin") && Utils.hasValue(obj.getString("fecha_checkin"))   && !obj.getString("fecha_checkin").equals("0000-00-00 00:00:00") ? DateFormatUtils.stringToDate(obj.getString("fecha_checkin"), "yyyy-MM-dd HH:mm:ss").getTime() : 0;
        data        = obj.has("datos")                  && !obj.isNull("datos") ?                                   obj.getString("datos") : "";
        comment     = obj.has("comentario")             && !obj.isNull("comentario") ?                              obj.getString("comentario") : "";
        check       = obj.has("realizado")              && !obj.isNull("realizado")?                                obj.getInt("realizado") == 1 || obj.getInt("realizado") == 3 : false;
        control.id  = obj.has("dato_id")                && !obj.isNull("dato_id") ?                                 obj.getLong("dato_id") : 0;
        numeric     = obj.has("valor_numerico")         && !obj.isNull("valor_numerico") ?                          obj.getString("valor_numerico") : "";
        value       = obj.has("valor_texto")            && !obj.isNull("valor_texto") ?                             obj.getString("valor_texto") : "";

        // hour.id is the 1-based position of the timestamp's "HH.mm" text in R.array.hour_entries.
        // For example, if "08.30" is at index 3, hour.id becomes 4. With no match, hour.id is left
        // unchanged.
        if (date > 0) {
            String hourString = DateFormatUtils.dateToString(date, "HH.mm");
            String[] hourTypes = resources.getStringArray(R.array.hour_entries);
            for(int i = 0; i < hourTypes.length; i++) {
                if (hourTypes[i].equals(hourString)) {
                    hour.id = i + 1;
                    break;
                }
            }

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeInMillis(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // time takes the full fecha timestamp, replacing any fecha_checkin value read above.
            // date is then cut to local midnight using the default time zone.
            time = date;
            date = cal.getTimeInMillis();
        }
    }

    /**
     * Builds PSDData from the reading, stamping each entry with time. Any exception is logged and
     * the PSDData built so far is returned, so a type missing from mapPSDCodes gives an empty
     * result.
     */
    public PSDData getPSDData(Context context) {
        PSDData psdData = new PSDData();

        try {

            int type = control.type;
            if (mapPSDCodes.containsKey(type)) {
                String code = mapPSDCodes.get(type);
                // value wins whenever it is non-null, even when empty. An empty string then fails
                // to parse in parsePSDData and is clamped to the type's minimum.
                String data = value != null
                        ? value : numeric;

                // Single value
                if (!(code.contains("-") && data.contains("-"))) {
                    data = parsePSDData(mapPSDDataType.get(type), data);
                    psdData.add(code, data, new Date(time));

                // More of one value
                } else {
                    String[] codes = code.split("-");
                    String[] datas = data.split("-");

                    // A reading such as "120-" splits into one part, so nothing is added. For
                    // "120-80", the first part goes under the first code and the second under the
                    // second code.
                    if (codes.length > 1 && datas.length > 1) {
                        data = parsePSDData(mapPSDDataType.get(type), datas[0]);
                        psdData.add(codes[0], data, new Date(time));

                        data = parsePSDData(mapPSDDataType.get(type), datas[1]);
                        psdData.add(codes[1], data, new Date(time));
                    }
                }
            }

        } catch (Exception e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }

        return psdData;
    }

    /**
     * A reading that does not parse becomes -1, which the clamp then raises to the minimum. The
     * clamp uses Control's per-type limits, so control.type must have entries in both maps.
     */
    private String parsePSDData(TypeData typeData, String data) {
        String returnValue = "0";

        float value = -1;
        try {
            value = Float.parseFloat(data);
        } catch(NumberFormatException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }

        float min = Control.mapPSDMinValues.get(control.type).floatValue();
        // max passes through intValue, so a maximum with a fraction is truncated before clamping.
        float max = Control.mapPSDMaxValues.get(control.type).intValue();
        value = (value < min
                ? min : (value > max
                ? max : value));

        // Example: INTEGER with "72.6" gives "72", and FLOAT with "38" gives "38.0".
        switch(typeData) {
            case FLOAT:
                returnValue = Float.toString(value);
                break;
            case INTEGER:
                returnValue = Integer.toString((int)value);
                break;
        }

        return returnValue;
    }

    /**
     * Builds a feed item with a display subtitle and stores every field as a string attribute
     * under the keys the LIListItem constructor reads.
     */
    public LIListItem writeToListItem(Resources resources) {
        LIListItem item = new LIFeedItem();

        item.setTitle(control.getDefaultTitle(resources));
        // TYPE_TEST shows adherence text. numeric "1" means adherent, and anything else, including
        // unparseable text, means not adherent. A value like "12.4-8.6" adds two scores with no
        // decimals, "12" and "9". If a score does not parse, the subtitle is left unset.
        if (control.type == Control.TYPE_TEST) {
            switch(sync) {
                case Incontrol.SYNC_CREATE:
                    item.setSubtitle("Puntuacin del test pendiente de validacin...");
                    break;

                default:
                    int numericInt = 0;
                    try {
                        numericInt = Integer.parseInt(numeric);
                    } catch(NumberFormatException nfe) {
                    }
                    if (LIUtils.hasValue(value)) {
                        String[] values = value.split("-");
                        if (values != null && values.length >= 2) {
                            try {
                                DecimalFormat decimalFormat = new DecimalFormat("0");

                                item.setSubtitle((numericInt == 1 ? "Adherente" : "No adherente") +  "\nFsico: " + decimalFormat.format(Float.valueOf(values[0])) + " Anmico: " + decimalFormat.format(Float.valueOf(values[1])));
                            } catch (NumberFormatException nfe) { }
                        }

                    } else {
                        item.setSubtitle(numericInt == 1 ? "Adherente" : "No adherente");
                    }
                    break;
            }
        } else {
            // When numeric has a value it is set last and replaces the subtitle built from value.
            if (value != null) {
                item.setSubtitle(value + " " + control.measure);
            }
            if (control.type == Control.TYPE_TEST) {
                if (LIUtils.hasValueOr0(numeric)) {
                    item.setSubtitle(numeric + " " + control.measure);
                }
            } else {
                if (LIUtils.hasValue(numeric)) {
                    item.setSubtitle(numeric + " " + control.measure);
                }
            }

        }

        // Numbers and booleans are stored as their toString forms so the list item constructor can
        // parse them back.
        item.getAttributes().put("id", Long.toString(id));
        item.getAttributes().put("apiId", Long.toString(apiId));
        item.getAttributes().put("control.id", Long.toString(control.id));
        item.getAttributes().put("control.type", Integer.toString(control.type));
        item.getAttributes().put("control.typeName", control.typeName);
        item.getAttributes().put("control.measure", control.measure);
        item.getAttributes().put("control.numeric", Boolean.toString(control.numeric));
        item.getAttributes().put("control.visual", Boolean.toString(control.visual));
        item.getAttributes().put("control.user.id", Long.toString(control.user.id));
        item.getAttributes().put("control.user.userName", control.user.userName);
        item.getAttributes().put("control.user.password", control.user.password);
        item.getAttributes().put("hour.id", Long.toString(hour.id));
        item.getAttributes().put("hour.label", hour.label);
        item.getAttributes().put("numeric", numeric);
        item.getAttributes().put("value", value);
        item.getAttributes().put("datos", data);
        item.getAttributes().put("comment", comment);
        item.getAttributes().put("date", Long.toString(date));
        item.getAttributes().put("time", Long.toString(time));
        item.getAttributes().put("check", Boolean.toString(check));
        item.getAttributes().put("sync", Integer.toString(sync));
        return item;
    }

    /**
     * Builds the server request body; on a JSONException the partly filled object is logged and
     * still returned.
     */
    public JSONObject getJSONParams(Context context) {
        JSONObject jsonObject = null;
        try  {
            jsonObject = new JSONObject();

            Calendar cal = null;
            // Rebuilds the scheduled moment from the midnight date plus hour.label split on ".".
            // For example, "08.30" gives 08:30:00. A label without a dot, or with non-numeric
            // parts, leaves the time at midnight. With date 0, fecha is sent as "".
            if (date > 0) {
                cal = Calendar.getInstance();
                cal.setTimeInMillis(date);
                String[] parts = hour.label.split("\\.");
                if (parts.length > 1) {
                    try {
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                    } catch (NumberFormatException nfe) {
                        Log.d(CLASSTAG, nfe.getMessage());
                    }
                }
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }

            jsonObject.put("fecha", cal != null ? DateFormatUtils.dateToString(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss") : "");
            // fecha_checkin is formatted from time even when time is 0.
            jsonObject.put("fecha_checkin", DateFormatUtils.dateToString(time, "yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("datos", data);
            jsonObject.put("comentario", comment);

            // realizado codes: 2 for not done, 1 for done within a day of the scheduled moment,
            // and 3 for done more than 24 hours (86,400,000 ms) away from it in either direction.
            if (check) {
                if (cal != null && Math.abs(cal.getTimeInMillis() - time) > 24*60*60*1000) {
                    jsonObject.put("realizado", "3");
                } else {
                    jsonObject.put("realizado", "1");
                }
            } else {
                jsonObject.put("realizado", "2");
            }
            // Null readings are sent as "" rather than left out.
            jsonObject.put("valor_numerico", numeric != null ? numeric : "");
            jsonObject.put("valor_texto", value != null ? value : "");
            jsonObject.put("dato_id", control.id);
            jsonObject.put("usuario_id", control.user.id);
            jsonObject.put("device", LIUtils.getDensityPlatform(context));
            jsonObject.put("device_id", LIUtils.getAndroidID(context));

        } catch (JSONException jsonException) {
            Log.d(CLASSTAG, jsonException.getMessage(), jsonException);
        }

        return jsonObject;

    }

    // Parcelable
    public Incontrol(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing the order or types
        // in either method without the other corrupts every field after the change.
        control = new Control();
        hour = new Hour();
        id = in.readLong();
        apiId = in.readLong();
        control = in.readParcelable(Control.class.getClassLoader());
        hour = in.readParcelable(Hour.class.getClassLoader());
        date = in.readLong();
        numeric = in.readString();
        value = in.readString();
        data = in.readString();
        comment = in.readString();
        time = in.readLong();
        check = in.readInt() == 1;
        sync = in.readInt();
    }

    /**
     * Required by Parcelable so Android can rebuild Incontrol objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Incontrol> CREATOR = new Parcelable.Creator<Incontrol>() {
        public Incontrol createFromParcel(Parcel in) {
            return new Incontrol(in);
        }

        public Incontrol[] newArray(int size) {
            return new Incontrol[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 signals that no file descriptors are included in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; check is written as an int 1 or 0.
        dest.writeLong(id);
        dest.writeLong(apiId);
        dest.writeParcelable(control, 0);
        dest.writeParcelable(hour, 0);
        dest.writeLong(date);
        dest.writeString(numeric);
        dest.writeString(value);
        dest.writeString(data);
        dest.writeString(comment);
        dest.writeLong(time);
        dest.writeInt(check ? 1 : 0);
        dest.writeInt(sync);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // An unsaved record (id 0) leaves incontrol_id out of the values.
        if (id > 0) {
            values.put("incontrol_id", id);
        }
        values.put("incontrol_api_id", apiId);
        // Control and Hour are stored only by id; the Cursor constructor rebuilds them from the
        // columns of the row it reads.
        values.put("incontrol_control_id", control.id);
        values.put("incontrol_hour_id", hour.id);
        values.put("incontrol_date", date);
        values.put("incontrol_numeric", numeric);
        values.put("incontrol_value", value);
        values.put("incontrol_data", data);
        values.put("incontrol_comment", comment);
        values.put("incontrol_time", time);
        values.put("incontrol_state", check ? 1 : 0);
        values.put("incontrol_sync", sync);
        return values;
    }

}
