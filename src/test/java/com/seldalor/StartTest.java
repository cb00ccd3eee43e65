package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.tutorial.TutorialView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: splash, push registration and tutorial on the first run, its access button to home;
 * home on a later run.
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
}
