/*
 * Sets up Google Analytics when the process starts and keeps one shared DataController for the
 * whole application. onCreate gives EasyTracker the application context and then fetches its
 * tracker. It tags the tracker with the device model, build ID and sample rate as custom
 * dimensions 1 to 3, then turns on detailed exception tracking. getDataController creates the
 * controller on first use, so every caller shares its extraction state.
 */
package com.velnenor.xperiatransfer;

import android.app.Application;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.velnenor.gahelper.GaHelper;

/**
 * This is the application class which sets up analytics and holds the data controller.
 *
 */
public class XperiaTransferApplication extends Application {

    private DataController mDataController;
    private static final int ANALYTICS_MODEL_CUSTOM_VAR_IDX = 1;
    private static final int ANALYTICS_BUILD_CUSTOM_VAR_IDX = 2;
    private static final int ANALYTICS_SAMPLE_RATE_CUSTOM_VAR_IDX = 3;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        EasyTracker.getInstance().setContext(getApplicationContext());
        
        Tracker easyTracker = EasyTracker.getTracker();
        easyTracker.setCustomDimension(ANALYTICS_MODEL_CUSTOM_VAR_IDX, Build.MODEL);
        easyTracker.setCustomDimension(ANALYTICS_BUILD_CUSTOM_VAR_IDX, Build.ID);
        easyTracker.setCustomDimension(ANALYTICS_SAMPLE_RATE_CUSTOM_VAR_IDX,
                String.valueOf(easyTracker.getSampleRate()));
        
        GaHelper.enableDetailedExceptionTracking(easyTracker);
    }

    /**
     * Retrieve the data controller.
     * @return the data controller
     */
    public DataController getDataController() {
        if (mDataController == null) {
            // The application context is used, so the shared controller holds no activity.
            mDataController = new DataController(getApplicationContext());
        }
        return mDataController;
    }
}
