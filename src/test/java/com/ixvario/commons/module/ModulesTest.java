/*
 * Exercises four small app modules on a FragmentActivity built per test: GCM registration through
 * its listener, the rate prompt, the press-back-twice-to-exit toast and the splash timer. Timed
 * behaviour is driven by advancing the paused main looper's clock with idle, so delays are exact
 * rather than waited out. The GCM test instead alternates looper idling with real sleeps until a
 * listener callback arrives. Every test records callback outcomes as strings in the shared events
 * list and asserts on their content and order.
 */
package com.ixvario.commons.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ixvario.commons.gcm.GCMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** GCM registration, the rate prompt, the double-back exit and the splash timer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModulesTest {

    /**
     * Built and taken through setup to a resumed state; JUnit makes a new test instance per
     * method, so each test gets its own activity and events list.
     */
    final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /**
     * Outcomes in arrival order; the splash test compares its exact toString form.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * tasks already due.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void gcmRegistersOnceAndReusesStoredId() throws Exception {
        GCMManager manager = new GCMManager(activity);
        manager.setOnGCMRegisterListener(new GCMManager.OnGCMRegisterListener() {
            public void onGooglePlayServicesNotSupported() { events.add("unsupported"); }
            public void onDeviceRegistered(String id) { events.add(id); }
            public void onDeviceNotRegistered(String error) { events.add("error " + error); }
        });
        manager.registerPlayServices("sender-1");
        // Polls for at most about five seconds (1000 rounds of 5 ms), running posted main-looper
        // tasks each round, until the first listener callback lands.
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The whole events list is the failure message, so an unsupported or error outcome shows
        // up; the reported id must contain the sender id.
        assertTrue(events.toString(), events.get(0).contains("sender-1"));
        // A second registration with the same sender must answer at once with the stored id, since
        // events.get(1) is read with no looper idling in between.
        manager.registerPlayServices("sender-1");
        assertEquals(events.get(0), events.get(1));
        assertEquals(events.get(0), manager.getRegistrationId());
    }

    @Test
    public void appRaterPromptsAfterLaunchesAndDaysUntilDontShowAgain() {
        AppRaterDialog rater = new AppRaterDialog(activity, "Expert");
        // Seven launches while daysUntilPrompt keeps its default still bring no prompt.
        for (int i = 0; i < 7; i++) rater.appLaunched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the day threshold at zero the eighth launch shows the prompt, titled with the app
        // name passed to the constructor.
        rater.getConfig().daysUntilPrompt = 0;
        rater.appLaunched();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Expert", shadowOf(dialog).getTitle().toString());
        // Declining through the negative button stops later prompts; idle(0) lets the click
        // handling run before the dialog record is reset, so the next launch must show nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        ShadowAlertDialog.reset();
        rater.appLaunched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void countBackExitsOnSecondPressWithinTwoSeconds() {
        CountBackToast back = new CountBackToast(activity);
        // A first press only shows the toast and returns false, so the caller does not exit.
        assertFalse(back.onBackPressed());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(back.onBackPressed());
        // A fresh instance starts over; after idle(2000) the two-second window has lapsed, so the
        // next press again counts as a first press and returns false.
        back = new CountBackToast(activity);
        assertFalse(back.onBackPressed());
        idle(2000);
        assertFalse(back.onBackPressed());
    }

    @Test
    public void splashTimerEndsAfterItsTimeOrReportsCancel() {
        SplashTimer.OnSplashTimerCallbacks callbacks = new SplashTimer.OnSplashTimerCallbacks() {
            public void onSplashTimerEnd() { events.add("end"); }
            public void onSplashTimerCancelled() { events.add("cancelled"); }
        };
        SplashTimer timer = new SplashTimer();
        timer.setOnSplashTimerCallback(callbacks);
        timer.appLaunched();
        // At 2999 ms nothing has fired; the next millisecond reaches 3000 ms, when end is
        // recorded.
        idle(2999);
        assertTrue(events.isEmpty());
        idle(1);
        timer.onDestroy();
        SplashTimer stopped = new SplashTimer();
        stopped.setOnSplashTimerCallback(callbacks);
        stopped.appLaunched();
        // Back during the splash cancels it: even after 5000 ms no second end arrives, and the
        // list ends as end then cancelled.
        stopped.onBackPressed();
        idle(5000);
        stopped.onDestroy();
        assertEquals("[end, cancelled]", events.toString());
    }
}
