/*
 * Robolectric tests for the tabbed main activity and the splash screen, both run on
 * TestApplication's config. The first test opens the main activity on a named tab with an extra,
 * switches tabs through the tab bar and checks how back presses are counted. The second advances
 * the main looper's clock in two steps to bound the splash delay before the main activity starts.
 */
package com.dormedor.aam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.activity.LIMainActivity;
import com.dormedor.aam.activity.LISplashActivity;
import com.dormedor.aam.services.manager.LIViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MainActivityTest {

	@Test
	public void tabsSwitchFragmentsAndBackNeedsTwoPresses() {
		Intent intent = LIViewManager.getMainActivityView(RuntimeEnvironment.getApplication());
		// The manager's intent names its target only by action, so the class is set here for
		// Robolectric to build the activity from it.
		intent.setClass(RuntimeEnvironment.getApplication(), LIMainActivity.class);
		// "tab" picks the starting view by name, and "intake" is expected to arrive unchanged in
		// that fragment's arguments.
		intent.putExtra("tab", "OtherView").putExtra("intake", "7");
		LIMainActivity activity = Robolectric.buildActivity(LIMainActivity.class, intent).setup().get();

		LIFragment current = (LIFragment) activity.getCurrentFragment();
		assertEquals("OtherView", current.getViewDefinition().getName());
		assertEquals("Two (phone)", current.getParentTabLabel());
		assertEquals("7", current.getArguments().getString("intake"));

		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.li_tab_bar);
		// The test config defines two tabs, and the first one shows ProbeView.
		assertEquals(2, bar.getChildCount());
		bar.getChildAt(0).performClick();
		assertEquals("ProbeView", ((LIFragment) activity.getCurrentFragment()).getViewDefinition().getName());
		// A tab switch detaches the previous fragment instead of removing it.
		assertTrue(current.isDetached());

		// After one tab switch the first back press only goes back a step, and the second one
		// finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void splashWaitsItsTimeThenStartsTheMainActivity() {
		LISplashActivity splash = Robolectric.buildActivity(LISplashActivity.class).setup().get();
		// After 1400 ms nothing has started, and after 1600 ms in total the main activity has, so
		// the splash delay lies between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LIMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getAction());
		assertTrue(splash.isFinishing());
	}
}
