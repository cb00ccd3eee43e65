/*
 * Downloads a batch of resources into the external cache off the main thread and reports the
 * outcome to one ILIDownloadProvider on the main thread. Each argument to execute must be a
 * Resource; images go through cacheImage and every other type through cacheFile, keyed by the URL
 * string. The batch succeeds only if every resource exists in the cache afterwards, and dataReady
 * then receives the same array that was passed in.
 */
package com.dormedor.aam.services.provider;

import android.content.Context;
import android.os.AsyncTask;

import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.services.manager.LIResourceManager.LIResourceCacheType;
import com.dormedor.aam.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads resources into the external cache in the background, with no UI, and reports to the
 * data handler on the main thread.
 */
public class LIDownloadNotUIProvider extends AsyncTask<Object, Void, Object[]> {

	private static final String TAG = LIDownloadNotUIProvider.class.getSimpleName();

	/** A resource to download: its URL and type. */
	public static class Resource {
		private final String url;
		private final LIResourceManager.LIResourceType type;

		public Resource(String url, LIResourceManager.LIResourceType type) {
			this.url = url;
			this.type = type;
		}
	}

	private final Context context;
	private ILIDownloadProvider dataHandler;

	public LIDownloadNotUIProvider(Context context) {
		// The application context is kept so the task holds no reference to an activity that may
		// be gone before it finishes.
		this.context = context.getApplicationContext();
	}

	public void setDataHandler(ILIDownloadProvider dataHandler) {
		this.dataHandler = dataHandler;
	}

	@Override
	protected Object[] doInBackground(Object... resources) {
		try {
			for (Object o : resources) {
				Resource resource = (Resource) o;
				URL url = new URL(resource.url);
				switch (resource.type) {
				case IMAGE:
					LIResourceManager.cacheImage(context, url, LIResourceCacheType.EXTERNAL_CACHE);
					break;
				default:
					LIResourceManager.cacheFile(context, url, resource.url, LIResourceCacheType.EXTERNAL_CACHE);
					break;
				}
				// Stops at the first resource missing after its cache call; resources cached
				// before it stay cached, but the whole batch reports dataError.
				if (!LIResourceManager.existFile(context, resource.url)) {
					return null;
				}
			}
			return resources;
		} catch (MalformedURLException e) {
			// One malformed URL anywhere in the batch fails the whole batch.
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object[] result) {
		// With no handler set, the outcome is dropped.
		if (dataHandler != null) {
			if (result != null) {
				dataHandler.dataReady(result);
			} else {
				dataHandler.dataError();
			}
		}
	}
}
