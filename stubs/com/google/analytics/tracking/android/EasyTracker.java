/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves. It keeps what it is
 * given in memory and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final String SAMPLE_FREQUENCY_SETTING = "ga_sampleFrequency";
    private static final double DEFAULT_SAMPLE_RATE = 100.0;

    private static EasyTracker sInstance;

    private Tracker mTracker = new Tracker(DEFAULT_SAMPLE_RATE);
    private final List<String> mScreens = new ArrayList<String>();

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /**
     * Reads the app's analytics settings; the sample rate is the string setting
     * ga_sampleFrequency, in percent.
     */
    public void setContext(Context context) {
        double sampleRate = DEFAULT_SAMPLE_RATE;
        int id = context.getResources().getIdentifier(SAMPLE_FREQUENCY_SETTING, "string",
                context.getPackageName());
        if (id != 0) {
            sampleRate = Double.parseDouble(context.getString(id));
        }
        mTracker = new Tracker(sampleRate);
    }

    public static Tracker getTracker() {
        return getInstance().mTracker;
    }

    public void activityStart(Activity activity) {
        mScreens.add("start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        mScreens.add("stop " + activity.getClass().getName());
    }
}
