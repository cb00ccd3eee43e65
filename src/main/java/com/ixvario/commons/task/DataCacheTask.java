/*
 * Wraps the DataTask load cycle in a two-level cache keyed by getDataId. Before the background
 * work, onPreExecute opens the cache and checks memory. preDoInBackground then falls back to disk,
 * postDoInBackground writes any result back, and onPostExecute queues a flush and a close. Cache
 * maintenance goes through CacheAsyncTask, which calls back into the four on...CacheInternal
 * methods. Expiry is decided by an optional DataCacheExpired callback or, without one, by
 * handleDataCacheExpired, against a cutoff time fixed in setCacheEnabled.
 */
package com.ixvario.commons.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixvario.commons.cache.DataCache;
import com.ixvario.commons.cache.task.CacheAsyncTask;

import java.io.File;
import java.util.Calendar;

/**
 * @param <T> Data type
 */
public abstract class DataCacheTask<T> extends DataTask<T>
        implements CacheAsyncTask.OnCacheAsyncTaskCallbacks {

    private static final String TAG = DataCacheTask.class.getSimpleName();
    public static final String DATA_CACHE_DIR = "dataCache";
    /**
     * Read only when initDataCache finds dataCache null, so changing it while a cache is open has
     * no effect until that cache is closed.
     */
    protected DataCache.DataCacheParams dataCacheParams;
    /**
     * Null until initDataCache runs and again after onCloseCacheInternal; each cache operation
     * here checks it for null first.
     */
    protected DataCache<T> dataCache;
    protected boolean cacheEnabled;
    protected DataCacheExpired<T> dataCacheExpired;
    /**
     * Not a duration but a cutoff timestamp in milliseconds, computed by setCacheEnabled as the
     * current time minus the requested age.
     */
    protected long cacheExpires;
    /**
     * Set when the disk copy was found expired, then handed to addToCache when the fresh result is
     * stored.
     */
    protected boolean cacheDiskExpired;

    public DataCacheTask(Context context) {
        this(context, new DataTaskCacheParams(context, DATA_CACHE_DIR));
    }

    public DataCacheTask(Context context, DataCache.DataCacheParams dataCacheParams) {
        super(context);
        this.dataCacheParams = dataCacheParams;
    }

    @Override
    protected void onPreExecute() {
        // The memory lookup runs before super.onPreExecute, so a hit is already in the data field
        // that DataTask.preDoInBackground returns, letting doInBackground skip both the disk and
        // getData.
        if (isCacheEnabled()) {
            initDataCache();
            T dataMem = getDataFromMemCache();
            if (dataMem != null) {
                Log.d(TAG, "[memCache] cache hit!");
                data = dataMem;
            }
        }
        super.onPreExecute();
    }

    @Override
    public T preDoInBackground() {
        T data = super.preDoInBackground();
        // Disk is tried only when memory gave nothing; an expired disk entry comes back as null
        // and leaves cacheDiskExpired set.
        if (data == null && isCacheEnabled()) {
            T dataDisk = getDataFromDiskCache();
            if (dataDisk != null) {
                Log.d(TAG, "[diskCache] cache hit!");
                data = dataDisk;
            }
        }
        return data;
    }

    @Override
    public void postDoInBackground(T data) {
        super.postDoInBackground(data);
        // Any non-null result is stored, including one that itself came from memory or disk; a
        // null result leaves the cache untouched.
        if (data != null && isCacheEnabled()) {
            Log.d(TAG, "cache was stored!");
            storeDataOnCache(data);
        }
    }

    @Override
    protected void onPostExecute(T data) {
        super.onPostExecute(data);
        // Only an opened cache is flushed and closed; the close ends in onCloseCacheInternal,
        // which nulls dataCache so a later run reopens it.
        if (dataCache != null) {
            // flush, then close
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_FLUSH);
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLOSE);
        }
    }

    protected void initDataCache() {
        // Requires context to be a FragmentActivity, since the instance is looked up through its
        // support fragment manager; any other context makes the cast throw. The disk part is
        // opened separately by the MESSAGE_INIT_DISK_CACHE message.
        if (dataCache == null) {
            dataCache = DataCache
                    .getInstance(
                            ((FragmentActivity) context).getSupportFragmentManager(),
                            dataCacheParams);
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_INIT_DISK_CACHE);
        }
    }

    protected T getDataFromMemCache() {
        T data = null;
        if (dataCache != null) {
            data = dataCache.getFromMemCache(getDataId());
            if (isDataCacheExpired(data)) {
                Log.d(TAG, "data cache is expired!");
                data = null;
            }
        }
        return data;
    }

    protected T getDataFromDiskCache() {
        T data = null;
        if (dataCache != null) {
            data = dataCache.getFromDiskCache(getDataId());
            if (isDataCacheExpired(data)) {
                Log.d(TAG, "data cache is expired!");
                cacheDiskExpired = true;
                data = null;
            }
        }
        return data;
    }

    protected boolean isDataCacheExpired(T data) {
        // With a callback and non-null data, the callback decides; in every other case, a miss
        // included, handleDataCacheExpired decides. Its base version returns true, so without a
        // callback or an override no cached entry is ever used.
        boolean isCacheExpired = true;
        if (dataCacheExpired != null && data != null) {
            isCacheExpired = dataCacheExpired.onDataCacheExpired(this, data, cacheExpires);
        } else {
            isCacheExpired = handleDataCacheExpired(data, cacheExpires);
        }
        return isCacheExpired;
    }

    /**
     * Override to judge freshness when no DataCacheExpired callback is set; cacheExpires is the
     * cutoff timestamp and data may be null.
     */
    protected boolean handleDataCacheExpired(T data, long cacheExpires) {
        return true;
    }

    protected void storeDataOnCache(T data) {
        if (dataCache != null
                && data != null) {
            dataCache.addToCache(getDataId(), data, cacheDiskExpired);
        }
    }

    @Override
    public void onInitDiskCacheInternal() {
        Log.d(TAG, " ");
        if (dataCache != null) {
            dataCache.initDiskCache();
        }
    }

    @Override
    public void onClearCacheInternal() {
        Log.d(TAG, " ");
        if (dataCache != null) {
            dataCache.clearCache();
        }
    }

    @Override
    public void onFlushCacheInternal() {
        Log.d(TAG, " ");
        if (dataCache != null) {
            dataCache.flush();
        }
    }

    @Override
    public void onCloseCacheInternal() {
        Log.d(TAG, " ");
        if (dataCache != null) {
            dataCache.close();
            dataCache = null;
        }
    }

    /**
     * Queued through CacheAsyncTask rather than run here; it does nothing if the cache is not open
     * when onClearCacheInternal handles it.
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

    public DataCache.DataCacheParams getDataCacheParams() {
        return this.dataCacheParams;
    }

    public DataCacheTask<T> setDataCacheParams(DataCache.DataCacheParams dataCacheParams) {
        this.dataCacheParams = dataCacheParams;
        return this;
    }

    protected boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled) {
        // An age of zero makes the cutoff equal to the current time.
        return setCacheEnabled(cacheEnabled, 0);
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled,
                                            long cacheExpires) {
        return setCacheEnabled(cacheEnabled, cacheExpires, null);
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled,
                                            long cacheExpires,
                                            DataCacheExpired<T> dataCacheExpired) {
        this.cacheEnabled = cacheEnabled;
        this.dataCacheExpired = dataCacheExpired;
        // The cutoff is taken when this is called, not when the task runs. Example: at time
        // 1,000,000 ms with cacheExpires 60,000, the stored value is 940,000, and that is what the
        // expiry callback receives.
        this.cacheExpires = (Calendar.getInstance().getTimeInMillis() - cacheExpires);
        return this;
    }

    protected abstract String getDataId();

    public static class DataTaskCacheParams extends DataCache.DataCacheParams {
        public DataTaskCacheParams(Context context, String uniqueName) {
            super(context, uniqueName);
        }

        public DataTaskCacheParams(File diskCacheDir) {
            super(diskCacheDir);
        }
    }

    /**
     * Called with the task, a non-null cached value and the cutoff timestamp; return true to
     * discard the value.
     */
    public interface DataCacheExpired<T> {
        public boolean onDataCacheExpired(DataCacheTask<T> dataTask,
                                          T data,
                                          long cacheExpirationTime);
    }

}
