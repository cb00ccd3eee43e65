package com.seldalor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Analytics: each view the framework tracks reaches the tracker as a screen hit. */
public class AnalyticsTest extends AppTest {

    @Test
    public void shownViewIsSentAsScreenHit() throws Exception {
        ShadowLog.clear();
        home();
        boolean hit = false;
        // the tracker stand-in logs each hit it is sent, with the screen name it was given
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hit |= item.msg.contains("screenview") && item.msg.matches(".* screen /android/.*\\?.*&type=HomeView$");
        }
        assertTrue("a screen hit for HomeView", hit);
    }
}
