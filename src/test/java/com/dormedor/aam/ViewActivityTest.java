/*
 * Tests of the per-view host activity: resolving a view name to an intent, building the configured
 * fragment with arguments and attributes, opening further views from a fragment, passing results
 * back to the host, and showing and hiding the loader. Most tests go through open, which sends the
 * manager's intent to ResultActivity so that a result it receives can be inspected afterwards.
 */
package com.dormedor.aam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.activity.LIMainActivity;
import com.dormedor.aam.activity.LIViewActivity;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ViewActivityTest {

	/** A host that keeps the last result it received. */
	public static class ResultActivity extends LIViewActivity {
		/**
		 * Both fields stay 0 and null until a result arrives.
		 */
		int requestCode;
		Intent data;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Super runs first so the base activity still handles the result before it is
			// recorded.
			super.onActivityResult(requestCode, resultCode, data);
			this.requestCode = requestCode;
			this.data = data;
		}
	}

	private ResultActivity open(String viewName) {
		Intent intent = LIViewManager.getView(RuntimeEnvironment.getApplication(), viewName);
		// The returned intent names its activity only by action; setClass targets the test
		// subclass and keeps the intent's extras.
		intent.setClass(RuntimeEnvironment.getApplication(), ResultActivity.class);
		// Extra that the test expects to find in the fragment's arguments.
		intent.putExtra("user", "42");
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	@Test
	public void viewActivityShowsTheConfiguredFragment() {
		Intent intent = LIViewManager.getView(RuntimeEnvironment.getApplication(), "ProbeView");
		// The action carries the activity class name, and the category comes from the view's
		// definition; an unknown name gives null instead of an intent.
		assertEquals(LIViewActivity.class.getName(), intent.getAction());
		assertTrue(intent.hasCategory("com.seldalor.category.portrait"));
		assertNull(LIViewManager.getView(RuntimeEnvironment.getApplication(), "Missing"));

		ResultActivity activity = open("ProbeView");
		ProbeView view = (ProbeView) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		// Setup runs exactly these three hooks in this order, and loadContent is not among them.
		assertEquals(Arrays.asList("handleArguments", "getViewLayout", "initCommonViews"), view.hooks);
		assertEquals("ProbeView", view.getViewDefinition().getName());
		assertEquals("42", view.getArguments().getString("user"));
		assertEquals("android", view.getLabel());
		assertTrue(view.isFlag());
		assertEquals(3, view.getSize());
		assertNotNull(activity.getRootLayout().findViewById(R.id.message));
	}

	@Test
	public void fragmentOpensViewsAndResultsReachTheHost() {
		ResultActivity activity = open("ProbeView");
		LIFragment view = (LIFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		ShadowActivity shadow = shadowOf(activity);

		// The started intent has OtherView's landscape category and carries its definition as a
		// serializable extra.
		view.openViewActivity("OtherView");
		Intent started = shadow.getNextStartedActivity();
		assertTrue(started.hasCategory("com.seldalor.category.landscape"));
		assertEquals("OtherView", ((LIViewDefinition) started.getSerializableExtra(LIFragment.VIEW_DEFINITION)).getName());

		view.openViewActivityForResult("OtherView", 1001);
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		assertEquals(1001, forResult.requestCode);
		// The result is delivered to the host's onActivityResult with the same request code 1001
		// and its data intact.
		shadow.receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("photoFile", "p.jpg"));
		assertEquals(1001, activity.requestCode);
		assertEquals("p.jpg", activity.data.getStringExtra("photoFile"));

		Intent main = LIViewManager.getMainActivityView(activity);
		assertEquals(LIMainActivity.class.getName(), main.getAction());
		// The main activity intent carries no view definition extra.
		assertFalse(main.hasExtra(LIFragment.VIEW_DEFINITION));
	}

	@Test
	public void viewsThatAreNotConfiguredAreNotOpened() {
		ResultActivity activity = open("ProbeView");
		LIFragment view = (LIFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		// The activity and the fragment both ignore a name that is not configured: no activity is
		// started and nothing is thrown.
		activity.openViewActivity("Missing", null, null, null, 0);
		view.openViewActivity("Missing");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loaderShowsAndHides() {
		ResultActivity activity = open("ProbeView");
		ProbeView view = (ProbeView) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		// The loader dialog is found by this tag: the fixed prefix followed by the fragment's id.
		String tag = "dialog_ProbeView" + view.getId();

		view.preLoadContent();
		// Idling lets the dialog's fragment transaction, posted to the main looper, commit before
		// the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		LIDialogFragment loader = (LIDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(loader.getDialog().isShowing());

		view.postLoadContent();
		shadowOf(Looper.getMainLooper()).idle();
		// After postLoadContent and another idle, no fragment with that tag is left.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
	}
}
