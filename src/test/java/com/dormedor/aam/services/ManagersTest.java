package com.dormedor.aam.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.services.manager.LIFavoriteManager;
import com.dormedor.aam.services.manager.LIFileManager;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.services.manager.LIResourceManager.LIResourceCacheType;
import com.dormedor.aam.util.LIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void favoritesAreKeptAndGivenBack() {
		LIFeedItem item = new LIFeedItem();
		item.setGuid("guid-1");
		item.setTitle("Saved");
		LIFavoriteManager.addToFavorites(context, item);
		shadowOf(Looper.getMainLooper()).idle();
		LIResourceManager.clean();

		LIFeedItem saved = LIFavoriteManager.getFavoriteFeedItem(context, item);
		assertEquals("Saved", saved.getTitle());

		LIFavoriteManager.removeFavoriteFeedItem(context, item);
		LIResourceManager.clean();
		assertFalse(LIFavoriteManager.existsFavoriteFeedItem(context, item));
	}

	@Test
	public void filesAreKeptAndGivenBack() throws Exception {
		for (LIResourceCacheType type : new LIResourceCacheType[] { LIResourceCacheType.INTERNAL, LIResourceCacheType.EXTERNAL_CACHE }) {
			OutputStream out = LIFileManager.createOutputStream(context, "http://host/file.txt", type);
			out.write("content".getBytes("UTF-8"));
			out.close();
			assertEquals("content", LIUtils.readStream(LIFileManager.getData(context, "http://host/file.txt", type)));
		}
		assertTrue(LIFileManager.getAppFile(context, "http://host/file.txt", LIResourceCacheType.EXTERNAL_CACHE).exists());
	}
}
