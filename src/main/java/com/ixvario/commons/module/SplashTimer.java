/*
 * Runs a one-shot delay of config.time milliseconds, 3000 by default, and tells a registered
 * callback whether the delay ended or the screen was torn down first. appLaunched starts or
 * restarts the delay, onBackPressed stops it without a callback, and onDestroy reports a cancel
 * only when the end was never reached. The Handler and Runnable are built once in the constructor
 * and reused for every start.
 */
package com.ixvario.commons.module;

import android.os.Handler;

public class SplashTimer {

    private final static String TAG = SplashTimer.class.getSimpleName();

    private final static int DEFAULT_TIME_MS = 3000;

    public static class SplashTimerConfig {
        public long time;
    }

    public static class DefaultTimerConfig extends SplashTimerConfig {
        public DefaultTimerConfig() {
            this.time = DEFAULT_TIME_MS;
        }
    }

    public static interface OnSplashTimerCallbacks {
        public void onSplashTimerEnd();
        public void onSplashTimerCancelled();
    }

    private SplashTimerConfig config;
    private Handler handler;
    private Runnable runnable;
    private OnSplashTimerCallbacks callback;
    /**
     * Set only by the runnable; onDestroy reads it to choose between no callback and
     * onSplashTimerCancelled.
     */
    private boolean splashTimerEnd;

    public SplashTimer() {
        this(new DefaultTimerConfig());
    }

    public SplashTimer(SplashTimerConfig config) {
        this.config = config;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                removeCallbacks();
                splashTimerEnd = true;
                if (callback != null)
                    callback.onSplashTimerEnd();
            }
        };
    }

    public void appLaunched() {
        // Removing first means a repeated call restarts the countdown instead of queuing a second
        // end.
        removeCallbacks();
        if (handler != null)
            handler.postDelayed(runnable, config.time);
    }

    public void onBackPressed() {
        removeCallbacks();
    }

    public void onDestroy() {
        if(!splashTimerEnd && callback != null)
            callback.onSplashTimerCancelled();
        removeCallbacks();
    }

    public void setOnSplashTimerCallback(OnSplashTimerCallbacks callback) {
        this.callback = callback;
    }

    private void removeCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public SplashTimerConfig getConfig() {
        return config;
    }
}
