/*
 * Tests of list views. A vertical table built from items added straight to its definition shows
 * them in rows, and a click opens the detail view with the clicked position and the whole item
 * array. The detail's HTML must have all its placeholders filled. The sectioned adapter's
 * positions are checked with section headers hidden and shown.
 */
package com.dormedor.aam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.R;
import com.dormedor.aam.TestApplication;
import com.dormedor.aam.adapter.LIListAdapter;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.config.LIViewDefinition;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.services.manager.LIViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ListViewTest {

	/**
	 * Reads the text of the TextView with that id inside a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsConfiguredItemsAndOpensTheClickedOne() {
		TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
		// Items go straight into the definition's list, and the plain item and the feed item both
		// go into the same list.
		LIViewDefinition list = app.addView("Items", LIVerticalTableViewActivity.TYPE, "viewName", "Detail");
		LIListItem plain = new LIListItem();
		plain.setTitle("First");
		plain.setSubtitle("one");
		LIFeedItem feedItem = new LIFeedItem();
		feedItem.setTitle("Second");
		list.getListItems().add(plain);
		list.getListItems().add(feedItem);
		app.addView("Detail", LIListItemViewActivity.TYPE);

		LIViewActivity activity = Robolectric.buildActivity(LIViewActivity.class, LIViewManager.getView(app, "Items")).setup().get();
		LIListViewActivity fragment = (LIListViewActivity) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		ListView listView = fragment.getListView();

		assertEquals(2, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("First", text(row, R.id.list_item_title));
		assertEquals("one", text(row, R.id.list_item_subtitle));
		row = listView.getAdapter().getView(1, null, listView);
		assertEquals("Second", text(row, R.id.list_item_title));
		// The feed item has no subtitle, so the subtitle view is hidden (GONE) rather than left
		// empty.
		assertEquals(View.GONE, row.findViewById(R.id.list_item_subtitle).getVisibility());

		// The click at position 1 opens Detail with POSITION 1 and ITEMS holding every row's item
		// in order, so index 1 is the clicked "Second".
		listView.performItemClick(row, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("Detail", ((LIViewDefinition) opened.getSerializableExtra(LIFragment.VIEW_DEFINITION)).getName());
		assertEquals(1, opened.getIntExtra(LIFragment.POSITION, -1));
		assertEquals("Second", ((LIListItem[]) opened.getSerializableExtra(LIFragment.ITEMS))[1].getTitle());

		LIViewActivity detail = Robolectric.buildActivity(LIViewActivity.class, opened).setup().get();
		String html = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// The rendered HTML holds the title, leaves no "${" mark and, for an item without a link,
		// has no anchor tag.
		assertTrue(html, html.contains("Second") && !html.contains("${") && !html.contains("<a "));
	}

	@Test
	public void sectionHeadersTakePositionsOnlyWhenShown() {
		TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
		app.addView("Sections", LIListViewActivity.TYPE);
		LIViewActivity activity = Robolectric.buildActivity(LIViewActivity.class, LIViewManager.getView(app, "Sections")).setup().get();
		LIListViewActivity fragment = (LIListViewActivity) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		// Built by hand with two sections, A and B, each with one item, to test position mapping
		// apart from the view's own adapter.
		LISectionedAdapter sectioned = new LISectionedAdapter(fragment);
		LIListItem a = new LIListItem();
		LIListItem b = new LIListItem();
		for (String caption : new String[] { "A", "B" }) {
			LIListAdapter cells = new LIListAdapter(fragment, R.layout.li_list_item);
			cells.add(caption.equals("A") ? a : b);
			sectioned.addSection(caption, cells);
		}

		// Hidden headers map positions straight to items: 0 is a and 1 is b. Shown headers add a
		// row per section: 0 header A, 1 a, 2 header B, 3 b, and header rows are disabled.
		assertEquals(2, sectioned.getCount());
		assertSame(b, sectioned.getItem(1));
		sectioned.setShowSectionHeader(true);
		assertEquals(4, sectioned.getCount());
		assertSame(b, sectioned.getItem(3));
		assertFalse(sectioned.isEnabled(2));
		assertEquals("B", text(sectioned.getView(2, null, fragment.getListView()), R.id.list_item_header_title));
		// Looking a section up by caption and by index gives the same adapter.
		assertSame(sectioned.getLISection("B").getAdapter(), sectioned.getLISections().get(1).getAdapter());
	}
}
