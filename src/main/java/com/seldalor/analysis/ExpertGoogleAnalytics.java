/*
 * Reports app events to Google Analytics as screen views, each one named by a path string built
 * from the event id and its optional details. startEvent creates the tracker once from the app's
 * analytics config, and it must be called before trackEvent, which sends nothing while no tracker
 * exists. endEvent does nothing.
 */
package com.seldalor.analysis;

import android.content.Context;

import com.seldalor.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dormedor.aam.analysis.ILIAnalyticsManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExpertGoogleAnalytics implements ILIAnalyticsManager {

    private static final String CLASSTAG = ExpertGoogleAnalytics.class.getSimpleName();

    private Tracker tracker = null;

    public ExpertGoogleAnalytics() {

    }

    @Override
    public void startEvent(Context baseContext) {
        Log.d(CLASSTAG, "GoogleAnalyticsTracker.starting");
        // The tracker is built only on the first call, so repeated starts reuse the same instance.
        if ( tracker == null )
            tracker = GoogleAnalytics.getInstance(baseContext).newTracker(R.xml.analytics);
    }

    @Override
    public void trackEvent(Context context, String eventId, String title,
                           String source, String name) {
        final Tracker tracker = this.tracker;
        try {
            if (tracker != null) {
                // For example, eventId "login", title "home" and source "a b" give
                // "/android/login?title=home&source=a+b". Only source is URL-encoded; title and
                // name go in as they are. With no title, the string keeps a bare "?&source=...".
                String eventStr = String.format("/android/%s?", eventId);
                if (LIUtils.hasValue(title)) eventStr = eventStr.concat(String.format("title=%s", title));
                if (LIUtils.hasValue(source))
                    eventStr = eventStr.concat(String.format("&source=%s",
                            (Utils.hasValue(source) ? URLEncoder.encode(source, "UTF-8") : "")));
                if (LIUtils.hasValue(name)) eventStr = eventStr.concat(String.format("&type=%s", name));
                Log.d(CLASSTAG, "GoogleAnalyticsTracker.trackPageView: " + eventStr);
                // The hit itself carries no data; the screen name set here becomes the reported
                // page.
                tracker.setScreenName(eventStr);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
    }

    @Override
    public void endEvent(Context baseContext) {

    }

}
