/*
 * Checks that opening and pausing a configured view through LIViewActivity reports start, one
 * tracking event and end, in that order, to the handler installed on the LIAnalyticsManager
 * singleton. The handler records each call as a string, and the whole list is compared at once.
 */
package com.dormedor.aam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.dormedor.aam.activity.LIViewActivity;
import com.dormedor.aam.analysis.ILIAnalyticsManager;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.manager.LIViewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AnalyticsManagerTest {

	private final List<String> events = new ArrayList<String>();

	@After
	public void removeHandler() {
		// The singleton outlives each test, so a leftover handler would receive events from later
		// tests.
		LIAnalyticsManager.getInstance().setAnalyticsHandler(null);
	}

	@Test
	public void viewLifecycleReachesTheHandler() {
		LIAnalyticsManager.getInstance().setAnalyticsHandler(new ILIAnalyticsManager() {
			public void startEvent(Context context) { events.add("start"); }
			public void endEvent(Context context) { events.add("end"); }
			public void trackEvent(Context context, String category, String action, String label, String value) {
				events.add("track " + category + "|" + action + "|" + label + "|" + value);
			}
		});
		// Resolves ProbeView from the test application's configuration; setClass then makes the
		// generic LIViewActivity host it.
		Intent intent = LIViewManager.getView(RuntimeEnvironment.getApplication(), "ProbeView");
		intent.setClass(RuntimeEnvironment.getApplication(), LIViewActivity.class);
		ActivityController<LIViewActivity> controller = Robolectric.buildActivity(LIViewActivity.class, intent).setup();
		controller.pause();

		// The track entry joins category, action, label and value with "|", so "null" shows that
		// the label arrived as null.
		assertEquals(List.of("start", "track Probe|Probe|null|ProbeView", "end"), events);
	}
}
