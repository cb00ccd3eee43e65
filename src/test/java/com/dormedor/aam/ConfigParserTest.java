/*
 * Checks how the application's configuration is parsed. On a phone it covers view names in a fixed
 * order with their attributes and list items, tabs, defaults and the splash time. Under the xlarge
 * qualifier it checks that tablet variants replace the phone values, and with a plain
 * LIApplication it checks the configuration shipped in the app's assets. Each test reads the
 * configuration from the application Robolectric builds, so the @Config qualifier and application
 * decide what is parsed.
 */
package com.dormedor.aam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.model.config.LIConfig;
import com.dormedor.aam.model.config.LITabDefinition;
import com.dormedor.aam.model.config.LIViewDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ConfigParserTest {

	@Test
	public void parsesViewsTabsAndAttributesOnPhone() {
		LIConfig config = ((LIApplication) RuntimeEnvironment.getApplication()).getConfig();
		// Copying both sides into ArrayList compares the order of the keys, not only the set of
		// names.
		assertEquals(new ArrayList<String>(List.of("ProbeView", "OtherView", "TabletHome")),
				new ArrayList<String>(config.getViewDefinitions().keySet()));
		assertEquals("portrait", config.getDefaultViewDefinition().getAttribute("screenOrientation"));
		assertEquals("Search", config.getSearchViewDefinition().getName());
		assertEquals("1500", config.getSplashTime());
		// The no-argument getMainView returns null here; the tablet test checks the context
		// overload instead.
		assertNull(config.getMainView());

		LIViewDefinition probe = config.getViewDefinition("ProbeView");
		assertEquals(".ProbeView", probe.getType());
		assertEquals("android", probe.getAttribute("label"));
		// This is the phone value; tabletVariantsWinOnTablets expects 9 for the same attribute on
		// xlarge screens.
		assertEquals("3", probe.getAttribute("size"));
		LIViewDefinition other = config.getViewDefinition("OtherView");
		assertEquals(2, other.getListItems().size());
		assertEquals("First", other.getListItems().get(0).getTitle());
		assertEquals("a.png", other.getListItems().get(0).getImage());
		assertEquals("2", other.getListItems().get(1).getAttribute("id"));

		List<LITabDefinition> tabs = config.getTabDefinitions();
		assertEquals(2, tabs.size());
		assertEquals("ProbeView", tabs.get(0).getViewName());
		// On xlarge screens the same tab's title is plain "Two".
		assertEquals("Two (phone)", tabs.get(1).getTitle());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletVariantsWinOnTablets() {
		LIConfig config = ((LIApplication) RuntimeEnvironment.getApplication()).getConfig();
		assertEquals("9", config.getViewDefinition("ProbeView").getAttribute("size"));
		assertEquals("Two", config.getTabDefinitions().get(1).getTitle());
		assertEquals("TabletHome", config.getMainView(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(application = LIApplication.class)
	public void applicationLoadsTheAppConfigFromAssets() {
		LIApplication app = (LIApplication) RuntimeEnvironment.getApplication();
		// The shipped configuration declares 22 views; adding or removing one means updating this
		// count.
		assertEquals(22, app.getConfig().getViewDefinitions().size());
		assertEquals("com.seldalor.activity.ExpertMainActivity", app.getConfig().getActivityMainViewClass());
		assertNull(app.getConfig().getMainView());
		// Each tab's view name must resolve to a view definition that carries the same name.
		for (LITabDefinition tab : app.getConfig().getTabDefinitions()) {
			assertEquals(tab.getViewName(), app.getConfig().getViewDefinition(tab.getViewName()).getName());
		}
		// ChatsView's viewName attribute must name a defined view, here ChatDetailView.
		assertEquals("ChatDetailView", app.getConfig().getViewDefinition(
				app.getConfig().getViewDefinition("ChatsView").getAttribute("viewName")).getName());
	}
}
