package com.velnenor.xperiatransfer;

import android.content.Context;

import com.velnenor.xperiatransfer.util.DeviceManager;

/**
 * DeviceController.
 * This class encapsulates the functionality for whitelisting, no sd card,
 * sd card encrypted, usb cable, and low battery checking.
 *
 */
public class DeviceController {

    private DeviceManager mDeviceManager;
    private Context mContext;

    /**
     * Constructor
     * @param context
     */
    public DeviceController(final Context context) {
        mContext = context;
        mDeviceManager = new DeviceManager();
    }

    /**
     * Checks if the device is on the white list.
     * @return true if it is, false otherwise.
     */
    public boolean isDeviceOnwhiteList() {
        return mDeviceManager.isOnWhiteList(mContext);
    }

    /**
     * check if we can perform extraction. We have to check these:
     * SD card, Encryption, USB connected, low Battery
     * @return error code
     */
    public DeviceControllerErrorCode isExtractionPossible() {
        // Checks run in this order and only the first one that fails is reported. For example,
        // missing storage together with low battery gives NO_SD_CARD. STATUS_OK means every check
        // passed.
        DeviceControllerErrorCode errorCode = DeviceControllerErrorCode.STATUS_OK;

        if (!mDeviceManager.isStoragePresentAndWritable()) {
            errorCode = DeviceControllerErrorCode.NO_SD_CARD;
        } else if (mDeviceManager.isSDCardEncrypted(mContext)) {
            errorCode = DeviceControllerErrorCode.SD_CARD_ENCRYTPTED;
        } else if(mDeviceManager.isUSBConnected(mContext)) {
            // A connected USB cable blocks extraction just like the storage and battery problems
            // do.
            errorCode = DeviceControllerErrorCode.USB_CONNECTED;
        } else if (mDeviceManager.isBatteryLevelLow(mContext)) {
            errorCode = DeviceControllerErrorCode.LOW_BATTERY;
        }
        return errorCode;
    }

    /**
     * DeviceControllerErrorCode
     * all the error codes.
     *
     */
    public enum DeviceControllerErrorCode {
        NO_SD_CARD,
        SD_CARD_ENCRYTPTED,
        USB_CONNECTED,
        LOW_BATTERY,
        STATUS_OK
    }

}
