/*
 * Sends chat reads and writes to a remote service and hands the results to caller callbacks.
 * Listing by peer and deleting use REST-style URLs under BASE_URL. Reading all chats, creating and
 * updating each wrap one JSON-RPC call with id 0 and POST it to BASE_RPC_URL. Each operation
 * builds an HttpDataTask whose parser turns the body into chats and whose post-execute callback
 * reports success or an error. On the unauthorized code the parser refreshes the session through
 * checkSession and runs the same operation again with the retry count raised by one, up to
 * MAX_SESSION_RETRIES.
 */
package com.seldalor.api;

import static com.seldalor.api.APIConstants.BASE_RPC_URL;
import static com.seldalor.api.APIConstants.BASE_URL;
import static com.seldalor.api.APIConstants.HTTP_CONNECTION_TIMEOUT;
import static com.seldalor.api.APIConstants.HTTP_SOCKET_TIMEOUT;
import static com.seldalor.api.APIConstants.MAX_SESSION_RETRIES;
import static com.seldalor.api.APIConstants.NOT_FOUND_ERROR;
import static com.seldalor.api.APIConstants.RPC_CREATE;
import static com.seldalor.api.APIConstants.RPC_READ;
import static com.seldalor.api.APIConstants.RPC_UPDATE;
import static com.seldalor.api.APIConstants.UNAUTHORIZED_ERROR;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.seldalor.ExpertApplication;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.model.APIError;
import com.seldalor.api.model.rpc.APIRequest;
import com.seldalor.api.model.rpc.APIResponse;
import com.seldalor.model.Chat;
import com.seldalor.model.User;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete APIBase for Chat. The public readAll, create, update and delete overrides each start a
 * private overload at zero retries, and findAllByPeerId does the same through findAll.
 * getCookieStore, checkSession and the handleErrorMessage overloads are inherited.
 */
public class APIChat extends APIBase<Chat> {
	
	private static final String CLASSTAG = APIChat.class.getSimpleName();

	/**
	 * The peer id is appended as given, so a peerId of 7 fetches BASE_URL followed by chat/7.
	 */
	public void findAllByPeerId(final Context context, final String peerId, final User user,
			final APIReadAllCallbacks<Chat> callbacks) {
		// Get data
		String source = BASE_URL + "chat" + "/" + peerId;
		findAll(context, source, user, callbacks);
	}
	
	private void findAll(final Context context, final String source, final User user,
			final APIReadAllCallbacks<Chat> callbacks) {
		// Starts the retry count at zero; only a session refresh inside the parser calls the
		// five-argument form with a higher count.
		findAll(context, source, user, callbacks, 0);
	}

	/**
	 * retries counts the session refreshes already made for this request.
	 */
	private void findAll(final Context context, final String source, final User user,
			final APIReadAllCallbacks<Chat> callbacks, final int retries) {
		Log.d(CLASSTAG, "[find] " + source);

        // Start process
        HttpDataTask<List<Chat>> task = 
            new HttpDataTask<List<Chat>>(context);
        // The same settings recur in every operation below: JSON content and accept types, the
        // shared timeouts and the cookie store from getCookieStore. Only the HTTP method, the
        // source and the body vary.
        task.getHttpDataParams().httpMethod = "GET";
        task.getHttpDataParams().httpContentType = 
            MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON
            .toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        // A one-element array is used because locals captured by the anonymous classes must be
        // effectively final. The parser sets the element, and onPostExecute reads it to tell a
        // pending session refresh from a real failure.
        final boolean[] sessionRetrying = new boolean[1];
		task.setSource(source,
				new HttpDataTask.DataTaskParser<List<Chat>>() {
					
					// The counter starts from the refreshes already made; a retry builds a new task
					// and a new parser that carries the count on.
					public int sessionRetries = retries;
					
					@Override
					public List<Chat> onDataParser(
							DataTask<List<Chat>> task, InputStream is,
							Xml.Encoding encoding, long contentLength) {
						// The whole body is read into one string before any check, so it is
						// available both for the log and for the error handler below.
						String result = StreamUtils.readInputStream(is, encoding);
						
						Log.d(CLASSTAG, "[findAll] " + result);

						List<Chat> chats = null;
						
						// A null error message means the task itself reported no failure; only
						// then is the body parsed as chat JSON.
						if (task.getErrorMessage() == null) {
							chats = handleChats(result);
						} else {
							// With MAX_SESSION_RETRIES at 3, requests made with retries 0, 1 and 2
							// may refresh and retry. The fourth request, made with retries 3,
							// falls through to the error handler, and a failed refresh also ends
							// the chain.
							if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
								// Set before the refresh starts so that the null result returned
								// below is not also reported through dataError in onPostExecute.
								sessionRetrying[0] = true;
								// Refresh the session and retry the request
								checkSession(context, user, new APIUser.APICheckUserCallbacks() {
									
									@Override
									public void dataSessionChecked(User user) {
										if (callbacks != null) {
											// Runs the whole request again on a new task and
											// parser, with the user passed back from the refresh
											// and the count raised by one.
											findAll(context, source, user, callbacks, retries + 1);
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
							} else {
								// Covers every error other than unauthorized, and the unauthorized
								// case once the retries are used up; the raw body is passed along
								// with the code.
								handleErrorMessage(context,
										task.getErrorMessage().getCode(), result,
										callbacks);
							}
						}
						
						// Stays null on every error path, which onPostExecute takes as the signal
						// not to call dataReaded.
						return chats;
					}
					
				}
		);
        task.setAsyncTaskCallbacks(
            new DataTask.AsyncTaskCallbacks<List<Chat>>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgressUpdate(float percent) {
                }

                @Override
                public void onPostExecute(DataTask<List<Chat>> task,
                        final List<Chat> apiChats) {
                	// A non-null list goes to dataReaded even when empty, because handleChats
                	// yields an empty list rather than null for a body it cannot parse.
                	if (apiChats != null) {
                		if (callbacks != null) {
                			callbacks.dataReaded(apiChats);
                		}
                	} else {
                		// A null list only arises from the error paths. dataError(null) is skipped
                		// while a session refresh is running, because the retried request reports
                		// its own result.
                		if (callbacks != null && !sessionRetrying[0]) {
                			callbacks.dataError(null);
                		}
                	}
                }
            }
        );

        // Starts the request; its outcome reaches the caller only through the callbacks.
        task.execute();
		
	}
	
	@Override
	public void readAll(final Context context, final SQLiteOpenHelper oh, final User user,
			final APIReadAllCallbacks<Chat> callbacks) {
		// Starts a session-aware read of every chat of the given user at zero retries; oh is
		// carried through retries but not used by the request.
		readAll(context, oh, user, callbacks, 0);
	}

	private void readAll(final Context context, final SQLiteOpenHelper oh, final User user,
			final APIReadAllCallbacks<Chat> callbacks, final int retries) {
		// Get data
		String source = BASE_RPC_URL + "chat";
		Log.d(CLASSTAG, "[readAllChat] " + source);

		// This id 0 keys the single request and is the key the parser looks up in the response.
		int id = 0;
		JSONObject jsonParams = null;
		// If a put fails, the error is only logged, and the request is sent with whatever keys
		// were added before it.
		try {
			jsonParams = new JSONObject();
			jsonParams.put("user_id", user.id);
			jsonParams.put("device", LIUtils.getDensityPlatform(context));
			jsonParams.put("device_id", LIUtils.getAndroidID(context));
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		final APIRequest apiRequest = new APIRequest();
		// The RPC method name is the RPC_READ prefix joined to .chat, and the parameters carry the
		// user id plus the device values from LIUtils.
		apiRequest.addRequest(id, RPC_READ + ".chat", jsonParams);

        // Start process
        HttpDataTask<List<Chat>> task = 
            new HttpDataTask<List<Chat>>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = 
            MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON
            .toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        // The JSON built by APIRequest becomes the POST body sent to BASE_RPC_URL followed by
        // chat.
        task.getHttpDataParams().setParams(apiRequest.getJSON());
		task.setSource(source,
				new HttpDataTask.DataTaskParser<List<Chat>>() {
					
					public int sessionRetries = retries;
					
					@Override
					public List<Chat> onDataParser(
							DataTask<List<Chat>> task, InputStream is,
							Xml.Encoding encoding, long contentLength) {
						String result = StreamUtils.readInputStream(is, encoding);
						
						Log.d(CLASSTAG, "[readAllChat] " + result);

						List<Chat> chats = null;
						
						if (task.getErrorMessage() == null) {
							// APIResponse parses the body, and getCode(0) reads the status of call
							// 0. That status picks the branch below even though the HTTP request
							// itself succeeded.
							APIResponse apiResponse = new APIResponse(result);
							int code = apiResponse.getCode(0);
							
							switch (code) {
							case 200:
								// Only the entry with id 0 is read, matching the single request
								// added above; getResults returns its array of chat objects.
								for (Map.Entry<Integer, JSONObject> request : apiRequest.requests.entrySet()) {
									int id = request.getKey();
									if (id == 0) {
										try {
											JSONArray chatArray = apiResponse.getResults(id);
											// A null or empty array leaves chats null, so
											// onPostExecute takes the error path rather than
											// reporting an empty list.
											if (chatArray != null && chatArray.length() > 0) { 
												chats = new ArrayList<Chat>();
												for (int i = 0; i < chatArray.length(); i++) {
													chats.add(new Chat(chatArray.getJSONObject(i)));
												}
											}
										} catch (JSONException e) {
											// A malformed element stops the loop, and the chats
											// built before it stay in the list.
											Log.e(CLASSTAG, e.getMessage(), e);
										}
									}
								}
								break;
							case UNAUTHORIZED_ERROR:
								if (sessionRetries < MAX_SESSION_RETRIES) {
									checkSession(context, user, new APIUser.APICheckUserCallbacks() {
										
										@Override
										public void dataSessionChecked(User user) {
											// Retries with the refreshed user and raises the count
											// by one; oh and callbacks pass through unchanged, so
											// the chain stops after MAX_SESSION_RETRIES refreshes.
											readAll(context, oh, user, callbacks, retries + 1);
										}
										
										@Override
										public void dataError(APIError error) {
											callbacks.dataError(error);
										}
									});
									sessionRetries++;
								} else {
									// The id here is the outer local, 0, because the loop variable
									// is scoped to the 200 branch; the error of call 0 is passed
									// with its code.
									handleErrorMessage(code, apiResponse.getError(id), callbacks);
								}
								break;
							default:
								handleErrorMessage(code, apiResponse.getError(id), callbacks);
								break;
							}
						} else {
							// A transport-level failure skips RPC parsing entirely and hands the
							// task's error message to the handler.
							handleErrorMessage(context, task.getErrorMessage(), callbacks);
						}
						
						return chats;
					}
					
				}
		);
        task.setAsyncTaskCallbacks(
            new DataTask.AsyncTaskCallbacks<List<Chat>>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgressUpdate(float percent) {
                }

                @Override
                public void onPostExecute(DataTask<List<Chat>> task,
                        final List<Chat> apiChats) {
                	// Only a non-empty list counts as success here. A null or empty list goes to
                	// handleErrorMessage with the task's error message, which is null when the
                	// transport succeeded.
                	if (apiChats != null && !apiChats.isEmpty()) {
                		callbacks.dataReaded(apiChats);
                	} else {
                		handleErrorMessage(context, task.getErrorMessage(), callbacks);
                	}
                }
            }
        );

        task.execute();
	}

	@Override
	public void create(final Context context, final SQLiteOpenHelper oh, final 
			Chat chat, final 
			APICreateCallbacks<Chat> callbacks) {
		// Starts a create at zero retries.
		create(context, oh, chat, callbacks, 0);
	}

	private void create(final Context context, final SQLiteOpenHelper oh, final Chat chat,
			final APICreateCallbacks<Chat> callbacks, final int retries) {
        // Requires context to be an ExpertViewActivity whose application is an ExpertApplication,
        // or the casts throw ClassCastException. The user taken here is only used for a session
        // refresh.
        User user = ((ExpertApplication) ((ExpertViewActivity) context).getApplication()).user;
		String source = BASE_RPC_URL;
        Log.d(CLASSTAG, "[createChat] " + source);

        int id = 0;
        final APIRequest apiRequest = new APIRequest();
		// The chat's own JSON parameters form the call with the RPC_CREATE prefix and .chat,
		// posted to BASE_RPC_URL itself with no path suffix.
		apiRequest.addRequest(id, RPC_CREATE + ".chat", 
				chat.getJSONParams(context));

		// Create data
        HttpDataTask<Chat> dataTask = new HttpDataTask<Chat>(context);
        dataTask.getHttpDataParams().httpMethod = "POST";
        dataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        dataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        dataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        dataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        dataTask.getHttpDataParams().cookieStore = getCookieStore(context);
        dataTask.getHttpDataParams().setParams(apiRequest.getJSON());
        dataTask.setSource(source, new HttpDataTask.DataTaskParser<Chat>() {

        	public int sessionRetries = retries;
        	
            @Override
            public Chat onDataParser(DataTask<Chat> task,
            		InputStream is, Xml.Encoding encoding, long contentLength) {
            	
               	String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[createChat] " + result);

                Chat apiChat = null;
				if (task.getErrorMessage() == null) {
					APIResponse apiResponse = new APIResponse(result);
					int code = apiResponse.getCode(0);
					switch (code) {
					case 200:
						for (Map.Entry<Integer, JSONObject> request : apiRequest.requests.entrySet()) {
							int id = request.getKey();
							if (id == 0) {
								try {																
									// getResult, unlike getResults in readAll, reads one object:
									// the created chat as the response returns it.
									apiChat = new Chat(apiResponse.getResult(id));
								} catch (JSONException e) {
									Log.e(CLASSTAG, e.getMessage(), e);
								}
							}
						}
						break;
					case UNAUTHORIZED_ERROR:
						if (sessionRetries < MAX_SESSION_RETRIES) {
							checkSession(context, user, new APIUser.APICheckUserCallbacks() {
								
								@Override
								public void dataSessionChecked(User user) {
									// Retries with the same chat and callbacks. The refreshed user
									// is not passed on; the next attempt reads the user from the
									// application again.
									create(context, oh, chat, callbacks, retries + 1);
								}
								
								@Override
								public void dataError(APIError error) {
									callbacks.dataError(error);
								}
							});
							sessionRetries++;
						} else {
							handleErrorMessage(code, apiResponse.getError(id), callbacks);
						}
						break;
					default:
						handleErrorMessage(code, apiResponse.getError(id), callbacks);
						break;
					}
				} else {
					handleErrorMessage(context, task.getErrorMessage(), callbacks);
				}
				// Null on every path except a parsed 200 result, which makes onPostExecute call
				// handleErrorMessage instead of dataSaved.
				return apiChat;
            	}
            }
        );
        dataTask.setAsyncTaskCallbacks(
            new DataTask.AsyncTaskCallbacks<Chat>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgressUpdate(float percent) {
                }

                @Override
                public void onPostExecute(DataTask<Chat> task,
                        final Chat apiChat) {
                	if(apiChat != null) {
                		callbacks.dataSaved(apiChat);
                	} else {
                		handleErrorMessage(context, task.getErrorMessage(), callbacks);
                	}
                }
            }
        );
        dataTask.execute();
    }
	
	@Override
	public void update(final Context context, final SQLiteOpenHelper oh, final 
			Chat chat, final
			APIUpdateCallbacks<Chat> callbacks) {
		// Starts an update at zero retries.
		update(context, oh, chat, callbacks, 0);
	}

	private void update(final Context context, final SQLiteOpenHelper oh, final Chat chat,
			final APIUpdateCallbacks<Chat> callbacks, final int retries) {
        // Same cast requirement as create.
        User user = ((ExpertApplication) ((ExpertViewActivity) context).getApplication()).user;
		String source = BASE_RPC_URL;
		Log.d(CLASSTAG, "[updateChat] " + source);

		int id = 0;
		final APIRequest apiRequest = new APIRequest();
		// The chat id is appended to the method name, so for id 42 the call is the RPC_UPDATE
		// prefix followed by .chat/42; the body still carries the chat's full parameters.
		apiRequest.addRequest(id, RPC_UPDATE + ".chat" + "/" + chat.id,
				chat.getJSONParams(context));
		
		// Update data
		HttpDataTask<Chat> task = new HttpDataTask<Chat>(context);
        task.getHttpDataParams().httpMethod = "POST";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        task.getHttpDataParams().setParams(apiRequest.getJSON());
        task.setSource(source, new HttpDataTask.DataTaskParser<Chat>() {
            
        	public int sessionRetries = retries;

        	@Override
            public Chat onDataParser(DataTask<Chat> task, InputStream is, Xml.Encoding encoding,
            		long contentLength) {
            	
                String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[updateChat] " + result);
                
                Chat apiChat = null;
                if (task.getErrorMessage() == null) {
                	APIResponse apiResponse = new APIResponse(result);
                	int code = apiResponse.getCode(0);
                	switch (code) {
                	case 200:
                		for (Map.Entry<Integer, JSONObject> request : apiRequest.requests.entrySet()) {
							int id = request.getKey();
							if (id == 0) {																
                				try {							
									// The updated chat is rebuilt from the single result of call
									// 0, not taken from the chat that was sent.
									apiChat = new Chat(apiResponse.getResult(id));
								} catch (JSONException e) {
									Log.e(CLASSTAG, e.getMessage(), e);
								}
                			}
                		}
						break;
                	case UNAUTHORIZED_ERROR:
						if (sessionRetries < MAX_SESSION_RETRIES) {
							checkSession(context, user, new APIUser.APICheckUserCallbacks() {
								
								@Override
								public void dataSessionChecked(User user) {
									update(context, oh, chat, callbacks, retries + 1);
								}
								
								@Override
								public void dataError(APIError error) {
									callbacks.dataError(error);
								}
							});
							sessionRetries++;
						} else {
							handleErrorMessage(code, apiResponse.getError(id), callbacks);
						}
						break;
					default:
						handleErrorMessage(code, apiResponse.getError(id), callbacks);
						break;
                	}
                } else {
                	// Unlike readAll and create, this transport error path passes the code and raw
                	// body, as findAll does.
                	handleErrorMessage(context, task.getErrorMessage().getCode(), result,
                			callbacks);

                }
                
                return apiChat;
                
            }
        });
        
        task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Chat>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(float percent) {
            }

            @Override
            public void onPostExecute(DataTask<Chat> task,
                    final Chat apiChat) {
            	if (apiChat != null) {
            		// dataUpdated receives the chat parsed from the response, not the argument.
            		callbacks.dataUpdated(apiChat);
            	} else {
            		handleErrorMessage(context, task.getErrorMessage(), callbacks);
            	}
            }
        });
        
        task.execute();
	}
	
	@Override
	public void delete(final Context context, final SQLiteOpenHelper oh, final Chat chat,
			final APIDeleteCallbacks<Chat> callbacks) {
		// Starts a delete at zero retries.
		delete(context, oh, chat, callbacks, 0);
	}

	private void delete(final Context context, final SQLiteOpenHelper oh, final Chat chat,
			final APIDeleteCallbacks<Chat> callbacks, final int retries) {
		
		// Same cast requirement as create; this user is only read when a session refresh is
		// needed.
		User user = ((ExpertApplication) ((ExpertViewActivity) context).getApplication()).user;
		// Delete data
		String source = BASE_URL + "chat" + "/" + chat.id;
		
		Log.d(CLASSTAG, "[deleteChat] " + source);
		
        HttpDataTask<Boolean> task = new HttpDataTask<Boolean>(context);
        // Deletion is a REST call with no body, and the chat id in the URL selects the record.
        task.getHttpDataParams().httpMethod = "DELETE";
        task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
        task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
        task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
        task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
        task.getHttpDataParams().cookieStore = getCookieStore(context);
        task.setSource(source, new HttpDataTask.DataTaskParser<Boolean>() {

        	public int sessionRetries = retries;
        	
            @Override
            public Boolean onDataParser(DataTask<Boolean> task, InputStream is, Xml.Encoding encoding,
            		long contentLength) {
            
            	String result = StreamUtils.readInputStream(is, encoding);
                Log.d(CLASSTAG, "[deleteChat] " + result);
                
                boolean operation = false;
                if (task.getErrorMessage() == null) {
                	// Any response without an error message counts as success; the body is logged
                	// but not inspected.
                	operation = true;
                } else {
                	if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
                		checkSession(context, user, new APIUser.APICheckUserCallbacks() {
                			
                			@Override
                			public void dataSessionChecked(User user) {
                				// Retries with the same chat and callbacks and a count raised by
                				// one; the refreshed user is not passed on.
                				delete(context, oh, chat, callbacks, retries + 1);
                			}
                			
                			@Override
                			public void dataError(APIError error) {
                				callbacks.dataError(error);
                			}
                		});
                		sessionRetries++;
                	} else if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
                		// Chat no longer exists on the server
                		operation = true;
                	} else {
                		// Other error codes, and unauthorized once retries are spent, go to the
                		// handler with the raw body and leave operation false.
                		handleErrorMessage(context, 
                				task.getErrorMessage().getCode(), result,
                				callbacks);
                	}
                }
                
                // Returned as a boxed Boolean; false covers both real failures and a pending
                // session refresh.
                return operation;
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
            public void onPostExecute(DataTask<Boolean> task, 
                    final Boolean operation) {
            	// The null check guards the unboxing of the Boolean result.
            	if (operation != null && operation) {
            		// Passes back the caller's chat, since a delete response yields no chat; a 404
            		// also arrives here as a successful delete.
            		callbacks.dataDeleted(chat);
            	} else {
            		handleErrorMessage(context, task.getErrorMessage(), callbacks);
            	}
            }
        });
        
        task.execute();		
	}
	
	/**
	 * Accepts either a JSON array of chats or a single chat object and never returns null. For
	 * "[]" the length check fails and the object parse then throws, so the result is an empty
	 * list. For a lone object new JSONArray throws, and the fallback parses it into a one-element
	 * list.
	 */
	protected List<Chat> handleChats(String result) {
		List<Chat> chats = null;
		
		try {
			// A body that is not an array throws here and falls to the single-object parse below.
			// A bad element mid-array keeps the chats read so far, and the fallback is skipped
			// because chats is no longer null.
			JSONArray chatArray = new JSONArray(result);
			if (chatArray != null && chatArray.length() > 0) {
				chats = new ArrayList<Chat>();
				for (int index = 0; index < chatArray.length(); index++) {
					JSONObject chatObject = chatArray.getJSONObject(index);
					Chat chat = new Chat(chatObject);
					chats.add(chat);
				
					Log.d(CLASSTAG, "[handleChat] " + ObjectUtils.dump(chat));
				}
			} 
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		
		// Not a non-empty array: try a single chat object
		if (chats == null) {
			// The list is created before parsing, so a body in neither form still yields an empty
			// list, which findAll passes to dataReaded.
			chats = new ArrayList<Chat>();
			try {
				JSONObject chatObject = new JSONObject(result);
				Chat chat = new Chat(chatObject);
				chats.add(chat);

				Log.d(CLASSTAG, "[handleChat] " + ObjectUtils.dump(chat));
			} catch (JSONException e) {
				Log.d(CLASSTAG, e.getMessage(), e);
			}
		}
		return chats;
		
	}

}
