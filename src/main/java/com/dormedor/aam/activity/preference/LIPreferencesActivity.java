package com.dormedor.aam.activity.preference;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The framework's preferences screen (config preferencesView).
 */
public class LIPreferencesActivity extends PreferenceActivity {

	public static final String ALLOW_DOWNLOAD_3G = "allowDownload3G";

	/** Whether downloads may use a mobile (non Wi-Fi) connection; false until the user allows it. */
	public static boolean isAllowDownload3G(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ALLOW_DOWNLOAD_3G, false);
	}
}
