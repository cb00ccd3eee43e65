/*
 * Downloads a server copy of the user's data and hands it to RestoreManager, which writes it into
 * the local database. restoreBD delegates to a private overload with a retry count of zero. That
 * overload issues a GET through HttpDataTask, parses the body as JSON and, on an unauthorized
 * reply with retries left, checks the session and calls itself again. The create, update, delete
 * and readAll overrides are empty, so restoreBD is the only operation that acts.
 */
package com.seldalor.api;

import static com.seldalor.api.APIConstants.HTTP_CONNECTION_TIMEOUT;
import static com.seldalor.api.APIConstants.HTTP_SOCKET_TIMEOUT;
import static com.seldalor.api.APIConstants.MAX_SESSION_RETRIES;
import static com.seldalor.api.APIConstants.RESTORE_ERROR;
import static com.seldalor.api.APIConstants.UNAUTHORIZED_ERROR;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.seldalor.api.model.APIError;
import com.seldalor.db.RestoreManager;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRestore extends APIBase<Void> {

    private final static String CLASSTAG = APIRestore.class.getSimpleName();

    /**
     * The caller gets dataRestored only after the local restore has finished; every failure
     * arrives through the inherited dataError path.
     */
    public interface APIRestoreBDCallbacks extends APICallbacks {
        void dataRestored();
    }

    public void restoreBD(final Context context, final SQLiteOpenHelper oh, final User user, final APIRestoreBDCallbacks callbacks) {
        // Public entry; the retry count starts at zero.
        restoreBD(context, oh, user, callbacks, 0);
    }

    private void restoreBD(final Context context, final SQLiteOpenHelper oh, final User user, final APIRestoreBDCallbacks callbacks, final int retries) {
        // The URL is fixed, so no user id is sent; the user is used only for the session check and
        // the local restore.
        String source =  "https://api.health-records.example/rest/0.2/recdatbck";
        Log.d(CLASSTAG, "[restoreBD] "+source);

        // The raw JSON object is the task result, so parsing into model objects is left to
        // RestoreManager.
        HttpDataTask<JSONObject> task = new HttpDataTask<JSONObject>(context);
        task.getHttpDataParams().httpMethod = "GET";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        task.setSource(source, new HttpDataTask.DataTaskParser<JSONObject>() {

            public int sessionRetries = retries;

            @Override
            public JSONObject onDataParser(DataTask<JSONObject> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
                String result = StreamUtils.readInputStream(inputStream, encoding);
                Log.d(CLASSTAG, "[restoreBD] "+result);

                // data stays null after a parse failure or any error branch, and onPostExecute
                // then reports an error.
                JSONObject data = null;
                if ( dataTask.getErrorMessage() == null ) {
                    try {
                        data = new JSONObject(result);
                    } catch (JSONException e) {
                        // A body that is not a JSON object is logged and yields a null result.
                        Log.e(CLASSTAG, e.getMessage(), e);
                    }
                } else if ( dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                    checkSession(context, user, new APIUser.APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }

                        @Override
                        public void dataSessionChecked(User user) {
                            // This user is the callback's parameter, which shadows the outer one,
                            // so the retry and the later restore use the user returned by the
                            // session check.
                            APIRestore.this.restoreBD(context, oh, user, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else {
                    // Other errors, and an unauthorized code once the limit is reached, are
                    // reported with the code and the raw body.
                    handleErrorMessage(context, dataTask.getErrorMessage().getCode(), result, callbacks);
                }
                return data;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<JSONObject>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(DataTask<JSONObject> dataTask, JSONObject data) {
                if ( data != null) {
                    RestoreManager manager = new RestoreManager(oh);
                    // The JSON is handed over unchanged; the manager reports the result of the
                    // local write through these two callbacks.
                    manager.restoreBD(context, user, data, new RestoreManager.DBRestoreCallbacks() {
                        @Override
                        public void dataRestored() {
                            callbacks.dataRestored();
                        }

                        @Override
                        public void dataError() {
                            // A local restore failure is reported with the RESTORE_ERROR code and
                            // a fixed message key instead of anything from the server.
                            handleErrorMessage(context, RESTORE_ERROR, "error_api_login_restore_bd_title", null, callbacks);
                        }
                    });
                } else {
                    // A null result is reported from the task's error message.
                    handleErrorMessage(context, dataTask.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {

            }
        });
        task.execute();
    }

    /**
     * Empty body: the call does nothing and never invokes its callbacks.
     */
    @Override
    public void create(Context context, SQLiteOpenHelper oh, Void data, APICreateCallbacks<Void> callbacks) {

    }

    /**
     * Empty body: the call does nothing and never invokes its callbacks.
     */
    @Override
    public void update(Context context, SQLiteOpenHelper oh, Void data, APIUpdateCallbacks<Void> callbacks) {

    }

    /**
     * Empty body: the call does nothing and never invokes its callbacks.
     */
    @Override
    public void delete(Context context, SQLiteOpenHelper oh, Void data, APIDeleteCallbacks<Void> callbacks) {

    }

    /**
     * Empty body: no data is read and the callbacks are never invoked.
     */
    @Override
    public void readAll(Context context, SQLiteOpenHelper oh, User user, APIReadAllCallbacks<Void> callbacks) {

    }
}
