package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.model.APIError;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.tutorial.TutorialView;
import com.seldalor.util.BlockHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared support for the job tests: the backend stand-in, looper helpers, and the program's own path from
 * the splash to HomeView, a new user registered through its form, and a tab of the main activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int users;

    /** The activity that shows HomeView, once {@link #home()} ran. */
    protected FragmentActivity homeActivity;
    protected HomeView home;
    /** The controller of the activity that {@link #next} started last (to pause, resume, ...). */
    protected static ActivityController<? extends FragmentActivity> controller;

    private TimeZone zone;

    @Before
    public void startBackend() throws Exception {
        backend.Backend.start();
    }

    /**
     * Local time is set to about noon, so that the tests' hours (an hour ahead, a dose at 00:00 missed) and
     * today hold whenever they run; the PIN lock, one per process, forgets what an earlier test stored.
     */
    @Before
    public void noonAndNoLock() throws Exception {
        zone = TimeZone.getDefault();
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (720 - utcMinutes) * 60)));
        java.lang.reflect.Field instance = BlockHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Today at that local time. */
    protected static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static ExpertApplication app() {
        return (ExpertApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its delayed tasks) for ms milliseconds of its clock. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, letting background work (HTTP, database) go on, until done holds (at most 15 s). */
    protected static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle(100);
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Creates data on the backend through api and stores it here, as the app's forms do; returns what was saved. */
    @SuppressWarnings("unchecked")
    protected static <T> T send(APIBase<T> api, android.content.Context context, android.database.sqlite.SQLiteOpenHelper oh, T data)
            throws InterruptedException {
        AtomicReference<Object> saved = new AtomicReference<>();
        api.create(context, oh, data, new APIBase.APICreateCallbacks<T>() {
            public void dataSaved(T d) { saved.set(d); }
            public void dataError(APIError e) { saved.set(e); }
        });
        until("sent to the backend", () -> saved.get() != null);
        assertTrue("sent: " + saved.get(), !(saved.get() instanceof APIError));
        return (T) saved.get();
    }

    /** The dialog shown last while still showing, or null. */
    protected static AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Waits for a new alert dialog and clicks its button (BUTTON_POSITIVE / BUTTON_NEGATIVE); returns its message. */
    protected static String answer(int button) throws InterruptedException {
        until("a dialog", () -> dialog() != null);
        AlertDialog d = dialog();
        TextView message = d.findViewById(android.R.id.message);
        String text = message == null ? "" : message.getText().toString();
        d.getButton(button).performClick();
        idle(100);
        return text;
    }

    /** Starts the app from its splash; on a first run the tutorial's access button leads to HomeView. */
    protected HomeView home() throws Exception {
        homeActivity = next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        Fragment shown = screen(homeActivity);
        if (shown instanceof TutorialView) {
            shown.getView().findViewById(R.id.btn_create_user).performClick();
            homeActivity = next(homeActivity);
            shown = screen(homeActivity);
        }
        assertEquals(HomeView.class, shown.getClass());
        home = (HomeView) shown;
        idle(1500); // HomeView opens its login panel after a second when nobody is logged in
        return home;
    }

    /** The view of HomeView's login panel part with that id (register_container, access_container, ...). */
    protected View form(int id) {
        return home.getView().findViewById(R.id.login_view_container).findViewById(id);
    }

    protected static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Registers a fresh user named "Ana" through HomeView's open register form; ends with that user logged in. */
    protected String newUser() throws Exception {
        return newUser("Ana");
    }

    /** Fills HomeView's register form with a fresh nickname (returned) and sends it; ends with that user logged in. */
    protected String newUser(String name) throws Exception {
        String nickname = "user" + System.nanoTime() % 100000000 + "_" + ++users;
        View form = form(R.id.register_container);
        assertEquals("the register form is shown", View.VISIBLE, form.getVisibility());
        fillRegister(form, nickname, "secret");
        type(form, R.id.input_name, name);
        form.findViewById(R.id.btn_register).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // the e-mail is right
        declinePadlock();
        until("the registered user", () -> app().user.id > 0);
        until("the panel closed", () -> dialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE); // registered: check your e-mail
        assertEquals(nickname, app().user.userName);
        return nickname;
    }

    /** Answers "no, thanks" when the padlock question (asked while its status is LATER) shows. */
    protected static void declinePadlock() throws InterruptedException {
        AlertDialog d = dialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        if (message != null && message.getText().toString().equals(app().getString(R.string.block_dialog_sure_message))) {
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    protected static void fillRegister(View form, String nickname, String password) {
        type(form, R.id.input_user, nickname);
        type(form, R.id.input_password, password);
        type(form, R.id.input_email, nickname + "@mail.example");
        type(form, R.id.input_name, "Ana");
        type(form, R.id.input_surname, "Puig");
        ((CheckBox) form.findViewById(R.id.input_check)).setChecked(true);
    }

    /** Whether a shown TextView under view has text containing text. */
    protected static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Touches HomeView's menu where its colour map has that colour (Color.YELLOW: TodayView, ...); returns the main activity. */
    protected FragmentActivity openTab(int color) throws Exception {
        touch(color);
        FragmentActivity main = next(homeActivity);
        assertNotNull(main);
        return main;
    }

    /** Touches HomeView's menu, through its window, where its colour map has that colour. */
    protected void touch(int color) {
        View map = home.getView().findViewById(R.id.image_template);
        Bitmap bitmap = ((BitmapDrawable) map.getBackground()).getBitmap();
        int[] at = new int[2];
        map.getLocationInWindow(at);
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (bitmap.getPixel(x, y) == color) {
                    long t = SystemClock.uptimeMillis();
                    map.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
                    map.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
                    return;
                }
            }
        }
        throw new AssertionError("no such colour in the menu map");
    }

    /** Runs the main looper until from starts an activity; starts the one its intent resolves to. */
    protected static FragmentActivity next(Activity from) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) Thread.sleep(10);
        }
        assertNotNull("no activity started", intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(info.activityInfo.name);
        controller = Robolectric.buildActivity(type, intent).setup();
        FragmentActivity activity = (FragmentActivity) controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();

    /** Waits for from to open a screen (for a result, or not) and starts it; returns that screen's activity. */
    protected static FragmentActivity opened(Activity from) throws Exception {
        until("a screen opened", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent request = shadowOf(from).peekNextStartedActivity();
        FragmentActivity screen = next(from);
        requests.put(screen, request);
        return screen;
    }

    /** Hands the closed screen's result back to parent, as the system does. */
    protected static void back(Activity parent, FragmentActivity screen) {
        assertTrue("the screen closed", screen.isFinishing());
        shadowOf(parent).receiveResult(requests.get(screen).setComponent(null), // as recorded, before the start resolved it
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Connects to the health-data service through its login dialog with that CIP (upper case). */
    protected static void connectHealthData(android.app.Activity activity, String cip) throws Exception {
        java.util.concurrent.atomic.AtomicReference<Object> done = new java.util.concurrent.atomic.AtomicReference<>();
        es.in2.ticsalut.services.PSDService.login(activity, new es.in2.ticsalut.interfaces.PSDCallback() {
            public void success() { done.set(true); }
            public void error(es.in2.ticsalut.exceptions.PSDException e) { done.set(e); }
        });
        android.app.Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.accept).performClick();
        type(login.findViewById(R.id.dialogloginCip).getRootView(), R.id.dialogloginCip, cip);
        type(login.findViewById(R.id.dialogLogineToken).getRootView(), R.id.dialogLogineToken, "token");
        login.findViewById(R.id.dialogLoginButton).performClick();
        until("connected to health data", () -> done.get() != null);
        assertEquals(true, done.get());
    }

    /** Leaves the health-data service connected by a test (its login is kept across tests). */
    @After
    public void disconnectHealthData() throws Exception {
        if (!es.in2.ticsalut.services.PSDService.isLogged()) return;
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        es.in2.ticsalut.services.PSDService.logout(new es.in2.ticsalut.interfaces.PSDCallback() {
            public void success() { done.set(true); }
            public void error(es.in2.ticsalut.exceptions.PSDException e) { done.set(true); }
        });
        until("disconnected from health data", done::get);
    }

    protected static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
    }
}
