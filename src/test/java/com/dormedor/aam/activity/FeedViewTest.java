/*
 * Tests of the feed gallery, the feed item view and background downloads against a local HTTP
 * server started fresh for each test. /feed.xml serves the fixed RSS text below, and /error
 * answers 500 with no body. Downloads finish off the test thread and report through the main
 * looper, so tests wait with await, which idles the looper until a condition holds. Also covers
 * error dialogs, video caching and custom item placeholders.
 */
package com.dormedor.aam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.R;
import com.dormedor.aam.TestApplication;
import com.dormedor.aam.model.config.LIXMLNode;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.services.manager.LIResourceManager.LIResourceType;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.services.provider.ILIDownloadProvider;
import com.dormedor.aam.services.provider.LIDownloadNotUIProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FeedViewTest {

	/**
	 * Only the second item has a date and an image media entry, so the item view test can look for
	 * that image URL in the HTML.
	 */
	private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
			+ "<item><title>First title</title><guid>g1</guid><description>First body</description></item>"
			+ "<item><title>Second title</title><guid>g2</guid><description>Second body</description>"
			+ "<pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate>"
			+ "<media:content url=\"http://127.0.0.1/picture.png\" medium=\"image\"/></item>"
			+ "</channel></rss>";

	private HttpServer server;
	private final TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which tests read back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = RSS.getBytes("UTF-8");
			// The length sent is the byte count of the UTF-8 body, not the string length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/error", exchange -> {
			// A length of -1 means no body, and close ends the exchange.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops at once, so the next test binds a new server.
		server.stop(0);
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, about 10 s at
	 * most; on timeout it returns quietly and the next assertion fails instead.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private LIViewActivity open(Intent intent) {
		// setup drives the activity through create, start and resume, so its fragment is built
		// when this returns.
		return Robolectric.buildActivity(LIViewActivity.class, intent).setup().get();
	}

	@Test
	public void galleryShowsTheFeedAndItemViewShowsTheClickedItem() throws Exception {
		// The source points at the local feed, and viewName names the view opened when an item is
		// clicked.
		app.addView("Feed", LIFeedGalleryViewActivity.TYPE, "source",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml", "viewName", "FeedItem");
		app.addView("FeedItem", LIFeedItemViewActivity.TYPE);

		LIViewActivity activity = open(LIViewManager.getView(app, "Feed"));
		final LIFeedGalleryViewActivity gallery = (LIFeedGalleryViewActivity) activity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		await(() -> gallery.getAdapter().getCount() == 2);
		assertEquals("First title", gallery.getAdapter().getItem(0).getTitle());

		GridView grid = (GridView) gallery.getView().findViewById(R.id.gallery);
		// Position 1 selects the second feed item; the started intent is then opened as its own
		// activity.
		grid.performItemClick(null, 1, 1);
		LIViewActivity itemActivity = open(shadowOf(activity).getNextStartedActivity());
		LIFeedItemViewActivity item = (LIFeedItemViewActivity) itemActivity.getSupportFragmentManager().findFragmentById(R.id.parent_view);
		// The item view loads its HTML into the WebView with a base URL, and the shadow records
		// the last data passed.
		String html = shadowOf((WebView) item.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Second title") && html.contains("Second body") && html.contains("http://127.0.0.1/picture.png"));
	}

	@Test
	public void serverErrorAndUnreachableFeedShowTheirErrors() throws Exception {
		int port = server.getAddress().getPort();
		// A 500 response is expected to show the unknown error message.
		app.addView("Feed", LIFeedGalleryViewActivity.TYPE, "source", "http://127.0.0.1:" + port + "/error");
		open(LIViewManager.getView(app, "Feed"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.error_unknow_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Reset so the next await waits for a new dialog rather than finding the previous one.
		ShadowAlertDialog.reset();
		// With the server stopped, the same port refuses connections, which is expected to show
		// the connection error message instead.
		server.stop(0);
		// addView puts into a map keyed by name, so this replaces the earlier "Feed" definition.
		app.addView("Feed", LIFeedGalleryViewActivity.TYPE, "source", "http://127.0.0.1:" + port + "/feed.xml");

		open(LIViewManager.getView(app, "Feed"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_connection_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void downloadsThatFailAreAnError() throws Exception {
		List<String> outcome = new ArrayList<>();
		LIDownloadNotUIProvider download = new LIDownloadNotUIProvider(app);
		download.setDataHandler(new ILIDownloadProvider() {
			public void dataReady(Object... data) { outcome.add("ready"); }
			public void dataError() { outcome.add("error"); }
		});
		// Both resources fail, one with a 500 and one refused on port 1, yet the handler receives
		// one dataError in total, not one per resource.
		download.execute(new LIDownloadNotUIProvider.Resource("http://127.0.0.1:" + server.getAddress().getPort() + "/error", LIResourceType.IMAGE),
				new LIDownloadNotUIProvider.Resource("http://127.0.0.1:1/refused.png", LIResourceType.IMAGE));
		await(() -> !outcome.isEmpty());
		assertEquals("[error]", outcome.toString());
	}

	@Test
	public void downloadedVideosAreCached() throws Exception {
		List<String> outcome = new ArrayList<>();
		LIDownloadNotUIProvider download = new LIDownloadNotUIProvider(app);
		download.setDataHandler(new ILIDownloadProvider() {
			public void dataReady(Object... data) { outcome.add("ready"); }
			public void dataError() { outcome.add("error"); }
		});
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
		// Fetched as VIDEO, the body is expected to be stored so that getContentFile returns
		// exactly the served text.
		download.execute(new LIDownloadNotUIProvider.Resource(url, LIResourceType.VIDEO));
		await(() -> !outcome.isEmpty());
		assertEquals("[ready]", outcome.toString());
		assertEquals(RSS, LIResourceManager.getContentFile(app, url));
	}

	@Test
	public void customItemMarksTakeTheirOwnFields() {
		// Each ${CUSTOM_ITEM:(name)} mark takes the text of the child node with that name; colour
		// has no child, so it becomes empty, giving "$5 / L / ".
		LIXMLNode customItem = new LIXMLNode("customitem", null);
		customItem.addChild(new LIXMLNode("price", "$5"));
		customItem.addChild(new LIXMLNode("size", "L"));
		LIFeedItem item = new LIFeedItem();
		item.setCustomItem(customItem);
		String html = new LIFeedItemViewActivity().replaceCustomItem("${CUSTOM_ITEM:(price)} / ${CUSTOM_ITEM:(size)} / ${CUSTOM_ITEM:(colour)}", item);
		assertEquals("$5 / L / ", html);
	}
}
