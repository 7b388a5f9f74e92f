/*
 * Drives one backup kind from start to finish: it opens the output file, starts a device-specific
 * extractor, then encrypts the result. startExtraction opens a FileOutputStream on getFile() and
 * registers itself as the extractor's listener before starting it. The extractor later calls
 * onExtractionInProgress and extractionDone. extractionDone deletes the file for any result other
 * than DATA_EXTRACTED. On success it hands the file to an EncryptionController, whose
 * onEncryptionDone reports completion or failure. Subclasses supply the extractor, content kind,
 * file name and display name.
 */
package com.velnenor.xperiatransfer.backup.controller;

import android.content.Context;

import com.velnenor.xperiatransfer.DataController;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.encryption.EncryptionController;
import com.velnenor.xperiatransfer.backup.storage.FileInformation;
import com.velnenor.xperiatransfer.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BackupController implements DataExtractor.ExtractorListener,
        EncryptionController.EncryptionListener {

    public static String CIPHER_KEY_2 = "9d04b7e5";

    protected Context mContext;

    /**
     * Set by startExtraction and cleared in extractionDone. The subclasses' getExtractor reuse it
     * while it is non-null, so each new run after a finished one gets a fresh extractor.
     */
    protected DataExtractor mExtractor;

    /**
     * There is a single listener, and addBackupListener replaces any earlier one. extractionDone
     * skips encryption entirely when it is null.
     */
    protected BackupListener mListener;

    /**
     * Held only while a file is being encrypted; onEncryptionDone detaches and clears it.
     */
    protected EncryptionController mEncryptionController;

    public enum BackupContent {
        CONVERSATIONS, CALL_LOG, CALENDAR, CONTACTS, BOOKMARKS, NOTES, DEVICE_INFORMATION
    }

    public interface BackupListener {
        void onBackupCompleted(BackupContent dataType, FileInformation fileInformation);

        void onBackupIsEmpty(BackupContent dataType, String error);

        void onBackupInProgress(BackupContent dataType, int size, int progress);

        void onBackupFailed(BackupContent dataType, DataController.DataControllerErrorCode errorCode);

        void onBackupCanceled();
    }

    public BackupController(Context context) {
        mContext = context;
    }

    public void addBackupListener(BackupListener listener) {
        mListener = listener;
    }

    /**
     * The output file is opened first; when that fails, the method returns without creating an
     * extractor or calling the listener.
     */
    public void startExtraction() {
        OutputStream outputStream = getOutputStream();
        if (outputStream != null) {
            mExtractor = getExtractor();
            if (mExtractor != null) {
                mExtractor.addExtratorListener(this);
                mExtractor.startExtracting(outputStream);
            } else {
                // With no extractor for this device, the opened stream is closed and the run ends
                // as NO_EXTRACTION_POSSIBLE. The empty file is then deleted and the listener
                // receives onBackupIsEmpty.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                extractionDone(DataExtractor.DataExtractorResult.NO_EXTRACTION_POSSIBLE);
            }
        }
    }

    public void stopExtraction() {
        if (mExtractor != null) {
            mExtractor.stopExtracting();
        }
    }

    public abstract BackupContent getBackupContent();

    public abstract DataExtractor getExtractor();

    public abstract String getFileName();

    protected File getFile() {
        return FileUtil.getFile(getFileName());
    }

    /**
     * FileOutputStream creates or truncates the file; a FileNotFoundException results in null.
     */
    protected OutputStream getOutputStream() {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return outputStream;
    }

    public abstract String getContentName();

    /* ExtractorListener implementation */

    @Override
    public void onExtractionInProgress(int size, int progress) {
        if (mListener != null) {
            mListener.onBackupInProgress(getBackupContent(), size, progress);
        }
    }

    @Override
    public void extractionDone(DataExtractor.DataExtractorResult extractionResult) {
        // Cleared first, so stopExtraction does nothing afterwards and the next getExtractor
        // builds a new extractor.
        mExtractor = null;
        // Any result other than DATA_EXTRACTED removes the partial or empty file.
        if (extractionResult != DataExtractor.DataExtractorResult.DATA_EXTRACTED) {
            FileUtil.deleteFile(getFile());
        }

        if (mListener != null) {
            switch (extractionResult) {
                case DATA_EXTRACTED:
                    // Encryption finishes later in onEncryptionDone, which receives the
                    // FileInformation built here for this content kind and file.
                    mEncryptionController = new EncryptionController();
                    mEncryptionController.addEncryptionListener(this);
                    mEncryptionController.encryptFile(new FileInformation(getBackupContent(), getFile()));
                    break;
                case EXTRACTION_CANCELED:
                    mListener.onBackupCanceled();
                    break;
                case MEMORY_ERROR:
                    mListener.onBackupFailed(getBackupContent(),
                            DataController.DataControllerErrorCode.OUT_OF_MEMORY_DURING_EXTRACTION);
                    break;
                case NO_DATA:   // fall through
                case NO_EXTRACTION_POSSIBLE:
                    mListener.onBackupIsEmpty(getBackupContent(), "No data was extracted");
                    break;
            }
        }
    }

    @Override
    public void onEncryptionDone(boolean success, FileInformation fileInformation) {
        if (mEncryptionController != null) {
            mEncryptionController.removeEncryptionListener(this);
            mEncryptionController = null;
        }
        if (success) {
            mListener.onBackupCompleted(getBackupContent(), fileInformation);
        } else {
            mListener.onBackupFailed(getBackupContent(),
                    DataController.DataControllerErrorCode.OUT_OF_MEMORY_DURING_ENCRYPTION);
        }
    }
}
