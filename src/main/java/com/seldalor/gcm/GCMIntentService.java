/*
 * An `IntentService` that handles cloud messaging intents on a worker thread. For data messages,
 * it parses the `message` extra as JSON carrying `action`, `user_id` and `message`. When `user_id`
 * is non-empty, it looks the user up in the local database and shows a notification that opens
 * `HomeView` on the `ControlsView` tab, titled with the user's name or the app name. It then POSTs
 * the JSON to a remote endpoint. Every path ends by releasing the receiver's wake lock.
 */
package com.seldalor.gcm;

import static com.seldalor.api.APIConstants.HTTP_CONNECTION_TIMEOUT;
import static com.seldalor.api.APIConstants.HTTP_SOCKET_TIMEOUT;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.seldalor.R;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.UserManager;
import com.seldalor.model.User;
import com.seldalor.util.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.MediaType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	
	private static final String CLASSTAG = GCMIntentService.class.getSimpleName();
	
	/**
	 * Fixed id passed to `Utils.showNotification` for each notification posted here.
	 */
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    
	public GCMIntentService() {
		// The name given to the superclass is used for its worker thread.
		super(GCMIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The message type separates data messages from send errors and deletion notices; only
        // data messages are processed below.
        String messageType = gcm.getMessageType(intent);
        // Empty extras skip all processing, but the wake lock is still released at the end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	String message = extras.getString("message");
            	if (LIUtils.hasValue(message)) {
	        		try {
	        			JSONObject json = new JSONObject(message);
	        			// The value is not used, but a missing or non-integer `action` throws
	        			// `JSONException`, which skips both the notification and the POST.
	        			json.getInt("action");
	        			String userId = json.getString("user_id");
        				String messageContent = json.getString("message");
        				String info = "";
        				String text = getString(R.string.app_name) +  ": " + messageContent;
        				Bitmap largeIcon = Utils.getIconApp(getResources());
        				Intent intentActivity = LIViewManager.getView(this, "HomeView");
	        			if (com.ixvario.commons.util.Utils.hasValue(userId)) {
	        				// A blocking lookup is acceptable here because `onHandleIntent` runs
	        				// off the main thread. The helper is closed after the notification is
	        				// shown.
	        				SQLiteOpenHelper openHelper = new ExpertOpenHelper(getApplicationContext());
	        				UserManager userManager = new UserManager(openHelper);
	        				User user = userManager.findNotAsync(userId);
	        				String title;
	        				if (user != null) {
	        					// Records in the outgoing JSON whether the user exists locally.
	        					json.put("found", true);	        					
	        					title = user.name;
	        				} else {
	        					json.put("found", false);	
	        					title = getString(R.string.app_name);
	        				} 
	        				intentActivity.putExtra("user", user);
	        				intentActivity.putExtra("tab", "ControlsView");
	        				// The current time in milliseconds, truncated to `int`, is passed as a
	        				// value that changes from one notification to the next.
	        				Utils.showNotification(this, intentActivity, (int) new Date().getTime(), title, messageContent, info, text, largeIcon, R.drawable.ic_notification, NOTIFICATION_ID);
	        				openHelper.close();
                        }
						
	        			// The POST is sent even when `user_id` is empty; in that case the JSON
	        			// carries no `found` flag.
	        			HttpDataTask<Void> httpDataTask = new HttpDataTask<>(getApplicationContext());
	    				httpDataTask.getHttpDataParams().httpMethod = "POST";
	    				httpDataTask.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
	    				httpDataTask.getHttpDataParams().httpAccept = MediaType.APPLICATION_JSON.toString();
	    				httpDataTask.getHttpDataParams().httpSocketTimeout = HTTP_SOCKET_TIMEOUT;
	    				httpDataTask.getHttpDataParams().httpConnectionTimeout = HTTP_CONNECTION_TIMEOUT;
	    				httpDataTask.getHttpDataParams().setParams(json);
	    				httpDataTask.setSource("https://api.push-service.example/rest/0.2/push", null);
	    				httpDataTask.execute();
	        			Log.i(CLASSTAG, "Received: " + extras.toString() + " - " + extras.getString("message"));
	        		} catch (JSONException e) {
	        			// Malformed JSON or a missing field is only logged at debug level.
	        			Log.d(CLASSTAG, e.getMessage());
	        		}
        		}
            }
        }
        // Must run on every path so the wake lock taken by `GCMBroadcastReceiver` is released.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
}
