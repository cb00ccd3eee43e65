/*
 * Runs one of four cache operations (clear, initialise disk cache, flush, close) on a background
 * thread, chosen by an integer code passed to the task as its first parameter. The task does no
 * cache work itself: it hands each operation to the callbacks object given at construction, whose
 * matching method does the work.
 */
package com.ixvario.commons.cache.task;

import android.os.AsyncTaskImproved;
import android.util.Log;

public class CacheAsyncTask extends AsyncTaskImproved<Object, Void, Void> {

    private static final String TAG = CacheAsyncTask.class.getSimpleName();
    public static final int MESSAGE_CLEAR = 0;
    public static final int MESSAGE_INIT_DISK_CACHE = 1;
    public static final int MESSAGE_FLUSH = 2;
    public static final int MESSAGE_CLOSE = 3;

    /**
     * Receives every operation, so it must be non-null before the task runs.
     */
    private OnCacheAsyncTaskCallbacks callbacks;

    public CacheAsyncTask(OnCacheAsyncTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // The first parameter must be a boxed Integer; an empty array or another type throws here,
        // and a code other than the four constants falls through and does nothing.
        int type = (Integer) params[0];
        switch (type) {
            case MESSAGE_CLEAR:
                Log.d(TAG, "clearCacheInternal");
                callbacks.onClearCacheInternal();
                break;
            case MESSAGE_INIT_DISK_CACHE:
                Log.d(TAG, "initDiskCacheInternal");
                callbacks.onInitDiskCacheInternal();
                break;
            case MESSAGE_FLUSH:
                Log.d(TAG, "flushCacheInternal");
                callbacks.onFlushCacheInternal();
                break;
            case MESSAGE_CLOSE:
                Log.d(TAG, "closeCacheInternal");
                callbacks.onCloseCacheInternal();
                break;
        }
        return null;
    }

    /**
     * Called on the background thread, one method per message code.
     */
    public interface OnCacheAsyncTaskCallbacks {
        void onClearCacheInternal();

        void onInitDiskCacheInternal();

        void onFlushCacheInternal();

        void onCloseCacheInternal();
    }
}
