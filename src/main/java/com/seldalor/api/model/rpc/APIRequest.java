/*
 * APIRequest builds a JSON-RPC 2.0 batch. addRequest stores one request object per id, in
 * insertion order. getJSON and toString emit the stored requests as an array, and getParams reads
 * back a stored request's params.
 */
package com.seldalor.api.model.rpc;

import com.dormedor.aam.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {

	private final static String CLASSTAG = APIRequest.class.getSimpleName();
	
	/**
	 * Keyed by request id: re-adding an id replaces that request but keeps its original place in
	 * the batch order.
	 */
	public Map<Integer, JSONObject> requests = new LinkedHashMap<Integer, JSONObject>();
	
	public void addRequest(int id, String action) {
		this.addRequest(id, action, null);
	}
	
	public void addRequest(int id, String action, JSONObject params) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("jsonrpc", "2.0");
			jsonObject.put("method", action);
			// The params member is left out entirely when null, rather than written as a JSON
			// null.
			if (params != null) {
				jsonObject.put("params", params);
			}
			jsonObject.put("id", id);
		} catch (JSONException e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		if (jsonObject != null) {
			this.requests.put(id, jsonObject);
		}
	}
	
	public JSONArray getJSON() {
		JSONArray jsonArray = new JSONArray();
		for (Map.Entry<Integer, JSONObject> entry : this.requests.entrySet()) {
			jsonArray.put(entry.getValue());
		}
		return jsonArray;
	}

    public JSONObject getParams(int id) {
        JSONObject params = null;
        try {
            // The id must already have been added; a request stored without params makes
            // getJSONObject throw, which is logged, and null is returned.
            params = requests.get(id).getJSONObject("params");
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        return params;
    }

    @Override
    public String toString() {
        return getJSON().toString();
    }
	
}
