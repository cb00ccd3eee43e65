/*
 * Robolectric tests of push messages. Each sends a push as a receive broadcast, starts
 * GCMIntentService by hand from the intent the receiver asked for, and checks both the
 * notification shown and the acknowledgement the backend got. push returns the newest notification
 * once the count has grown. ack polls backend.Backend.pushes() for the entry carrying the same
 * message text. For a known user, the title is that user's name and tapping opens the ControlsView
 * tab for them. For an unknown id, the title is the app name and the acknowledgement says not
 * found.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.seldalor.gcm.GCMIntentService;
import com.seldalor.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Push messages: the notification for the message's user and the acknowledgement to the backend. */
public class PushTest extends AppTest {

    @Test
    public void pushNotifiesItsUserAndIsAcknowledged() throws Exception {
        home();
        newUser();
        // The user id is sent as a string, as in the JSON message.
        Notification n = push(1, Long.toString(app().user.id), "Nuevo control pendiente");
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuevo control pendiente", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("ControlsView", tap.getStringExtra("tab"));
        assertEquals(app().user.id, ((User) tap.getParcelableExtra("user")).id);
        JSONObject ack = ack("Nuevo control pendiente");
        assertTrue(ack.getBoolean("found"));
        assertEquals(Long.toString(app().user.id), ack.getString("user_id"));
    }

    @Test
    public void pushForAnUnknownUserIsAcknowledgedAsNotFound() throws Exception {
        home();
        // No user was created in this test, so this id matches no one.
        Notification n = push(2, "987654321", "Mensaje perdido");
        assertEquals(app().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(ack("Mensaje perdido").getBoolean("found"));
    }

    /** Delivers a push message as the messaging service would and returns the notification it shows. */
    private Notification push(int action, String userId, String text) throws Exception {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The count is taken first, so the wait below detects the new notification even if others
        // are already shown.
        int shown = shadowOf(nm).getAllNotifications().size();
        String message = new JSONObject().put("action", action).put("user_id", userId).put("message", text).toString();
        // setPackage limits delivery to this app's receivers.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app().getPackageName()).putExtra("message", message));
        idle(100);
        // The receiver only requests the service; Robolectric does not run it, so it is built and
        // started here.
        Intent start = shadowOf(app()).getNextStartedService();
        assertNotNull("the push receiver starts the service", start);
        Robolectric.buildService(GCMIntentService.class, start).create().startCommand(0, 1);
        until("the notification", () -> shadowOf(nm).getAllNotifications().size() > shown);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The last notification in the list is taken as the newest.
        return all.get(all.size() - 1);
    }

    private static JSONObject ack(String text) throws Exception {
        // A one-element array, so the lambda can write the match.
        JSONObject[] found = {null};
        until("the acknowledgement of " + text, () -> {
            // Iterates over a copy made by toArray. A later entry with the same text overwrites an
            // earlier one.
            for (JSONObject p : backend.Backend.pushes().toArray(new JSONObject[0])) if (text.equals(p.optString("message"))) found[0] = p;
            return found[0] != null;
        });
        return found[0];
    }
}
