/*
 * Sends a pathology record to the remote REST service and mirrors each successful create, update
 * or delete into the local database through PathologyManager. Each public operation delegates to a
 * private overload with a retry count of zero. That overload builds an HttpDataTask whose parser
 * decides success, error, or a session refresh followed by a recursive call of the same operation.
 * Its post-execute callback then writes the local copy or reports the failure. Create also sends
 * the record's PSD data to PSDService. Every request shares the cookie store from getCookieStore,
 * so a refreshed session is picked up by the next attempt.
 */
package com.seldalor.api;

import static com.seldalor.api.APIConstants.HTTP_CONNECTION_TIMEOUT;
import static com.seldalor.api.APIConstants.HTTP_SOCKET_TIMEOUT;
import static com.seldalor.api.APIConstants.MAX_SESSION_RETRIES;
import static com.seldalor.api.APIConstants.NOT_FOUND_ERROR;
import static com.seldalor.api.APIConstants.UNAUTHORIZED_ERROR;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.seldalor.api.model.APIError;
import com.seldalor.db.PathologyManager;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.PSDService;

import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPathology extends APIBase<Pathology> {

    private final static String CLASSTAG = APIPathology.class.getSimpleName();

    /**
     * The body is empty, so this override makes no request and never invokes any of the callbacks.
     */
    @Override
    public void readAll(final Context context, final SQLiteOpenHelper oh, User user, APIReadAllCallbacks<Pathology> callbacks) {

    }

    @Override
    public void create(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APICreateCallbacks<Pathology> callbacks) {
        // Starting at zero lets the private overload count session refreshes; each refresh
        // reissues the call with the count raised by one.
        create(context, oh, pathology, callbacks, 0);
    }

    private void create(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APICreateCallbacks<Pathology> callbacks, final int retries) {
        String source = "https://api.health-records.example/rest/0.2/patologia";
        Log.d(CLASSTAG, "[createPathology] "+source);

        HttpDataTask<Pathology> task = new HttpDataTask<Pathology>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        // The request body is the JSON that the pathology builds for itself, sent with POST to the
        // collection path.
        task.getHttpDataParams().setParams(pathology.getJSON(context));
        task.setSource(source, new HttpDataTask.DataTaskParser<Pathology>() {

            // Each attempt builds a new parser, so this counter starts at the attempt's retries
            // value and the bound really holds through the retries + 1 passed to the next call.
            // For example, with a limit of 2, attempts carry 0, 1 and 2, and an unauthorized reply
            // on the third attempt falls through to handleErrorMessage.
            public int sessionRetries = retries;

            @Override
            public Pathology onDataParser(DataTask<Pathology> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
                String result = StreamUtils.readInputStream(inputStream, encoding);
                Log.d(CLASSTAG, "[createPathology] "+result);

                Pathology parsedPathology = null;
                // No error message means the server accepted the request; handlePathology returns
                // null if the body is not valid JSON.
                if ( dataTask.getErrorMessage() == null ) {
                    parsedPathology = handlePathology(context, result);
                } else if ( dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                    // On an unauthorized code with retries left, the session is checked for the
                    // pathology's user. On success the whole create is issued again, PSD report
                    // included; on failure the caller's dataError gets the error. The parser
                    // itself returns null in this branch.
                    checkSession(context, pathology.user, new APIUser.APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }

                        @Override
                        public void dataSessionChecked(User user) {
                            APIPathology.this.create(context, oh, pathology, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else {
                    // Any other error, and an unauthorized code once the retry limit is reached,
                    // is reported with the code and the raw response body.
                    handleErrorMessage(context, dataTask.getErrorMessage().getCode(), result, callbacks);
                }
                return parsedPathology;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Pathology>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(DataTask<Pathology> dataTask, Pathology apiPathology) {
                if ( apiPathology != null ) {
                    // Only the server-assigned id is taken from the response; the caller's object,
                    // with that id, is what gets stored locally, and other response fields are
                    // dropped.
                    pathology.id = apiPathology.id;
                    PathologyManager pathologyManager = new PathologyManager(oh);
                    pathologyManager.save(pathology, new DBManager.DBSaveCallbacks<Pathology>() {
                        @Override
                        public void dataSaved(Pathology pathology) {
                            // The caller hears of success only after the local save has finished,
                            // not when the server replies.
                            callbacks.dataSaved(pathology);
                        }
                    });
                } else {
                    // A null result, from a parse failure or from any of the parser's error
                    // branches, is reported through the overload that takes the task's error
                    // message.
                    handleErrorMessage(context, dataTask.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {

            }
        });
        // The PSD report below is sent right after execute on every call of this method, including
        // each session retry, whatever the HTTP request's outcome.
        task.execute();

        // Report the pathology data to the PSD service
        PSDService.sendVariables(pathology.getPSDData(context, new Date()), new PSDCallback() {
            @Override
            public void success() {
            }

            @Override
            public void error(PSDException e) {
                // PSD failures are only logged and never reach the caller's callbacks.
                android.util.Log.e(CLASSTAG, e.getMessage(), e);
            }
        });
    }

    @Override
    public void update(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APIUpdateCallbacks<Pathology> callbacks) {
        // Same retry scheme as create, starting from zero.
        update(context, oh, pathology, callbacks, 0);
    }

    private void update(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APIUpdateCallbacks<Pathology> callbacks, final int retries) {
        // The record's id selects the resource, so it must already hold the server-assigned id
        // that create stored.
        String source = "https://api.health-records.example/rest/0.2/patologia/" + pathology.id;
        Log.d(CLASSTAG, "[updatePathology] "+source);

        HttpDataTask<Pathology> task = new HttpDataTask<Pathology>(context);
        task.getHttpDataParams().httpMethod = "PUT";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        // The whole pathology JSON is sent with PUT, not just the changed fields.
        task.getHttpDataParams().setParams(pathology.getJSON(context));
        task.setSource(source, new HttpDataTask.DataTaskParser<Pathology>() {

            // Same per-attempt counter as in create; the real bound comes from retries + 1 in the
            // recursive call.
            public int sessionRetries = retries;

            @Override
            public Pathology onDataParser(DataTask<Pathology> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
                String result = StreamUtils.readInputStream(inputStream, encoding);
                Log.d(CLASSTAG, "[updatePathology] "+result);

                Pathology parsedPathology = null;
                if ( dataTask.getErrorMessage() == null ) {
                    parsedPathology = handlePathology(context, result);
                } else if ( dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                    // After a successful session check the update is reissued with the same
                    // pathology and callbacks.
                    checkSession(context, pathology.user, new APIUser.APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }

                        @Override
                        public void dataSessionChecked(User user) {
                            APIPathology.this.update(context, oh, pathology, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else {
                    // Non-recoverable errors are reported with the code and the raw body.
                    handleErrorMessage(context, dataTask.getErrorMessage().getCode(), result, callbacks);
                }
                return parsedPathology;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Pathology>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(DataTask<Pathology> dataTask, Pathology apiPathology) {
                // The parsed response only signals success; the caller's pathology, not the
                // server's copy, is saved locally.
                if ( apiPathology != null ) {
                    PathologyManager pathologyManager = new PathologyManager(oh);
                    pathologyManager.save(pathology, new DBManager.DBSaveCallbacks<Pathology>() {
                        @Override
                        public void dataSaved(Pathology pathology) {
                            // Update callers receive dataUpdated rather than dataSaved, once the
                            // local save is done.
                            callbacks.dataUpdated(pathology);
                        }
                    });
                } else {
                    handleErrorMessage(context, dataTask.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {

            }
        });
        task.execute();
    }

    @Override
    public void delete(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APIDeleteCallbacks<Pathology> callbacks) {
        // Starts the delete with no session retries used.
        delete(context, oh, pathology, callbacks, 0);
    }

    private void delete(final Context context, final SQLiteOpenHelper oh, final Pathology pathology, final APIDeleteCallbacks<Pathology> callbacks, final int retries) {
        // The id in the path must be the server's id; no request body is set for DELETE.
        String source = "https://api.health-records.example/rest/0.2/patologia/" + pathology.id;
        Log.d(CLASSTAG, "[deletePathology] "+source);

        // The task's result is a Boolean that only tells whether the local row may be removed.
        HttpDataTask<Boolean> task = new HttpDataTask<Boolean>(context);
        task.getHttpDataParams().httpMethod = "DELETE";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        task.setSource(source, new HttpDataTask.DataTaskParser<Boolean>() {

            public int sessionRetries = retries;

            @Override
            public Boolean onDataParser(DataTask<Boolean> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
                String result = StreamUtils.readInputStream(inputStream, encoding);
                Log.d(CLASSTAG, "[deletePathology] "+result);

                // ok stays false in the retry and error branches, so onPostExecute takes its error
                // path.
                boolean ok = false;
                if ( dataTask.getErrorMessage() == null ) {
                    ok = true;
                } else if ( dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                    // A successful session check reissues the delete with retries + 1.
                    checkSession(context, pathology.user, new APIUser.APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }

                        @Override
                        public void dataSessionChecked(User user) {
                            APIPathology.this.delete(context, oh, pathology, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else if ( dataTask.getErrorMessage().getCode() == NOT_FOUND_ERROR ) {
                    // Already gone on the server: treat as deleted
                    return true;
                } else {
                    // Other error codes are reported with the code and the raw body.
                    handleErrorMessage(context, dataTask.getErrorMessage().getCode(), result, callbacks);
                }
                return ok;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(DataTask<Boolean> dataTask, Boolean oper) {
                // The null check guards the unboxing of a Boolean that may be null.
                if ( oper != null && oper) {
                    PathologyManager pathologyManager = new PathologyManager(oh);
                    // The local row is removed only after the server confirmed the delete or
                    // answered with the not-found code.
                    pathologyManager.delete(pathology, new DBManager.DBDeleteCallbacks<Pathology>() {
                        @Override
                        public void dataDeleted(Pathology pathology) {
                            callbacks.dataDeleted(pathology);
                        }
                    });
                } else {
                    // A false or null result is reported from the task's error message.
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
     * Builds a Pathology from the response body and returns null when the body is not a JSON
     * object, which sends onPostExecute to its error path.
     */
    private Pathology handlePathology(Context context, String result) {
        Pathology pathology = null;
        try {
            pathology = new Pathology(new JSONObject(result));
        } catch (JSONException e) {
            // Parse failures are logged only at debug level; the caller sees just the null result.
            Log.d(CLASSTAG, e.getMessage(), e);
        }

        // The dump also runs when parsing failed, so it logs the null value.
        Log.d(CLASSTAG, "[handlePathology] " + ObjectUtils.dump(pathology));
        return pathology;
    }
}
