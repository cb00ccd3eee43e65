/*
 * Puts a two-level cache in front of the DataLoader background load, keyed by getDataId(). When
 * the loader starts, it opens the DataCache and uses a fresh memory-cache hit as the current data.
 * In the background it tries the disk cache before getData() runs, and afterwards it stores every
 * non-null result. Freshness is checked on each read by isDataCacheExpired, which uses the
 * DataCacheExpired callback if one is set and handleDataCacheExpired otherwise. Disk-cache setup
 * and maintenance are queued through CacheAsyncTask, whose callbacks act on the shared dataCache
 * field.
 */
package com.ixvario.commons.loader;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Log;

import com.ixvario.commons.cache.DataCache;
import com.ixvario.commons.cache.task.CacheAsyncTask;

import java.io.File;
import java.util.Calendar;

public abstract class DataCacheLoader<T> extends DataLoader<T> 
	implements CacheAsyncTask.OnCacheAsyncTaskCallbacks {
	
	private final static String TAG = DataCacheLoader.class.getSimpleName();
	
	/**
	 * Decides whether cached data is stale. It receives the cutoff timestamp computed in
	 * isDataCacheExpired and returns true to discard the data.
	 */
	public static interface DataCacheExpired<T> {
		public boolean onDataCacheExpired(Loader<T> loader, T data, long cacheExpires);
	} 
	
	public static class DataLoaderCacheParams extends DataCache.DataCacheParams {

	    public DataLoaderCacheParams(Context context, String uniqueName) {
	        super(context, uniqueName);
	    }
	    
	    public DataLoaderCacheParams(File diskCacheDir) {
	    	super(diskCacheDir);
	    }
	}
	
	public static final String DATA_CACHE_DIR = "dataCache";
	
	/**
	 * Created lazily by initDataCache and set back to null by onCloseCacheInternal, so every cache
	 * access checks it for null first.
	 */
	protected DataCache<T> dataCache;
	protected DataCache.DataCacheParams dataCacheParams; 
	protected boolean cacheEnabled;
	protected long cacheExpires;
	/**
	 * Age limit in milliseconds given to setCacheEnabled; each expiry check turns it into the
	 * cutoff stored in cacheExpires.
	 */
	private long cacheMaxAge;
	/**
	 * Set only when a disk entry is found expired, and then passed to addToCache on the next
	 * store.
	 */
	protected boolean cacheDiskExpired;
	protected DataCacheExpired<T> dataCacheExpired;
	
	public DataCacheLoader(FragmentActivity activity) {
		this(activity, new DataLoaderCacheParams(activity, DATA_CACHE_DIR));
	}
	
	public DataCacheLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams) {
		super(activity);
		this.dataCacheParams = dataCacheParams;
	}

	@Override
	protected void onStartLoading() {
		// A memory hit is stored in this.data before super.onStartLoading runs, so the base class
		// delivers it at once instead of forcing a load.
		if (isCacheEnabled()) {
			initDataCache();
			// Check from memory cache
			T dataTemp = getDataFromMemCache();
			if(dataTemp != null) {
				Log.d(TAG, "[memCache] cache hit!");
				this.data = dataTemp;
			}
		}
		super.onStartLoading();
	}
	
	@Override
	public T preLoadInBackground() {
		// The base implementation returns the current data field, so the disk cache is read only
		// when the memory cache gave nothing.
		T  data = super.preLoadInBackground();
		if(data == null && isCacheEnabled()) {			
			// Check from disk cache
			T dataTemp = getDataFromDiskCache();
			if(dataTemp != null) {
				Log.d(TAG, "[diskCache] cache hit!");
				data = dataTemp;
			}
		}
		return data;
	}
	
	@Override
	public void postLoadInBackground(T data) {
		super.postLoadInBackground(data);
		// This runs for every non-null result, including one that came from the disk cache, so a
		// disk hit is written back to the cache again.
		if(data != null && isCacheEnabled()) {
			Log.d(TAG, "cache was stored!");
			storeDataOnCache(data);
		}
	}
	
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
	}

	/*****************************************************
	 * 					    DATA CACHE 
	 *****************************************************/
	protected void initDataCache() {
		Log.d(TAG, " " + getId());
		// The cache is set up only once per loader. The disk cache is opened asynchronously, so
		// disk reads made before that task finishes depend on DataCache.
		if(this.dataCache == null) {
			this.dataCache = DataCache.getInstance(activity.getSupportFragmentManager(), dataCacheParams);
			new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_INIT_DISK_CACHE);
		}
	}
	
	protected T getDataFromMemCache() {
		T data = null;
		if (dataCache != null) {
			data = dataCache.getFromMemCache(this.getDataId());
			// An expired memory entry is dropped here, which makes the load fall through to the
			// disk cache and then to getData().
			if ( isDataCacheExpired(data) ) {
				Log.d(TAG, "data cache is expired!");
				data = null;
			}
		}
		return data;
	}	
	
	protected T getDataFromDiskCache() {
		T data = null;
		if (dataCache != null) {
			data = dataCache.getFromDiskCache(this.getDataId());
			if ( isDataCacheExpired(data) ) {
				Log.d(TAG, "data cache is expired!");
				cacheDiskExpired = true;
				data = null;
			}
		}
		return data;
	}
		
	protected boolean isDataCacheExpired(T data) {
		boolean isExpired = false;
		if(data != null) {
			// The cutoff is recomputed from the current time on every check. For example, at now =
			// 1,000,000 ms with a max age of 60,000 ms, data older than the 940,000 ms cutoff
			// would count as stale.
			this.cacheExpires = Calendar.getInstance().getTimeInMillis() - this.cacheMaxAge;
			if(dataCacheExpired != null) {
				isExpired = dataCacheExpired.onDataCacheExpired(this, data, this.cacheExpires);
			}else {
				isExpired = handleDataCacheExpired(data, this.cacheExpires);
			}
		}
		return isExpired;
	}
	
	/**
	 * The default treats all cached data as expired. Without a DataCacheExpired callback or an
	 * override, cached entries are never used.
	 */
	protected boolean handleDataCacheExpired(T data, long cacheExpires) {
		return true;
	}	
	
	protected abstract String getDataId();
	
	protected void storeDataOnCache(T data) {
		if(dataCache != null && data != null) {
			dataCache.addToCache(this.getDataId(), data, cacheDiskExpired);
		}		
	}	
	
	/*****************************************************
	 * 			CacheAsyncTask callbacks 
	 *****************************************************/	
	@Override
	public void onInitDiskCacheInternal() {
		Log.d(TAG, " " + getId());
		// Counterpart of MESSAGE_INIT_DISK_CACHE sent from initDataCache. The null check covers a
		// cache that was closed before the task ran.
		if (this.dataCache != null) {
        	this.dataCache.initDiskCache();
        }
	}

	@Override
	public void onClearCacheInternal() {
		Log.d(TAG, " " + getId());
		if (dataCache != null) {
			dataCache.clearCache();
		}
	}	

	@Override
	public void onFlushCacheInternal() {
		Log.d(TAG, " " + getId());
		if (dataCache != null) {
			dataCache.flush();
		}
	}	

	@Override
	public void onCloseCacheInternal() {
		Log.d(TAG, " " + getId());
		if (dataCache != null) {
			dataCache.close();
			// Clearing the field lets a later initDataCache create and initialise a fresh cache.
			dataCache = null;
		}
	}
	
	/**
	 * The three maintenance calls only queue a CacheAsyncTask message; the work happens in the
	 * matching *Internal callback.
	 */
	public void clearCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLEAR);
	}
	
	public void flushCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_FLUSH);
	}
	
	public void closeCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLOSE);
	}	
	
	/*****************************************************
	 * 			CACHE PARAMS & CACHE ENABLED 
	 *****************************************************/
	public DataCache.DataCacheParams getDataCacheParams() {
		return dataCacheParams;
	}

	/**
	 * The new params take effect only when initDataCache next creates the cache, that is, while
	 * dataCache is null.
	 */
	public DataLoader<T> setDataCacheParams(DataCache.DataCacheParams dataCacheParams) {
		this.dataCacheParams = dataCacheParams;
		return this;
	}

	protected boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * With an age of 0, the no-callback path still expires everything, because
	 * handleDataCacheExpired returns true.
	 */
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled) {
		return setCacheEnabled(cacheEnabled, 0);
	}
	
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled, long cacheExpires) {
		return setCacheEnabled(cacheEnabled, cacheExpires, null);
	}
	
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled, long cacheExpires, DataCacheExpired<T> dataCacheExpired) {
		this.cacheEnabled = cacheEnabled;
		this.dataCacheExpired = dataCacheExpired;
		// Turns the age into a cutoff timestamp, recomputed on each expiry check. For example, at
		// now=1,000,000 ms with 60,000 ms the cutoff is 940,000. The default of 0 gives the current time.
		this.cacheMaxAge = cacheExpires;
		this.cacheExpires = Calendar.getInstance().getTimeInMillis() - cacheExpires;
		return this;
	}
}
