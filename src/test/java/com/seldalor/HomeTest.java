/*
 * Robolectric tests that drive the home screen the way a user would. Every test starts with
 * home(), and four of them then register with newUser(). Each test acts through the colour-map
 * touch points, the panel buttons or an incoming intent, then checks the resulting screen, dialog
 * or started intent. started() takes each intent it returns off homeActivity's queue, so in
 * infoPanelAndLinks every check must come right after its own click. Reminder and push intents are
 * HomeView intents handed to fresh ExpertViewActivity instances, whose next activity is then
 * inspected.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dormedor.aam.activity.LIMainActivity;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.Log;
import com.ixvario.cron.model.Cron;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.fragment.file.FileView;
import com.seldalor.fragment.tutorial.TutorialView;
import com.seldalor.api.APIChat;
import com.seldalor.db.MedicationManager;
import com.seldalor.model.Chat;
import com.seldalor.model.Hour;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** HomeView: the colour-map menu, the info panel and its links, the alert badges, opening from a reminder or a push. */
public class HomeTest extends AppTest {

    @Test
    public void menuAsksForUserThenOpensEachScreen() throws Exception {
        home();
        homeActivity.onBackPressed(); // closes the login panel
        idle(1000);
        // Touching the yellow area with no user registered brings up the not-connected dialog. The
        // negative answer must return its message and leave the register panel showing. After
        // that, newUser() gives every later tap a user.
        touch(Color.YELLOW);
        assertEquals(homeActivity.getString(R.string.form_not_user_connected_message), answer(DialogInterface.BUTTON_NEGATIVE));
        idle(1000);
        assertTrue(home.isRegisterShowed());
        newUser();

        // The red area opens a separate screen whose fragment is a FileView, so it is checked
        // through screen() rather than as a main-activity tab.
        assertEquals(FileView.class, screen(openTab(Color.RED)).getClass());
        // colors and tabs are parallel arrays: GREEN at index 1 expects MedicationsView. Each of
        // the five tabs must also show the tab bar with its "Hoy" label.
        int[] colors = {Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};
        String[] tabs = {"TodayView", "MedicationsView", "PathologiesView", "ControlsView", "DoctorsView"};
        for (int i = 0; i < colors.length; i++) {
            LIMainActivity main = (LIMainActivity) openTab(colors[i]);
            assertEquals(tabs[i], main.getCurrentFragment().getClass().getSimpleName());
            assertTrue(shows(main.findViewById(R.id.li_tab_bar), "Hoy"));
        }
    }

    @Test
    public void infoPanelAndLinks() throws Exception {
        home();
        form(R.id.register_container).findViewById(R.id.terms).performClick();
        assertEquals(homeActivity.getString(R.string.terms_title), shadowOf(dialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each link is checked through started(), which pops one intent, so a click that starts
        // nothing leaves the next check reading null.
        form(R.id.access_container).findViewById(R.id.recovery_password).performClick();
        assertEquals("https://portal.example/lostpassword", started().getDataString());

        home.getView().findViewById(R.id.btn_info).performClick(); // closes the login panel, then opens the info one
        idle(2000);
        View info = home.getView().findViewById(R.id.info_view_container);
        assertTrue(info.isShown());
        info.findViewById(R.id.video_button).performClick();
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        info.findViewById(R.id.manual).performClick();
        assertTrue(started().getDataString().endsWith(".pdf"));
        info.findViewById(R.id.buzon).performClick();
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        info.findViewById(R.id.first_steps_button).performClick();
        // The first-steps button leaves the home activity, so the tutorial fragment is looked for
        // in the activity that next() follows it to.
        assertEquals(TutorialView.class, screen(next(homeActivity)).getClass());
    }

    @Test
    public void opensFromReminderAndPush() throws Exception {
        home();
        newUser();
        // The reminder intent goes to a new ExpertViewActivity. It must pass on to the main
        // activity with the today tab open and the intake extra still in that activity's intent.
        LIMainActivity main = (LIMainActivity) next(Robolectric.buildActivity(ExpertViewActivity.class, reminder()).setup().get());
        assertEquals("TodayView", main.getCurrentFragment().getClass().getSimpleName());
        assertTrue(main.getIntent().hasExtra("intake"));

        // A push is the same HomeView intent carrying the user and a tab name. The main activity
        // must open on the named tab rather than on the today tab.
        Intent push = LIViewManager.getView(homeActivity, "HomeView");
        push.putExtra("user", app().user);
        push.putExtra("tab", "ControlsView");
        main = (LIMainActivity) next(Robolectric.buildActivity(ExpertViewActivity.class, push).setup().get());
        assertEquals("ControlsView", main.getCurrentFragment().getClass().getSimpleName());
    }

    @Test
    public void alertBadgesCountMissedIntakesAndUnreadMessages() throws Exception {
        home();
        newUser();
        ExpertViewActivity activity = (ExpertViewActivity) homeActivity;
        Medication daily = new Medication(); // every day at 00:00, so already missed today
        daily.name = "Paracetamol";
        daily.user = app().user;
        daily.frequency.type = 1;
        daily.dateToStart = System.currentTimeMillis() - 86400000L;
        daily.hours = new ArrayList<>(List.of(new Hour(1, "00.00")));
        // Saved with MedicationManager directly instead of through the form.
        new MedicationManager(activity.getOpenHelper()).save(daily, null);
        Chat chat = new Chat();
        chat.peerId = 501;
        chat.name = "Dudas";
        // The chat is created through its API class and the backend then replies once, which gives
        // the single unread message that the message badge must count.
        backend.Backend.answer(send(new APIChat(), activity, activity.getOpenHelper(), chat).id, "Tome una cada 8 horas");

        idle(10000); // the badges are redrawn every 10 s
        View v = home.getView();
        until("the badges", () -> v.findViewById(R.id.alerts).isShown() && v.findViewById(R.id.message_alerts).isShown());
        assertEquals("1", ((TextView) v.findViewById(R.id.num_alerts)).getText().toString());
        assertEquals("1", ((TextView) v.findViewById(R.id.message_num_alerts)).getText().toString());
        int width = homeActivity.getWindow().getDecorView().getWidth();
        // Each badge's left edge must fall inside a window that has been laid out (width above
        // zero). A badge pushed past the right edge fails here.
        for (int badge : new int[]{R.id.alerts, R.id.message_alerts}) { // next to the date, inside the window
            int[] at = new int[2];
            v.findViewById(badge).getLocationInWindow(at);
            assertTrue("badge at " + at[0] + " of " + width, width > 0 && at[0] < width);
        }
    }

    @Test
    public void debugMenuDumpsTheDatabaseOnlyInDebugMode() throws Exception {
        home();
        homeActivity.invalidateOptionsMenu();
        idle(100);
        // The menu is rebuilt and the looper idled before each lookup, so the presence of the
        // refresh item reflects the debug flag at that moment.
        assertNull(shadowOf(homeActivity).getOptionsMenu().findItem(R.id.menu_refresh));
        Log.setDebugEnabled(true); // what LIApplication does with debugMode="true"
        try {
            homeActivity.invalidateOptionsMenu();
            idle(100);
            assertNotNull(shadowOf(homeActivity).getOptionsMenu().findItem(R.id.menu_refresh));
            shadowOf(homeActivity).clickMenuItem(R.id.menu_refresh);
            // Clicking the item must write a database dump under the ExpertOpenHelper tag,
            // recognised by the "[dumbDB]" marker in the captured log.
            assertTrue(ShadowLog.getLogsForTag("ExpertOpenHelper").stream().anyMatch(l -> l.msg.contains("[dumbDB]")));
        } finally {
            // Reset even when an assertion fails, because the flag is set through a static call
            // and would otherwise carry into later tests.
            Log.setDebugEnabled(false);
        }
    }

    @Test
    public void reminderForAUserNowOnAnotherDeviceAsksToLogIn() throws Exception {
        home();
        String nickname = newUser();
        // the same account recovered on another device
        HttpsURLConnection other = (HttpsURLConnection) new URL("https://api.app-backend.example/rest/0.2/sesion").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("{nickname:'" + nickname + "',password:'secret',device_id:'other',restore:true}").getBytes());
        // The body is written before getResponseCode(), which sends the request. A 200 confirms
        // the backend took the restore for device_id "other".
        assertEquals(200, other.getResponseCode());

        FragmentActivity opened = Robolectric.buildActivity(ExpertViewActivity.class, reminder()).setup().get();
        View shown = screen(opened).getView();
        // Opening from a reminder on this device must bring up the unknown-device dialog. until
        // polls for it instead of asserting at once.
        until("the unknown-device dialog", () -> dialog() != null && opened.getString(R.string.error_api_unknown_device_title)
                .equals(shadowOf(dialog()).getTitle().toString()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // disconnected here, the access form chosen (the resume's own session check may toggle the panel too)
        until("the access form", () -> app().user.id == 0 && shown.findViewById(R.id.access_container).getVisibility() == View.VISIBLE);
        // Nothing may be started: the user stays on this screen instead of being taken to the
        // reminder's tab.
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    /**
     * Builds a reminder-style HomeView intent carrying an intake whose medication belongs to the
     * current user, plus a Cron extra. The Parcelable cast selects the putExtra overload that
     * stores the Cron as a Parcelable.
     */
    private Intent reminder() {
        Intake intake = new Intake();
        intake.medication = new Medication();
        intake.medication.user = app().user;
        Intent reminder = LIViewManager.getView(homeActivity, "HomeView");
        reminder.putExtra("intake", intake);
        reminder.putExtra("cron", (Parcelable) new Cron(7));
        return reminder;
    }

    /**
     * Removes and returns the oldest intent homeActivity has started, or null when none is
     * waiting.
     */
    private Intent started() {
        return shadowOf(homeActivity).getNextStartedActivity();
    }
}
