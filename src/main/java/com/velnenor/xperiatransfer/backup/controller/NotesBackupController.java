/*
 * Describes the notes backup job: it picks a notes extractor by device maker and reports the
 * content type, output file name and progress text that the shared backup flow uses.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.notes.SamsungNotesExtractor;
import com.velnenor.xperiatransfer.util.DeviceManager;

public class NotesBackupController extends BackupController {

    public NotesBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        // The choice is made once and cached. Only a Samsung maker gets an extractor, so on any
        // other maker this returns null and repeats the lookup on each call.
        if (mExtractor == null) {
            DeviceManager dm = new DeviceManager();
            switch (dm.getManufacturer()) {
                case SAMSUNG:
                    mExtractor = new SamsungNotesExtractor(mContext);
                    break;
            }
        }
        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.NOTES;
    }

    @Override
    public String getFileName() {
        return "notes_backup.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_notes);
    }

}
