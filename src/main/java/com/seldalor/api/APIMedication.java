/*
 * Keeps a user's medications in step with a remote medication service and mirrors each accepted
 * change into the local SQLite database. Create and update send a JSON-RPC batch by POST, delete
 * sends a REST DELETE, and the two searches send a REST GET. Each builds an HttpDataTask whose
 * parser reads the body and whose onPostExecute either persists through MedicationManager and
 * notifies the caller, or routes the failure through handleErrorMessage. An unauthorized status
 * triggers checkSession and, once the session is confirmed, re-enters the same private overload
 * with retries raised by one, bounded by MAX_SESSION_RETRIES.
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
import com.seldalor.api.model.APIToma;
import com.seldalor.api.model.rpc.APIRequest;
import com.seldalor.api.model.rpc.APIResponse;
import com.seldalor.db.MedicationManager;
import com.seldalor.model.Doctor;
import com.seldalor.model.Frequency;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;
import com.ixvario.commons.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIMedication extends APIBase<Medication> {

	/**
	 * Log tag shared by every request and parser in this class, so one filter shows the full
	 * exchange.
	 */
	private static final String CLASSTAG = APIMedication.class.getSimpleName();

	// ABSTRACT
	@Override
	public void readAll(Context context, SQLiteOpenHelper sqLiteHelper, User user, APIReadAllCallbacks<Medication> callbacks) {
		// NOT IMPLEMENTED
	}

	@Override
	public void create(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APICreateCallbacks<Medication> callbacks) {
		// Public entry point starts the session-retry count at zero; only the private overload and
		// its own 401 path raise it.
		create(context, oh, medication, callbacks, 0);
	}

	private void create(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APICreateCallbacks<Medication> callbacks, final int retries) {
		final String source = "https://api.medplanner.example/jsonrpc/0.2/";
		Log.d(CLASSTAG, "[createMedication] " + source);
		int cnt = 0;
		// GENERATE JSON PARAMS
		final APIRequest apiRequest = new APIRequest();
		// The batch holds a single call under id 0, which is the id the parser later reads back
		// with getCode(0) and getResult(0).
		apiRequest.addRequest(cnt, "crear.medicamento", medication.getJSONParams(context));
		Log.d(CLASSTAG, "[updateMedication][REQUEST] " + apiRequest.getJSON().toString());
		HttpDataTask<Medication> task = new HttpDataTask<Medication>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(apiRequest.getJSON());
		task.setSource(source, new HttpDataTask.DataTaskParser<Medication>() {

			// Seeded from the retries argument. Each retry builds a fresh task and parser, so the
			// chain is bounded by the argument passed down, not by this counter. For example, a
			// call already made with retries equal to MAX_SESSION_RETRIES sends a 401 straight to
			// handleErrorMessage.
			public int sessionRetries = retries;

			@Override
			public Medication onDataParser(DataTask<Medication> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
				Medication theMedication = null;
				// GET STREAM OF DATA
				String data = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[createMedication][RESPONSE] " + data);
				// A null error message means the HTTP exchange itself succeeded; the JSON-RPC
				// status of call 0 is still checked, because the batch endpoint reports per-call
				// status inside the body.
				if (task.getErrorMessage() == null) {
					// TRANSFORM DATA TO RESPONSE
					final APIResponse apiResponse = new APIResponse(data);
					int code = apiResponse.getCode(0);
					if (code == 200) {
						for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
							int key = entry.getKey();
							if (key == 0) {
								// GET ID
								try {
									// Only the id of this parsed object is used afterwards. The
									// local record is built from the caller's medication, not from
									// this response.
									theMedication = new Medication(apiResponse.getResult(0));
								} catch (JSONException e) {
									Log.e(CLASSTAG, e.getMessage(), e);
								}
							}
						}
					} else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
						// Re-validates the session for the medication's owner. On success a whole
						// new create request is issued, while this parser still returns null.
						checkSession(context, medication.user, new APIUser.APICheckUserCallbacks() {
							@Override
							public void dataSessionChecked(User user) {
								create(context, oh, medication, callbacks, retries + 1);
							}

							@Override
							public void dataError(APIError errorMessage) {
								callbacks.dataError(errorMessage);
							}
						});
						sessionRetries++;
					} else {
						// SOME IS WRONG WITH API
						handleErrorMessage(code, apiResponse.getError(0), callbacks);
					}
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage().getCode(), data, callbacks);
				}
				// A null result sends onPostExecute to its error branch. This happens on a non-200
				// status, on a 401 retry, or on a JSON failure while building the result.
				return theMedication;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Medication>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float percent) {

			}

			@Override
			public void onPostExecute(DataTask<Medication> task, Medication data) {
				if (data != null) {
					// Copies the server-assigned id onto the caller's object before saving, so the
					// local row carries the remote id that later update and delete URLs embed.
					medication.id = data.id;
					// CREATE LOCAL MEDICATION
					final MedicationManager medicationManager = new MedicationManager(oh);
					// The caller gets the object reported by the local save, which happens only
					// after the remote create succeeded.
					medicationManager.save(medication, new DBManager.DBSaveCallbacks<Medication>() {
						@Override
						public void dataSaved(Medication data) {
							callbacks.dataSaved(data);
						}
					});
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	@Override
	public void update(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APIUpdateCallbacks<Medication> callbacks) {
		// Same retry scheme as create: callers always start at zero.
		update(context, oh, medication, callbacks, 0);
	}

	private void update(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APIUpdateCallbacks<Medication> callbacks, final int retries) {
		final String source = "https://api.medplanner.example/jsonrpc/0.2/";
		Log.d(CLASSTAG, "[updateMedication] " + source);
		// GENERATE JSON PARAMS
		int cnt = 0;
		final APIRequest apiRequest = new APIRequest();
		// Call id 0 is the main modification. The medication id is part of the method name, so it
		// must already hold the server id.
		apiRequest.addRequest(cnt, "modificar.medicamento/" + medication.id, medication.getJSONParams(context));
		// PATHOLOGY
		cnt = 1000;
		// Each relation is replaced wholesale: one deletion call at the block base, then one
		// creation per item from base+1 upward. For example, two pathologies give ids 1000, 1001
		// and 1002. A block fits 999 creations before its ids reach the next block's base.
		apiRequest.addRequest(cnt, "borrar.medicamento/" + medication.id + "/patologia");
		for (Pathology pathology : medication.pathologies) {
			cnt++;
			apiRequest.addRequest(cnt, "crear.medicamento/" + medication.id + "/patologia", medication.getJSONParams(pathology));
		}
		// DOCTOR
		cnt = 2000;
		// The doctor id is placed in the method path rather than the params, and the parser
		// recovers it from there.
		apiRequest.addRequest(cnt, "borrar.medicamento/" + medication.id + "/doctor");
		for (Doctor doctor : medication.doctors) {
			cnt++;
			apiRequest.addRequest(cnt, "crear.doctor/" + doctor.id + "/medicamento", doctor.getJSONParams(medication));
		}
		// TOMAS FREQUENCY
		cnt = 3000;
		// Tomas come from getAPITomas. A failure of any single one makes the parser reset the
		// whole frequency.
		apiRequest.addRequest(cnt, "borrar.medicamento/" + medication.id + "/toma");
		for (APIToma apiToma : medication.getAPITomas()) {
			cnt++;
			apiRequest.addRequest(cnt, "crear.toma", apiToma.getJSONParams());
		}
		Log.d(CLASSTAG, "[updateMedication][REQUEST] " + apiRequest.getJSON().toString());
		HttpDataTask<Medication> task = new HttpDataTask<Medication>(context);
		task.getHttpDataParams().httpMethod = "POST";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.getHttpDataParams().setParams(apiRequest.getJSON());
		task.setSource(source, new HttpDataTask.DataTaskParser<Medication>() {

			// Bounds the 401 retry chain for update exactly as in create.
			public int sessionRetries = retries;

			@Override
			public Medication onDataParser(DataTask<Medication> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
				Medication theMedication = null;
				// GET STREAM OF DATA
				String data = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[updateMedication][RESPONSE] " + data);
				if (task.getErrorMessage() == null) {
					// TRANSFORM DATA TO RESPONSE
					final APIResponse apiResponse = new APIResponse(data);
					int code = apiResponse.getCode(0);
					if (code == 200) {
						// Request ids are read back by range: 0 is the main modification,
						// 2001–2999 go to the first branch, 1001–1999 to the second, and 3001 and
						// above to the last. Change these bounds together with the ids assigned
						// when the request is built.
						for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
							// The deletion calls 1000, 2000 and 3000 match none of the branches
							// below, since every bound is strict. A failed deletion therefore
							// leaves the local medication untouched.
							int key = entry.getKey();
							if (key == 0) {
								// GET ID
								try {
									theMedication = new Medication(apiResponse.getResult(0));
								} catch (JSONException e) {
									Log.e(CLASSTAG, e.getMessage(), e);
								}
							} else if (key > 2000 && key < 3000) {
								// REMOVE DOCTORS IN CASE OF ERROR
								if (apiResponse.getCode(key) != 200) {
									try {
										// The doctor's id is in the method, "crear.doctor/<id>/medicamento";
										// its params carry only "medicamento_id".
										String[] method = entry.getValue().getString("method").split("/");
										// For example, "crear.doctor/42/medicamento" splits into
										// three parts, and the middle one parses to 42. Any other
										// shape is ignored.
										if (method.length == 3) {
											long doctorId = Long.parseLong(method[1]);
											for (Doctor doctor : medication.doctors) {
												if (doctor.id == doctorId) {
													// The break right after remove ends the for-each
													// before its iterator advances again; advancing
													// would throw ConcurrentModificationException.
													medication.doctors.remove(doctor);
													break;
												}
											}
										}
									} catch (JSONException e) {
										Log.e(CLASSTAG, e.getMessage(), e);
									}
								}
							} else if (key > 1000 && key < 2000) {
								// REMOVE PATHOLOGIES IN CASE OF ERROR
								if (apiResponse.getCode(key) != 200) {
									try {
										// The pathology is matched by the "patologia_id" value in
										// the creation params. If that key is absent, the failed
										// call removes nothing.
										JSONObject jsonParams = entry.getValue().getJSONObject("params");
										if (jsonParams.has("patologia_id")) {
											long pathologyId = jsonParams.getLong("patologia_id");
											for (Pathology path : medication.pathologies) {
												if (path.id == pathologyId) {
													medication.pathologies.remove(path);
													break;
												}
											}
										}
									} catch (JSONException e) {
										Log.e(CLASSTAG, e.getMessage(), e);
									}
								}
							} else if (key > 3000) {
								// RESET FREQUENCY IN CASE OF ERROR
								if (apiResponse.getCode(key) != 200) {
									// Replaces the schedule with an empty Frequency, so the saved
									// local copy no longer carries the tomas that the server
									// rejected.
									medication.frequency = new Frequency();
								}
							}
						}
					} else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
						// On a confirmed session the whole batch, deletions included, is rebuilt
						// and resent with retries + 1.
						checkSession(context, medication.user, new APIUser.APICheckUserCallbacks() {
							@Override
							public void dataSessionChecked(User user) {
								update(context, oh, medication, callbacks, retries + 1);
							}

							@Override
							public void dataError(APIError errorMessage) {
								callbacks.dataError(errorMessage);
							}
						});
						sessionRetries++;
					} else {
						// SOME IS WRONG WITH API
						handleErrorMessage(code, apiResponse.getError(0), callbacks);
					}
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage().getCode(), data, callbacks);
				}
				// Non-null only when call 0 returned 200 and parsed. Failures of the relation
				// calls do not null it; they only prune the caller's medication.
				return theMedication;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Medication>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float percent) {

			}

			@Override
			public void onPostExecute(DataTask<Medication> task, Medication data) {
				if (data != null) {
					// UPDATE LOCAL MEDICATION
					final MedicationManager medicationManager = new MedicationManager(oh);
					// Saves the caller's medication as pruned by the parser, which ran before this
					// callback. The local database therefore keeps only the pathologies, doctors
					// and frequency the server accepted.
					medicationManager.save(medication, new DBManager.DBSaveCallbacks<Medication>() {
						@Override
						public void dataSaved(Medication data) {
							callbacks.dataUpdated(data);
						}
					});
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	@Override
	public void delete(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APIDeleteCallbacks<Medication> callbacks) {
		delete(context, oh, medication, callbacks, 0);
	}

	private void delete(final Context context, final SQLiteOpenHelper oh, final Medication medication, final APIDeleteCallbacks<Medication> callbacks, final int retries) {
		// REST endpoint addressed by the server id. A medication that was never created remotely
		// sends its local id value here.
		final String source = "https://api.medplanner.example/rest/0.2/medicamento/" + medication.id;
		Log.d(CLASSTAG, "[deleteMedication] " + source);
		// SEND DELETE TO API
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
			public Boolean onDataParser(final DataTask<Boolean> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
				// Stays false unless the request succeeded or the server reported the medication
				// as already absent.
				boolean isOK = false;
				// GET STREAM OF DATA
				String data = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[deleteMedication] " + data);
				// Any transport-level success counts as deleted; the body is only logged.
				if (task.getErrorMessage() == null) {
					isOK = true;
				} else if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
					checkSession(context, medication.user, new APIUser.APICheckUserCallbacks() {
						@Override
						public void dataSessionChecked(User user) {
							delete(context, oh, medication, callbacks, retries + 1);
						}

						@Override
						public void dataError(APIError errorMessage) {
							callbacks.dataError(errorMessage);
						}
					});
					sessionRetries++;
				} else if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
					// medication not found in API DATABASE -> OK
					isOK = true;
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage().getCode(), data, callbacks);
				}
				return isOK;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Boolean>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float percent) {

			}

			@Override
			public void onPostExecute(DataTask<Boolean> task, Boolean data) {
				// The Boolean may be null, so it is checked before unboxing. Only a true result
				// deletes locally.
				if (data != null && data) {
					// DELETE LOCAL MEDICATION
					final MedicationManager medicationManager = new MedicationManager(oh);
					medicationManager.delete(medication, new DBManager.DBDeleteCallbacks<Medication>() {
						@Override
						public void dataDeleted(Medication data) {
							callbacks.dataDeleted(data);
						}
					});
				} else {
					// SOME IS WRONG WITH RECEIVE OF THE DATA
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	// PUBLIC
	public void findByName(final Context context, String name, final User user, final APIReadAllCallbacks<Medication> callbacks) {
		// Uri.encode percent-encodes the query value; for example "a b" becomes "a%20b".
		final String source = "https://api.medplanner.example/rest/0.2/medicamento/buscar/?nombre=" + Uri.encode(name);
		find(context, source, user, callbacks);
	}

	public void findByCode(final Context context, String code, final User user, final APIReadAllCallbacks<Medication> callbacks) {
		// Same search endpoint, selected by code instead of name; both searches share find and its
		// result handling.
		final String source = "https://api.medplanner.example/rest/0.2/medicamento/buscar/?codigo=" + Uri.encode(code);
		find(context, source, user, callbacks);
	}

	// ------------- PRIVATE -----------------------------------

	private void find(final Context context, final String source, final User user, final APIReadAllCallbacks<Medication> callbacks) {
		// The search URL is kept intact across retries, so a re-entry repeats exactly the same
		// query.
		find(context, source, user, callbacks, 0);
	}

	private void find(final Context context, final String source, final User user, final APIReadAllCallbacks<Medication> callbacks, final int retries) {
		Log.d(CLASSTAG, "[find] " + source);
		HttpDataTask<List<Medication>> task = new HttpDataTask<List<Medication>>(context);
		task.getHttpDataParams().httpMethod = "GET";
		task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
		task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
		task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
		task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
		task.getHttpDataParams().cookieStore = getCookieStore(context);
		task.setSource(source, new HttpDataTask.DataTaskParser<List<Medication>>() {

			// Bounds the 401 retry chain for searches; the user passed in is the one whose session
			// is checked.
			public int sessionRetries = retries;

			@Override
			public List<Medication> onDataParser(DataTask<List<Medication>> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
				List<Medication> data = null;
				// GET STREAM OF DATA
				String jsonBody = StreamUtils.readInputStream(inputStream, encoding);
				Log.d(CLASSTAG, "[find] " + jsonBody);
				// IF WE HAVE DATA, PARSE THE MEDICATIONS
				if (task.getErrorMessage() == null) {
					// handleMedications always returns a list, possibly empty, so on success the
					// result is never null.
					data = handleMedications(jsonBody);
				} else if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
					checkSession(context, user, new APIUser.APICheckUserCallbacks() {
						@Override
						public void dataSessionChecked(User user) {
							// Every callback use here is null-checked, so a search may be fired
							// without a listener. The create, update and delete paths call their
							// callbacks unguarded.
							if(callbacks != null){
								find(context, source, user, callbacks, retries + 1);
							}
						}

						@Override
						public void dataError(APIError errorMessage) {
							if(callbacks != null){
								callbacks.dataError(errorMessage);
							}
						}
					});
					sessionRetries++;
				} else {
					handleErrorMessage(context, task.getErrorMessage().getCode(), jsonBody, callbacks);
				}
				return data;
			}
		});
		task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<List<Medication>>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onProgressUpdate(float percent) {

			}

			@Override
			public void onPostExecute(DataTask<List<Medication>> task, List<Medication> data) {
				// An empty result is reported as an error with a null message. A failed request is
				// reported once with its status (here unless the parser did, or retries a 401).
				if (data != null && !data.isEmpty()) {
					if(callbacks != null){ callbacks.dataReaded(data); }
				} else if (task.getErrorMessage() == null) {
					if(callbacks != null){ callbacks.dataError(null); }
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
			}
		});
		task.execute();
	}

	/**
	 * Accepts either a JSON array of medications or a single medication object and returns the
	 * ones that carry a code. The result is never null.
	 */
	protected List<Medication> handleMedications(String jsonString) {
		List<Medication> listMedication = null;
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonString);
			if (jsonArray != null && jsonArray.length() > 0) {
				listMedication = new ArrayList<Medication>();
				// Entries are parsed in array order. A JSONException on any entry abandons the
				// whole array, and the single-object fallback is then tried on the same text.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// TRANSFORM JSON TO MEDICATION INSTANCE
					Medication mmedication = new Medication(jsonObject);
					// Medications without a code are dropped. An array whose entries all lack one
					// yields an empty list, not a fallback.
					if (Utils.hasValue(mmedication.code)) {
						listMedication.add(mmedication);
					}
					Log.d(CLASSTAG, "[handleMedication] " + ObjectUtils.dump(mmedication));
				}
			}
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		// Reached when the text is not an array, failed mid-parse, or was an empty array. For
		// example "[]" leaves the list null; JSONObject("[]") then throws, and an empty list is
		// returned.
		if (listMedication == null) {
			// IS NOT A ARRAY LIST, TRY SINGLE OBJECT
			listMedication = new ArrayList<Medication>();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonString);
				// TRANSFORM JSON TO MEDICATION INSTANCE
				Medication mmedication = new Medication(jsonObject);
				if (Utils.hasValue(mmedication.code)) {
					listMedication.add(mmedication);
				}
				Log.d(CLASSTAG, "[handleMedication] " + ObjectUtils.dump(mmedication));
			} catch (JSONException e) {
				Log.d(CLASSTAG, e.getMessage(), e);
			}
		}
		// An empty list here makes find report dataError(null), which separates "nothing found"
		// from a failed request.
		return listMedication;
	}

}
