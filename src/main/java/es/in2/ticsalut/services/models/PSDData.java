/*
 * Appends readings in call order; data returns this same array rather than a copy, so later adds
 * still show up in it.
 */
package es.in2.ticsalut.services.models;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSDData {

	private final JSONArray arr = new JSONArray();

	public void add(String variableName, String variableValue, Date date)
			throws Exception {
		if (variableName == null || variableName.isEmpty() || variableValue == null
				|| variableValue.isEmpty()) {
			throw new Exception("some variable is null or empty");
		}
		JSONObject obj = new JSONObject();
		// Stored as epoch milliseconds; a null date throws NullPointerException here, after the
		// checks.
		obj.put("datetime", date.getTime());
		obj.put("variable", variableName);
		obj.put("value", variableValue);
		arr.put(obj);
	}

	public JSONArray data() throws JSONException {
		return arr;
	}

}
