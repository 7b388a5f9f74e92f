/*
 * Backs up the call log to call_log.xml with a CallLogExtractor, whatever the device.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.CallLogExtractor;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;

public class CallLogBackupController extends BackupController {

    public CallLogBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        // Built on first use and reused until extractionDone clears it.
        if (mExtractor == null) {
            mExtractor = new CallLogExtractor(mContext);
        }
        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.CALL_LOG;
    }

    @Override
    public String getFileName() {
        return "call_log.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_call_log);
    }
}
