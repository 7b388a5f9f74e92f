package com.velnenor.xperiatransfer.util;

/**
 * Defines constants needed in Xperia Transfer.
 */
public class XTConstants {
    /**
     * A boolean flag if running this application in test version mode.
     */
    public static final boolean TEST_VERSION = false;

    /**
     * Name of temporary directory on sdcard.
     */
    public static final String TEMP_DIR_NAME = "XperiaTransferTemp";
    
    /**
     * Explicit path to SD-card, default location.
     */
    public static final String EXPLICIT_SD_CARD_PATH = "/ext_card";

    /**
     * Preferences file name.
     */
    public static final String PREFS_NAME = "XperiaTransferFile";

    /**
     * Preferences value: disclaimer verified.
     */
    public static final String PREFS_DISCLAIMER_VERIFED = "disclaimer_verified";

    /**
     * Preferences value: the disclaimer OK checkbox has been checked.
     */
    public static final String PREFS_DISCLAIMER_OK = "disclaimer_ok";

    /**
     * Codes for data extraction and for each reason it is interrupted; each is a distinct value
     * from 1001 to 1005.
     */
    public static final int EXTRACT_DATA = 1001;
    public static final int EXTRACT_DATA_INTERUPTED_NO_SD_CARD = 1002;
    public static final int EXTRACT_DATA_INTERUPTED_USB_CONNECTED = 1003;
    public static final int EXTRACT_DATA_INTERUPTED_OUT_OF_MEMORY = 1004;
    public static final int EXTRACT_DATA_INTERUPTED_FAILED_TO_SAVE_FILE = 1005;

    /**
     * Name of .zip file that contains extracted data from local device.
     */
    public static final String EXTRACTED_DATA_FILE_NAME = "xperia_transfer.zip";
}
