/*
 * Sends medication intake records to the check-in endpoint and keeps the local database in step
 * with the reply. create POSTs the intake's JSON and, on success, stores the returned apiId with
 * SYNC_NONE. delete issues no HTTP DELETE; it POSTs to the record's URL with the check flag
 * flipped and "realizado" set to "0". Both use the same flow: the parser decides success from the
 * reply and the task error, and an unauthorized reply triggers checkSession and a fresh request
 * with the retry count raised by one. onPostExecute saves, deletes or flags the local row, with
 * connection and timeout failures leaving it marked SYNC_CREATE or SYNC_DELETE.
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
import com.seldalor.db.IntakeManager;
import com.seldalor.model.Intake;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.loader.DataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses intake.medication.user as the account for session checks; readAll and update have empty
 * bodies.
 */
public class APIIntake extends APIBase<Intake> {

	private static final String CLASSTAG = APIIntake.class.getSimpleName();

	@Override
	public void readAll(Context context, SQLiteOpenHelper oh, User user, APIReadAllCallbacks<Intake> callbacks) {

	}

	@Override
	public void create(final Context context, final SQLiteOpenHelper oh, final Intake intake, final APICreateCallbacks<Intake> callbacks) {
		// The public entry starts the retry count at 0.
		create(context, oh, intake, callbacks, 0);
	}

	/**
	 * sessionRetriesDone is the number of re-login passes that came before this request.
	 */
	private void create(final Context context, final SQLiteOpenHelper oh, final Intake intake, final APICreateCallbacks<Intake> callbacks, final int sessionRetriesDone) {

		// Source URL
		final String source = "https://api.health-app.example/rest/0.2/checkin";
		Log.d(CLASSTAG, "[createIntake] source: " + source);

		// Request
		JSONObject params = intake.getJSONParams(context);
		// The params object is built once so that the logged JSON is exactly what gets sent.
		Log.d(CLASSTAG, "[createIntake] request: " + params.toString());

		// Set up the task
		HttpDataTask<Intake> task = new HttpDataTask<Intake>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(params);

		// The body is read before the error check so it can be logged and passed to
		// handleErrorMessage on failure.
		task.setSource(source, new HttpDataTask.DataTaskParser<Intake>() {

			public int sessionRetries = sessionRetriesDone;

			@Override
			public Intake onDataParser(DataTask<Intake> task, InputStream inputStream, Xml.Encoding encoding, long totalBytes) {
				Intake apiIntake = null;
				String response = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[createIntake] response: " + response);

				if (task.getErrorMessage() == null) {
					// Parse the response
					apiIntake = handleIntake(context, response);
				} else {
					// Error
					if ((task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR) && (sessionRetries < MAX_SESSION_RETRIES)) {
						// Retry logging the user.
						checkSession(context, intake.medication.user, new APIUser.APICheckUserCallbacks() {

							// Re-sends only when callbacks is non-null; with null callbacks an
							// unauthorized reply ends here with no retry and no report.
							@Override
							public void dataSessionChecked(User user) {
								if (callbacks != null) {
									// Example: an unauthorized reply at count 0 leads, after a
									// successful session check, to a new task at count 1. This
									// repeats until the count reaches MAX_SESSION_RETRIES.
									create(context, oh, intake, callbacks, sessionRetriesDone + 1);
								}
							}

							@Override
							public void dataError(APIError error) {
								if (callbacks != null) {
									callbacks.dataError(error);
								}
							}
						});

						// Counts re-login passes carried across repeats. The check above stops
						// after three.
						sessionRetries++;
					} else {
						// Handle the error message
						handleErrorMessage(context, task.getErrorMessage().getCode(), response, callbacks);
					}
				}
				// Null stands for an error, a pending retry or a body handleIntake could not
				// parse.
				return apiIntake;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Intake>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float progress) {

			}

			@Override
			public void onPostExecute(DataTask<Intake> task, Intake apiIntake) {
				// A parsed reply means the server accepted the intake, and its apiId is copied so
				// a later delete can address the record.
				if (apiIntake != null) {
					// Save ID to returned intake
					intake.apiId = apiIntake.apiId;
					// Mark this intake as synchronized
					intake.sync = Intake.SYNC_NONE;
					// Update intake on DB
					IntakeManager intakeDatasource = new IntakeManager(oh);
					// dataSaved is reported only after the local save completes.
					intakeDatasource.save(intake, new DBManager.DBSaveCallbacks<Intake>() {
						@Override
						public void dataSaved(Intake intake) {
							if (callbacks != null) {
								callbacks.dataSaved(intake);
							}
						}
					});
				} else if (((task.getErrorMessage() != null) && ((task.getErrorMessage().getCode() == DataLoader.ErrorMessage.CONNECTION) || (task.getErrorMessage().getCode() == DataLoader.ErrorMessage.TIMEOUT)))) {
					// Mark this intake as NOT synchronized
					intake.sync = Intake.SYNC_CREATE;
					// Update intake on DB
					IntakeManager intakeDatasource = new IntakeManager(oh);
					// On a connection or timeout failure the intake is kept with SYNC_CREATE for a
					// later send, and callers still get dataSaved.
					intakeDatasource.save(intake, new DBManager.DBSaveCallbacks<Intake>() {
						@Override
						public void dataSaved(Intake intake) {
							if (callbacks != null) {
								callbacks.dataSaved(intake);
							}
						}
					});
				} else {
					// Handle the error message
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		// The request runs asynchronously, so the method returns before any reply.
		task.execute();
	}

	@Override
	public void update(Context context, SQLiteOpenHelper oh, Intake data, APIUpdateCallbacks<Intake> callbacks) {

	}

	@Override
	public void delete(Context context, SQLiteOpenHelper oh, final Intake intake, final APIDeleteCallbacks<Intake> callbacks) {
		// The public entry starts the retry count at 0.
		delete(context, oh, intake, callbacks, 0);
	}

	/**
	 * Reverses a recorded intake on the server with a POST to its URL rather than an HTTP DELETE,
	 * and removes the local row once the server accepts.
	 */
	private void delete(final Context context, final SQLiteOpenHelper oh, final Intake intake, final APIDeleteCallbacks<Intake> callbacks, final int sessionRetriesDone) {
		// Source URL
		String source = "https://api.health-app.example/rest/0.2/checkin/" + intake.apiId;
		Log.d(CLASSTAG, "[deleteIntake] source: " + source);

		// Change 'check' and parse
		intake.check = !intake.check;
		// check is flipped on the caller's intake before its JSON is built, so the body carries
		// the flipped value. The flip is not undone when the request fails.
		JSONObject params = intake.getJSONParams(context);
		try {
			// If put throws, the exception is logged and the request is still sent without this
			// field.
			params.put("realizado", "0");
		}
		catch (JSONException e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}

		// Request
		Log.d(CLASSTAG, "[deleteIntake] request: " + params.toString());

		// Set up the task
		HttpDataTask<Boolean> task = new HttpDataTask<Boolean>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		// The same params object that was logged is sent as the POST body.
		task.getHttpDataParams().setParams(params);

		task.setSource(source, new HttpDataTask.DataTaskParser<Boolean>() {

			public int sessionRetries = sessionRetriesDone;

			@Override
			public Boolean onDataParser(DataTask<Boolean> task, InputStream inputStream, Xml.Encoding encoding, long totalBytes) {
				// Starts false so that errors not handled below keep the local row.
				Boolean delete = false;
				String response = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[deleteIntake] response: " + response);

				if (task.getErrorMessage() == null) {
					// Delete this intake
					delete = true;
				} else {
					// Error
					if ((task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR) && (sessionRetries < MAX_SESSION_RETRIES)) {
						// Retry logging the user
						checkSession(context, intake.medication.user, new APIUser.APICheckUserCallbacks() {

							@Override
							public void dataSessionChecked(User user) {
								if (callbacks != null) {
									delete(context, oh, intake, callbacks, sessionRetriesDone + 1);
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
						// A not-found reply means the server has no such record, so the local row
						// is removed as if the request had succeeded.
						delete = true;
					} else {
						// Handle the error message
						handleErrorMessage(context, task.getErrorMessage().getCode(), response, callbacks);
					}
				}
				return delete;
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
				// The null check guards against unboxing a null Boolean.
				if ((operation != null) && (operation)) {
					// Delete from DB
					IntakeManager intakeDatasource = new IntakeManager(oh);
					intakeDatasource.delete(intake, new DBManager.DBDeleteCallbacks<Intake>() {
						@Override
						public void dataDeleted(Intake intake) {
							if (callbacks != null) {
								callbacks.dataDeleted(intake);
							}
						}
					});
				} else if (((task.getErrorMessage() != null) && ((task.getErrorMessage().getCode() == DataLoader.ErrorMessage.CONNECTION) || (task.getErrorMessage().getCode() == DataLoader.ErrorMessage.TIMEOUT)))) {
					// Mark this intake as NOT synchronized
					intake.sync = Intake.SYNC_DELETE;
					// Update intake on DB
					IntakeManager intakeDatasource = new IntakeManager(oh);
					// On a connection or timeout failure the row is kept with SYNC_DELETE for a
					// later attempt.
					intakeDatasource.save(intake, new DBManager.DBSaveCallbacks<Intake>() {
						@Override
						public void dataSaved(Intake intake) {
							if (callbacks != null) {
								// Callers get dataDeleted even though the row is only flagged, not
								// removed.
								callbacks.dataDeleted(intake);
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
	 * Builds an Intake from the reply JSON using the app resources. A JSONException is logged and
	 * null is returned, so onPostExecute skips its success branch.
	 */
	protected Intake handleIntake(Context context, String response) {
		Intake intake = null;
		try {
			intake = new Intake(context.getResources(), new JSONObject(response));
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		Log.d(CLASSTAG, "[handleIntake] " + ObjectUtils.dump(intake));

		return intake;
	}
}
