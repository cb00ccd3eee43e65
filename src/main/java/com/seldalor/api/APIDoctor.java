/*
 * Talks to a remote service to look up, create, update and delete doctor records, and mirrors
 * successful create, update and delete results into the local database through DoctorManager. Each
 * public operation hands off to a private overload that carries a session retry count starting at
 * 0. That overload configures a fresh HttpDataTask with method, JSON content type, timeouts and
 * cookie store, then sets a parser that turns the response body into a Doctor or null, and a
 * post-execute callback that reports to the caller or saves locally. A 401 below
 * MAX_SESSION_RETRIES runs checkSession and, once the session is checked, calls the same overload
 * again with the count raised by one.
 */
package com.seldalor.api;

import static com.seldalor.api.APIConstants.HTTP_CONNECTION_TIMEOUT;
import static com.seldalor.api.APIConstants.HTTP_SOCKET_TIMEOUT;
import static com.seldalor.api.APIConstants.MAX_SESSION_RETRIES;
import static com.seldalor.api.APIConstants.NOT_FOUND_ERROR;
import static com.seldalor.api.APIConstants.UNAUTHORIZED_ERROR;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Xml;

import com.seldalor.api.model.APIError;
import com.seldalor.api.model.rpc.APIRequest;
import com.seldalor.api.model.rpc.APIResponse;
import com.seldalor.db.DoctorManager;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @fn APIDoctor
 * @brief Implementacion del clientes api para la entidad doctor
 */
public class APIDoctor extends APIBase<Doctor> {

    /**
     * Log tag that prefixes the debug and error output of every operation in this class.
     */
    private static final String CLASSTAG = APIDoctor.class.getSimpleName();

    /**
     * Upper-cases the code with Locale.ROOT so device locale rules cannot change letters, then
     * URI-encodes it into the query; for example "ab 1" is sent as code=AB%201, and a null code
     * sends an empty code= value. The doctor is used only for its user, during a session check.
     */
    public void findDoctorByCode(Context context, String code, final Doctor doctor, final APIReadCallbacks<Doctor> callbacks) {
        final String source = "https://api.clinicapp.example/rest/0.2/lookup?code=" + (code != null ? Uri.encode(code.toUpperCase(Locale.ROOT)) : "");

        find(context, source, doctor, callbacks);
    }

    /**
     * Starts a lookup with no session retries used yet.
     */
    private void find(final Context context, final String source, final Doctor doctor, final APIReadCallbacks<Doctor> callbacks) {
        find(context, source, doctor, callbacks, 0);
    }

    /**
     * The doctor argument is never filled in; callers get a new Doctor parsed from the response
     * body through dataReaded.
     */
    private void find(final Context context, final String source, final Doctor doctor, final APIReadCallbacks<Doctor> callbacks, final int retries) {
        Log.d(CLASSTAG, "[find] " + source);

        // Each attempt, including every session retry, builds its own task, parser and callbacks.
        HttpDataTask<Doctor> httpDataTask = new HttpDataTask<Doctor>(context);
        // GET request
        httpDataTask.getHttpDataParams().httpMethod = "GET";
        // JSON response
        httpDataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        // Accept carries the same JSON media type as the content type, in string form.
        httpDataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        // Timeouts
        httpDataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        // Both timeouts come from APIConstants and are shared by every operation in this class.
        httpDataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        // Cookie store
        httpDataTask.getHttpDataParams().cookieStore = getCookieStore(context);

        // Parsing
        final boolean[] sessionRetrying = new boolean[1];
        // The one-element array above lets the parser, an inner class, raise a flag that
        // onPostExecute reads later to tell a pending session retry apart from a real failure.
        httpDataTask.setSource(source, new HttpDataTask.DataTaskParser<Doctor>() {

            // The count starts from the retries already made for this lookup. The retry below
            // calls find again with the count raised by one.
            public int sessionRetries = retries;

            // Turns the body into a Doctor on success, and otherwise decides between a session
            // retry and error reporting.
            @Override
            public Doctor onDataParser(DataTask<Doctor> dataTask, InputStream is, Xml.Encoding enc, long completeSize) {
                Doctor data;

                // The body is read before the error check so that error bodies are logged and can
                // be passed on with the error code.
                String response = StreamUtils.readInputStream(is, enc);
                Log.d(CLASSTAG, "[find] " + response);

                // With no task error, the whole body must be one JSON object; a body that fails to
                // parse gives null, which onPostExecute reports as dataError(null).
                if (dataTask.getErrorMessage() == null) {
                    data = handleDoctor(context, response);
                } else {
                    // Returning null still reaches the error branch of onPostExecute. When a 401
                    // starts a retry, that branch stays silent and the caller gets the outcome
                    // of the retried find.
                    data = null;
                    // Check if session error
                    if (dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                        // doctor.user is read on this path, so doctor must be non-null whenever a
                        // 401 can arrive.
                        sessionRetrying[0] = true;
                        // Check user session
                        checkSession(context, doctor.user, new APIUser.APICheckUserCallbacks() {

                            @Override
                            public void dataError(APIError apiError) {
                                // A failed session check reports the API error directly; no
                                // further find is made.
                                if (callbacks != null) {
                                    callbacks.dataError(apiError);
                                }
                            }

                            @Override
                            public void dataSessionChecked(User user) {
                                // Retry find
                                if (callbacks != null) {
                                    // The next count comes from the captured retries parameter:
                                    // the first call runs with 0, a 401 retries with 1, and once
                                    // retries reaches MAX_SESSION_RETRIES a 401 falls to
                                    // handleErrorMessage instead. No retry is made when callbacks
                                    // is null.
                                    find(context, source, doctor, callbacks, retries + 1);
                                }
                            }

                        });
                        // Raises only this parser's own count; the retried find starts its count
                        // from retries + 1.
                        sessionRetries++;
                    } else {
                        // Covers non-401 errors and a 401 with the retry limit reached; the flag
                        // stays false, so onPostExecute also takes its error branch.
                        handleErrorMessage(context, dataTask.getErrorMessage().getCode(), response, callbacks);
                    }
                }

                // The returned value alone decides which branch onPostExecute takes.
                return data;
            }
        });
        httpDataTask.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Doctor>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(float progress) {
            }

            // Every callback call in find is guarded, so a null callbacks is accepted here.
            @Override
            public void onPostExecute(DataTask<Doctor> asyncTask, Doctor result) {
                if (result != null) {
                    if (callbacks != null) {
                        callbacks.dataReaded(result);
                    }
                } else {
                    if (callbacks != null && !sessionRetrying[0]) {
                        callbacks.dataError(null);
                    }
                }
            }
        });
        // The parser and post-execute callbacks have to be set before execute, since they handle
        // the response.
        httpDataTask.execute();
    }

    @Override
    public void readAll(Context context, SQLiteOpenHelper sqLiteOpenHelper, User user, APIReadAllCallbacks<Doctor> callbacks) {

    }

    /**
     * Starts a create with no session retries used yet.
     */
    @Override
    public void create(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APICreateCallbacks<Doctor> callbacks) {
        create(context, sqLiteOpenHelper, doctor, callbacks, 0);
    }

    /**
     * Sends one JSON-RPC batch holding a single crear.doctor call. On success it copies the
     * server's id and medico_id onto the caller's doctor and saves that object locally.
     */
    private void create(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APICreateCallbacks<Doctor> callbacks, final int retries) {
        final String source = "https://api.clinicapp.example/jsonrpc/0.2/";
        Log.d(CLASSTAG, "[createDoctor][source] " + source);

        APIRequest apiRequest = new APIRequest();

        // Slot 0 is the one whose code and result are read back through getCode(0) and
        // getResult(0).
        int index = 0;

        apiRequest.addRequest(index, "crear.doctor", doctor.getJSONParams(context));
        // The batch is serialized once and the same array is both logged and posted.
        final JSONArray request = apiRequest.getJSON();
        Log.d(CLASSTAG, "[createDoctor][request] " + request.toString());

        HttpDataTask<Doctor> httpDataTask = new HttpDataTask<Doctor>(context);
        // POST request
        httpDataTask.getHttpDataParams().httpMethod = "POST";
        // JSON response
        httpDataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        httpDataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        // Timeouts
        httpDataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        httpDataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        // Cookie store
        httpDataTask.getHttpDataParams().cookieStore = getCookieStore(context);
        // Data params
        httpDataTask.getHttpDataParams().setParams(request);

        // Parsing
        httpDataTask.setSource(source, new HttpDataTask.DataTaskParser<Doctor>() {

            // Starts from the retries already made for this create, as in find.
            public int sessionRetries = retries;

            @Override
            public Doctor onDataParser(DataTask<Doctor> dataTask, InputStream is, Xml.Encoding enc, long completeSize) {
                Doctor data = null;

                String response = StreamUtils.readInputStream(is, enc);
                Log.d(CLASSTAG, "[createDoctor][response] " + response);

                // No task error means the HTTP exchange succeeded; the outcome is then read from
                // the code of batch entry 0.
                if (dataTask.getErrorMessage() == null) {
                    APIResponse apiResult = new APIResponse(response);
                    int code = apiResult.getCode(0);
                    // Only key 0 exists in this batch, so the loop parses the result of entry 0 at
                    // most once.
                    if (code == 200) {
                        for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
                            int index = entry.getKey();
                            if (index == 0) {
                                data = handleDoctor(context, apiResult);
                            }
                        }
                    } else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                        // Here 401 is the code of entry 0 in the response body, not an HTTP error.
                        // callbacks is used without a null check on this path.
                        checkSession(context, doctor.user, new APIUser.APICheckUserCallbacks() {

                            @Override
                            public void dataError(APIError apiError) {
                                callbacks.dataError(apiError);
                            }

                            @Override
                            public void dataSessionChecked(User user) {
                                // Retries the whole batch with the count raised by one.
                                create(context, sqLiteOpenHelper, doctor, callbacks, retries + 1);
                            }
                        });
                        sessionRetries++;
                    } else {
                        // Any other RPC code is reported with the error object of entry 0.
                        handleErrorMessage(code, apiResult.getError(0), callbacks);
                    }
                } else {
                    // HTTP-level failures go to the overload that takes the task's error message.
                    handleErrorMessage(context, dataTask.getErrorMessage(), callbacks);
                }

                // Null unless entry 0 succeeded and its result parsed as a Doctor.
                return data;
            }
        });
        httpDataTask.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Doctor>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(float progress) {
            }

            @Override
            public void onPostExecute(DataTask<Doctor> asyncTask, Doctor result) {
                if (result != null) {
                    // Only these two ids are taken from the server result; the object saved and
                    // reported is the caller's doctor.
                    doctor.id = result.id;
                    doctor.medico_id = result.medico_id;

                    DoctorManager dataManager = new DoctorManager(sqLiteOpenHelper);
                    // The caller hears dataSaved only after the local save finishes, with the
                    // doctor that DoctorManager passes back.
                    dataManager.save(doctor, new DBManager.DBSaveCallbacks<Doctor>() {
                        @Override
                        public void dataSaved(Doctor result) {
                            callbacks.dataSaved(result);
                        }
                    });
                } else {
                    // Runs for every null result; create keeps no flag for a pending session
                    // retry.
                    handleErrorMessage(context, asyncTask.getErrorMessage(), callbacks);
                }
            }
        });
        httpDataTask.execute();
    }

    @Override
    public void update(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APIUpdateCallbacks<Doctor> callbacks) {
        update(context, sqLiteOpenHelper, doctor, callbacks, 0);
    }

    /**
     * The batch uses fixed key blocks. Key 0 modifies the doctor, 1000 deletes its medications,
     * 1001 onward creates each local medication, 2000 deletes its controls, and 2001 onward
     * creates each control. With two medications and one control, the keys are 0, 1000, 1001,
     * 1002, 2000 and 2001. The medication block stays below 2000 for up to 999 medications.
     */
    private void update(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APIUpdateCallbacks<Doctor> callbacks, final int retries) {
        String source = "https://api.clinicapp.example/jsonrpc/0.2/";
        Log.d(CLASSTAG, "[updateDoctor][source] " + source);

        APIRequest apiRequest = new APIRequest();

        int index = 0;

        // The doctor id is part of each method name, so doctor.id must already be set by a create.
        apiRequest.addRequest(index, "modificar.doctor/" + doctor.id, doctor.getJSONParams(context));
        index = 1000;
        // Delete medications
        apiRequest.addRequest(index, "borrar.doctor/" + doctor.id + "/medicamento");
        // Medications creation
        for (Medication medication : doctor.medications) {
            // The increment comes first, so the first medication takes key 1001, next to the
            // delete call at 1000.
            index++;
            apiRequest.addRequest(index, "crear.doctor/" + doctor.id + "/medicamento", doctor.getJSONParams(medication));
        }
        // Resets the key to the start of the control block, whatever the number of medications.
        index = 2000;
        // Delete controls
        apiRequest.addRequest(index, "borrar.doctor/" + doctor.id + "/dato");
        // Controls creation
        for (Control control : doctor.controls) {
            index++;
            apiRequest.addRequest(index, "crear.doctor/" + doctor.id + "/dato", doctor.getJSONParams(control));
        }
        // The whole update, with both list replacements, goes out as one request.
        final JSONArray request = apiRequest.getJSON();
        Log.d(CLASSTAG, "[updateDoctor][request] " + request.toString());

        HttpDataTask<Doctor> httpDataTask = new HttpDataTask<Doctor>(context);
        // POST request
        httpDataTask.getHttpDataParams().httpMethod = "POST";
        // JSON response
        httpDataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        httpDataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        // Timeouts
        httpDataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        httpDataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        // Cookie store
        httpDataTask.getHttpDataParams().cookieStore = getCookieStore(context);
        // Data params
        httpDataTask.getHttpDataParams().setParams(request);

        // Parsing
        httpDataTask.setSource(source, new HttpDataTask.DataTaskParser<Doctor>() {

            // Starts from the retries already made for this update.
            public int sessionRetries = retries;

            @Override
            public Doctor onDataParser(DataTask<Doctor> dataTask, InputStream is, Xml.Encoding enc, long completeSize) {
                Doctor data = null;

                String response = StreamUtils.readInputStream(is, enc);
                Log.d(CLASSTAG, "[updateDoctor][response] " + response);

                // Overall success is judged by entry 0 alone; the codes of the delete calls at
                // 1000 and 2000 are not checked.
                if (dataTask.getErrorMessage() == null) {
                    APIResponse apiResult = new APIResponse(response);
                    int code = apiResult.getCode(0);
                    if (code == 200) {
                        for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
                            int index = entry.getKey();
                            // Key 0 supplies the returned Doctor; the remaining keys are used only
                            // to prune local lists.
                            if (index == 0) {
                                data = handleDoctor(context, apiResult);
                            } else if (index != 0 && index != 1000 && index != 2000) {
                                // Drop locally the items the server failed to create
                                if (apiResult.getCode(index) != 200) {
                                    // A failed create is matched back to its local item through
                                    // the params of the call that was sent. medicamento_id selects
                                    // the medication list and dato_id the control list; when
                                    // neither key is present, nothing is removed.
                                    try {
                                        JSONObject params = entry.getValue().getJSONObject("params");
                                        // Medication
                                        if (params.has("medicamento_id")) {
                                            // Matches on the id stored in the request params
                                            // against each local medication's id.
                                            long medication_id = params.getLong("medicamento_id");
                                            for (Medication medication : doctor.medications) {
                                                if (medication.id == medication_id) {
                                                    // Breaking right after remove ends the for-each
                                                    // before the iterator moves again, which avoids a
                                                    // ConcurrentModificationException. Only the first
                                                    // match is removed.
                                                    doctor.medications.remove(medication);
                                                    break;
                                                }
                                            }
                                        }
                                        // Control
                                        else if (params.has("dato_id")) {
                                            long control_id = params.getLong("dato_id");
                                            for (Control control : doctor.controls) {
                                                if (control.id == control_id) {
                                                    // Same removal rule as for medications: first match
                                                    // only, then leave the loop.
                                                    doctor.controls.remove(control);
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // An entry without parseable params is logged and its
                                        // local item is kept.
                                        Log.e(CLASSTAG, e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    } else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                        // A 401 in entry 0 triggers a session check; callbacks is used without a
                        // null check here.
                        checkSession(context, doctor.user, new APIUser.APICheckUserCallbacks() {

                            @Override
                            public void dataError(APIError apiError) {
                                callbacks.dataError(apiError);
                            }

                            @Override
                            public void dataSessionChecked(User user) {
                                // Rebuilds the batch from the doctor's current lists, raising the
                                // count by one.
                                update(context, sqLiteOpenHelper, doctor, callbacks, retries + 1);
                            }
                        });
                        sessionRetries++;
                    } else {
                        // Any other code from entry 0 is reported with that entry's error object.
                        handleErrorMessage(code, apiResult.getError(0), callbacks);
                    }
                } else {
                    // HTTP-level failures are reported with the task's error message.
                    handleErrorMessage(context, dataTask.getErrorMessage(), callbacks);
                }

                return data;
            }
        });
        httpDataTask.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Doctor>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(float progress) {
            }

            @Override
            public void onPostExecute(DataTask<Doctor> asyncTask, Doctor result) {
                // Saves the caller's doctor, with any failed medications or controls already
                // removed, rather than the parsed result. dataUpdated receives what DoctorManager
                // passes back.
                if (result != null) {
                    DoctorManager dataManager = new DoctorManager(sqLiteOpenHelper);
                    dataManager.save(doctor, new DBManager.DBSaveCallbacks<Doctor>() {
                        @Override
                        public void dataSaved(Doctor result) {
                            callbacks.dataUpdated(result);
                        }
                    });
                } else {
                    // Runs for every null result, including when a session retry is pending.
                    handleErrorMessage(context, asyncTask.getErrorMessage(), callbacks);
                }
            }
        });
        httpDataTask.execute();
    }

    @Override
    public void delete(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APIDeleteCallbacks<Doctor> callbacks) {
        delete(context, sqLiteOpenHelper, doctor, callbacks, 0);
    }

    /**
     * Sends a REST DELETE for the doctor's id. Whatever Doctor the parser returns is then deleted
     * from the local database.
     */
    private void delete(final Context context, final SQLiteOpenHelper sqLiteOpenHelper, final Doctor doctor, final APIDeleteCallbacks<Doctor> callbacks, final int retries) {
        // Build source
        String source = "https://api.clinicapp.example/rest/0.2/doctor/" + doctor.id;

        HttpDataTask<Doctor> httpDataTask = new HttpDataTask<Doctor>(context);
        // DELETE method
        httpDataTask.getHttpDataParams().httpMethod = "DELETE";
        // JSON response
        httpDataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        httpDataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        // Timeouts
        httpDataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        httpDataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        // Cookie store
        httpDataTask.getHttpDataParams().cookieStore = getCookieStore(context);

        // Parsing
        httpDataTask.setSource(source, new HttpDataTask.DataTaskParser<Doctor>() {

            // Starts from the retries already made for this delete.
            public int sessionRetries = retries;

            @Override
            public Doctor onDataParser(DataTask<Doctor> dataTask, InputStream is, Xml.Encoding enc, long completeSize) {
                Doctor data = null;

                String response = StreamUtils.readInputStream(is, enc);
                Log.d(CLASSTAG, "[deleteDoctor] " + response);

                if (dataTask.getErrorMessage() == null) {
                    // Only line feeds are removed before parseBoolean, which accepts just "true"
                    // in any letter case. For example "true\n" counts as success, but "true\r\n"
                    // leaves "true\r" and does not.
                    if (Boolean.parseBoolean(response.replaceAll("\n", ""))) {
                        data = doctor;
                    } else {
                        // A body other than "true" must be a Doctor JSON object; that parsed
                        // doctor, not the caller's, is the one deleted locally. Anything else
                        // gives null.
                        data = handleDoctor(context, response);
                    }
                } else {
                    // Check if session error
                    if (dataTask.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                        // Check user session
                        checkSession(context, doctor.user, new APIUser.APICheckUserCallbacks() {

                            @Override
                            public void dataError(APIError apiError) {
                                // A failed session check reports the API error; callbacks must be
                                // non-null here.
                                callbacks.dataError(apiError);
                            }

                            @Override
                            public void dataSessionChecked(User user) {
                                // Retry delete
                                delete(context, sqLiteOpenHelper, doctor, callbacks, retries + 1);
                            }

                        });
                        // Raises only this parser's own count; the retried delete starts from
                        // retries + 1.
                        sessionRetries++;
                    } else if (dataTask.getErrorMessage().getCode() != NOT_FOUND_ERROR) {
                        // A 404 skips this call and only leaves data null, so onPostExecute
                        // handles it in its error branch.
                        handleErrorMessage(context, dataTask.getErrorMessage().getCode(), response, callbacks);
                    }
                }

                // Null here covers parse failures, 404, other errors and a pending session retry.
                return data;
            }
        });
        httpDataTask.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Doctor>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(float progress) {
            }

            @Override
            public void onPostExecute(DataTask<Doctor> asyncTask, Doctor result) {
                // The local delete runs only after the server accepted the request, and
                // dataDeleted follows the local delete.
                if (result != null) {
                    DoctorManager dataManager = new DoctorManager(sqLiteOpenHelper);
                    dataManager.delete(result, new DBManager.DBDeleteCallbacks<Doctor>() {
                        @Override
                        public void dataDeleted(Doctor result) {
                            callbacks.dataDeleted(result);
                        }
                    });
                } else {
                    // Runs for every null result, with the task's error message, which is null
                    // when the body was parsed without a task error.
                    handleErrorMessage(context, asyncTask.getErrorMessage(), callbacks);
                }
            }
        });
        httpDataTask.execute();
    }

    /**
     * Builds a Doctor from the result of batch entry 0; any JSONException is logged and null is
     * returned.
     */
    protected Doctor handleDoctor(Context context, APIResponse apiResult) {
        Doctor data = null;
        try {
            data = new Doctor(apiResult.getResult(0));
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }

        return data;
    }

    /**
     * The body must be a single JSON object; an array or malformed text raises JSONException,
     * which is logged, and null is returned.
     */
    protected Doctor handleDoctor(Context context, String jsonStr) {
        Doctor data = null;

        try {
            data = new Doctor(new JSONObject(jsonStr));
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }

        return data;
    }

}
