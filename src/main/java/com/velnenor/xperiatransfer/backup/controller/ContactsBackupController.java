/*
 * Backs up contacts to contacts.xml, using an extractor chosen by manufacturer. Only SONY, HTC,
 * LG, MOTOROLA and SAMSUNG are handled.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.htc.HTCContactsExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.lg.LGContactsExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.motorola.MotorolaContactsExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.samsung.SamsungContactsExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.somc.SomcContactsExtractor;
import com.velnenor.xperiatransfer.util.DeviceManager;

public class ContactsBackupController extends BackupController {

    public ContactsBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        if (mExtractor == null) {
            DeviceManager deviceManager = new DeviceManager();
            DeviceManager.Manufacturer manufacturer = deviceManager.getManufacturer();

            // The SDK level plays no part here. Any manufacturer outside the five cases leaves
            // mExtractor null, so startExtraction closes the file and finishes as
            // NO_EXTRACTION_POSSIBLE, which the listener sees as onBackupIsEmpty.
            switch (manufacturer) {
                case SONY:
                    mExtractor = new SomcContactsExtractor(mContext);
                    break;
                case HTC:
                    mExtractor = new HTCContactsExtractor(mContext);
                    break;
                case LG:
                    mExtractor = new LGContactsExtractor(mContext);
                    break;
                case MOTOROLA:
                    mExtractor = new MotorolaContactsExtractor(mContext);
                    break;
                case SAMSUNG:
                    mExtractor = new SamsungContactsExtractor(mContext);
                    break;
            }
        }

        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.CONTACTS;
    }

    @Override
    public String getFileName() {
        return "contacts.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_contacts);
    }
}
