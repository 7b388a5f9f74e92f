package com.velnenor.xperiatransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Class for notifying the UI when the USB and power connection availability is
 * changed.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    /**
     * Listener on power information changes.
     */
    public static interface PowerConnectionListener {
        /**
         * Function invoked when power information changed.
         * 
         * @param connected - true if USB is connected, false otherwise.
         * @param powerEnough - true if power level is enough, false otherwise.
         */
        public void onPowerInformation(boolean connected, boolean powerEnough);
    }

    private Context mContext;
    private PowerConnectionListener mListener = null;
    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery state at once.
     */
    private IntentFilter batteryStatus = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * Main function for notifying receivers.
     * 
     * @param context - the application context
     * @param intent - The application intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            // Handle all incoming intent during receiving.
            notifyListener(intent);
        }
    }

    /**
     * Method for setting the listener to notify.
     * @param context - caller context.
     * @param listener - this listener should be notified.
     */
    public void setListener(Context context, PowerConnectionListener listener) {
        Intent latestIntent = null;
        mContext = context;
        // Do not register again if already registered
        if (mListener == null) {
            latestIntent = mContext.registerReceiver(this, batteryStatus);
        }
        // A second setListener replaces the listener without registering twice; only one listener
        // is kept.
        mListener = listener;

        if (latestIntent != null) {
            // send the current power information manually if available
            boolean connected = isBatteryConnected(latestIntent);
            boolean powerEnough = isBatteryLevelEnough(latestIntent);
            mListener.onPowerInformation(connected, powerEnough);
        }
    }

    /**
     * Method for deleting current listener and clean up the receiver.
     * @param listener - the listener to clear.
     * */
    public void clearListener(PowerConnectionListener listener) {
        // Only unregister when registered, to avoid IllegalArgumentException:
        // Receiver not registered
        if (mListener != null) {
            // The argument is not compared; any current listener is cleared.
            mListener = null;
            mContext.unregisterReceiver(this);
        }
    }

    private void notifyListener(Intent intent) {
        boolean connected = isBatteryConnected(intent);
        boolean powerEnough = isBatteryLevelEnough(intent);
        mListener.onPowerInformation(connected, powerEnough);
    }

    private boolean isBatteryLevelEnough(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Read into a float so the division is not integer division: level 20 with scale 100 gives
        // 0.2 rather than 0.
        float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double batteryLevel = level / scale;

        // At least a quarter charged counts as enough: 0.2 returns false, 0.25 returns true.
        if (batteryLevel >= 0.25) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBatteryConnected(Intent intent) {
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB counts as connected; AC or wireless power, or a missing extra (-1), gives
        // false.
        return plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

}
