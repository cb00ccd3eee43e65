/*
 * Keeps Control records in step with a remote JSON-RPC and REST service, and mirrors each accepted
 * result into the local SQLite store through ControlManager. Each public operation hands off to a
 * private overload that carries a retry count starting at zero. That overload builds an
 * HttpDataTask: its parser reads and judges the response, and its onPostExecute callback writes to
 * the database and reports to the caller's callbacks. On a 401 the code calls checkSession and,
 * once the session is confirmed, calls the same overload again with the count raised by one, up to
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
import com.seldalor.api.model.APIToma;
import com.seldalor.api.model.rpc.APIRequest;
import com.seldalor.api.model.rpc.APIResponse;
import com.seldalor.db.ControlManager;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Frequency;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIControl extends APIBase<Control> {

	/**
	 * Class name for LogCat debug
	 */
	private static final String CLASSTAG = APIControl.class.getSimpleName();
	
	@Override
	public void create(final Context context, final SQLiteOpenHelper oh, final Control control, final APICreateCallbacks<Control> callbacks) {
		// The public entry starts the retry chain at zero.
		create(context, oh, control, callbacks, 0);
	}

	private void create(final Context context, final SQLiteOpenHelper oh, final Control control, final APICreateCallbacks<Control> callbacks, final int retries) {
		String source = "https://api.controlapp.example/jsonrpc/0.2/";
		Log.d(CLASSTAG, "[createControl] "+source);
		
		// create crear.dato request with json params for RPC 
		final APIRequest apiRequest = new APIRequest();
		// Id 0 serves twice: as the index given to getCode and getResult, and as the key the
		// parser looks for in apiRequest.requests.
		int requestID = 0;
		apiRequest.addRequest(requestID, "crear.dato", control.getJSONParams(context));
		JSONArray request = apiRequest.getJSON();
		Log.d(CLASSTAG, "[createControl][request] "+request.toString());
		
		// generate HttpDataTask for POST data
		HttpDataTask<Control> task = new HttpDataTask<Control>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		// Session cookies come from getCookieStore(context) on every attempt, so a retry made
		// after checkSession reads the store again.
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(request);
		task.setSource(source, new HttpDataTask.DataTaskParser<Control>() {
			
			// Each retry builds a new parser starting from retries + 1, so the limit check sees
			// the count passed down the chain rather than this field's later increments.
			public int sessionRetries = retries;
			
			@Override
			public Control onDataParser(DataTask<Control> task, InputStream is, Xml.Encoding encoding, long contentLength) {
				Control apiControl = null;
				String data = StreamUtils.readInputStream(is, encoding);
				Log.d(CLASSTAG, "[createControl][response] "+data);
				// A non-null error message means the HTTP exchange itself failed, so the body is
				// only logged and never decoded as RPC.
				if (task.getErrorMessage() == null) {
					APIResponse apiResponse = new APIResponse(data);
					// The code of the first response entry decides the outcome of the whole call.
					int code = apiResponse.getCode(0);
					if (code == 200) {
						Iterator<Entry<Integer, JSONObject>> iterator = apiRequest.requests.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<Integer, JSONObject> entry = iterator.next();
							int key = entry.getKey();
							if (key == 0) {
								try {
									// If this throws JSONException, apiControl stays null and
									// onPostExecute takes its error path. Only the id of this
									// parsed copy is used later.
									apiControl = new Control(context.getResources(), apiResponse.getResult(0));
								} catch (JSONException e) {
				                    Log.e(CLASSTAG, e.getMessage(), e);
								} 
							}
						}
					} else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
						// On a 401 while fewer than three retries were made, the session is
						// checked and the whole create is sent again. The retry builds a fresh
						// request, task and parser.
						checkSession(context, control.user, new APIUser.APICheckUserCallbacks() {
							@Override
							public void dataSessionChecked(User apiUser) {
								create(context, oh, control, callbacks, retries + 1);
							}
							@Override
							public void dataError(APIError error) {
								callbacks.dataError(error);
							}
						});
						sessionRetries++;
					} else {
						// A non-401 RPC failure, or a 401 once the retry limit is reached, is
						// reported with the RPC code and error object.
						handleErrorMessage(code, apiResponse.getError(0), callbacks);
					}
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
				// Every non-200 path returns null, including the retry branch.
				return apiControl;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Control>() {			
			@Override
			public void onPreExecute() {}
			@Override
			public void onProgressUpdate(float value) {}
			@Override
			public void onPostExecute(DataTask<Control> task, Control apiControl) {
				if (apiControl != null) {
					// The server-assigned id is copied onto the caller's control before saving, so
					// the local row carries the remote id, and the saved model is what the caller
					// receives.
					control.id = apiControl.id;
					ControlManager controlManager = new ControlManager(oh);
					controlManager.save(control, new DBManager.DBSaveCallbacks<Control>() {
						@Override
						public void dataSaved(Control model) {
							callbacks.dataSaved(model);
						}
					});
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	@Override
	public void readAll(Context context, final SQLiteOpenHelper oh, User user, final APIReadAllCallbacks<Control> callbacks) {

	}

	/**
	 * Sends the control update, the removal and recreation of its doctor links and of its tomas in
	 * one RPC batch. Each request id tells the parser which kind of call a result belongs to.
	 */
	@Override
	public void update(final Context context, final SQLiteOpenHelper oh, final Control control, final APIUpdateCallbacks<Control> callbacks) {
		// The public entry starts the retry chain at zero.
		update(context, oh, control, callbacks, 0);
	}

	private void update(final Context context, final SQLiteOpenHelper oh, final Control control, final APIUpdateCallbacks<Control> callbacks, final int retries) {
		String source = "https://api.controlapp.example/jsonrpc/0.2/";
		Log.d(CLASSTAG, "[updateControl] "+source);
		
		// create modificar.dato, borrar.dato, crear.doctor and crear.toma requests with json params for RPC 
		final APIRequest apiRequest = new APIRequest();
		// Ids group the batch by kind. For a control with two doctors and one toma the ids are 0
		// (modificar), 1000 (borrar doctor), 1001 and 1002 (crear.doctor), 2000 (borrar toma) and
		// 2001 (crear.toma).
		int requestID = 0;
		apiRequest.addRequest(requestID, "modificar.dato/"+control.id, control.getJSONParams(context));
		requestID = 1000;
		// Existing doctor links are removed before the current list is recreated, so the server
		// ends up holding only control.doctors.
		apiRequest.addRequest(requestID, "borrar.dato/"+control.id+"/doctor");
		for (Doctor doctor : control.doctors) {
			requestID++;
			apiRequest.addRequest(requestID, "crear.doctor/"+doctor.id+"/dato", doctor.getJSONParams(control));
		}
		requestID = 2000;
		// Tomas follow the same pattern from id 2000, so the server keeps only the tomas from
		// getAPITomas.
		apiRequest.addRequest(requestID, "borrar.dato/"+control.id+"/toma");
		for (APIToma apiToma : control.getAPITomas()) {
			requestID++;
			apiRequest.addRequest(requestID, "crear.toma", apiToma.getJSONParams());	
		}
		JSONArray request = apiRequest.getJSON();
		Log.d(CLASSTAG, "[updateControl][request] "+request.toString());

		// generate HttpDataTask for POST data
		HttpDataTask<Control> task = new HttpDataTask<Control>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(request);
		task.setSource(source, new HttpDataTask.DataTaskParser<Control>() {
			
			public int sessionRetries = retries;
			
			@Override
			public Control onDataParser(DataTask<Control> task, InputStream is, Xml.Encoding encoding, long contentLength) {
				Control apiControl = null;
				String data = StreamUtils.readInputStream(is, encoding);
				Log.d(CLASSTAG, "[updateControl][response] "+data);
				if (task.getErrorMessage() == null) {
					APIResponse apiResponse = new APIResponse(data);
					// Only the modificar result gates the batch. Failures of doctor or toma
					// requests are handled entry by entry below and do not fail the update.
					int code = apiResponse.getCode(0);
					if (code == 200) {
						Iterator<Entry<Integer, JSONObject>> iterator = apiRequest.requests.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<Integer, JSONObject> entry = iterator.next();
							int key = entry.getKey();
							if (key == 0) {
								try {
									// A parsed result here only signals success; the object saved
									// afterwards is the caller's control.
									apiControl = new Control(context.getResources(), apiResponse.getResult(key));
								} catch (JSONException e) {
				                    Log.e(CLASSTAG, e.getMessage(), e);
								} 
							} else if (key != 0 && key != 1000 && key < 2000) {
								// failed doctor link request: drop that doctor from the control
								int doctorCode = apiResponse.getCode(key);
								if (doctorCode != 200) {
									try {
										// The doctor's id is in the method, "crear.doctor/<id>/dato".
										String[] method = entry.getValue().getString("method").split("/");
										// For example, "crear.doctor/42/dato" splits into three
										// parts, and part 1 gives doctorId 42. A method of any
										// other shape leaves the doctors untouched.
										if (method.length == 3) {
											long doctorId = Long.parseLong(method[1]);
											Iterator<Doctor> doctors = control.doctors.iterator();
											while(doctors.hasNext()) {
												Doctor doctor = doctors.next();
												if (doctor.id == doctorId) {
													// Removing through the iterator avoids a
													// ConcurrentModificationException, and it drops
													// every doctor that has this id.
													doctors.remove();
												}
											}
										}
									} catch (JSONException e) {
										Log.e(CLASSTAG, e.getMessage(), e);
									}
								}
							} else if (key > 2000) {
								// failed toma request: reset the frequency
								int frequencyCode = apiResponse.getCode(key);
								if (frequencyCode != 200) {
									// Each failing toma request puts a fresh Frequency in place of
									// the control's schedule before the control is saved.
									control.frequency = new Frequency();
								}
							}
						}
					} else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
						// On a 401 while fewer than three retries were made, the session is
						// checked and the full batch is rebuilt and sent again. This includes the
						// toma deletion and recreation.
						checkSession(context, control.user, new APIUser.APICheckUserCallbacks() {
							@Override
							public void dataSessionChecked(User apiUser) {
								// The rebuilt batch is taken from the control's current doctors
								// and tomas. The control was not changed here, because that only
								// happens on a 200.
								update(context, oh, control, callbacks, retries + 1);
							}
							@Override
							public void dataError(APIError error) {
								callbacks.dataError(error);
							}
						});
						sessionRetries++;
					} else {
						handleErrorMessage(code, apiResponse.getError(0), callbacks);
					}
				} else {
					// On a failed exchange this path passes the numeric error code and the raw
					// body, while create passes the error message object.
					handleErrorMessage(context, task.getErrorMessage().getCode(), data, callbacks);
				}
				return apiControl;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Control>() {			
			@Override
			public void onPreExecute() {}
			@Override
			public void onProgressUpdate(float value) {}
			@Override
			public void onPostExecute(DataTask<Control> task, Control apiControl) {
				if (apiControl != null) {
					// What is saved and passed to dataUpdated is the caller's control, with any
					// doctor removals and frequency reset made in the parser.
					ControlManager controlManager = new ControlManager(oh);
					controlManager.save(control, new DBManager.DBSaveCallbacks<Control>() {
						@Override
						public void dataSaved(Control model) {
							callbacks.dataUpdated(model);
						}
					});
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	@Override
	public void delete(final Context context, final SQLiteOpenHelper oh, final Control control, final APIDeleteCallbacks<Control> callbacks) {
		// The public entry starts the retry chain at zero.
		delete(context, oh, control, callbacks, 0);
	}

	private void delete(final Context context, final SQLiteOpenHelper oh, final Control control, final APIDeleteCallbacks<Control> callbacks, final int retries) {
		// A REST endpoint with the id in the path, instead of the JSON-RPC batch, and no request
		// body is set.
		String source = "https://api.controlapp.example/rest/0.2/dato/"+control.id;
		Log.d(CLASSTAG, "[deleteControl] "+source);
		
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
			public Boolean onDataParser(DataTask<Boolean> task, InputStream is, Xml.Encoding encoding, long contentLength) {
				// Starts false, so any error path that is not handled as success returns false.
				Boolean success = false;
				String data = StreamUtils.readInputStream(is, encoding);
				Log.d(CLASSTAG, "[deleteControl] "+data);
				// Success depends only on the absence of an error message. The body is logged but
				// never parsed.
				if (task.getErrorMessage() == null) {
					success = true;
				} else {
					// On a 401 while fewer than three retries were made, the session is
					// checked and the delete is issued again.
					if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
						checkSession(context, control.user, new APIUser.APICheckUserCallbacks() {
							@Override
							public void dataSessionChecked(User apiUser) {
								delete(context, oh, control, callbacks, retries + 1);
							}
							@Override
							public void dataError(APIError error) {
								callbacks.dataError(error);
							}
						});
						sessionRetries++;
					} else if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
						success = true;
					} else {
						handleErrorMessage(context, task.getErrorMessage().getCode(), data, callbacks);
					}
				}
				return success;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {			
			@Override
			public void onPreExecute() {}
			@Override
			public void onProgressUpdate(float value) {}
			@Override
			public void onPostExecute(DataTask<Boolean> task, Boolean operation) {
				// The null check guards the unboxing of the Boolean result.
				if (operation != null && operation) {
					ControlManager controlManager = new ControlManager(oh);
					// The local row is deleted only after the server side succeeds, and
					// dataDeleted reports the model handed back by the database layer.
					controlManager.delete(control, new DBManager.DBDeleteCallbacks<Control>() {
						@Override
						public void dataDeleted(Control model) {
							callbacks.dataDeleted(model);
						}
					});
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}
}
