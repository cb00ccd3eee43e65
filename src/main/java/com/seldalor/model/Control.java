/*
 * Models a scheduled control: a type code plus name, unit, entry-mode flags, doctors and anonymize
 * text, on top of the dates, notification flags, frequency, hours and user of IntakeConfig.
 * Instances come from server JSON, database cursors, Parcels or display list items, and are
 * written back as JSON request bodies, ContentValues rows, Parcels or list items. Static maps
 * keyed by type code supply each type's label, unit, value kind and numeric bounds, and the JSON
 * constructor uses them to set the numeric and visual flags. getAPITomas expands the schedule into
 * one APIToma per hour and per scheduled day.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldalor.api.model.APIToma;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Control extends IntakeConfig {

    /**
     * Type codes used as keys in every static map; TYPE_TEST is 11 while the rest run from 0 to
     * 10.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEST = 11;
    public static final int TYPE_PESO = 1;
    public static final int TYPE_PRESION = 2;
    public static final int TYPE_PULSO = 3;
    public static final int TYPE_GLUCOSA = 4;
    public static final int TYPE_ESTRES = 5;
    public static final int TYPE_DOLOR = 6;
    public static final int TYPE_FIEBRE = 7;
    public static final int TYPE_MAREO = 8;
    public static final int TYPE_EJERCICIO = 9;
    public static final int TYPE_PERSONALIZADO = 10;

    /**
     * Constant
     */
    private static final String CLASSTAG = Control.class.getSimpleName();
    /**
     * Lower bounds for seven types; TYPE_NONE, TYPE_TEST, TYPE_DOLOR, TYPE_EJERCICIO and
     * TYPE_PERSONALIZADO have no entry, so get returns null for them.
     */
    public static Map<Integer, Float> mapPSDMinValues = new LinkedHashMap<Integer, Float>() {{
        put(Control.TYPE_PESO, 0.0f);
        put(Control.TYPE_PRESION, 0.0f);
        put(Control.TYPE_PULSO, 0.0f);
        put(Control.TYPE_GLUCOSA, 0.0f);
        put(Control.TYPE_ESTRES, 0.0f);
        put(Control.TYPE_FIEBRE, 0.0f);
        put(Control.TYPE_MAREO, 0.0f);
    }};
    /**
     * Upper bounds for the same seven types as mapPSDMinValues, for example 2300 for TYPE_PRESION
     * and 10 for TYPE_ESTRES.
     */
    public static Map<Integer, Integer> mapPSDMaxValues = new LinkedHashMap<Integer, Integer>() {{
        put(Control.TYPE_PESO, 1000);
        put(Control.TYPE_PRESION, 2300);
        put(Control.TYPE_PULSO, 300);
        put(Control.TYPE_GLUCOSA, 1000);
        put(Control.TYPE_ESTRES, 10);
        put(Control.TYPE_FIEBRE, 42);
        put(Control.TYPE_MAREO, 10);
    }};
    /**
     * Display label per type; being a LinkedHashMap it iterates in insertion order, with TYPE_NONE
     * first and TYPE_TEST second. getTypeName reads from it.
     */
    public static Map<Integer, String> mapTypes = new LinkedHashMap<Integer, String>() {{
        put(Control.TYPE_NONE, "Selecciona tipo de control");
        put(Control.TYPE_TEST, "Test de Morisky Green");
        put(Control.TYPE_PESO, "Peso");
        put(Control.TYPE_PRESION, "Presión Arterial");
        put(Control.TYPE_PULSO, "Pulso");
        put(Control.TYPE_GLUCOSA, "Glucosa");
        put(Control.TYPE_ESTRES, "Estrés");
        put(Control.TYPE_DOLOR, "Dolor");
        put(Control.TYPE_FIEBRE, "Fiebre");
        put(Control.TYPE_MAREO, "Mareo");
        put(Control.TYPE_EJERCICIO, "Ejercicio");
        put(Control.TYPE_PERSONALIZADO, "Personalizado");
    }};
    /**
     * Unit per type; the JSON constructor copies this unit into measure for every NUMERIC type,
     * replacing the server's value.
     */
    public static Map<Integer, String> mapMeasureTypes = new LinkedHashMap<Integer, String>() {{
        put(Control.TYPE_NONE, "");
        put(Control.TYPE_TEST, "");
        put(Control.TYPE_PESO, "Kg");
        put(Control.TYPE_PRESION, "mmHg");
        put(Control.TYPE_PULSO, "ppm");
        put(Control.TYPE_GLUCOSA, "mg/dL");
        put(Control.TYPE_ESTRES, "");
        put(Control.TYPE_DOLOR, "");
        put(Control.TYPE_FIEBRE, "C");
        put(Control.TYPE_MAREO, "");
        put(Control.TYPE_EJERCICIO, "");
        put(Control.TYPE_PERSONALIZADO, "");
    }};
    /**
     * Value kind per type, deciding the numeric and visual flags in the JSON constructor. That
     * constructor never consults the TYPE_PERSONALIZADO entry, taking that type's kind from the
     * JSON "type" field instead.
     */
    public static Map<Integer, TypeControlValue> mapValueTypes = new LinkedHashMap<Integer, TypeControlValue>() {{
        put(Control.TYPE_NONE, TypeControlValue.NONE);
        put(Control.TYPE_TEST, TypeControlValue.NUMERIC);
        put(Control.TYPE_PESO, TypeControlValue.NUMERIC);
        put(Control.TYPE_PRESION, TypeControlValue.NUMERIC);
        put(Control.TYPE_PULSO, TypeControlValue.NUMERIC);
        put(Control.TYPE_GLUCOSA, TypeControlValue.NUMERIC);
        put(Control.TYPE_ESTRES, TypeControlValue.VISUAL);
        put(Control.TYPE_DOLOR, TypeControlValue.VISUAL);
        put(Control.TYPE_FIEBRE, TypeControlValue.NUMERIC);
        put(Control.TYPE_MAREO, TypeControlValue.VISUAL);
        put(Control.TYPE_EJERCICIO, TypeControlValue.VISUAL);
        put(Control.TYPE_PERSONALIZADO, TypeControlValue.NONE);
    }};
    /**
     * Paired entry-mode flags; every constructor starts them at numeric true and visual false
     * before any override.
     */
    public boolean numeric;
    public boolean visual;
    /**
     * Only the Parcel constructor fills this list; every other constructor leaves it empty.
     */
    public List<Doctor> doctors;
    /**
     * Cursor param
     */
    public int type;
    /**
     * Name text from the server's nombre field, distinct from getTypeName(), which looks up the
     * fixed label for type.
     */
    public String typeName;
    public String measure;
    public String anonymize;

    /**
     * True exactly for the twelve TYPE_ codes, that is any type from 0 to 11; any other code, for
     * example one read from a cursor or list item, gives false.
     */
    public boolean isControlTypeValid() {
        return (this.type == Control.TYPE_NONE
                || this.type == Control.TYPE_PESO
                || this.type == Control.TYPE_PRESION
                || this.type == Control.TYPE_PULSO
                || this.type == Control.TYPE_GLUCOSA
                || this.type == Control.TYPE_ESTRES
                || this.type == Control.TYPE_DOLOR
                || this.type == Control.TYPE_FIEBRE
                || this.type == Control.TYPE_MAREO
                || this.type == Control.TYPE_EJERCICIO
                || this.type == Control.TYPE_PERSONALIZADO
                || this.type == Control.TYPE_TEST);
    }

    public Control() {
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
    }

    public Control(long id) {
        super(id);
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
    }

    /**
     * The superclass reads its own fields from the same JSON first. type defaults to TYPE_NONE
     * when tipo_dato_id is missing or null, and typeName, measure and anonymize default to "".
     * Example: tipo_dato_id 4 maps to NUMERIC, so measure becomes "mg/dL" whatever unidad said;
     * tipo_dato_id 6 maps to VISUAL, so numeric turns false, visual true and measure "".
     */
    public Control(Resources resources, JSONObject jsonControl) throws JSONException {
        super(jsonControl);
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
        this.type = jsonControl.has("tipo_dato_id") && !jsonControl.isNull("tipo_dato_id") ? jsonControl.getInt("tipo_dato_id") : Control.TYPE_NONE;
        this.typeName = (jsonControl.has("nombre") && !jsonControl.isNull("nombre")) ? jsonControl.getString("nombre") : "";
        this.measure = (jsonControl.has("unidad") && !jsonControl.isNull("unidad")) ? jsonControl.getString("unidad") : "";
        this.anonymize = (jsonControl.has("anonymize") && !jsonControl.isNull("anonymize")) ? jsonControl.getString("anonymize") : "";
        // A custom control counts as visual only when the JSON "type" is exactly "EVA"; any other
        // or missing value keeps it numeric and keeps the server's unidad.
        if (this.type == Control.TYPE_PERSONALIZADO) {
            String type = (jsonControl.has("type") && !jsonControl.isNull("type")) ? jsonControl.getString("type") : "";
            if (type.equals("EVA")) {
                this.numeric = false;
                this.visual = true;
                this.measure = "";
            } else {
                this.numeric = true;
                this.visual = false;
            }
        } else {
            // A code outside the map, or TYPE_NONE whose kind NONE has no case here, keeps the
            // default flags and the unidad from the JSON.
            if (Control.mapValueTypes.containsKey(this.type)) {
                switch (Control.mapValueTypes.get(this.type)) {
                    case NUMERIC:
                        this.numeric = true;
                        this.visual = false;
                        this.measure = Control.mapMeasureTypes.get(this.type);
                        break;
                    case VISUAL:
                        this.numeric = false;
                        this.visual = true;
                        this.measure = "";
                        break;
                }
            }
        }
    }

    /**
     * Column names match getContentValues, and booleans stored as integers come back true when
     * nonzero. frequency and user are not created here, only their fields assigned, so they must
     * already exist after super(); doctors and hours are not read from the row.
     */
    public Control(Cursor cursor) {
        super();
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
        this.id = cursor.getLong(cursor.getColumnIndex("control_id"));
        this.type = cursor.getInt(cursor.getColumnIndex("control_type"));
        this.typeName = cursor.getString(cursor.getColumnIndex("control_type_name"));
        this.anonymize = cursor.getString(cursor.getColumnIndex("control_anonymize"));
        this.measure = cursor.getString(cursor.getColumnIndex("control_measure"));
        this.numeric = cursor.getInt(cursor.getColumnIndex("control_numeric")) != 0;
        this.visual = cursor.getInt(cursor.getColumnIndex("control_visual")) != 0;
        this.dateToStart = cursor.getLong(cursor.getColumnIndex("control_resource_date_to_start"));
        this.dateToEnd = cursor.getLong(cursor.getColumnIndex("control_resource_date_to_end"));
        this.notification = cursor.getInt(cursor.getColumnIndex("control_notification")) != 0;
        this.notificationSound = cursor.getInt(cursor.getColumnIndex("control_notification_sound")) != 0;
        this.frequency.id = cursor.getInt(cursor.getColumnIndex("control_frequency_id"));
        this.frequency.type = cursor.getInt(cursor.getColumnIndex("control_frequency_type_id"));
        this.user.id = cursor.getInt(cursor.getColumnIndex("control_user_id"));
    }

    /**
     * super(parcel) must run first so the superclass section is consumed before this class's
     * fields, mirroring writeToParcel, which calls super.writeToParcel first.
     */
    public Control(Parcel parcel) {
        super(parcel);
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
        this.type = parcel.readInt();
        this.typeName = parcel.readString();
        this.anonymize = parcel.readString();
        this.measure = parcel.readString();
        this.numeric = parcel.readInt() == 1;
        this.visual = parcel.readInt() == 1;
        parcel.readTypedList(this.doctors, Doctor.CREATOR);
        // Written last by writeToParcel, so it is read last; User's class loader is passed so the
        // nested Parcelable can be instantiated.
        this.user = parcel.readParcelable(User.class.getClassLoader());
    }

    /**
     * Reverse of writeToListItem: id, type, frequency.id and frequency.type are parsed without a
     * null check and must be present, while the user fields fall back to 0 or "". anonymize and
     * the dates are not among the attributes, so they keep their defaults.
     */
    public Control(LIListItem listItem) {
        super();
        this.numeric = true;
        this.visual = false;
        this.doctors = new ArrayList<>();
        this.id = Long.parseLong(listItem.getAttribute("id"));
        this.type = Integer.parseInt(listItem.getAttribute("type"));
        this.typeName = listItem.getAttribute("typeName");
        this.measure = listItem.getAttribute("measure");
        this.numeric = Boolean.parseBoolean(listItem.getAttribute("numeric"));
        this.visual = Boolean.parseBoolean(listItem.getAttribute("visual"));
        this.frequency.id = Long.parseLong(listItem.getAttribute("frequency.id"));
        this.frequency.type = Integer.parseInt(listItem.getAttribute("frequency.type"));
        this.user.id = (listItem.getAttribute("user.id") != null ? Long.parseLong(listItem.getAttribute("user.id")) : 0);
        this.user.userName = (listItem.getAttribute("user.userName") != null ? listItem.getAttribute("user.userName") : "");
        this.user.password = (listItem.getAttribute("user.password") != null ? listItem.getAttribute("user.password") : "");
    }

    @Override
    public JSONObject getJSONParams(Context context) {
        JSONObject json = null;
        try {
            json = super.getJSONParams(context);
            json.put("tipo_dato_id", this.type);
            json.put("nombre", this.typeName);
            json.put("anonymize", this.anonymize);
            String tipo_dato = "";
            // The checks run in a fixed precedence: TYPE_PRESION always sends "TEXTO" and
            // TYPE_TEST "TEST" whatever the flags; other types send "NUMERO" if numeric, else
            // "EVA" if visual, else "".
            if (this.type == Control.TYPE_PRESION) {
                tipo_dato = "TEXTO";
            } else if (this.type == Control.TYPE_TEST) {
                tipo_dato = "TEST";
            } else if (this.numeric) {
                tipo_dato = "NUMERO";
            } else if (this.visual) {
                tipo_dato = "EVA";
            }
            json.put("type", tipo_dato);
            json.put("unidad", this.measure);
        } catch (JSONException e) {
            Log.d(Control.CLASSTAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Returns the fixed label from mapTypes, or null for a code outside it.
     */
    public String getTypeName() {
        return Control.mapTypes.get(this.type);
    }

    /**
     * Builds the title with the same three-way rule as getDefaultTitle. Every other value goes
     * into string attributes under the keys the list-item constructor parses back.
     */
    public LIListItem writeToListItem(Resources resources) {
        LIListItem listItem = new LIFeedItem();
        if (this.type == Control.TYPE_DOLOR || this.type == Control.TYPE_EJERCICIO) {
            listItem.setTitle(("Control de " + this.getTypeName() + " " + this.typeName).toUpperCase(Locale.getDefault()));
        } else if (this.type == Control.TYPE_PERSONALIZADO) {
            listItem.setTitle(("Control de " + this.typeName).toUpperCase(Locale.getDefault()));
        } else {
            listItem.setTitle(("Control de " + this.getTypeName()).toUpperCase(Locale.getDefault()));
        }
        listItem.getAttributes().put("id", Long.toString(this.id));
        listItem.getAttributes().put("type", Integer.toString(this.type));
        listItem.getAttributes().put("typeName", this.typeName);
        listItem.getAttributes().put("measure", this.measure);
        listItem.getAttributes().put("numeric", Boolean.toString(this.numeric));
        listItem.getAttributes().put("visual", Boolean.toString(this.visual));
        listItem.getAttributes().put("frequency.id", Long.toString(this.frequency.id));
        listItem.getAttributes().put("frequency.type", Integer.toString(this.frequency.type));
        listItem.getAttributes().put("user.id", Long.toString(this.user.id));
        listItem.getAttributes().put("user.userName", this.user.userName);
        listItem.getAttributes().put("user.password", this.user.password);
        return listItem;
    }

    /**
     * Example: TYPE_DOLOR with typeName "lumbar" gives "CONTROL DE DOLOR LUMBAR";
     * TYPE_PERSONALIZADO uses only typeName; every other type uses only the mapTypes label, such
     * as "CONTROL DE PESO".
     */
    public String getDefaultTitle(Resources resources) {
        String title = "";
        if (this.type == Control.TYPE_DOLOR || this.type == Control.TYPE_EJERCICIO) {
            title = ("Control de " + this.getTypeName() + " " + this.typeName).toUpperCase(Locale.getDefault());
        } else if (this.type == Control.TYPE_PERSONALIZADO) {
            title = ("Control de " + this.typeName).toUpperCase(Locale.getDefault());
        } else {
            title = ("Control de " + this.getTypeName()).toUpperCase(Locale.getDefault());
        }
        return title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.type);
        parcel.writeString(this.typeName);
        parcel.writeString(this.anonymize);
        parcel.writeString(this.measure);
        parcel.writeInt(this.numeric ? 1 : 0);
        parcel.writeInt(this.visual ? 1 : 0);
        parcel.writeTypedList(this.doctors);
        parcel.writeParcelable(this.user, 0);
    }

    /**
     * Lets the platform rebuild Control objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Control> CREATOR = new Parcelable.Creator<Control>() {
        public Control createFromParcel(Parcel in) {
            return new Control(in);
        }

        public Control[] newArray(int size) {
            return new Control[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Row values for the columns the cursor constructor reads. control_id is included only when id
     * is positive, so a control with id 0 produces a row without that column.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        if (this.id > 0) {
            values.put("control_id", this.id);
        }
        values.put("control_type", this.type);
        values.put("control_type_name", this.typeName);
        values.put("control_measure", this.measure);
        values.put("control_numeric", this.numeric);
        values.put("control_visual", this.visual);
        values.put("control_anonymize", this.anonymize);
        values.put("control_resource_date_to_start", this.dateToStart);
        values.put("control_resource_date_to_end", this.dateToEnd);
        values.put("control_notification", this.notification ? 1 : 0);
        values.put("control_notification_sound", this.notificationSound ? 1 : 0);
        values.put("control_frequency_id", this.frequency.id);
        values.put("control_frequency_type_id", this.frequency.type);
        values.put("control_user_id", this.user.id);

        return values;
    }

    /**
     * Builds a link row between the given doctor and this control; this.id is copied as-is, so the
     * control needs its stored id first.
     */
    public ContentValues getDCContentValues(Doctor doctor) {
        ContentValues values = new ContentValues();

        values.put("doctor_control_doctor_id", doctor.id);
        values.put("doctor_control_control_id", this.id);

        return values;
    }

    /**
     * Builds a link row between this control and the given hour, taking this.id as it stands in
     * the same way.
     */
    public ContentValues getCHContentValues(Hour hour) {
        ContentValues values = new ContentValues();

        values.put("control_hour_control_id", this.id);
        values.put("control_hour_hour_id", hour.id);

        return values;
    }

    /**
     * Loops over the inherited hours and, for each, adds entries according to frequency.type.
     * Example: two hours with type 3 and weekly ["1","3","5"] give six entries. A type outside 1
     * to 4 adds none, so an empty list comes back.
     */
    public List<APIToma> getAPITomas() {
        List<APIToma> tomas = new ArrayList<>();

        for (Hour hour : this.hours) {

            // Types 1 and 2 produce one entry per hour, carrying everyNDay as its value.
            if (this.frequency.type == 1 || this.frequency.type == 2) {

                APIToma toma = new APIToma();
                toma.hour = hour;
                toma.value = this.frequency.everyNDay;
                toma.control = this;

                tomas.add(toma);

            } else if (this.frequency.type == 3) {

                // One entry per weekly day string, parsed as an int; a non-numeric string throws
                // NumberFormatException.
                for (String day : this.frequency.weekly) {
                    APIToma toma = new APIToma();
                    toma.hour = hour;
                    toma.value = Integer.parseInt(day);
                    toma.control = this;

                    tomas.add(toma);
                }

            } else if (this.frequency.type == 4) {

                // Same as the weekly branch, using the monthly day strings.
                for (String day : this.frequency.monthly) {
                    APIToma toma = new APIToma();
                    toma.hour = hour;
                    toma.value = Integer.parseInt(day);
                    toma.control = this;

                    tomas.add(toma);
                }

            }

        }

        return tomas;
    }

    /**
     * Value kinds used as values in mapValueTypes; the JSON constructor's switch handles only
     * NUMERIC and VISUAL.
     */
    public enum TypeControlValue {
        NONE,
        NUMERIC,
        VISUAL;
    }
}
