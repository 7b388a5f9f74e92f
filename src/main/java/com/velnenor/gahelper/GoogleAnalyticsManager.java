package com.velnenor.gahelper;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports the screens to analytics; each screen calls these from its onStart and onStop.
 */
public final class GoogleAnalyticsManager {

    private GoogleAnalyticsManager() {
    }

    public static void activityStart(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }
}
