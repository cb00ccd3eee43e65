/*
 * APIError holds an error code, message and data string, and keeps the JSON object it was parsed
 * from when built by the JSON constructor. getHtmlError turns that JSON into an HTML message. Each
 * static dialog helper posts an AlertDialog onto the UI thread that shows either that HTML or the
 * plain message. The helpers cast the context to FragmentActivity, so callers must pass one. Only
 * the JSON constructor sets jsonObject, so errors built any other way always show the plain
 * message.
 */
package com.seldalor.api.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.seldalor.R;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIError {

    private final static String CLASSTAG = APIError.class.getSimpleName();

    /**
     * Set only by the JSON constructor; whether it is null decides whether getHtmlError returns
     * anything and which text the dialogs show.
     */
    private JSONObject jsonObject;

    public int code;
    public String message;
    public String data;

    public APIError() {
    }

    public APIError(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public APIError(int code, JSONObject jsonObject) throws JSONException {
        this.jsonObject = jsonObject;
        this.code = code;
        // Missing keys become empty strings rather than null; a "data" holding a nested object is
        // stored here as its JSON text.
        this.message = (jsonObject.has("message") ? jsonObject.getString("message") : "");
        this.data = (jsonObject.has("data") ? jsonObject.getString("data") : "");
    }

    public String getHtmlError() {
        String errorMessage = "";

        // Errors built without a JSON body have no HTML message
        if (jsonObject == null) {
            return errorMessage;
        }

        try {
            // The literal "null" check skips a JSON null. Otherwise "data" must be an object, and
            // each of its values is appended after the message in names() order. For example,
            // message "Invalid: " with data {"email":"<br>bad"} gives "Invalid: <br>bad". If
            // "data" is a plain string, getJSONObject throws and the result stays "".
            if (jsonObject.has("data") && !jsonObject.getString("data").equals("null")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonData.names();
                errorMessage = (jsonObject.has("message") ? jsonObject.getString("message") : "");
                // names() returns null for an empty object, which leaves just the message.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    errorMessage = errorMessage.concat(jsonData.getString(jsonArray.getString(i)));
                }
            } else {
                errorMessage = (jsonObject.has("message") ? jsonObject.getString("message") : "");
            }
        } catch (JSONException e) {
            // A parse failure is logged, and whatever text was built before it is returned.
            Log.e(CLASSTAG, e.getMessage(), e);
        }

        return errorMessage;
    }

    public static void showDialog(final Context context, final int titleId, final APIError error) {
        ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(titleId);
                String errorMessage = error.getHtmlError();
                // An empty HTML result falls back to the raw message field.
                if (Utils.hasValue(errorMessage)) {
                    dialogBuilder.setMessage(Html.fromHtml(errorMessage));
                } else {
                    dialogBuilder.setMessage(error.message);
                }
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.show();
            }
        });
    }

    public static void showAcceptDialog(final Context context, final int titleId, final APIError error, final DialogInterface.OnClickListener onClickAcceptButton) {
        ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setTitle(titleId);
                // Makes the same choice as showDialog, with an explicit jsonObject check first;
                // getHtmlError is evaluated twice.
                dialogBuilder.setMessage(
                        error.jsonObject != null
                                && Utils.hasValue(error.getHtmlError()) ?
                                Html.fromHtml(error.getHtmlError()) : error.message);
                dialogBuilder.setPositiveButton(android.R.string.ok, onClickAcceptButton);
                dialogBuilder.show();
            }
        });
    }

    public static void showRetryDialog(final Context context, final int titleId, final APIError error, final DialogInterface.OnClickListener onClickAcceptButton, final DialogInterface.OnClickListener onClickRetryButton) {
        ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setTitle(titleId);
                // The choice rests on jsonObject alone, so a JSON-built error is always passed
                // through Html.fromHtml, even when getHtmlError returns "".
                dialogBuilder.setMessage(error.jsonObject != null ? Html.fromHtml(error.getHtmlError()) : error.message);
                dialogBuilder.setPositiveButton(android.R.string.ok, onClickAcceptButton);
                // OK runs the accept listener, and the neutral retry button runs
                // onClickRetryButton.
                dialogBuilder.setNeutralButton(R.string.retry, onClickRetryButton);
                dialogBuilder.show();
            }
        });
    }

    public static void showEditDialog(final Context context, final int titleId, final APIError error, final DialogInterface.OnClickListener onClickAcceptButton, final DialogInterface.OnClickListener onClickRetryButton) {
        ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setTitle(titleId);
                dialogBuilder.setMessage(error.jsonObject != null ? Html.fromHtml(error.getHtmlError()) : error.message);
                dialogBuilder.setPositiveButton(android.R.string.ok, onClickAcceptButton);
                // Same layout as the retry dialog, but the neutral button carries the edit label
                // while still invoking the listener passed as onClickRetryButton.
                dialogBuilder.setNeutralButton(R.string.edit, onClickRetryButton);
                dialogBuilder.show();
            }
        });
    }

}
