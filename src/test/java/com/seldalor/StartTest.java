package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.tutorial.TutorialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: splash, push registration and tutorial on the first run, its access button to home;
 * home on a later run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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

    /** Runs the main looper until from starts an activity; starts the one its intent resolves to. */
    static FragmentActivity next(Activity from) throws Exception {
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
        FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
    }
}
