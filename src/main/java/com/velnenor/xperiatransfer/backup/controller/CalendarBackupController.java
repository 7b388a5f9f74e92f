/*
 * Backs up the calendar to calendar.xml, using an extractor chosen by manufacturer and SDK level.
 * A device that matches no branch gets no extractor, and startExtraction then ends the run as
 * NO_EXTRACTION_POSSIBLE.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.calendar.lg.LGCalendarExtractorSdk14;
import com.velnenor.xperiatransfer.backup.content.calendar.lg.LGCalendarExtractorSdk8;
import com.velnenor.xperiatransfer.backup.content.calendar.motorola.MotorolaCalendarExtractorSdk14;
import com.velnenor.xperiatransfer.backup.content.calendar.motorola.MotorolaCalendarExtractorSdk7;
import com.velnenor.xperiatransfer.backup.content.calendar.motorola.MotorolaCalendarExtractorSdk8;
import com.velnenor.xperiatransfer.backup.content.calendar.samsung.SamsungCalendarExtractorSdk14;
import com.velnenor.xperiatransfer.backup.content.calendar.samsung.SamsungCalendarExtractorSdk8;
import com.velnenor.xperiatransfer.backup.content.calendar.somc.SomcCalendarExtractorSdk14;
import com.velnenor.xperiatransfer.backup.content.calendar.somc.SomcCalendarExtractorSdk8;
import com.velnenor.xperiatransfer.util.DeviceManager;

public class CalendarBackupController extends BackupController {

    public CalendarBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        if (mExtractor == null) {
            DeviceManager deviceManager = new DeviceManager();
            DeviceManager.Manufacturer manufacturer = deviceManager.getManufacturer();
            int androidVersion = deviceManager.getSDKVersion();

            // SONY, SAMSUNG and LG use the Sdk14 extractor from API 14, the Sdk8 extractor from
            // API 8 (FROYO), and nothing below that. Other manufacturers get nothing at all. For
            // example, a Samsung device on API 7 leaves mExtractor null, so the file is deleted
            // and the listener receives onBackupIsEmpty.
            switch (manufacturer) {
                case SONY:
                    if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mExtractor = new SomcCalendarExtractorSdk14(mContext);
                    } else if (androidVersion >= Build.VERSION_CODES.FROYO) {
                        mExtractor = new SomcCalendarExtractorSdk8(mContext);
                    }
                    break;
                case SAMSUNG:
                    if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mExtractor = new SamsungCalendarExtractorSdk14(mContext);
                    } else if (androidVersion >= Build.VERSION_CODES.FROYO) {
                        mExtractor = new SamsungCalendarExtractorSdk8(mContext);
                    }
                    break;
                case LG:
                    if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mExtractor = new LGCalendarExtractorSdk14(mContext);
                    } else if (androidVersion >= Build.VERSION_CODES.FROYO) {
                        mExtractor = new LGCalendarExtractorSdk8(mContext);
                    }
                    break;
                // MOTOROLA is the only branch with a fallback below API 8, so a Motorola device
                // always gets an extractor.
                case MOTOROLA:
                    if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mExtractor = new MotorolaCalendarExtractorSdk14(mContext);
                    } else if (androidVersion >= Build.VERSION_CODES.FROYO) {
                        mExtractor = new MotorolaCalendarExtractorSdk8(mContext);
                    } else {
                        mExtractor = new MotorolaCalendarExtractorSdk7(mContext);
                    }
                    break;
            }
        }

        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.CALENDAR;
    }

    @Override
    public String getFileName() {
        return "calendar.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_calendar);
    }
}
