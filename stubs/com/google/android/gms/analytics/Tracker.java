// Stand-in for Google Analytics' Tracker (Play Services, not served): logs each hit with the
// current screen name instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit " + hit + " screen " + screenName);
    }
}
