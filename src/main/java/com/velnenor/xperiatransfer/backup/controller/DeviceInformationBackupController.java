/*
 * Describes the device-information backup job: it hands the file entries it was given to a
 * DeviceInformationExtractor, and tells the shared backup flow its content type, the file name to
 * write and the string resource to show while it runs.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.DeviceInformationExtractor;
import com.velnenor.xperiatransfer.backup.storage.FileInformation;

import java.util.List;

public class DeviceInformationBackupController extends BackupController {

    private List<FileInformation> mBackupContent;
    public DeviceInformationBackupController(Context context, List<FileInformation> backupContent) {
        super(context);
        mBackupContent = backupContent;
    }

    @Override
    public DataExtractor getExtractor() {
        // Built on the first call and then reused, so every later call returns the same extractor,
        // bound to the list given at construction.
        if (mExtractor == null) {
            mExtractor = new DeviceInformationExtractor(mContext, mBackupContent);
        }
        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.DEVICE_INFORMATION;
    }

    @Override
    public String getFileName() {
        return "information.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_content);
    }

}
