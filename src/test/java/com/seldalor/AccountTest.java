/*
 * Drives HomeView's account flows end to end through the AppTest harness: registering,
 * disconnecting and logging back in, session checks at start and on resume, recovery on a new
 * device, editing and deleting the account, and switching between logged users. Tests act on the
 * shown forms, then wait with until for the backend reply to change app().user, the stored active
 * user or the dialogs. activeUser reads the stored row through UserManager on the activity's open
 * helper, and setDevice changes ANDROID_ID so the backend sees another device.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.ixvario.commons.db.DBManager;
import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.APIPathology;
import com.seldalor.api.model.APIError;
import com.seldalor.db.UserManager;
import com.seldalor.fragment.HomeView;
import com.seldalor.model.Doctor;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The account jobs of HomeView: register, log in, session checks, recovery, edit, delete, disconnect, switch. */
public class AccountTest extends AppTest {

    /** Job 6: the register form creates the user, opens its session and makes it the active user; a bad form sends nothing. */
    @Test
    public void registerCreatesTheActiveUser() throws Exception {
        home();
        View form = form(R.id.register_container);
        // A blank nickname and the malformed email no-mail fail the form checks: no dialog opens,
        // each hint names its problem and the password field is cleared.
        fillRegister(form, "", "secret");
        type(form, R.id.input_email, "no-mail");
        form.findViewById(R.id.btn_register).performClick();
        idle(100);
        assertNull("nothing is sent", dialog());
        assertEquals(app().getString(R.string.form_usuario_required_label), hint(form, R.id.input_user));
        assertEquals(app().getString(R.string.form_email_not_valid), hint(form, R.id.input_email));
        assertEquals("", text(form, R.id.input_password));

        // The name Berta shows in the title bar, and the stored active row carries the same id as
        // app().user and the nickname newUser returned.
        String nickname = newUser("Berta");
        assertEquals("Berta", text(home.getView(), R.id.title_view_bar));
        assertNotNull("session cookie", app().getCookieStore());
        User stored = activeUser();
        assertEquals(app().user.id, stored.id);
        assertEquals(nickname, stored.userName);
    }

    /** Jobs 11 and 7: disconnecting forgets the user here only; logging in again restores its data from the backend. */
    @Test
    public void disconnectThenLogInRestoresTheData() throws Exception {
        home();
        String nickname = newUser();
        long id = app().user.id;
        sendPathology("Asma");

        // Disconnecting clears app().user, the stored active user and the title, while the account
        // stays on the backend for a later login.
        disconnect();
        assertEquals(0, app().user.id);
        assertNull("no local user", activeUser());
        assertEquals("", text(home.getView(), R.id.title_view_bar));

        // A wrong password leaves the user logged out and shows the backend's message.
        assertEquals("Usuario o contraseña incorrectos.", logIn(nickname, "wrong"));
        assertEquals(0, app().user.id);

        assertNull(logIn(nickname, "secret"));
        assertEquals(id, app().user.id);
        // The title shows Ana, the name newUser() gave this account, so the profile came back from
        // the backend.
        assertEquals("Ana", text(home.getView(), R.id.title_view_bar));
        FragmentActivity tab = openTab(Color.BLUE);
        // The pathology sent before disconnecting appears upper-cased in the blue tab's list once
        // the restore ends.
        until("restored and listed", () -> shows(screen(tab).getView(), "ASMA"));
    }

    /** Job 7: a doctor restored with its visit in the calendar keeps the event, so deleting the doctor removes it. */
    @Test
    public void restoredDoctorKeepsItsCalendarEvent() throws Exception {
        home();
        String nickname = newUser();
        // The shadow resolver answers the calendar lookup with one calendar of id 3 and records
        // every deleted URI.
        ShadowContentResolver calendar = shadowOf(app().getContentResolver());
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][] {{3L}});
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        Doctor doctor = new Doctor();
        doctor.name = "Laura Vidal";
        doctor.user = app().user;
        doctor.date = at(19, 0);
        doctor.calendar = true;
        send(new APIDoctor(), homeActivity, helper(), doctor);

        disconnect();
        assertNull(logIn(nickname, "secret"));
        // Deletions so far; exactly one more after deleting the doctor shows the restored doctor
        // still pointed at its event.
        int deleted = calendar.getDeletedUris().size();
        AtomicReference<Object> done = new AtomicReference<>();
        // Both callbacks set done, so until stops on success and on an APIError alike.
        new APIDoctor().delete(homeActivity, helper(), doctor, new APIBase.APIDeleteCallbacks<Doctor>() {
            public void dataDeleted(Doctor d) { done.set(d); }
            public void dataError(APIError e) { done.set(e); }
        });
        until("the doctor deleted", () -> done.get() != null);
        assertEquals("its event removed", deleted + 1, calendar.getDeletedUris().size());
    }

    /** Jobs 1 and 15: the start and each resume check the session; an unknown device (409) drops the local user. */
    @Test
    public void sessionIsCheckedAtStartAndOnResume() throws Exception {
        home();
        newUser();
        long id = app().user.id;
        // Blanks the in-memory user so only the start-up session check can bring it back.
        app().user = new User();
        restart();
        assertEquals("restored at start", id, app().user.id);
        assertEquals("Ana", text(home.getView(), R.id.title_view_bar));

        // the account now answers for another device only (409)
        setDevice("another-device");
        restart();
        assertEquals(0, app().user.id);
        assertNull(activeUser());

        idle(1000);
        newUser();
        setDevice("third-device");
        // Pausing and resuming the same activity triggers the resume check, which now runs as a
        // third device.
        controller.pause().resume();
        until("the user dropped", () -> app().user.id == 0 && form(R.id.access_container).isShown());
        assertNull(activeUser());
    }

    private void restart() throws Exception {
        // A fresh splash activity runs the start-up session check; homeActivity and home are
        // replaced, so later lookups hit the new views.
        homeActivity = next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        home = (HomeView) screen(homeActivity);
    }

    private static void setDevice(String id) {
        // Written through the shadow content resolver, so later reads of ANDROID_ID return the new
        // id.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Job 8: a 409 at login offers recovery on this device, which logs in and restores. */
    @Test
    public void logInOnANewDeviceRecoversTheAccount() throws Exception {
        home();
        String nickname = newUser();
        long id = app().user.id;
        sendPathology("Gota");
        disconnect();
        setDevice("new-device");
        View access = form(R.id.access_container);
        type(access, R.id.input_user, nickname);
        type(access, R.id.input_password, "secret");
        access.findViewById(R.id.btn_access).performClick();
        // The login answer is a dialog offering recovery; accepting it returns its message.
        assertEquals(app().getString(R.string.login_recovery_key_message), answer(DialogInterface.BUTTON_POSITIVE));
        // Each poll first declines any padlock prompt, then checks that the old id is back.
        until("recovered", () -> { declinePadlockNow(); return app().user.id == id; });
        assertEquals(id, activeUser().id);
        FragmentActivity tab = openTab(Color.BLUE);
        until("restored and listed", () -> shows(screen(tab).getView(), "GOTA"));
    }

    /** Job 9: the data form saves the edited account on the backend and here; the backend's refusal is shown. */
    @Test
    public void editAccountData() throws Exception {
        home();
        String taken = newUser();
        // btn_config opens the data panel, prefilled with the account's nickname.
        home.getView().findViewById(R.id.btn_config).performClick();
        idle(1000);
        View data = form(R.id.datos_content_container);
        assertEquals(taken, text(data, R.id.input_user));
        type(data, R.id.input_name, "Carla");
        data.findViewById(R.id.btn_save).performClick();
        // The saved name replaces the title, and the stored user row carries it too.
        until("saved", () -> "Carla".equals(text(home.getView(), R.id.title_view_bar)));
        assertEquals("Carla", activeUser().name);

        // another account may not take that nickname
        disconnect();
        // add_account on the access form starts registering a second account.
        form(R.id.access_container).findViewById(R.id.add_account).performClick();
        idle(1000);
        newUser();
        home.getView().findViewById(R.id.btn_config).performClick();
        idle(1000);
        // The data panel view found before is reused, now filled with the second account; the
        // first account's nickname is typed in.
        type(data, R.id.input_user, taken);
        data.findViewById(R.id.btn_save).performClick();
        until("refused", () -> dialog() != null);
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("ya existe"));
    }

    /** Job 10: deleting the account removes it from the backend and from this device. */
    @Test
    public void deleteAccount() throws Exception {
        home();
        String nickname = newUser();
        home.getView().findViewById(R.id.btn_config).performClick();
        idle(1000);
        // form_bottom starts the deletion; the first positive answer confirms it, and a second
        // dialog comes once the user is gone.
        form(R.id.datos_content_container).findViewById(R.id.form_bottom).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        until("deleted", () -> app().user.id == 0 && dialog() != null);
        assertEquals(app().getString(R.string.baja_usuario_confirm_message), answer(DialogInterface.BUTTON_POSITIVE));
        assertNull(activeUser());
        assertTrue(form(R.id.access_container).isShown());
        // The account is gone from the backend, so its old credentials are refused.
        assertEquals("Usuario o contraseña incorrectos.", logIn(nickname, "secret"));
    }

    /** Job 13: the title's list of logged users switches the active user, and offers a new one. */
    @Test
    public void switchBetweenLoggedUsers() throws Exception {
        home();
        newUser("Dani");
        long first = app().user.id;
        ViewGroup list = home.getView().findViewById(R.id.user_selector);
        home.getView().findViewById(R.id.title_view_bar).performClick();
        assertTrue(list.isShown());
        // The last entry of the selector is the one that creates a new user.
        TextView create = (TextView) list.getChildAt(list.getChildCount() - 1);
        create.performClick();
        idle(1000);
        newUser("Eva");
        long second = app().user.id;
        assertFalse(first == second);

        home.getView().findViewById(R.id.title_view_bar).performClick();
        // Two users plus the create entry make three; Eva heads the list.
        until("both listed", () -> list.getChildCount() == 3);
        assertEquals("Eva", ((TextView) list.getChildAt(0)).getText().toString());
        // Clicks the entry whose text is Dani, wherever it sits.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals("Dani")) list.getChildAt(i).performClick();
        }
        until("switched", () -> app().user.id == first);
        assertEquals("Dani", text(home.getView(), R.id.title_view_bar));
        assertEquals(first, activeUser().id);
        // Choosing a user closes the list.
        assertFalse(list.isShown());

        // once Dani disconnects and back closes the access form, the menu offers the users still logged in
        disconnect();
        homeActivity.onBackPressed();
        idle(1000);
        touch(Color.RED);
        until("listed", list::isShown);
        // With Dani disconnected, Eva heads the list and can be chosen again.
        assertEquals("Eva", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        until("switched", () -> app().user.id == second);
        assertEquals("Eva", text(home.getView(), R.id.title_view_bar));
    }

    // ---- helpers

    private android.database.sqlite.SQLiteOpenHelper helper() {
        // The activity's open helper, so stored-user reads and API calls share its database.
        return ((ExpertViewActivity) homeActivity).getOpenHelper();
    }

    /**
     * The find is asynchronous; a null user is stored as none so until can tell no user from no
     * answer yet.
     */
    private User activeUser() throws InterruptedException {
        AtomicReference<Object> found = new AtomicReference<>();
        new UserManager(helper()).findActiveUser(new DBManager.DBFindCallbacks<User>() {
            public void dataFound(User u) { found.set(u == null ? "none" : u); }
        });
        until("the active user read", () -> found.get() != null);
        return found.get() instanceof User ? (User) found.get() : null;
    }

    /** Sends a pathology of the active user to the backend, as PathologiesView does. */
    private void sendPathology(String name) throws InterruptedException {
        Pathology pathology = new Pathology();
        pathology.name = name;
        pathology.user = app().user;
        send(new APIPathology(), homeActivity, helper(), pathology);
    }

    /** Disconnects from the open data panel (btn_config), local only. */
    private void disconnect() throws Exception {
        home.getView().findViewById(R.id.btn_config).performClick();
        idle(1000);
        form(R.id.datos_content_container).findViewById(R.id.btn_disconnect).performClick();
        // Waits until the user id is 0 and the access form is shown.
        until("disconnected", () -> app().user.id == 0 && form(R.id.access_container).isShown());
    }

    /** Logs in through the access form; returns the error dialog's message, or null once logged in. */
    private String logIn(String nickname, String password) throws Exception {
        View access = form(R.id.access_container);
        type(access, R.id.input_user, nickname);
        type(access, R.id.input_password, password);
        access.findViewById(R.id.btn_access).performClick();
        // Each poll first declines any padlock prompt, then stops on a logged-in user or on a
        // dialog.
        until("an answer", () -> { declinePadlockNow(); return app().user.id > 0 || dialog() != null; });
        // A positive id means logged in; otherwise the dialog's positive button is pressed and its
        // message returned.
        return app().user.id > 0 ? null : answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Lets until's lambdas decline the padlock without a checked exception; an interrupt becomes a
     * test failure.
     */
    private static void declinePadlockNow() {
        try {
            declinePadlock();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String hint(View root, int id) {
        // String.valueOf turns a null hint into the text null instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getHint());
    }
}
