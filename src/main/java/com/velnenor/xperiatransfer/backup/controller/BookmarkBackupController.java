/*
 * Backs up browser bookmarks to bookmarks.xml, choosing the extractor by SDK level.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;
import android.os.Build;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.bookmark.BookmarkExtractor;
import com.velnenor.xperiatransfer.backup.content.bookmark.BookmarkExtractorSdk14;
import com.velnenor.xperiatransfer.util.DeviceManager;

public class BookmarkBackupController extends BackupController {

    public BookmarkBackupController(Context context) {
        super(context);
    }

    @Override
    public DataExtractor getExtractor() {
        if (mExtractor == null) {
            DeviceManager deviceManager = new DeviceManager();
            int androidVersion = deviceManager.getSDKVersion();

            // ICE_CREAM_SANDWICH is API 14. API 14 and above use BookmarkExtractorSdk14 and
            // anything lower uses BookmarkExtractor, so this method never returns null.
            if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mExtractor = new BookmarkExtractorSdk14(mContext);
            } else {
                mExtractor = new BookmarkExtractor(mContext);
            }
        }
        return mExtractor;
    }

    @Override
    public BackupContent getBackupContent() {
        return BackupContent.BOOKMARKS;
    }

    @Override
    public String getFileName() {
        return "bookmarks.xml";
    }

    @Override
    public String getContentName() {
        return mContext.getResources().getString(R.string.xt_extract_extracting_bookmarks);
    }
}
