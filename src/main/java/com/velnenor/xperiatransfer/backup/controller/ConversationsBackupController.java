/*
 * Backs up messages to sms_backup.xml with a ConversationsExtractor, whatever the device.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.ConversationsExtractor;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;

public class ConversationsBackupController extends BackupController {

    public ConversationsBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        // Built on first use and reused until extractionDone clears it for the next run.
        if (mExtractor == null) {
            mExtractor = new ConversationsExtractor(mContext);
        }
        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.CONVERSATIONS;
    }

    @Override
    public String getFileName() {
        return "sms_backup.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_messages);
    }
}
