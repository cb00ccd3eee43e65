/*
 * Loads data off the main thread through the support AsyncTaskLoader. It keeps the last result in
 * the data field and delivers it again instead of reloading. loadInBackground runs
 * preLoadInBackground, then the abstract getData() if that gave nothing, then
 * postLoadInBackground; subclasses hook the cache and download steps into these three calls.
 * deliverResult, onCanceled and onReset route every result that is replaced or dropped through
 * onReleaseResources. InterestingConfigChanges records configuration, density and network state
 * each time a start finds no data.
 */
package com.ixvario.commons.loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.ixvario.commons.util.NetworkUtils;

public abstract class DataLoader<T> extends AsyncTaskLoader<T> {
	
	private final static String TAG = DataLoader.class.getSimpleName();
	
	/**
	 * Error code and message produced while loading, with a resource key
	 * derived from the code.
	 */
	public static class ErrorMessage {
		public static final String NETWORK_NOT_AVAILABLE = "Network is not available";
		public static final int ERROR = 1000;
		public static final int TIMEOUT = 1100;
		public static final int CONNECTION = 1200;
		
		private int code;
		private String message;
		
		public ErrorMessage(int code, String message) {
			this.code = code;
			this.message = message;
		}
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
		/**
		 * Unknown codes keep the default. For example, 1100 gives "error_timeout_key", while an
		 * HTTP code such as 404 falls through to "error_key".
		 */
		public String getMessageKey() {
			String key = "error_key";
			switch (this.code) {
			case ERROR:
				key = "error_key";
				break;

			case TIMEOUT:
				key = "error_timeout_key";
				break;

			case CONNECTION:
				key = "error_connection_key";
				break;
				
			default:
				break;
			}
			return key;
		}
		
		@Override
		public String toString() {
			return this.code + " - " + this.message;
		}
	}
	

    /**
     * Tracks configuration, density and network state so a reload can be
     * forced when any of them changes.
     */
    private static class InterestingConfigChanges {
        /**
         * Starts as an empty Configuration, and mLastDensity starts at 0. The first call therefore
         * normally reports a change, and updateFrom stores the new configuration on every call.
         */
        final Configuration mLastConfiguration = new Configuration();
        int mLastDensity;
        boolean mLastNetworkState;

        boolean applyNewConfig(Context context) {
        	boolean hasConfigChanged = false;
        	boolean existsNetwork = NetworkUtils.isNetworkAvailable(context);
            int changes = mLastConfiguration.updateFrom(context.getResources().getConfiguration());
            boolean densityChanged = mLastDensity != context.getResources().getDisplayMetrics().densityDpi;
            boolean networkChanged = mLastNetworkState != existsNetwork;
            // Only locale, UI mode and screen-layout bits count. Other configuration changes, such
            // as orientation, are recorded but do not trigger a reload.
            if (densityChanged || networkChanged || (changes & (
                            ActivityInfo.CONFIG_LOCALE
                            | ActivityInfo.CONFIG_UI_MODE
                            | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
            	// The stored density and network state are updated only here. When nothing changed
            	// they already match the current values.
            	mLastNetworkState = existsNetwork;
            	mLastDensity = context.getResources().getDisplayMetrics().densityDpi;
            	if(densityChanged) {
            		Log.d(TAG, "configuration of density has changed");
            	}else if(networkChanged) {
            		Log.d(TAG, "configuration of network has changed");
            	}else {
            		Log.d(TAG, "configuration has changed");
            	}
                hasConfigChanged = true;
            }
            return hasConfigChanged;
        }
    }
    private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
	
	protected T data;
	protected FragmentActivity activity;
	protected ErrorMessage errorMessage;
	
	public DataLoader(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onStartLoading() {
	    Log.d(TAG, " " + getId());
		// Cached data is redelivered without a new load. This is also the point where
		// DataCacheLoader's memory-cache hit gets delivered.
		if(data != null) {
		    Log.d(TAG, "deliver data now!");
			deliverResult(data);
		} else {
		    // This branch is reached only with data == null, so the condition always holds and a
		    // load is always forced. applyNewConfig still runs to record the current state.
		    boolean configChange = mLastConfig.applyNewConfig(getContext());
			if (takeContentChanged() || data == null || configChange) {
			    Log.d(TAG, "forceLoad");
			    forceLoad();
			}
		}
	}
	
	@Override
	public T loadInBackground() {
	    Log.d(TAG, " " + getId());
		// A non-null result from preLoadInBackground skips getData() entirely.
		// postLoadInBackground then receives whichever result was chosen, even null.
		T data = preLoadInBackground();
		if(data == null) {
			data = this.getData();
			if(data != null) {
				Log.d(TAG, "data was downloaded!");
			}
		}
		postLoadInBackground(data);
		return data;
	}	
	
	public T preLoadInBackground() {
	    Log.d(TAG, " " + getId());
		return data;
	}
	
	protected abstract T getData();

	public void postLoadInBackground(T data) {
	    Log.d(TAG, " " + getId());
	}	  
	
	@Override
	public void deliverResult(T data) {
	    Log.d(TAG, " " + getId());
		// A result arriving after reset is released, not stored. It must not replace data that
		// onReset has already cleared.
		if(isReset()) {
		    Log.d(TAG, "isReset");
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if(data != null) {
				onReleaseResources(data);
			}
			return;
		}
		// The field is replaced before delivery, so a later onStartLoading redelivers this result.
		// The old value is released afterwards, and only if it is a different object.
		T oldData = this.data;
		this.data = data;

		if(isStarted()) {
		    Log.d(TAG, "isStarted");
			// If the Loader is currently started, we can immediately deliver its results.
			super.deliverResult(data);
			// At this point we can release the resources associated with 'oldData' if needed;
			// now that the new result is delivered we know that it is no longer in use.
		}

		if(oldData != null && oldData != data) {
			onReleaseResources(oldData);
		}		
	}

	@Override
	protected void onStopLoading() {
	    Log.d(TAG, " " + getId());
		cancelLoad();
	}
	
	@Override
	public void onCanceled(T data) {
	    Log.d(TAG, " " + getId());
		super.onCanceled(data);
		// A result from a cancelled load is never delivered, so its resources are released here.
		onReleaseResources(data);
	}
	
	@Override
	protected void onReset() {
	    Log.d(TAG, " " + getId());
		// Ensure the loader is stopped
		super.onReset();
		onStopLoading();		
		if(this.data != null) {
			onReleaseResources(this.data);
			this.data = null;
		}
	}	
	
	protected void onReleaseResources(T data) {
	    Log.d(TAG, " " + getId());
	}	
	
	/**
	 * Empty hook. HttpDataLoader calls it with upload progress from its HTTP client.
	 */
	public void publishProgress(float progress) {
	    
	}
	
	/**
	 * Filled by subclasses during a load, for example by HttpDataLoader on timeouts or HTTP
	 * errors.
	 */
	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}
	
	public FragmentActivity getActivity() {
		return this.activity;
	}
}
