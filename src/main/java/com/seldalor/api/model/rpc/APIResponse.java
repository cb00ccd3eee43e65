/*
 * APIResponse parses a JSON-RPC batch response array into a map keyed by id. Callers then look up
 * each entry's status code, its object or array result, or its error object. The lookups catch
 * JSONException and return null or a default value instead. Parse errors are logged.
 */
package com.seldalor.api.model.rpc;

import com.dormedor.aam.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse {

	private final static String CLASSTAG = APIResponse.class.getSimpleName();
	
	public Map<Integer, JSONObject> responses = new LinkedHashMap<Integer, JSONObject>();
	
	public APIResponse(String json) {
		Log.d(CLASSTAG, "[APIResponse] json: " + json);
		try {
			// A body that is not a JSON array throws here and leaves the map empty, so every
			// getCode call returns -1. A non-object element stops the loop but keeps the entries
			// read before it. Entries without an id are skipped, and a later duplicate id
			// overwrites an earlier one.
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null && jsonObject.has("id")) {
						this.responses.put(jsonObject.getInt("id"), jsonObject);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}		
	}
	
	public int getCode(int id) {
		// 200 means the entry exists with no "error" member. An error gives its code, for example
		// {"error":{"code":-32601}} gives -32601, and an unknown id gives -1. An error without an
		// integer code is logged and leaves 200.
		int code = 200;
		if (this.responses.containsKey(id)) {
			JSONObject jsonObject = this.responses.get(id);
			if (jsonObject.has("error")) {
				try {
					code = jsonObject.getJSONObject("error").getInt("code");
				} catch (JSONException e) {
					Log.e(CLASSTAG, e.getMessage(), e);
				}
			}
		}  else {
			code = -1;
		}
		return code;
	}
	
	public JSONObject getResult(int id) {
		JSONObject jsonResult = null;
		if (this.responses.containsKey(id)) {
			JSONObject jsonObject = this.responses.get(id);
			if (jsonObject.has("result")) {
				try {
					// A result that is an array makes this throw and return null; getResults
					// handles array results, and the reverse holds there.
					jsonResult = jsonObject.getJSONObject("result");
				} catch (JSONException e) {
					Log.e(CLASSTAG, e.getMessage(), e);
				}
			}
		}
		return jsonResult;
	}

    public JSONArray getResults(int id) {
        JSONArray jsonResult = null;
        if (this.responses.containsKey(id)) {
            JSONObject jsonObject = this.responses.get(id);
            if (jsonObject.has("result")) {
                try {
                    jsonResult = jsonObject.getJSONArray("result");
                } catch (JSONException e) {
                    Log.e(CLASSTAG, e.getMessage(), e);
                }
            }
        }
        return jsonResult;
    }
	
	public JSONObject getError(int id) {
		JSONObject jsonError = null;
		if (this.responses.containsKey(id)) {
			JSONObject jsonObject = this.responses.get(id);
			if (jsonObject.has("error")) {
				try {
					// Returns the whole error object, with code and message, or null when the id
					// is unknown or the entry has no error.
					jsonError = jsonObject.getJSONObject("error");
				} catch (JSONException e) {
					Log.e(CLASSTAG, e.getMessage(), e);
				}
			}
		}
		return jsonError;
	}
	
}
