/*
 * Reads the whole response body as text in the given encoding and parses it as a single JSON
 * object. The loader path and the task path do the same work.
 */
package com.ixvario.commons.parser;

import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;

import com.ixvario.commons.loader.HttpDataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser implements HttpDataLoader.DataLoaderParser<JSONObject>, HttpDataTask.DataTaskParser<JSONObject> {

	private final static String TAG = JsonParser.class.getSimpleName();

    @Override
    public JSONObject onDataLoaderParser(Loader<JSONObject> loader, InputStream is, Xml.Encoding encoding, long contentLength) {
        JSONObject result = null;
        try {
            String resultStr = StreamUtils.readInputStream(is, encoding);
            // Only a JSON object is accepted. A top-level array or malformed text throws
            // JSONException, which is logged with its stack trace and leaves the result null.
            result = new JSONObject(resultStr);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public JSONObject onDataParser(DataTask<JSONObject> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        JSONObject result = null;
        try {
            String resultStr = StreamUtils.readInputStream(is, encoding);
            result = new JSONObject(resultStr);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
