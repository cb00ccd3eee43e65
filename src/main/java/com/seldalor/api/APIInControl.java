/*
 * Sends check-in records to a REST endpoint and mirrors each server reply into the local database.
 * create POSTs the record's JSON. Its parser either builds an Incontrol from the reply body or, on
 * an unauthorized error, re-checks the user's session and re-sends with the retry count raised by
 * one. onPostExecute then writes the outcome: on success the server id and SYNC_NONE are stored,
 * on a connection or timeout failure the record is kept with a pending sync flag, and other errors
 * go to handleErrorMessage. delete follows the same pattern with a DELETE request; readAll and
 * update have empty bodies.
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
import com.seldalor.db.IncontrolManager;
import com.seldalor.model.Control;
import com.seldalor.model.Incontrol;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.loader.DataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.PSDService;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getCookieStore, checkSession and both handleErrorMessage overloads are inherited from APIBase.
 * Null callbacks are tolerated, but then an unauthorized reply does not lead to a retry, because
 * the session callback only re-sends when callbacks is non-null.
 */
public class APIInControl extends APIBase<Incontrol> {

	private static final String CLASSTAG = APIInControl.class.getSimpleName();

	/**
	 * Empty body: no request is made and the callbacks are never invoked.
	 */
	@Override
	public void readAll(Context context, SQLiteOpenHelper oh, User user, final APIReadAllCallbacks<Incontrol> callbacks) {

	}

	@Override
	public void create(final Context context, final SQLiteOpenHelper oh, final Incontrol incontrol, final APICreateCallbacks<Incontrol> callbacks) {
		// The public entry starts the retry count at 0; only the private overload re-enters with
		// higher counts after a session check.
		create(context, oh, incontrol, callbacks, 0);
	}

	/**
	 * Builds and starts one asynchronous POST whose body comes from incontrol.getJSONParams. The
	 * same incontrol object is updated in place when the reply arrives, and retries counts the
	 * re-login passes that came before this request.
	 */
	private void create(final Context context, final SQLiteOpenHelper oh, final Incontrol incontrol, final APICreateCallbacks<Incontrol> callbacks, final int retries) {

		String source = "https://api.health-app.example/rest/0.2/checkin";
		Log.d(CLASSTAG, "[createIncontrol] " + source);

		//	Set up parameters for HTTP request to API
		HttpDataTask<Incontrol> task = new HttpDataTask<Incontrol>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		// Requests use the cookie store from getCookieStore, so each one sends whatever cookies
		// that store holds.
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(incontrol.getJSONParams(context));

		// The parser gets the stream even when the task reports an error, so it reads the body
		// first, for logging and error handling, and only then branches on task.getErrorMessage().
		task.setSource(source, new HttpDataTask.DataTaskParser<Incontrol>() {

			// Bounds the 401 re-login path to three passes across repeated requests.
			public int sessionRetries = retries;

			@Override
			public Incontrol onDataParser(DataTask<Incontrol> task, InputStream content, Xml.Encoding encoding, long size) {
				Incontrol apiIncontrol = null;
				String response = StreamUtils.readInputStream(content, encoding);
				Log.d(CLASSTAG, "[createIncontrol] " + response);
				if (task.getErrorMessage() == null) {
					apiIncontrol = handleIncontrol(context, response);

				} else {
					// Example: with retries 0 and an unauthorized reply, checkSession runs and,
					// when it reports success, create is called with retries 1, which builds a
					// fresh task and parser. Once the count reaches MAX_SESSION_RETRIES the error
					// goes to handleErrorMessage instead.
					if ((task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR) && (sessionRetries < MAX_SESSION_RETRIES)) {
						// Retry logging the user
						checkSession(context, incontrol.control.user, new APIUser.APICheckUserCallbacks() {

							@Override
							public void dataSessionChecked(User user) {
								if (callbacks != null) {
									create(context, oh, incontrol, callbacks, retries + 1);
								}
							}

							@Override
							public void dataError(APIError error) {
								if (callbacks != null) {
									callbacks.dataError(error);
								}
							}
						});

						// The next request takes its count from retries + 1, not from this field,
						// so this increment only changes the value held by the current parser.
						sessionRetries++;
					} else {
						// Handle the error message
						handleErrorMessage(context, task.getErrorMessage().getCode(), response, callbacks);
					}
				}
				// Null here stands for an error, a retry in progress or unparsable JSON, and sends
				// onPostExecute past its success branch.
				return apiIncontrol;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Incontrol>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float progress) {

			}

			@Override
			public void onPostExecute(DataTask<Incontrol> task, Incontrol apiIncontrol) {
				// A non-null result means the server accepted the record. Its apiId becomes the
				// local record's server key, which delete later appends to the URL.
				if (apiIncontrol != null) {
					// Save ID to returned incontrol
					incontrol.apiId = apiIncontrol.apiId;
					// Mark this incontrol as synchronized
					incontrol.sync = Incontrol.SYNC_NONE;
					// Copy the returned values for this control type
					if (incontrol.control.type == Control.TYPE_TEST) {
						// numeric and value are taken from the server's copy only for TYPE_TEST
						// controls; other control types keep their local values.
						incontrol.numeric = apiIncontrol.numeric;
						incontrol.value = apiIncontrol.value;
					}
					// Update incontrol on DB
					IncontrolManager incontrolDMO = new IncontrolManager(oh);
					// The caller is notified only after the local save, so it sees the record with
					// its server id and sync state already stored.
					incontrolDMO.save(incontrol, new DBManager.DBSaveCallbacks<Incontrol>() {
						@Override
						public void dataSaved(Incontrol incontrol) {
							if (callbacks != null) {
								callbacks.dataSaved(incontrol);
							}
						}
					});
				} else if (((task.getErrorMessage() != null) && ((task.getErrorMessage().getCode() == DataLoader.ErrorMessage.CONNECTION) || (task.getErrorMessage().getCode() == DataLoader.ErrorMessage.TIMEOUT)))) {
					// Mark this incontrol as NOT synchronized
					incontrol.sync = Incontrol.SYNC_CREATE;
					// Update incontrol on DB
					IncontrolManager incontrolDMO = new IncontrolManager(oh);
					// On a connection or timeout failure the record is kept with SYNC_CREATE so it
					// can be sent later, and callers still get dataSaved rather than an error.
					incontrolDMO.save(incontrol, new DBManager.DBSaveCallbacks<Incontrol>() {
						@Override
						public void dataSaved(Incontrol incontrol) {
							if (callbacks != null) {
								callbacks.dataSaved(incontrol);
							}
						}
					});
				} else {
					// Handle the error message
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		// execute starts the request asynchronously, and the code below runs without waiting for
		// the reply.
		task.execute();

			// Send PDS data
			PSDService.sendVariables(incontrol.getPSDData(context), new PSDCallback() {

				// The PSD send above runs on every call to create, retries included, whatever the
				// HTTP outcome; a successful send needs no action.
				@Override
				public void success() {
				}

				@Override
				public void error(PSDException e) {
					// PSD failures are only logged and never reach the callbacks.
					android.util.Log.e(CLASSTAG, e.getMessage(), e);
				}
			});
	}

	/**
	 * Empty body: nothing is sent or saved.
	 */
	@Override
	public void update(Context context, SQLiteOpenHelper oh, Incontrol data, APIUpdateCallbacks<Incontrol> callbacks) {

	}

	@Override
	public void delete(Context context, SQLiteOpenHelper oh, final Incontrol incontrol, final APIDeleteCallbacks<Incontrol> callbacks) {
		delete(context, oh, incontrol, callbacks, 0);
	}

	/**
	 * Uses the same retry scheme as create, but addresses the record by apiId in the URL and sends
	 * no body. The parser returns true when the local row should be removed.
	 */
	private void delete(final Context context, final SQLiteOpenHelper oh, final Incontrol incontrol, final APIDeleteCallbacks<Incontrol> callbacks, final int retries) {

		String source = "https://api.health-app.example/rest/0.2/checkin/" + incontrol.apiId;
		Log.d(CLASSTAG, "[deleteIncontrol] " + source);

		//	Set up parameters for HTTP request to API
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
			public Boolean onDataParser(DataTask<Boolean> task, InputStream content, Xml.Encoding encoding, long size) {
				// Starts false so that any error not handled below leaves the local row in place.
				Boolean remove = false;
				String response = StreamUtils.readInputStream(content, encoding);
				Log.d(CLASSTAG, "[deleteIncontrol] " + response);
				if (task.getErrorMessage() == null) {
					remove = true;
				} else {
					if ((task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR) && (sessionRetries < MAX_SESSION_RETRIES)) {
						// Retry logging the user
						checkSession(context, incontrol.control.user, new APIUser.APICheckUserCallbacks() {

							@Override
							public void dataSessionChecked(User user) {
								if (callbacks != null) {
									delete(context, oh, incontrol, callbacks, retries + 1);
								}
							}

							@Override
							public void dataError(APIError error) {
								if (callbacks != null) {
									callbacks.dataError(error);
								}
							}
						});

						sessionRetries++;
					} else if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
						// A not-found reply means the server no longer has the record, so it
						// counts as a successful delete and the local row is removed.
						remove = true;
					} else {
						// Handle the error message
						handleErrorMessage(context, task.getErrorMessage().getCode(), response, callbacks);
					}
				}
				return remove;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float progress) {

			}

			@Override
			public void onPostExecute(DataTask<Boolean> task, Boolean operation) {
				// The null check comes before unboxing the Boolean result.
				if ((operation != null) && (operation)) {
					// Delete
					IncontrolManager incontrolDAO = new IncontrolManager(oh);
					incontrolDAO.delete(incontrol, new DBManager.DBDeleteCallbacks<Incontrol>() {
						@Override
						public void dataDeleted(Incontrol incontrol) {
							if (callbacks != null) {
								callbacks.dataDeleted(incontrol);
							}
						}
					});
				} else if (((task.getErrorMessage() != null) && ((task.getErrorMessage().getCode() == DataLoader.ErrorMessage.CONNECTION) || (task.getErrorMessage().getCode() == DataLoader.ErrorMessage.TIMEOUT)))) {
					// Mark this incontrol as NOT synchronized
					incontrol.sync = Incontrol.SYNC_DELETE;
					// Update incontrol on DB
					IncontrolManager incontrolDAO = new IncontrolManager(oh);
					// On a connection or timeout failure the row is kept with SYNC_DELETE so the
					// delete can be sent later.
					incontrolDAO.save(incontrol, new DBManager.DBSaveCallbacks<Incontrol>() {
						@Override
						public void dataSaved(Incontrol incontrol) {
							if (callbacks != null) {
								// Callers get dataDeleted even though the row is still stored
								// locally and only flagged for deletion.
								callbacks.dataDeleted(incontrol);
							}
						}
					});
				} else {
					// Handle the error message
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	/**
	 * Parses the reply body into an Incontrol. Malformed JSON is logged and yields null while the
	 * task has no error message, so onPostExecute ends in its handleErrorMessage branch.
	 */
	protected Incontrol handleIncontrol(Context context, String response) {
		Incontrol incontrol = null;
		try {
			incontrol = new Incontrol(context.getResources(), new JSONObject(response));
		}
		catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		Log.d(CLASSTAG, "[handleIncontrol] " + ObjectUtils.dump(incontrol));

		return incontrol;
	}
}
