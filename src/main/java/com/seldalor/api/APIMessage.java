/*
 * Client for the message endpoints of a remote backend. It lists messages with REST GET, creates
 * and updates them through JSON-RPC POST, and deletes them with REST DELETE. Each call runs as an
 * HttpDataTask that shares the cookie store from getCookieStore. On an unauthorized answer, the
 * task checks the session through checkSession and then calls its own private overload again, with
 * a retry count one higher. The parser runs first and returns a value; onPostExecute then turns
 * that value into a success callback or an error callback.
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
import com.seldalor.api.model.rpc.APIRequest;
import com.seldalor.api.model.rpc.APIResponse;
import com.seldalor.model.Message;
import com.seldalor.model.User;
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

public class APIMessage extends APIBase<Message> {

  private static final String CLASSTAG = APIMessage.class.getSimpleName();

  /**
   * Picks which listing endpoint findAll builds: every message, or only the ones not yet
   * delivered.
   */
  public enum Delivered {
    ALL, NOT_DELIVERED
  }

  /**
   * With no chat id, the built path is not scoped to a chat, for example ".../mensaje/all" for
   * ALL.
   */
  public void findAll(final Context context, final Delivered delivered, final boolean checkMessages, final User user, final APIReadAllCallbacks<Message> callbacks) {
    findAll(context, null, delivered, checkMessages, user, callbacks);
  }

  /**
   * Turns the filter flags into a URL path and hands it to the retrying GET. For ALL, both values
   * of checkMessages give "/all" or "/all/{chatId}". For NOT_DELIVERED with checkMessages true,
   * the path is "/{chatId}", or the bare base when chatId is null. With checkMessages false it is
   * "/check" or "/check/{chatId}". For example, NOT_DELIVERED, false and chat "42" give
   * ".../mensaje/check/42".
   */
  public void findAll(final Context context, final String chatId, final Delivered delivered, final boolean checkMessages, final User user, final APIReadAllCallbacks<Message> callbacks) {
    String source = "https://api.backend.example/rest/0.2/mensaje";
    switch (delivered) {
      case ALL:
        if (checkMessages) {
          if (chatId != null)
            source = source.concat("/all/" + chatId);
          else
            source = source.concat("/all");
        } else {
          if (chatId != null)
            source = source.concat("/all/" + chatId);
          else
            source = source.concat("/all");
        }
        break;
      case NOT_DELIVERED:
        // With checkMessages true and no chat id, nothing is appended, so the request goes to the
        // base collection URL.
        if (checkMessages) {
          if (chatId != null)
            source = source.concat("/" + chatId);
        } else {
          if (chatId != null)
            source = source.concat("/check/" + chatId);
          else
            source = source.concat("/check");
        }
        break;
    }
    findAll(context, source, user, callbacks);
  }

  /**
   * Starts the retrying GET at zero session retries.
   */
  private void findAll(final Context context, final String source, final User user, final APIReadAllCallbacks<Message> callbacks) {
    findAll(context, source, user, callbacks, 0);
  }

  /**
   * Sends one GET attempt. The retries value records how many session refreshes came before this
   * attempt, so recursion stops at MAX_SESSION_RETRIES.
   */
  private void findAll(final Context context, final String source, final User user, final APIReadAllCallbacks<Message> callbacks, final int retries) {
    Log.d(CLASSTAG, "[findAll] " + source);

    HttpDataTask<List<Message>> task = new HttpDataTask<>(context);
    task.getHttpDataParams().httpMethod = "GET";
    task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
    task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
    task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
    task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
    // Cookies from getCookieStore carry the session, so a refreshed session applies to the next
    // attempt.
    task.getHttpDataParams().cookieStore = getCookieStore(context);
    task.setSource(source, new HttpDataTask.DataTaskParser<List<Message>>() {
      // This counter lives on this parser only. A retry calls findAll again with the count so far,
      // and the new parser's counter starts from that count.
      public int sessionRetries = retries;

      @Override
      public List<Message> onDataParser(DataTask<List<Message>> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
        // Reads the body before checking for an error, so the error handlers below can receive the
        // raw text as well.
        String result = StreamUtils.readInputStream(inputStream, encoding);
        Log.d(CLASSTAG, "[find] " + result);
        List<Message> mensajes;
        // No transport error means the body is treated as message data and handed to the
        // multi-format decoder.
        if(task.getErrorMessage() == null){
          mensajes = handleMensajes(result);
        } else {
          // For a limit of 2, attempts started with retries 0 and 1 may refresh the session; an
          // attempt started with retries 2 reports the error instead.
          if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
            checkSession(context, user, new APIUser.APICheckUserCallbacks() {
              @Override
              public void dataError(APIError error) {
                if (callbacks != null)
                  callbacks.dataError(error);
              }

              @Override
              public void dataSessionChecked(User user) {
                // Retries with the user returned by the session check. When callbacks is null, no
                // retry is made.
                if (callbacks != null)
                  findAll(context, source, user, callbacks, retries + 1);
              }
            });
            // Counts the refresh on this parser; the next attempt begins from retries + 1.
            sessionRetries++;
          } else {
            handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
          }
          // A null result sends onPostExecute into its error branches for this attempt, even when
          // a retry has been started.
          mensajes= null;
        }
        return mensajes;
      }
    });
    task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<List<Message>>() {
      @Override
      public void onPreExecute() {
      }

      @Override
      public void onProgressUpdate(float progress) {
      }

      @Override
      public void onPostExecute(DataTask<List<Message>> task, List<Message> apiMensajes) {
        // A non-null list, even an empty one, counts as success.
        if (apiMensajes != null) {
          if (callbacks != null)
            callbacks.dataReaded(apiMensajes);
        } else if (task.getErrorMessage() == null) {
          if (callbacks != null)
            callbacks.dataError(null);
        } else {
          handleErrorMessage(context, task.getErrorMessage(), callbacks);
        }
      }
    });
    task.execute();
  }

  /**
   * Makes no request and leaves callbacks untouched; listing messages goes through findAll.
   */
  @Override
  public void readAll(Context context, SQLiteOpenHelper sqlOpenHelperOhmage, User user, APIReadAllCallbacks<Message> callbacks) {
  }

  /**
   * Starts the retrying create at zero session retries.
   */
  @Override
  public void create(final Context context, SQLiteOpenHelper sqlOpenHelperOhmage, final Message mensaje, final APICreateCallbacks<Message> callbacks) {
    create(context, sqlOpenHelperOhmage, mensaje, callbacks, 0);
  }

  /**
   * Wraps the message in a JSON-RPC batch with the single call "crear.mensaje", POSTs it, and
   * reads back the saved message.
   */
  private void create(final Context context, final SQLiteOpenHelper sqlOpenHelperOhmage, final Message mensaje, final APICreateCallbacks<Message> callbacks, final int retries) {
    String source = "https://api.backend.example/jsonrpc/0.2/";

    Log.d(CLASSTAG, "[createMensaje] " + source);

    // Id 0 is the key used later for both getCode(0) and getResult(0); these must stay in step.
    int requestId = 0;
    final APIRequest apiRequest = new APIRequest();
    apiRequest.addRequest(requestId, "crear.mensaje", mensaje.getJSONParams(context));

    HttpDataTask<Message> task = new HttpDataTask<>(context);
    task.getHttpDataParams().httpMethod = "POST";
    task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
    task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
    task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
    task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
    task.getHttpDataParams().cookieStore = getCookieStore(context);
    // The JSON-RPC envelope built above becomes the POST body.
    task.getHttpDataParams().setParams(apiRequest.getJSON());
    task.setSource(source, new HttpDataTask.DataTaskParser<Message>() {
      public int sessionRetries = retries;

      @Override
      public Message onDataParser(DataTask<Message> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
        Message apiComment = null;
        String result = StreamUtils.readInputStream(inputStream, encoding);
        Log.d(CLASSTAG, "[createComment] " + result);
        if(task.getErrorMessage() == null){
          APIResponse apiResponse = new APIResponse(result);
          // The status comes from the RPC response for request 0, not from HTTP. An unauthorized
          // status inside a successful HTTP reply therefore also triggers a session check.
          int code = apiResponse.getCode(0);
          if (code == 200) {
            // Only the entry with id 0 is read. With one request in the batch, this parses result
            // 0 once, and a JSONException leaves the result null.
            for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
              int id = entry.getKey();
              if (id == 0)
                try {
                  apiComment = new Message(apiResponse.getResult(0));
                } catch (JSONException e) {
                  Log.e(CLASSTAG, e.getMessage(), e);
                }
            }
          } else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
            // The session is checked for the message's own user. The retry resends the same
            // message and ignores the user handed back.
            checkSession(context, mensaje.user, new APIUser.APICheckUserCallbacks() {
              @Override
              public void dataError(APIError error) {
                callbacks.dataError(error);
              }

              @Override
              public void dataSessionChecked(User user) {
                create(context, sqlOpenHelperOhmage, mensaje, callbacks, retries + 1);
              }
            });
            // Counts the refresh on this parser. The attempt returns null, so onPostExecute
            // reports through handleErrorMessage.
            sessionRetries++;
          } else {
            // Any other RPC status passes the code and error object for request 0 to the error
            // handler.
            handleErrorMessage(code, apiResponse.getError(0), callbacks);
          }
        } else {
          // Transport-level errors pass the HTTP code and raw body instead.
          handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
        }
        return apiComment;
      }
    });
    task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Message>() {
      @Override
      public void onPreExecute() {
      }

      @Override
      public void onProgressUpdate(float progress) {
      }

      @Override
      public void onPostExecute(DataTask<Message> task, Message apiComment) {
        // On success, the caller's own message object gets the server-assigned id and delivered
        // flag, and that same instance is passed to dataSaved.
        if (apiComment != null) {
          mensaje.id = apiComment.id;
          mensaje.delivered = apiComment.delivered;
          callbacks.dataSaved(mensaje);
        } else {
          handleErrorMessage(context, task.getErrorMessage(), callbacks);
        }
      }
    });
    task.execute();
  }

  @Override
  public void update(final Context context, SQLiteOpenHelper sqlOpenHelperOhmage, final Message comment, final APIUpdateCallbacks<Message> callbacks) {
    update(context, sqlOpenHelperOhmage, comment, callbacks, 0);
  }

  /**
   * Same JSON-RPC flow as create, but the method name carries the target id, for example
   * "modificar.mensaje/7" for id 7.
   */
  private void update(final Context context, final SQLiteOpenHelper sqlOpenHelperOhmage, final Message comment, final APIUpdateCallbacks<Message> callbacks, final int retries) {
    String source = "https://api.backend.example/jsonrpc/0.2/";

    Log.d(CLASSTAG, "[updateComment] " + source);

    int requestId = 0;
    final APIRequest apiRequest = new APIRequest();
    apiRequest.addRequest(requestId, "modificar.mensaje/" + comment.id, comment.getJSONParams(context));

    HttpDataTask<Message> task = new HttpDataTask<>(context);
    task.getHttpDataParams().httpMethod = "POST";
    task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
    task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
    task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
    task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
    task.getHttpDataParams().cookieStore = getCookieStore(context);
    task.getHttpDataParams().setParams(apiRequest.getJSON());
    task.setSource(source, new HttpDataTask.DataTaskParser<Message>() {
      public int sessionRetries = retries;

      @Override
      public Message onDataParser(DataTask<Message> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
        Message apiComment = null;
        String result = StreamUtils.readInputStream(inputStream, encoding);
        Log.d(CLASSTAG, "[updateComment] " + result);
        if(task.getErrorMessage() == null){
          APIResponse apiResponse = new APIResponse(result);
          int code = apiResponse.getCode(0);
          if (code == 200) {
            for (Map.Entry<Integer, JSONObject> entry : apiRequest.requests.entrySet()) {
              int id = entry.getKey();
              if (id == 0) {
                try {
                  apiComment = new Message(apiResponse.getResult(0));
                } catch (JSONException e) {
                  Log.e(CLASSTAG, e.getMessage(), e);
                }
              }
            }
          } else if (code == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
            checkSession(context, comment.user, new APIUser.APICheckUserCallbacks() {
              @Override
              public void dataError(APIError error) {
                callbacks.dataError(error);
              }

              @Override
              public void dataSessionChecked(User user) {
                // The retry resends the same comment object at the next retry count.
                update(context, sqlOpenHelperOhmage, comment, callbacks, retries + 1);
              }
            });
            sessionRetries++;
          } else {
            handleErrorMessage(code, apiResponse.getError(0), callbacks);
          }
        } else {
          handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
        }
        return apiComment;
      }
    });
    task.setAsyncTaskCallbacks(new DataTask.AsyncTaskCallbacks<Message>() {
      @Override
      public void onPreExecute() {
      }

      @Override
      public void onProgressUpdate(float progress) {
      }

      @Override
      public void onPostExecute(DataTask<Message> task, Message apiComment) {
        // Unlike create, dataUpdated receives the message parsed from the server response, not the
        // caller's object.
        if (apiComment != null) {
          callbacks.dataUpdated(apiComment);
        } else {
          handleErrorMessage(context, task.getErrorMessage(), callbacks);
        }
      }
    });
    task.execute();
  }

  @Override
  public void delete(final Context context, SQLiteOpenHelper sqlOpenHelperOhmage, final Message comment, final APIDeleteCallbacks<Message> callbacks) {
    delete(context, sqlOpenHelperOhmage, comment, callbacks, 0);
  }

  private void delete(final Context context, final SQLiteOpenHelper sqlOpenHelperOhmage, final Message comment, final APIDeleteCallbacks<Message> callbacks, final int retries) {
    // The message id is placed in the REST path, as in ".../mensaje/7".
    String source = "https://api.backend.example/rest/0.2/mensaje/" + comment.id;

    Log.d(CLASSTAG, "[deleteComment] " + source);

    HttpDataTask<Boolean> task = new HttpDataTask<>(context);
    task.getHttpDataParams().httpMethod = "DELETE";
    task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
    task.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
    task.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
    task.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
    task.getHttpDataParams().cookieStore = getCookieStore(context);
    task.setSource(source, new HttpDataTask.DataTaskParser<Boolean>() {
      public int sessionRetries = retries;

      @Override
      public Boolean onDataParser(DataTask<Boolean> task, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
        Boolean deleting;
        String result = StreamUtils.readInputStream(inputStream, encoding);
        Log.d(CLASSTAG, "[deleteComment] " + result);
        // Any response without a transport error counts as deleted; the body is only logged.
        if (task.getErrorMessage() == null) {
          deleting = true;
        } else {
          // An unauthorized error starts a session check for the message's user. The attempt still
          // returns false, so onPostExecute reports an error for it.
          if (task.getErrorMessage().getCode() == UNAUTHORIZED_ERROR && sessionRetries < MAX_SESSION_RETRIES) {
            checkSession(context, comment.user, new APIUser.APICheckUserCallbacks() {
              @Override
              public void dataError(APIError error) {
                callbacks.dataError(error);
              }

              @Override
              public void dataSessionChecked(User user) {
                delete(context, sqlOpenHelperOhmage, comment, callbacks, retries + 1);
              }
            });
            sessionRetries++;
          } else if (task.getErrorMessage().getCode() == NOT_FOUND_ERROR) {
            // Already gone on the server: treat as deleted
            return true;
          } else {
            handleErrorMessage(context, task.getErrorMessage().getCode(), result, callbacks);
          }
          // Reached after a session check or an error handled above; a false value makes
          // onPostExecute call handleErrorMessage.
          deleting = false;
        }
        return deleting;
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
        // Checks for null before unboxing, so a null parser result is treated as failure, not a
        // NullPointerException.
        if (operation != null && operation) {
          callbacks.dataDeleted(comment);
        } else {
          handleErrorMessage(context, task.getErrorMessage(), callbacks);
        }
      }
    });
    task.execute();
  }

  /**
   * Decodes a listing body by trying four formats in order: a JSON array of messages, a single
   * JSON object, a plain integer count, and finally an empty list. Each fallback runs only while
   * no list has been built, so the result is never null.
   */
  protected List<Message> handleMensajes(String result) {
    List<Message> mensajes = null;

    JSONObject mensajeObject;

    try {
      // If an element in the middle fails to parse, the messages read so far are kept and every
      // fallback is skipped.
      JSONArray mensajeArray = new JSONArray(result);
      // An empty array "[]" leaves the list null. The object and integer parses both fail on it,
      // so it ends as an empty list.
      if (mensajeArray != null && mensajeArray.length() > 0) {
        mensajes = new ArrayList<>();
        for (int i = 0; i < mensajeArray.length(); i++) {
          mensajeObject = mensajeArray.getJSONObject(i);
          Message mensaje = new Message(mensajeObject);
          mensajes.add(mensaje);
          Log.d(CLASSTAG, "[handleMensaje] " + ObjectUtils.dump(mensaje));
        }
      }
    } catch (JSONException e) {
    }

    if(mensajes == null) {
      try {
        // A single object such as {"id":...} becomes a one-element list.
        mensajeObject = new JSONObject(result);
        Message mensaje = new Message(mensajeObject);
        mensajes = new ArrayList<>();
        mensajes.add(mensaje);
        Log.d(CLASSTAG, "[handleMensaje] " + ObjectUtils.dump(mensaje));
      } catch (JSONException e) {
      }
    }

    // A plain number is a message count: fill with that many empty messages
    if(mensajes == null) {
      try {
        // Newlines are stripped so that a body like "3\n" parses to 3 and yields three blank
        // Message objects. A zero or negative value gives an empty list.
        int value = Integer.parseInt(result.replaceAll("\n", ""));
        mensajes = new ArrayList<>();
        for(int i = 0; i < value; i++)
          mensajes.add(new Message());
      } catch (java.lang.NumberFormatException e) {
      }
    }

    // Text that matches no format, such as an HTML error page, ends as an empty list rather than
    // null.
    if(mensajes == null) {
      mensajes = new ArrayList<>();
    }

    return mensajes;
  }
}
