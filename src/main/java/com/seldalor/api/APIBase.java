/*
 * Base class for REST clients, one subclass per entity type, with abstract create, update, delete
 * and readAll methods that report back through the callback interfaces below. checkSession posts
 * the user's JSON to the session endpoint on a background task. It saves the cookie store returned
 * in the task params into ExpertApplication, which holds it for later calls. Failures are split by
 * status code. Six listed codes are parsed from the JSON body into an APIError. Every other code
 * is turned into an APIError from a localized message resource. Either way the result reaches the
 * caller through dataError.
 */
package com.seldalor.api;

import static com.seldalor.api.APIConstants.BAD_REQUEST_ERROR;
import static com.seldalor.api.APIConstants.FORBIDDEN_ERROR;
import static com.seldalor.api.APIConstants.NOT_FOUND_ERROR;
import static com.seldalor.api.APIConstants.UNAUTHORIZED_ERROR;
import static com.seldalor.api.APIConstants.UNKNOWN_DEVICE;
import static com.seldalor.api.APIConstants.USER_NOT_EXIST;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.util.Xml;

import com.seldalor.ExpertApplication;
import com.seldalor.api.model.APIError;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.loader.DataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.ResourceUtils;
import com.ixvario.commons.util.StreamUtils;
import com.ixvario.commons.util.Utils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class APIBase<T> {

    public static final String RESTORE = "recdatbck";
    public static final String ENTITY_MEDICATION = "medicamento";
    public static final String ENTITY_PATHOLOGY = "patologia";
    public static final String ENTITY_DOCTOR = "doctor";
    public static final String ENTITY_SESSION = "sesion";
    public static final String ENTITY_CHECKIN = "checkin";
    public static final String ENTITY_TOMA = "toma";
    public static final String ENTITY_CONTROL = "dato";
    public static final String ENTITY_MENSAJE = "mensaje";
    public static final String ENTITY_CHAT = "chat";
    public static final String ENTITY_USER = "usuario";
    public static final String ENTITY_AUTHORIZATION = "autorizacion";

    private static final String CLASSTAG = APIBase.class.getSimpleName();

    /**
     * Subclasses do their work asynchronously and report through the callback type matching the
     * operation.
     */
    public abstract void create(final Context context, SQLiteOpenHelper database, T data, APICreateCallbacks<T> callbacks);

    public abstract void update(final Context context, SQLiteOpenHelper database, T data, APIUpdateCallbacks<T> callbacks);

    public abstract void delete(final Context context, SQLiteOpenHelper database, T data, APIDeleteCallbacks<T> callbacks);

    public abstract void readAll(final Context context, SQLiteOpenHelper database, User user, APIReadAllCallbacks<T> callbacks);

    /**
     * A user whose session check succeeds comes back through dataSessionChecked. Any reported
     * failure goes to dataError instead.
     */
    public void checkSession(final Context context, final User user, final APIUser.APICheckUserCallbacks callbacks) {
        final String url = "https://api.service.example/rest/0.2/sesion";
        Log.d(CLASSTAG, "[checkSession] "+url);
        HttpDataTask<Boolean> task = new HttpDataTask<Boolean>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        // The request goes out with no cookie store. The parser later saves whatever store the
        // params hold at that point.
        task.getHttpDataParams().cookieStore = null;
        task.getHttpDataParams().setParams(user.getJSON(context));
        task.setSource(url, new HttpDataTask.DataTaskParser<Boolean>() {
            @Override
            public Boolean onDataParser(DataTask<Boolean> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
                // The cookie store is saved before the body is read, so it is kept even when the
                // response is an error.
                setCookieStore(context, ((HttpDataTask)task).getHttpDataParams().cookieStore);
                final String json = StreamUtils.readInputStream(inputStream, encoding);
                Log.d(CLASSTAG, "[checkSession] "+json);
                // A response with an error is routed by its status code to the JSON handler, which
                // reports only the six listed statuses.
                if (task.getErrorMessage() == null) return true;
                handleErrorMessage(context, task.getErrorMessage().getCode(), json, callbacks);
                return false;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {
            @Override
            public void onPreExecute() {}

            @Override
            public void onPostExecute(DataTask<Boolean> task, Boolean data) {
                // A false or null result goes to the ErrorMessage handler, which ignores the six
                // listed statuses. A listed status is therefore reported once, by the parser, and
                // any other status is reported here. For example, a 500 reaches dataError from
                // this line only.
                if (data == null || !data) handleErrorMessage(context, task.getErrorMessage(), callbacks);
                else if (callbacks != null) callbacks.dataSessionChecked(user);
            }

            @Override
            public void onProgressUpdate(float percent) {}
        });
        // Returns at once; the outcome arrives later in onPostExecute.
        task.execute();
    }

    protected void handleErrorMessage(final Context context, final int status, final String jsonError, final APICallbacks callbacks) {
        // When the context is an activity, the callback is posted to its UI thread; otherwise it
        // runs on the current thread. If the body is not valid JSON, the failure is logged and
        // reported with an empty JSON body.
        if ( context instanceof FragmentActivity ) ((FragmentActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleErrorMessage(status, new JSONObject(jsonError), callbacks);
                } catch (JSONException e) {
                    Log.e(CLASSTAG, e.getMessage(), e);
                    handleErrorMessage(status, new JSONObject(), callbacks);
                }
            }
        });
        else try {
            handleErrorMessage(status, new JSONObject(jsonError), callbacks);
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
            handleErrorMessage(status, new JSONObject(), callbacks);
        }
    }

    /**
     * Only the six listed statuses produce a callback; any other status is dropped here. If
     * APIError cannot be built from the JSON, error stays null and dataError receives null.
     */
    protected void handleErrorMessage(int statusCode, JSONObject jsonError, APICallbacks callbacks) {
        if ( statusCode == BAD_REQUEST_ERROR || statusCode == FORBIDDEN_ERROR || statusCode == UNAUTHORIZED_ERROR || statusCode == NOT_FOUND_ERROR || statusCode == UNKNOWN_DEVICE || statusCode == USER_NOT_EXIST ) {
            APIError error = null;
            try { error = new APIError(statusCode, jsonError); } catch (JSONException e) { Log.d(CLASSTAG, e.getMessage(), e); }
            Log.d(CLASSTAG, "[handleErrorMessage] " + ObjectUtils.dump(error));
            if (callbacks != null) callbacks.dataError(error);
        }
    }

    /**
     * A null error message reports nothing, so the caller gets no callback at all.
     */
    protected void handleErrorMessage(final Context context, final DataLoader.ErrorMessage errorMessage, final APICallbacks callbacks) {
        if ( errorMessage != null ) {
            handleErrorMessage(context, errorMessage.getCode(), errorMessage.getMessageKey(), errorMessage.getMessage(), callbacks);
        }
    }

    protected void handleErrorMessage(final Context context, final int status, final String messageKey, final String message, final APICallbacks callbacks) {
        // This is the complement of the check in the JSON handler, and it covers every status
        // outside that list.
        if ( status != BAD_REQUEST_ERROR && status != FORBIDDEN_ERROR && status != UNAUTHORIZED_ERROR && status != NOT_FOUND_ERROR && status != UNKNOWN_DEVICE && status != USER_NOT_EXIST ) {
            // The message key is looked up as a string resource. When it resolves to nothing, the
            // raw message from the task is used instead.
            String errorMessage = ResourceUtils.getString(context, messageKey);
            if (!Utils.hasValue(errorMessage)) errorMessage = message;
            APIError error = new APIError(status, errorMessage, null);
            Log.d(CLASSTAG, "[handleErrorMessage] " + ObjectUtils.dump(error));
            if (callbacks != null) callbacks.dataError(error);
        }
    }

    /**
     * The context must be a FragmentActivity whose application is ExpertApplication, or the casts
     * throw ClassCastException.
     */
    protected CookieStore getCookieStore(Context context) {
        return ((ExpertApplication) ((FragmentActivity) context).getApplication()).getCookieStore();
    }

    /**
     * Accepts an activity or the application itself. Any other context is ignored, and the store
     * is not saved.
     */
    protected void setCookieStore(Context context, CookieStore cookieStore) {
        if ( context instanceof FragmentActivity ) ((ExpertApplication)((FragmentActivity) context).getApplication()).setCookieStore(cookieStore);
        else if ( context instanceof ExpertApplication ) ((ExpertApplication) context).setCookieStore(cookieStore);
    }

    /**
     * Base for all result callbacks, so every error path can report through dataError whatever the
     * operation.
     */
    public interface APICallbacks {
        public void dataError(APIError error);
    }

    public interface APICreateCallbacks<T> extends APICallbacks {
        public void dataSaved(T data);
    }

    public interface APIUpdateCallbacks<T> extends APICallbacks {
        public void dataUpdated(T data);
    }

    public interface APIDeleteCallbacks<T> extends APICallbacks {
        public void dataDeleted(T data);
    }

    /**
     * Single-item counterpart of APIReadAllCallbacks, which delivers a list.
     */
    public interface APIReadCallbacks<T> extends APICallbacks {
        public void dataReaded(T data);
    }

    public interface APIReadAllCallbacks<T> extends APICallbacks {
        public void dataReaded(List<T> data);
    }

}
