package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.tutorial.TutorialView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: splash, push registration and tutorial on the first run, its access button to home;
 * home on a later run; the way in by touch on a phone.
 */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTutorialThenHome() throws Exception {
        FragmentActivity tutorial = next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        Fragment shown = screen(tutorial);
        assertEquals(TutorialView.class, shown.getClass());
        ExpertApplication app = (ExpertApplication) RuntimeEnvironment.getApplication();
        assertFalse("push registration id stored", app.getRegistrationId().isEmpty());

        shown.getView().findViewById(R.id.btn_create_user).performClick();
        assertEquals(HomeView.class, screen(next(tutorial)).getClass());
        assertFalse(app.isFirstTime(tutorial));

        // a later start, with no stored user, goes straight home
        assertEquals(HomeView.class, screen(next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get())).getClass());
    }

    /**
     * On a phone of 360 x 740 dp, drawn natively, from the start by touch: the tutorial, home's register form, the
     * menu's tabs and each tab's add form. On each screen every shown control and text has a size and is on the
     * screen (scrolled to where it lies in a scroll view), and each control takes a touch.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp")
    public void phoneScreensAreReachedByTouch() throws Exception {
        homeActivity = next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        View tutorial = usable(screen(homeActivity).getView());
        tap(tutorial.findViewById(R.id.button));
        for (int slide = 1; slide < 6; slide++) tap(usable(tutorial).findViewById(R.id.bt_forward));
        tap(usable(tutorial).findViewById(R.id.btn_create_user));
        homeActivity = next(homeActivity);
        home = (HomeView) screen(homeActivity);
        idle(1500); // the register form opens
        View form = usable(form(R.id.register_container));
        fillRegister(form, "walker" + System.nanoTime() % 100000, "secret");
        tap(form.findViewById(R.id.btn_register));
        tap(usable(dialog().getButton(DialogInterface.BUTTON_POSITIVE)));
        declinePadlock();
        until("the registered user", () -> app().user.id > 0);
        until("the panel closed", () -> dialog() != null);
        tap(usable(dialog().getButton(DialogInterface.BUTTON_POSITIVE)));

        for (int color : new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE}) {
            usable(home.getView());
            FragmentActivity tab = openTab(color);
            idle(1000);
            View add = usable(tab.getWindow().getDecorView()).findViewById(R.id.btn_add);
            if (add != null && add.isShown()) {
                tap(add);
                usable(opened(tab).getWindow().getDecorView());
            }
        }
    }

    /** Checks every shown control (clickable, or a text) under view: a size, on the screen, and a touch reaches it. */
    private static View usable(View view) {
        if (!view.isShown()) return view;
        boolean text = view instanceof TextView && ((TextView) view).length() > 0;
        boolean control = view.isClickable() && view.isEnabled() && !(view instanceof AdapterView); // a list: its rows
        if (control || text) {
            Rect shown = onScreen(view);
            if (control) {
                View root = view.getRootView();
                root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY()));
                idle(200);
                boolean pressed = view.isPressed();
                root.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, shown.centerX(), shown.centerY()));
                assertTrue(name(view) + " takes a touch", pressed);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) usable(child); // a pager's page in sight
            }
        }
        return view;
    }

    /** Scrolls view into sight and returns its part on the screen; fails where it has no size or is off the screen. */
    private static Rect onScreen(View view) {
        assertTrue(name(view) + " has a size", view.getWidth() > 0 && view.getHeight() > 0);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        View root = view.getRootView();
        assertTrue(name(view) + " is on the screen", view.getGlobalVisibleRect(shown)
                && shown.intersect(0, 0, root.getWidth(), root.getHeight()));
        return shown;
    }

    /** Touches view in its middle, through its window. */
    private static void tap(View view) {
        Rect shown = onScreen(view);
        View root = view.getRootView();
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY()));
        idle(200);
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, shown.centerX(), shown.centerY()));
        idle(500);
    }

    private static MotionEvent event(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static String name(View view) {
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        return view instanceof TextView ? id + " \"" + ((TextView) view).getText() + "\"" : id;
    }

}
