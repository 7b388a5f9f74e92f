/*
 * Runs a chain of data backups one at a time, then compresses their output into a single archive.
 * The constructor builds a map of backup controllers for the content types it knows. Each
 * continueExtraction call picks one content with no entry in mDoneBackups, starts it and registers
 * this object as its listener. The completion and empty callbacks record the content and call
 * continueExtraction again, so the chain advances through callbacks. After the mapped contents
 * comes the device information backup, which is given the files made so far, and finally a
 * FileCompressor; the running and paused flags gate every step.
 */
package com.velnenor.xperiatransfer;

import android.content.Context;
import android.os.Environment;

import com.velnenor.xperiatransfer.backup.controller.BackupController;
import com.velnenor.xperiatransfer.backup.controller.BackupController.BackupContent;
import com.velnenor.xperiatransfer.backup.controller.BackupController.BackupListener;
import com.velnenor.xperiatransfer.backup.controller.BookmarkBackupController;
import com.velnenor.xperiatransfer.backup.controller.CalendarBackupController;
import com.velnenor.xperiatransfer.backup.controller.CallLogBackupController;
import com.velnenor.xperiatransfer.backup.controller.ContactsBackupController;
import com.velnenor.xperiatransfer.backup.controller.ConversationsBackupController;
import com.velnenor.xperiatransfer.backup.controller.DeviceInformationBackupController;
import com.velnenor.xperiatransfer.backup.controller.NotesBackupController;
import com.velnenor.xperiatransfer.backup.storage.FileCompressor;
import com.velnenor.xperiatransfer.backup.storage.FileCompressor.FileCompressorListener;
import com.velnenor.xperiatransfer.backup.storage.FileInformation;
import com.velnenor.xperiatransfer.util.DeleteFilesTimer;
import com.velnenor.xperiatransfer.util.FileUtil;
import com.velnenor.xperiatransfer.util.XTConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data controller is used to perform backup tasks. The data controller has
 * a map of backup controllers. When performing extraction the data controller will
 * start the backup controllers one after another.
 *
 */
public class DataController implements BackupListener, FileCompressorListener {

    private Context mContext;
    /**
     * Controller of the task started most recently; onBackupInProgress reads its content name and
     * abortExtraction stops it.
     */
    private BackupController mBackupController;
    private DataControllerListener mListener;

    /** list of available backups */
    private Map<BackupContent, BackupController> mAvailableBackups;
    /** list of done extractions */
    private Map<BackupContent, FileInformation> mDoneBackups;

    /**
     * Stored inverted, so true means not paused; it is read and written only through isPaused and
     * setPaused.
     */
    private boolean continueExtraction = true;

    /**
     * True from starting a task until its result callback arrives, which keeps a second task from
     * starting alongside it.
     */
    private boolean runningTask = false;

    /**
     * Non-null while compression is under way; continueExtraction creates a compressor only when
     * this is null, so repeated calls after all backups are done start just one.
     */
    private FileCompressor mFileCompressor;

    /**
     * Constructor
     * @param context
     */
    public DataController(final Context context) {
        mContext = context;
        mAvailableBackups = new HashMap<BackupController.BackupContent, BackupController>();
        // Contents without a case here, such as DEVICE_INFORMATION, get no controller; device
        // information is created later in continueExtraction from the finished files.
        for (BackupContent content: BackupContent.values()) {
            BackupController controller = null;
            switch (content) {
                case NOTES:
                    controller = new NotesBackupController(mContext);
                    break;
                case CONVERSATIONS:
                    controller = new ConversationsBackupController(mContext);
                    break;
                case CALL_LOG:
                    controller = new CallLogBackupController(mContext);
                    break;
                case BOOKMARKS:
                    controller = new BookmarkBackupController(mContext);
                    break;
                case CALENDAR:
                    controller = new CalendarBackupController(mContext);
                    break;
                case CONTACTS:
                    controller = new ContactsBackupController(mContext);
                    break;
                default:
                    break;
            }

            // A controller whose getExtractor returns null is left out, so its content is never
            // backed up and is not counted by startExtraction.
            if (controller != null && controller.getExtractor() != null) {
                mAvailableBackups.put(content, controller);
            }
        }
    }

    /**
     * Start extraction
     */
    public int startExtraction() {
        // A fresh map makes every content count as undone again; entries are added only by the
        // completion and empty callbacks.
        mDoneBackups = new HashMap<BackupController.BackupContent, FileInformation>();
        setIsRunning(false);
        setPaused(false);
        continueExtraction();
        // The count covers only the mapped contents, not the device information step that follows
        // them; with all six controllers having extractors it is 6.
        return mAvailableBackups.size();
    }
    
    /**
     * Abort extraction
     */
    public void abortExtraction() {
        // Pausing first keeps the callback from the stopped controller from advancing the chain;
        // running stays true until that controller reports back.
        setPaused(true);
        if (mBackupController != null) {
            mBackupController.stopExtraction();
        }
    }
    
    /**
     * Reset extraction and clean up
     */
    public void resetExtraction() {
        // Null values mark contents that were empty and produced no file.
        for (FileInformation fileinfo : mDoneBackups.values()) {
            if (fileinfo != null) {
                FileUtil.deleteFile(fileinfo.getFilePath());
                FileUtil.deleteFile(fileinfo.getTempFilePath());
            }
        }
        // delete temp dir
        FileUtil.deleteTempDir();
    }
    
    /**
     * Resume extraction
     */
    public void resumeExtraction() {
        setPaused(false);
        
        // While a task is still running, its result callback restarts the chain, so starting here
        // as well would run two tasks.
        if (!isRunning()) {
            continueExtraction();
        }
    }
    
    /**
     * Add listener
     * @param listener
     */
    public void addDataControllerListener(DataControllerListener listener) {
        // Only one listener is kept, and a new one replaces the previous one.
        mListener = listener;
    }

    /**
     * Remove listener
     * @param listener
     */
    public void removeDataControllerListener(DataControllerListener listener) {
        // Removing a listener that is not the current one does nothing.
        if (mListener == listener) {
            mListener = null;
        }
    }
    
    private void continueExtraction() {
        // This method is called from resume and from several callbacks, and these gates let each
        // call start at most one step.
        if (!isPaused() && !isRunning()) {
            // lets check if there are more backupcontroller not done yet.
            for (BackupContent backupContent : mAvailableBackups.keySet()) {
                // HashMap key order decides which content runs next, so the order of backups is
                // not fixed.
                if (!mDoneBackups.keySet().contains(backupContent)) {
                    //we have not done this content yet.
                    setIsRunning(true);
                    mBackupController = mAvailableBackups.get(backupContent);
                    // The controller reports back through this listener, which is what moves the
                    // chain on.
                    mBackupController.addBackupListener(this);
                    mBackupController.startExtraction();
                    if (mListener != null) {
                        mListener.onBackupStarted(mBackupController.getContentName());
                    }
                    // Returning here leaves the next step to the callback of the task just
                    // started.
                    return;
                }
            }

            // We have done all the backups so lets start the device information
            // backup.
            if (!mDoneBackups.keySet().contains(BackupContent.DEVICE_INFORMATION)) {
                // Device information runs after all mapped contents, so it receives the list of
                // every file produced so far.
                setIsRunning(true);
                List<FileInformation> fileInformations = new ArrayList<FileInformation>();
                fileInformations.addAll(mDoneBackups.values());
                // Drops the null values recorded by onBackupIsEmpty, so only real files are passed
                // on.
                fileInformations.removeAll(Collections.singleton(null));
                mBackupController = new DeviceInformationBackupController(mContext, fileInformations);
                mBackupController.addBackupListener(this);
                mBackupController.startExtraction();
                if (mListener != null) {
                    mListener.onBackupStarted(mBackupController.getContentName());
                }
                return;
            } else {
                // EXTRACTION IS DONE
                if (mFileCompressor == null && !isRunning()) {
                    if (mListener != null) {
                        mListener.onCompressionStarting();
                    }
                    // The archive goes in the root of the external storage directory.
                    String filename = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/" + XTConstants.EXTRACTED_DATA_FILE_NAME;
                    List<FileInformation> fileInformations = new ArrayList<FileInformation>();
                    fileInformations.addAll(mDoneBackups.values());
                    fileInformations.removeAll(Collections.singleton(null));
                    // This list also holds the device information file, since its completion is
                    // recorded in mDoneBackups too.
                    mFileCompressor = new FileCompressor(mContext, fileInformations, filename);
                    mFileCompressor.addFileCompressorListener(this);
                    mFileCompressor.zip();
                }
            }
        }
    }


    @Override
    public void onBackupIsEmpty(BackupContent content, String info) {
        // A null value marks the content done without a file, so it is skipped later rather than
        // run again.
        mDoneBackups.put(content, null);
        setIsRunning(false);
        if (!isPaused()) {
            continueExtraction();
        }
    }

    @Override
    public void onBackupInProgress(BackupContent content, int total, int progress) {
        if (mListener != null) {
            mListener.onBackupInProgress(mBackupController.getContentName(), total, progress);
        }

    }

    @Override
    public void onBackupCompleted(BackupContent content, FileInformation fileinfo) {
        // Recording the content before continuing is what moves continueExtraction on to the next
        // one.
        mDoneBackups.put(content, fileinfo);
        setIsRunning(false);
        if (!isPaused()) {
            continueExtraction();
        }
    }

    @Override
    public void onBackupFailed(BackupContent content, DataControllerErrorCode errorCode) {
        // The failed content is not recorded as done and the chain does not continue by itself; a
        // later resumeExtraction starts that same content again.
        setIsRunning(false);
        if (mListener != null) {
            mListener.onBackupFailed(errorCode);
        }
    }

    private boolean isRunning() {
        return runningTask;
    }

    private void setIsRunning(boolean isRunning) {
        this.runningTask = isRunning;
    }
    
    private boolean isPaused() {
        return !continueExtraction;
    }

    private void setPaused(boolean isPaused) {
        this.continueExtraction = !isPaused;
    }
    
    @Override
    public void onCompressionDone(boolean isDone) {
        // Cleared so that a later run can create a new compressor.
        mFileCompressor = null;
        if (mListener != null) {
            // With a listener registered, success reports completion and starts a
            // DeleteFilesTimer, and failure reports ERROR_DURING_COMPRESSION.
            if (isDone) {
                mListener.onBackupCompleted();
                // Start timer to delete zip file
                DeleteFilesTimer timer = new DeleteFilesTimer();
                timer.startTimer(mContext);
            } else {
                mListener.onBackupFailed(DataControllerErrorCode.ERROR_DURING_COMPRESSION);
            }
        }
    }

    @Override
    public void onBackupCanceled() {
        // The content stays undone, so the chain restarts it. A resume that came while the
        // cancelled task was still finishing left the restart to this callback.
        setIsRunning(false);
        // While paused, the chain waits for resumeExtraction to restart it.
        if (!isPaused()) {
            continueExtraction();
        }
    }

    /**
     * Listener for the data controller.
     *
     */
    public interface DataControllerListener {
        public void onBackupStarted(String backupControllerName);
        public void onBackupInProgress(String backupControllerName, int total, int progress);
        public void onBackupCanceled();
        /** Compression is not actually running yet. It will start running when FileCompressor.zip() is called. */
        public void onCompressionStarting();
        /** Backup and compression completed successfully and any additional information has been acquired. */
        public void onBackupCompleted();
        public void onBackupFailed(DataControllerErrorCode errorCode);
    }

    public enum DataControllerErrorCode {
        OUT_OF_MEMORY_DURING_EXTRACTION,
        OUT_OF_MEMORY_DURING_ENCRYPTION,
        ERROR_DURING_COMPRESSION,
        NO_ERROR_OCCURED,
    };
}
