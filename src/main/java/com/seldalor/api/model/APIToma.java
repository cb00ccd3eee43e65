/*
 * APIToma converts between a server schedule entry in JSON and the app's Hour, Medication and
 * Control models. The constructor reads an hour, either a medication id or a control id, and a
 * frequency rule. getJSONParams writes the same fields back out. Frequency is held as
 * frequency.type 1 to 4 plus the shared value field. The weekday is shifted by one between the
 * JSON and value. Medication takes precedence over control in both directions.
 */
package com.seldalor.api.model;

import android.content.res.Resources;

import com.seldalor.R;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Medication;
import com.dormedor.aam.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class APIToma {

    private final static String CLASSTAG = APIToma.class.getSimpleName();

    public int id;
    /**
     * Created eagerly so the constructor can set hour.id and getJSONParams can call getAPIHour
     * even when no "hora" was read.
     */
    public Hour hour = new Hour();
    public Medication medication;
    public Control control;
    /**
     * Its meaning depends on frequency type: the day interval for types 1 and 2, the weekday plus
     * one for type 3, and the day of month for type 4.
     */
    public int value;

    public APIToma() {
    }

    public APIToma(Resources resources, JSONObject jsonObject) throws JSONException {

        this.id = (jsonObject.has("id") ? jsonObject.getInt("id") : 0);
        if (jsonObject.has("hora")) {
            // Keeps the first five characters with ':' turned into '.', so "08:30:00" becomes
            // "08.30". That text is matched against hour_entries, and a match at index 0 gives
            // hour.id 1. With no match, hour.id keeps its default. A string shorter than five
            // characters throws StringIndexOutOfBoundsException.
            String hourStr = jsonObject.getString("hora").substring(0, 5).replaceAll("\\:", ".");
            String[] hours = resources.getStringArray(R.array.hour_entries);
            for (int i = 0; i < hours.length; i++) {
                if (hours[i].equals(hourStr)) {
                    this.hour.id = i + 1;
                    break;
                }
            }
        }

        // When both ids are present, the medication is used; a JSON null id counts as absent.
        if (jsonObject.has("medicamento_id") && !jsonObject.isNull("medicamento_id")) {

            this.medication = new Medication();
            this.medication.id = jsonObject.getLong("medicamento_id");

            if (jsonObject.has("intervalo_dias") && !jsonObject.isNull("intervalo_dias")) {
                // An interval of 0 or 1 means type 1; anything else, including negatives, means
                // type 2. value keeps the raw interval, so 3 gives type 2 with value 3.
                if (jsonObject.getInt("intervalo_dias") == 0 || jsonObject.getInt("intervalo_dias") == 1) {
                    this.medication.frequency.type = 1;
                } else {
                    this.medication.frequency.type = 2;
                }
                this.value = jsonObject.getInt("intervalo_dias");
            } else if (jsonObject.has("dia_semana") && !jsonObject.isNull("dia_semana") && jsonObject.getInt("dia_semana") > 0) {
                this.medication.frequency.type = 3;
                this.value = jsonObject.getInt("dia_semana") + 1;
            } else if (jsonObject.has("dia_mes") && !jsonObject.isNull("dia_mes") && jsonObject.getInt("dia_mes") > 0) {
                this.medication.frequency.type = 4;
                this.value = jsonObject.getInt("dia_mes");
            }

        } else if (jsonObject.has("dato_id") && !jsonObject.isNull("dato_id")) {

            this.control = new Control();
            this.control.id = jsonObject.getLong("dato_id");

            if (jsonObject.has("intervalo_dias") && !jsonObject.isNull("intervalo_dias")) {
                if (jsonObject.getInt("intervalo_dias") == 0 || jsonObject.getInt("intervalo_dias") == 1) {
                    this.control.frequency.type = 1;
                } else {
                    this.control.frequency.type = 2;
                }
                this.value = jsonObject.getInt("intervalo_dias");
            } else if (jsonObject.has("dia_semana") && !jsonObject.isNull("dia_semana") && jsonObject.getInt("dia_semana") > 0) {
                this.control.frequency.type = 3;
                this.value = jsonObject.getInt("dia_semana") + 1;
            } else if (jsonObject.has("dia_mes") && !jsonObject.isNull("dia_mes") && jsonObject.getInt("dia_mes") > 0) {
                this.control.frequency.type = 4;
                this.value = jsonObject.getInt("dia_mes");
            }

        }
    }

    public JSONObject getJSONParams() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("hora", hour.getAPIHour());
            if (medication != null) {
                json.put("medicamento_id", medication.id);
                // Type 1 always writes intervalo_dias, even when value is 0. The other types write
                // their key only when value is positive, so a zero value sends no frequency key at
                // all.
                if (medication.frequency.type == 1) {
                    json.put("intervalo_dias", value);
                } else if (medication.frequency.type == 2 && value > 0) {
                    json.put("intervalo_dias", value);
                } else if (medication.frequency.type == 3 && value > 0) {
                    // Subtracting one undoes the constructor's shift, so value 3 goes back out as
                    // dia_semana 2.
                    json.put("dia_semana", (value - 1));
                } else if (medication.frequency.type == 4 && value > 0) {
                    json.put("dia_mes", value);
                }
            } else if (control != null) {

                json.put("dato_id", control.id);
                if (control.frequency.type == 1) {
                    json.put("intervalo_dias", value);
                } else if (control.frequency.type == 2 && value > 0) {
                    json.put("intervalo_dias", value);
                } else if (control.frequency.type == 3 && value > 0) {
                    json.put("dia_semana", (value - 1));
                } else if (control.frequency.type == 4 && value > 0) {
                    json.put("dia_mes", value);
                }

            }

        } catch (JSONException e) {
            // json is already non-null here, so a failed put returns the partly filled object
            // rather than null.
            Log.d(CLASSTAG, e.getMessage(), e);
        }

        return json;
    }

}
