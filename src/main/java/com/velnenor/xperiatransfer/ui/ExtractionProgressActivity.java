package com.velnenor.xperiatransfer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.gahelper.GoogleAnalyticsManager;
import com.velnenor.xperiatransfer.DataController;
import com.velnenor.xperiatransfer.DeviceController;
import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.XperiaTransferApplication;
import com.velnenor.xperiatransfer.receiver.MediaMountedReceiver;
import com.velnenor.xperiatransfer.receiver.PowerConnectionReceiver;
import com.velnenor.xperiatransfer.ui.dialog.CancelExtractionDialogFragment;
import com.velnenor.xperiatransfer.util.XTConstants;

/**
 * Activity that is shown to the user when an extraction is initiated. Updates
 * interface and gives feedback to user while an extraction is ongoing.
 */
public class ExtractionProgressActivity extends FragmentActivity implements  DataController.DataControllerListener,
        PowerConnectionReceiver.PowerConnectionListener, MediaMountedReceiver.MediaMountedListener{

    private Button mCancelButton;
    private int mNumberOfBackupContent;
    private int mPercentPerBackupContent;
    private DeviceController mDeviceController;
    private DataController mDataController;
    private ProgressBar mProgressBar;
    private TextView mInformationText;
    private DeviceController.DeviceControllerErrorCode mErrorCode =
            DeviceController.DeviceControllerErrorCode.STATUS_OK;
    private PowerConnectionReceiver mPowerConnectionReceiver = new PowerConnectionReceiver();
    private MediaMountedReceiver mMediaMountedReceiver = new MediaMountedReceiver();
    private DialogFragment mDialogFragment;
    /**
     * Keeps onStart from starting a new extraction each time the activity becomes visible again;
     * cleared in onReturn.
     */
    private boolean mExtractionInitiated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extraction_progress);
        mCancelButton = (Button)findViewById(R.id.cancelExtraction);
        mDeviceController = new DeviceController(getApplicationContext());

        mInformationText = (TextView)findViewById(R.id.extract_data_progress_information_text);


        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Progress is a percentage; each backup content adds mPercentPerBackupContent.
        mProgressBar.setMax(100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.activityStart(this);
        mPowerConnectionReceiver.setListener(getApplicationContext(), this);
        mMediaMountedReceiver.addListener(getApplicationContext(), this);
        if (!mExtractionInitiated) {
            initiateExtractData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsManager.activityStop(this);
        mPowerConnectionReceiver.clearListener(this);
        mMediaMountedReceiver.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back pauses the extraction and asks the user instead of closing
        // the activity. Like the cancel button, it does nothing while compression runs.
        if (mCancelButton.isEnabled()) {
            onPauseExtraction();
        }
    }
    /**
     * Method linked to user event, and called when user wants to exit or pause the extraction
     * process.
     * @param v - the view that caused the event.
     */
    @SuppressWarnings("unused")
    public void cancelExtraction(View v) {
        onPauseExtraction();
    }

    @Override
    public void onBackupCompleted() {
        // Integer shares can leave the bar short: 3 contents give 33 each and 99 in total, so
        // completion sets 100 explicitly.
        updateProgressBar(100);
        onReturn(Activity.RESULT_OK);
    }

    private void updateProgressBar(int progress) {
        if (mProgressBar != null) {
            // Clamped at 0, since pausing before any content has started would subtract from 0.
            if (progress < 0) {
                progress = 0;
            }

            mProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onBackupStarted(String backupContent) {
        mInformationText.setText(backupContent);
        // The share is added when a content starts, so the bar runs one content ahead of finished
        // work.
        updateProgressBar(mProgressBar.getProgress() + mPercentPerBackupContent);
    }

    @Override
    public void onBackupInProgress(String backupControllerName, int total, int progress) {
        // progress within a backup content is not reported
    }

    @Override
    public void onBackupCanceled() {
        onReturn(Activity.RESULT_CANCELED);
    }

    @Override
    public void onBackupFailed(DataController.DataControllerErrorCode errorCode) {
        // Aborted for every code; only the out-of-memory and compression codes also close the
        // activity, and other codes leave it open.
        mDataController.abortExtraction();
        switch(errorCode) {
            case OUT_OF_MEMORY_DURING_EXTRACTION:
                // fall through
            case OUT_OF_MEMORY_DURING_ENCRYPTION:
                // 1004 and 1005 are result codes returned to the caller through setResult in
                // onReturn.
                onReturn(XTConstants.EXTRACT_DATA_INTERUPTED_OUT_OF_MEMORY);
                break;
            case ERROR_DURING_COMPRESSION:
                onReturn(XTConstants.EXTRACT_DATA_INTERUPTED_FAILED_TO_SAVE_FILE);
                break;
            default:
                break;
        }
    }

    /**
     * Initiates an extraction of data. Registers as listener on the data controller and
     * starts extracting the selected data.
     */
    private void initiateExtractData() {
        mExtractionInitiated = true;
        updateProgressBar(0);
        mDataController = ((XperiaTransferApplication) getApplication()).getDataController();
        mDataController.addDataControllerListener(this);
        mNumberOfBackupContent = mDataController.startExtraction();
        mPercentPerBackupContent = 100 / mNumberOfBackupContent;
    }

    @Override
    public void onCompressionStarting() {
        enableCancelButton(false);
        mInformationText.setText(getResources().getString(R.string.xt_extract_compressing_files));
    }

    private void isExtractionPossible() {
        DeviceController.DeviceControllerErrorCode deviceErrorCode = mDeviceController.isExtractionPossible();

        // Acts only when the device state changes, so repeated battery or media broadcasts with
        // the same state do nothing.
        if (mErrorCode != deviceErrorCode) {
            if (mDialogFragment != null && !(mDialogFragment instanceof CancelExtractionDialogFragment)) {
                // An open dialog is dismissed on a state change; the pause dialog stays, so the
                // user can still continue or cancel.
                mDialogFragment.dismiss();
                mDialogFragment = null;
            }

            switch (deviceErrorCode) {
                // states where the extraction must be stopped
                case USB_CONNECTED:
                    // A USB connection or a missing SD card stops the extraction and closes the
                    // activity with 1003 or 1002.
                    mDataController.abortExtraction();
                    onReturn(XTConstants.EXTRACT_DATA_INTERUPTED_USB_CONNECTED);
                    break;
                case NO_SD_CARD:
                    mDataController.abortExtraction();
                    onReturn(XTConstants.EXTRACT_DATA_INTERUPTED_NO_SD_CARD);
                    break;
                default: // Do nothing
            }

            mErrorCode = deviceErrorCode;

            if (mDialogFragment != null && !(mDialogFragment instanceof CancelExtractionDialogFragment)) {
                mDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    private void enableCancelButton(boolean enable) {
        mCancelButton.setEnabled(enable);
    }

    private void onPauseExtraction() {
        // Abort first, then ask; the extraction stays stopped until the user picks continue.
        enableCancelButton(false);
        // abort the ongoing backup
        mDataController.abortExtraction();
        // Takes back the share added when the current content started; updateProgressBar keeps it
        // from going below 0.
        updateProgressBar(mProgressBar.getProgress() - mPercentPerBackupContent);
        if (mDialogFragment != null) {
            // Dismissed so dialogs do not stack when pausing again.
            mDialogFragment.dismiss();
        }

        // ask the user whether to cancel or continue the extraction
        mDialogFragment = CancelExtractionDialogFragment.newInstance(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User choose to cancel the backup, we should clear state
                        onReturn(Activity.RESULT_CANCELED);
                        dialog.cancel();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User choose to continue backup
                        mDataController.resumeExtraction();
                        enableCancelButton(true);
                        dialog.cancel();
                    }

                }
                );
        mDialogFragment.show(getSupportFragmentManager(), "ce_dialog");
    }

    private void onReturn(int returnCode) {
        // clear any temporary cached files on cancel or error
        switch (returnCode) {
            case Activity.RESULT_CANCELED:
                // fall through
            case XTConstants.EXTRACT_DATA_INTERUPTED_USB_CONNECTED:
                // fall through
            case XTConstants.EXTRACT_DATA_INTERUPTED_NO_SD_CARD:
                // fall through
            case XTConstants.EXTRACT_DATA_INTERUPTED_FAILED_TO_SAVE_FILE:
                // fall through
            case XTConstants.EXTRACT_DATA_INTERUPTED_OUT_OF_MEMORY:
                mDataController.resetExtraction();
                break;
            case Activity.RESULT_OK:
                // fall through
            default:
                // do nothing
        }

        mExtractionInitiated = false;
        // A finished screen takes no more callbacks of the shared data controller.
        mDataController.removeDataControllerListener(this);
        // The caller receives returnCode in onActivityResult; the Intent carries no extras.
        setResult(returnCode, new Intent());
        finish();
    }

    @Override
    public void onMediaStatusChanged() {
        isExtractionPossible();
    }

    @Override
    public void onPowerInformation(boolean connectedToComputer, boolean powerOk) {
        isExtractionPossible();
    }

}
