/*
 * Checks a composed view whose definition names two child views separated by "|" and gives a
 * composition style. Each child fragment should land in its own container, fragment_A and
 * fragment_B, inside a LinearLayout whose orientation follows the style.
 */
package com.dormedor.aam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.R;
import com.dormedor.aam.TestApplication;
import com.dormedor.aam.services.manager.LIViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ComposedViewTest {

	@Test
	public void composedViewShowsBothPanesInItsStyle() {
		TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
		// "Left|Right" puts Left in fragment_A and Right in fragment_B; "vertical" sets the
		// orientation.
		app.addView("Composed", LIComposedViewActivity.TYPE, "viewControllers", "Left|Right", "compositionStyle", "vertical");
		app.addView("Left", LIListViewActivity.TYPE);
		app.addView("Right", LIHTMLViewActivity.TYPE);

		LIViewActivity activity = Robolectric.buildActivity(LIViewActivity.class, LIViewManager.getView(app, "Composed")).setup().get();
		// Idling lets the child fragment transactions, posted to the main looper, commit.
		shadowOf(Looper.getMainLooper()).idle();

		FragmentManager fm = activity.getSupportFragmentManager();
		LIComposedViewActivity composed = (LIComposedViewActivity) fm.findFragmentById(R.id.parent_view);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) composed.getView().findViewById(R.id.fragment_A).getParent()).getOrientation());
		assertTrue(fm.findFragmentById(R.id.fragment_A) instanceof LIListViewActivity);
		assertTrue(fm.findFragmentById(R.id.fragment_B) instanceof LIHTMLViewActivity);
		// The right pane's view is attached directly inside the fragment_B container.
		assertEquals(composed.getView().findViewById(R.id.fragment_B), fm.findFragmentById(R.id.fragment_B).getView().getParent());
	}
}
