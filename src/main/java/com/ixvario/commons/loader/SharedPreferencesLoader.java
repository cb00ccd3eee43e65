/*
 * Loads the app's default SharedPreferences and registers itself as a change listener on each
 * load. Any preference change then calls onContentChanged, which triggers a reload through the
 * base loader. persist saves an editor with apply() where the platform supports it, and otherwise
 * with commit() on a new thread.
 */
package com.ixvario.commons.loader;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class SharedPreferencesLoader  extends DataLoader<SharedPreferences>
	implements SharedPreferences.OnSharedPreferenceChangeListener {	

	private final static String TAG = SharedPreferencesLoader.class.getSimpleName();
	
	public SharedPreferencesLoader(FragmentActivity activity) {
		super(activity);
	}
	
	@Override
	protected SharedPreferences getData() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Registering on every load is what links preference edits to onContentChanged and so to a
		// reload.
		sp.registerOnSharedPreferenceChangeListener(this);
		return sp; 
	}
	
	public void persist(final SharedPreferences.Editor editor) {
		Log.d(TAG, "persist");
		// apply() exists from Gingerbread on. Older versions commit on a separate thread so the
		// caller's thread does not block.
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			new Thread() {
			    @Override
			    public void run() {
			    	editor.commit();
			    }
			}.start();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(TAG, "onSharedPreferenceChanged");
		// Reloads at once if the loader is started. Otherwise the change is flagged for
		// takeContentChanged on the next start.
		this.onContentChanged();
	}

}
