/*
 * Answers questions about the running device: its maker and model and whether they pass a
 * whitelist, whether USB or shared storage is in use, battery level, external storage state, free
 * space and encryption, and where the public media folders are. Most methods read static Build and
 * Environment values, while the battery and USB checks read the sticky battery-changed broadcast.
 * isOnWhiteList builds on getManufacturer, getModel and getSDKVersion. No state is kept between
 * calls.
 */
package com.velnenor.xperiatransfer.util;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.velnenor.xperiatransfer.R;

import java.io.File;
import java.util.Locale;

/**
 * Provides information about the Android device.
 */
public class DeviceManager {
	public static String CIPHER_KEY_4 = "57b3d09e";
   
    /**
     * Known manufacturers.
     */
    public enum Manufacturer {
        /**
         * Each constant holds a lowercase fragment that getManufacturer looks for by substring in
         * the lowercased manufacturer name.
         */
        SONY("sony"), MOTOROLA("motorola"), HTC("htc"), LG("lge"), SAMSUNG("samsung"), UNKNOWN("unknown");

        protected String manufacturer;

        Manufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }
    }
    
    /**
     * Sony devices pass outright. For other devices, the device passes if its model contains an
     * entry's model part and its SDK is at least the entry's number. For example, "Nexus:16"
     * passes model "Nexus 5" on SDK 19 but not on SDK 15.
     */
    public boolean isOnWhiteList(Context context) {
        if(getManufacturer() == Manufacturer.SONY){
            return true;
        } else {
        	// Each entry is "<model>:<minimum SDK version>"
        	String[] whiteList = context.getResources().getStringArray(R.array.whitelist);
        	for( String info : whiteList){   
        		// An entry without ":" gives a one-element array, so index 1 throws; a non-numeric
        		// second part throws NumberFormatException.
        		String[] infoSetup = info.split(":"); 
        		if(getModel().contains(infoSetup[0]) && (getSDKVersion() >= Integer.valueOf(infoSetup[1]))){	
                    return true;   
                }
        	}   
        }         
        return false;
    }
    
    

    public boolean isUSBConnected(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // True when charging from USB, or when external storage is shared with a host even without
        // USB power.
        return plugged == BatteryManager.BATTERY_PLUGGED_USB
                || Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState());
    }

    public int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getAPKVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string comes back when the package lookup fails.
        return packageInfo != null ? packageInfo.versionName : "";
    }

    /**
     * Retrieves the manufacturer name from Android Build and returns it if supported. Used for filtering and doing
     * manufacturer specific workarounds.
     * 
     * @return The manufacturer enum if supported, UNKNOWN otherwise.
     */
    public Manufacturer getManufacturer() {
        Manufacturer result = Manufacturer.UNKNOWN;
        String manufacturer = getManufacturerAsString();
        // The first match in declaration order wins, and UNKNOWN stays the result when no fragment
        // is found.
        for (Manufacturer m : Manufacturer.values()) {
            if (manufacturer.contains(m.manufacturer)) {
                result = m;
                break;
            }
        }
        return result;
    }

    /**
     * Retrieves the manufacturer name from Android Build.
     * 
     * @return The manufacturer name, needed if it is not supported.
     */
    public String getManufacturerAsString() {
        // Locale.US keeps lowercasing independent of the user's locale, so the comparisons with
        // lowercase fragments still hold.
        return android.os.Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    public String getModel() {
        return android.os.Build.MODEL;
    }

    public boolean isBatteryLevelLow(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Scale is a float so the division below is not integer division; for example, level 20
        // and scale 100 give 0.2, which is under the 0.25 cutoff. If both extras are missing,
        // -1/-1 gives 1.0, so the result is false.
        float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float cutoutBatteryValue = 0.25f;
        return (level / scale) < cutoutBatteryValue;
    }

    public boolean isStoragePresentAndWritable() {
        // Only MEDIA_MOUNTED counts, so read-only or shared storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public long getFreeSpace() {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean isSDCardEncrypted(Context context) {

        boolean result = false;

        // Below Honeycomb the policy manager is not queried and the result is false; statuses
        // outside the four listed cases also leave it false.
        if (getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            switch (devicePolicyManager.getStorageEncryptionStatus()) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                result = false;
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                result = true;
                break;
            }

        }

        return result;

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public File getDCIMFolder() {
        File result = null;

        // Returns null below Froyo, so callers must handle null; the video and music getters
        // follow the same rule.
        if (getSDKVersion() >= Build.VERSION_CODES.FROYO) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public File getVideoFolder() {
        File result = null;

        if (getSDKVersion() >= Build.VERSION_CODES.FROYO) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public File getMusicFolder() {
        File result = null;

        if (getSDKVersion() >= Build.VERSION_CODES.FROYO) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }

        return result;
    }

}
