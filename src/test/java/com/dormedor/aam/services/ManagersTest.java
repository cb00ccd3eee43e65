/*
 * Tests of the static managers on the default Robolectric application: a favourite feed item is
 * saved, read back and removed, a favourite's image is cached and deleted along with it, and files
 * written by URL are read back from internal storage and the external cache.
 */
package com.dormedor.aam.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.model.list.feed.LIFeedMediaGroup;
import com.dormedor.aam.services.manager.LIFavoriteManager;
import com.dormedor.aam.services.manager.LIFileManager;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.services.manager.LIResourceManager.LIResourceCacheType;
import com.dormedor.aam.util.LIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void favoritesAreKeptAndGivenBack() {
		LIFeedItem item = new LIFeedItem();
		item.setGuid("guid-1");
		item.setTitle("Saved");
		LIFavoriteManager.addToFavorites(context, item);
		// Idling lets work posted to the main looper finish before the favourite is read back.
		shadowOf(Looper.getMainLooper()).idle();
		LIResourceManager.clean();

		LIFeedItem saved = LIFavoriteManager.getFavoriteFeedItem(context, item);
		assertEquals("Saved", saved.getTitle());

		LIFavoriteManager.removeFavoriteFeedItem(context, item);
		LIResourceManager.clean();
		assertFalse(LIFavoriteManager.existsFavoriteFeedItem(context, item));
	}

	/** A favorite's image is cached with it and deleted with it. */
	@Test
	public void favoriteTakesItsCachedImageAway() throws Exception {
		// A local three-byte file; its file: URL serves as both the item image and the media
		// group's content, so the favourite's download stays local.
		File picture = File.createTempFile("picture", ".png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		String url = picture.toURI().toURL().toString();
		LIFeedItem item = new LIFeedItem();
		item.setGuid("guid-2");
		item.setImage(url);
		LIFeedMediaGroup group = new LIFeedMediaGroup();
		group.setContentMedium("image");
		group.setContentURL(url);
		item.getMediaGroups().add(group);
		LIFavoriteManager.addToFavorites(context, item);
		// Polls up to 500 times, idling and sleeping 10 ms, until the image is cached.
		for (int i = 0; i < 500 && !LIResourceManager.existFile(context, url); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(LIResourceManager.existFile(context, url));

		LIFavoriteManager.removeFavoriteFeedItem(context, item);
		// Checked at once without idling, so removing the favourite deletes the cached image
		// before it returns.
		assertFalse(LIResourceManager.existFile(context, url));
	}

	@Test
	public void filesAreKeptAndGivenBack() throws Exception {
		// The same URL is written and read back in each storage type.
		for (LIResourceCacheType type : new LIResourceCacheType[] { LIResourceCacheType.INTERNAL, LIResourceCacheType.EXTERNAL_CACHE }) {
			OutputStream out = LIFileManager.createOutputStream(context, "http://host/file.txt", type);
			out.write("content".getBytes("UTF-8"));
			out.close();
			assertEquals("content", LIUtils.readStream(LIFileManager.getData(context, "http://host/file.txt", type)));
		}
		// getAppFile maps the URL to a file in the external cache, which the write above created.
		assertTrue(LIFileManager.getAppFile(context, "http://host/file.txt", LIResourceCacheType.EXTERNAL_CACHE).exists());
	}
}
