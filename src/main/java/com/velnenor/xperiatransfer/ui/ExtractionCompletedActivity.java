/*
 * Shows the extraction-completed screen and listens to the power receiver while visible. When the
 * receiver reports a USB connection, it opens the device-connected screen and closes itself.
 */
package com.velnenor.xperiatransfer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.gahelper.GoogleAnalyticsManager;
import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.receiver.PowerConnectionReceiver;

public class ExtractionCompletedActivity extends Activity implements
        PowerConnectionReceiver.PowerConnectionListener {

    private PowerConnectionReceiver mPowerConnectionReceiver = new PowerConnectionReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extraction_completed);

    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.activityStart(this);
        // Paired with clearListener in onStop, so the battery receiver is registered only while
        // visible; setListener also reports the current state at once if a battery broadcast is
        // available.
        mPowerConnectionReceiver.setListener(getApplicationContext(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsManager.activityStop(this);
        mPowerConnectionReceiver.clearListener(this);
    }

    @Override
    public void onPowerInformation(boolean connectedToComputer, boolean powerOk) {
        // Clearing first unregisters the receiver, so a later battery broadcast cannot open the
        // device-connected screen again; the clearListener call in onStop then finds no listener
        // and does nothing.
        if (connectedToComputer) {
            // go to device connected when the device is connected by USB
            mPowerConnectionReceiver.clearListener(this);

            Intent intent = new Intent(this, DeviceConnectedActivity.class);
            startActivity(intent);
            finish();
        }

    }
}
