// Stand-in for Google Analytics (Play Services, not served by any registry): hands out trackers
// that only log their hits. Only the members ExpertGoogleAnalytics calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId: the tracker's XML configuration (R.xml.analytics); this stand-in reads none. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
