/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It keeps the custom
 * dimensions and exceptions it is given in memory and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final double mSampleRate;
    private final Map<Integer, String> mCustomDimensions = new HashMap<Integer, String>();
    private final List<String> mExceptions = new ArrayList<String>();

    Tracker(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public double getSampleRate() {
        return mSampleRate;
    }

    public void setCustomDimension(int index, String value) {
        mCustomDimensions.put(index, value);
    }

    public String getCustomDimension(int index) {
        return mCustomDimensions.get(index);
    }

    public synchronized void sendException(String description, boolean fatal) {
        mExceptions.add((fatal ? "fatal: " : "") + description);
    }

    public synchronized List<String> getExceptions() {
        return new ArrayList<String>(mExceptions);
    }
}
