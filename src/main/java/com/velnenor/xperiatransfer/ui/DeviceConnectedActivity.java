/*
 * Shows the device-connected screen and reports the activity's start and stop to the analytics
 * manager, holding no state of its own.
 */
package com.velnenor.xperiatransfer.ui;

import android.app.Activity;
import android.os.Bundle;

import com.velnenor.gahelper.GoogleAnalyticsManager;
import com.velnenor.xperiatransfer.R;

public class DeviceConnectedActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_connected);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the activityStart call made in onStart.
        GoogleAnalyticsManager.activityStop(this);
    }
}
