/*
 * Sends the signed-in user's account requests to a REST backend and mirrors each result into the
 * local SQLite store through UserManager. Each request builds an HttpDataTask with JSON headers
 * and shared timeouts, and a DataTaskParser turns the response into a User (a Boolean for delete).
 * onPostExecute then either writes the local row and reports success to the caller's callbacks, or
 * passes the task's error to handleErrorMessage. Login and restore start with no cookie store and
 * save the store left on the task with setCookieStore; update and delete send it back through
 * getCookieStore, so they depend on an earlier login or restore. Update and delete handle a 401 by
 * calling checkSession and re-sending themselves with a higher retry count, bounded by
 * MAX_SESSION_RETRIES.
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
import com.seldalor.db.UserManager;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only field is the log tag, so an instance keeps no per-request state; session cookies are
 * kept through the inherited getCookieStore and setCookieStore.
 */
public class APIUser extends APIBase<User> {

    private final static String CLASSTAG = APIUser.class.getSimpleName();

    /**
     * Result callback for a restore, handing back the User; error reporting comes from
     * APICallbacks.
     */
    public interface APIRestoreUserCallbacks extends APICallbacks {
        void dataRestored(User user);
    }

    /**
     * Passed to checkSession: dataSessionChecked gives the User that update and delete re-send
     * with, and dataError, declared in APICallbacks, reports a failed check.
     */
    public interface APICheckUserCallbacks extends APICallbacks {
        void dataSessionChecked(User user);
    }

    /**
     * Success callback for loginUser and restoreUser, called only after the returned user has been
     * activated in the local database.
     */
    public interface APILoginUserCallbacks extends APICallbacks {
        void dataAccess(User user);
    }

    /**
     * Works like loginUser against the same session endpoint, except that the body carries an
     * extra restore flag.
     */
    public void restoreUser(final Context context, final SQLiteOpenHelper oh, final User user, final APILoginUserCallbacks callbacks) {
        String source = "https://api.app-backend.example/rest/0.2/sesion";
        Log.d(CLASSTAG, "[restoreUser] " + source);

        // If getJSON returns null the flag is skipped and null goes to setParams; a JSONException
        // from put is swallowed, so the request still goes out without the flag.
        JSONObject jsonParams = user.getJSON(context);
        if (jsonParams != null) {
            try {
                jsonParams.put("restore", true);
            } catch (JSONException ignored) {
            }
        }

        // Each request in this class uses these same JSON headers and shared timeouts; only the
        // method, URL, cookie store and body differ.
        HttpDataTask<User> task = new HttpDataTask<User>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout  = HTTP_CONNECTION_TIMEOUT;
        // Starting with no cookie store means the request carries no earlier session; the parser
        // keeps whatever store the task holds after the response.
        task.getHttpDataParams().cookieStore = null;
        task.getHttpDataParams().setParams(jsonParams);
        task.setSource(source, new HttpDataTask.DataTaskParser<User>() {
            @Override
            public User onDataParser(DataTask<User> task, InputStream is, Xml.Encoding encoding, long l) {
                User apiUser = null;
                // Saved before the body is read and before the error check, so the store is kept
                // even when the server answered with an error.
                setCookieStore(context, ((HttpDataTask) task).getHttpDataParams().cookieStore);
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[restoreUser] " + result);
                // A null error message means success; handleUser then returns the parsed User, or
                // null for a body that is not valid JSON, and that return value picks the branch
                // in onPostExecute.
                if (task.getErrorMessage() == null) {
                    apiUser = handleUser(context, result);
                } else {
                    handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
                }
                return apiUser;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<User>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(DataTask<User> task, User apiUser) {
                if (apiUser != null) {
                    // The password sent in the request is copied onto the parsed user, so the
                    // activated local record keeps it.
                    apiUser.password = user.password;
                    UserManager userManager = new UserManager(oh);
                    // dataAccess fires only from the save callback, so the caller gets the user
                    // after the local write has finished.
                    userManager.activateUser(apiUser, new DBManager.DBSaveCallbacks<User>() {
                        @Override
                        public void dataSaved(User user) {
                            callbacks.dataAccess(user);
                        }
                    });
                } else {
                    // Reached both when the request failed and when a successful response could
                    // not be parsed into a User.
                    handleErrorMessage(context, task.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {
            }
        });
        task.execute();
    }

    @Override
    public void create(final Context context, final SQLiteOpenHelper oh, final User user, final APICreateCallbacks<User> callbacks) {
        // Registers a new account with a POST of the user's JSON and no cookie store, then checks
        // the session and activates the caller's own User object locally.
        String source = "https://api.app-backend.example/rest/0.2/usuario";
        Log.d(CLASSTAG, "[createUser] " + source);

        HttpDataTask<User> task = new HttpDataTask<User>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout  = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = null;
        task.getHttpDataParams().setParams(user.getJSON(context));
        task.setSource(source, new HttpDataTask.DataTaskParser<User>() {
            @Override
            public User onDataParser(DataTask<User> task, InputStream is, Xml.Encoding encoding, long l) {
                User apiUser = null;
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[createUser] " + result);
                if (task.getErrorMessage() == null) {
                    apiUser = handleUser(context, result);
                } else {
                    handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
                }
                return apiUser;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<User>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(DataTask<User> task, User apiUser) {
                if (apiUser != null) {
                    // The caller's object, not the parsed reply, is what gets stored; only the
                    // server-assigned id and recovery key are taken from the reply.
                    user.id = apiUser.id;
                    user.recoveryKey = apiUser.recoveryKey;
                    // Both outcomes of the session check activate the same user and report
                    // dataSaved, so a failed check does not stop the account from being saved
                    // locally and reported as created.
                    checkSession(context, user, new APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            UserManager userManager = new UserManager(oh);
                            userManager.activateUser(user, new DBManager.DBSaveCallbacks<User>() {
                                @Override
                                public void dataSaved(User user) {
                                    callbacks.dataSaved(user);
                                }
                            });
                        }

                        @Override
                        public void dataSessionChecked(User apiUser) {
                            UserManager userManager = new UserManager(oh);
                            userManager.activateUser(user, new DBManager.DBSaveCallbacks<User>() {
                                @Override
                                public void dataSaved(User user) {
                                    callbacks.dataSaved(user);
                                }
                            });
                        }
                    });
                } else {
                    handleErrorMessage(context, task.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {
            }
        });
        task.execute();
    }

    @Override
    public void update(final Context context, final SQLiteOpenHelper oh, final User user, final APIUpdateCallbacks<User> callbacks) {
        // Starts the retry chain at zero.
        update(context, oh, user, callbacks, 0);
    }

    /**
     * PUTs the user's JSON to the current-user endpoint with the saved cookie store; retries is
     * the number of session re-checks already made in this chain.
     */
    private void update(final Context context, final SQLiteOpenHelper oh, final User user, final APIUpdateCallbacks<User> callbacks, final int retries) {
        String source = "https://api.app-backend.example/rest/0.2/usuario/yo";
        Log.d(CLASSTAG, "[updateUser] " + source);

        HttpDataTask<User> task = new HttpDataTask<User>(context);
        task.getHttpDataParams().httpMethod = "PUT";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout  = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        task.getHttpDataParams().setParams(user.getJSON(context));
        task.setSource(source, new HttpDataTask.DataTaskParser<User>() {
            // Counts 401 retries across the chain of re-sent requests. The limit is checked before the
            // counter is raised, so at most three re-checks pass through here.
            public int sessionRetries = retries;
            @Override
            public User onDataParser(DataTask<User> task, InputStream is, Xml.Encoding encoding, long l) {
                User apiUser = null;
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[updateSessionUser] " + result);
                if (task.getErrorMessage() == null) {
                    apiUser = handleUser(context, result);
                } else if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES){
                    checkSession(context, user, new APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }
                        @Override
                        public void dataSessionChecked(User apiUser) {
                            // Re-sent with the User returned by the session check rather than the
                            // original argument, and with retries + 1 so the next parser starts
                            // its count one higher.
                            update(context, oh, apiUser, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else {
                    handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
                }
                return apiUser;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<User>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(DataTask<User> task, User apiUser) {
                if (apiUser != null) {
                    UserManager userManager = new UserManager(oh);
                    // Saves the user that was sent, not the parsed reply; the reply only decides
                    // whether the update counts as a success.
                    userManager.save(user, new DBManager.DBSaveCallbacks<User>() {
                        @Override
                        public void dataSaved(User user) {
                            callbacks.dataUpdated(user);
                        }
                    });
                } else {
                    handleErrorMessage(context, task.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {
            }
        });
        task.execute();
    }

    @Override
    public void delete(final Context context, final SQLiteOpenHelper oh, final User user, final APIDeleteCallbacks<User> callbacks) {
        // Starts the retry chain at zero.
        delete(context, oh, user, callbacks, 0);
    }

    private void delete(final Context context, final SQLiteOpenHelper oh, final User user, final APIDeleteCallbacks<User> callbacks, final int retries) {
        String source = "https://api.app-backend.example/rest/0.2/usuario/yo";
        Log.d(CLASSTAG, "[deleteUser] " + source);

        // Typed Boolean because a delete yields no User; the parser's true or false decides
        // whether the local row is removed.
        HttpDataTask<Boolean> task = new HttpDataTask<Boolean>(context);
        task.getHttpDataParams().httpMethod = "DELETE";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout  = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        // No parameters are set; the request relies on the saved cookie store for its session.
        task.setSource(source, new HttpDataTask.DataTaskParser<Boolean>() {
            // Same 401 retry limit as in update, counted across re-sent requests.
            public int sessionRetries = retries;
            @Override
            public Boolean onDataParser(DataTask<Boolean> task, InputStream is, Xml.Encoding encoding, long l) {
                boolean ret = false;
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[deleteUser] " + result);
                if (task.getErrorMessage() == null) {
                    ret = true;
                } else if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES){
                    checkSession(context, user, new APICheckUserCallbacks() {
                        @Override
                        public void dataError(APIError error) {
                            callbacks.dataError(error);
                        }
                        @Override
                        public void dataSessionChecked(User apiUser) {
                            delete(context, oh, apiUser, callbacks, retries + 1);
                        }
                    });
                    sessionRetries++;
                } else {
                    // A 404 counts as success, so a user already gone on the server is still
                    // removed locally and reported through dataDeleted.
                    if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
                        ret = true;
                    } else {
                        handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
                    }
                }
                return ret;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(DataTask<Boolean> task, Boolean operation) {
                // The null check comes first because unboxing a null Boolean in the condition
                // would throw a NullPointerException.
                if (operation != null && operation) {
                    UserManager userManager = new UserManager(oh);
                    userManager.delete(user, new DBManager.DBDeleteCallbacks<User>() {
                        @Override
                        public void dataDeleted(User user) {
                            callbacks.dataDeleted(user);
                        }
                    });
                } else {
                    handleErrorMessage(context, task.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {
            }
        });
        task.execute();
    }

    @Override
    public void readAll(final Context context, final SQLiteOpenHelper oh, final User user, final APIReadAllCallbacks<User> callbacks) {
    }

    /**
     * Opens a session by POSTing the user's JSON to the session endpoint with no earlier cookies.
     * On success it keeps the new cookie store, activates the returned user locally with the
     * password that was sent, and calls dataAccess.
     */
    public void loginUser(final Context context, final SQLiteOpenHelper oh, final User user, final APILoginUserCallbacks callbacks) {
        String source = "https://api.app-backend.example/rest/0.2/sesion";
        Log.d(CLASSTAG, "[loginUser] " + source);

        HttpDataTask<User> task = new HttpDataTask<User>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout  = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = null;
        task.getHttpDataParams().setParams(user.getJSON(context));
        task.setSource(source, new HttpDataTask.DataTaskParser<User>() {
            @Override
            public User onDataParser(DataTask<User> task, InputStream is, Xml.Encoding encoding, long l) {
                User apiUser = null;
                // As in restoreUser, the cookie store is saved before the body is read and before
                // any error is checked.
                setCookieStore(context, ((HttpDataTask) task).getHttpDataParams().cookieStore);
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[checkSessionUser] " + result);
                if (task.getErrorMessage() == null) {
                    apiUser = handleUser(context, result);
                } else {
                    // The error code and raw response body both go to handleErrorMessage together
                    // with the login callbacks.
                    handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
                }
                return apiUser;
            }
        });
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<User>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(DataTask<User> task, User apiUser) {
                if (apiUser != null) {
                    apiUser.password = user.password;
                    UserManager userManager = new UserManager(oh);
                    userManager.activateUser(apiUser, new DBManager.DBSaveCallbacks<User>() {
                        @Override
                        public void dataSaved(User user) {
                            callbacks.dataAccess(user);
                        }
                    });
                } else {
                    handleErrorMessage(context, task.getErrorMessage(), callbacks);
                }
            }

            @Override
            public void onProgressUpdate(float v) {
            }
        });
        task.execute();
    }

    /**
     * Builds a User from the response text with the context's resources. Malformed JSON is logged
     * and gives null, and every caller in this class treats null as a failure in onPostExecute.
     */
    private User handleUser(Context context, String result) {
        User apiUser = null;
        try {
            apiUser = new User(context.getResources(), new JSONObject(result));
        } catch (JSONException e) {
            Log.d(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[handleUser] " + ObjectUtils.dump(apiUser));
        return apiUser;
    }

}
