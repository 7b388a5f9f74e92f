/*
 * Start screen that decides whether data extraction may begin. Until the legal disclaimer is
 * accepted, it opens the disclaimer screen on every resume. Afterwards it asks DeviceController
 * for the current blocking condition, and when one exists it shows a matching dialog and disables
 * the extract button. The check runs again on each resume and whenever the power or media receiver
 * reports a change; those receivers are attached in onStart and detached in onStop. Pressing the
 * button opens ExtractionProgressActivity for a result, either directly or after a warning for
 * devices not on the white list. A single static dialog reference is shared by every path, so each
 * new dialog dismisses the previous one first.
 */
package com.velnenor.xperiatransfer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velnenor.gahelper.GoogleAnalyticsManager;
import com.velnenor.xperiatransfer.DeviceController;
import com.velnenor.xperiatransfer.DeviceController.DeviceControllerErrorCode;
import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.receiver.MediaMountedReceiver;
import com.velnenor.xperiatransfer.receiver.MediaMountedReceiver.MediaMountedListener;
import com.velnenor.xperiatransfer.receiver.PowerConnectionReceiver;
import com.velnenor.xperiatransfer.receiver.PowerConnectionReceiver.PowerConnectionListener;
import com.velnenor.xperiatransfer.ui.dialog.DisconnectDeviceDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.NoSDCardDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.OutOfMemoryDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.SDCardEncryptedDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.UnknownErrorDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.WhiteListDialogFragment;
import com.velnenor.xperiatransfer.ui.legal.LegalDisclaimerActivity;
import com.velnenor.xperiatransfer.util.XTConstants;
import com.velnenor.xperiatransfer.util.XTPreferences;

/**
 * Start page xperia transfer
 * The main objective is to check if the extraction is possible
 */
public class LaunchActivity extends FragmentActivity implements
        PowerConnectionListener, MediaMountedListener {
    /**
     * Built with the application context in onCreate; queried for extraction preconditions and for
     * white-list membership.
     */
    private DeviceController mDeviceController;
    private Button mExtractDataButton;
    /**
     * Static, so every instance of this activity shares it. Each show path dismisses it before
     * replacing it, and onPause dismisses it and clears it.
     */
    private static DialogFragment mDialogFragment;

    /**
     * Both receivers live as long as the activity, but callbacks arrive only between onStart,
     * which attaches this activity as listener, and onStop, which detaches it.
     */
    private PowerConnectionReceiver mPowerConnectionReceiver = new PowerConnectionReceiver();
    private MediaMountedReceiver mMediaMountedReceiver = new MediaMountedReceiver();

    /**
     * Last condition acted on by isExtractionPossible; a dialog is rebuilt only when a new result
     * differs from it.
     */
    private DeviceControllerErrorCode mErrorCode = DeviceControllerErrorCode.STATUS_OK;
    /**
     * Mirrors the stored preference. It gates the analytics start and stop calls and whether
     * device checks run at all.
     */
    private boolean mDisclaimerVerified = false;

    /**
     * Result code of the most recent activity result, whatever the request. onResumeFragments
     * reads it on every resume, and the error dialogs' OK handlers overwrite it with
     * RESULT_CANCELED so the same error is not shown again.
     */
    private int mExtractionActivityResultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_screen);

        mExtractDataButton = (Button) findViewById(R.id.extractData);
        mDeviceController = new DeviceController(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so the analytics start here and the stop in onStop use the same
        // flag value.
        mDisclaimerVerified = XTPreferences.isDisclaimerVerified(getApplicationContext());

        if (mDisclaimerVerified) {
            GoogleAnalyticsManager.activityStart(this);
        }

        mMediaMountedReceiver.addListener(getApplicationContext(), this);

        mPowerConnectionReceiver.setListener(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resetting to STATUS_OK means that if a problem still exists on the next resume, it
        // compares as changed and its dialog is shown again after being dismissed below. The
        // button is enabled as the neutral state.
        mErrorCode = DeviceControllerErrorCode.STATUS_OK;
        mExtractDataButton.setEnabled(true);

        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mDisclaimerVerified) {
            GoogleAnalyticsManager.activityStop(this);
        }

        // Detaching here keeps receiver callbacks from running the check while the activity is not
        // visible.
        mPowerConnectionReceiver.clearListener(this);

        mMediaMountedReceiver.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show the disclaimer until it has been accepted
        if (!mDisclaimerVerified) {
            // Results from the disclaimer arrive in onActivityResult before this resume, so
            // acceptance flips the flag in time for the check branch on the next resume.
            showDisclaimerActivity();
        } else {
            isExtractionPossible();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Always keep the resultCode so error results can be handled at the next
        // onResumeFragments().
        mExtractionActivityResultCode = resultCode;

        // EXTRACT_DATA results other than OK and CANCELED are not handled here; they stay in
        // mExtractionActivityResultCode for onResumeFragments.
        switch (requestCode) {
            case XTConstants.EXTRACT_DATA: // extraction progress request
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // This finishes the activity, so the start screen is left behind once
                        // extraction succeeds.
                        initiateExtractionCompleted();
                        // Re-enable the button to enable further extraction
                        mExtractDataButton.setEnabled(true);
                        break;
                    case Activity.RESULT_CANCELED:
                        showToast(getString(R.string.xt_extract_extraction_cancelled));
                        // Re-enable the button to enable further extraction
                        mExtractDataButton.setEnabled(true);
                        break;
                }
                break;
            // Must match the request code passed by showDisclaimerActivity.
            case 9202: // disclaimer request
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        XTPreferences.setDisclaimerVerified(getApplicationContext());
                        mDisclaimerVerified = true;
                        GoogleAnalyticsManager.activityStart(this);
                        break;
                    // Any result other than OK, such as backing out of the disclaimer, closes the
                    // start screen.
                    default:
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Retrieve result codes from the ExtractionProgressActivity that are not handled directly
        //in onActivityResult(int, int, Intent).
        switch (mExtractionActivityResultCode) {
            case XTConstants.EXTRACT_DATA_INTERUPTED_OUT_OF_MEMORY:
                showOutOfMemoryDialog();
                break;
            case XTConstants.EXTRACT_DATA_INTERUPTED_FAILED_TO_SAVE_FILE:
                // The raw result code is passed on so the dialog can display it in its message.
                showUnknownErrorDialog(mExtractionActivityResultCode);
                break;
        }
    }

    /**
     * Asks the controller for the current condition and changes the UI only when it differs from
     * mErrorCode, so repeated receiver callbacks with an unchanged state do not stack dialogs.
     */
    private void isExtractionPossible() {
        DeviceControllerErrorCode errorCode = mDeviceController.isExtractionPossible();

        // For example, going from NO_SD_CARD to STATUS_OK dismisses the SD card dialog and enables
        // the button, while two LOW_BATTERY results in a row leave the first dialog in place.
        if (mErrorCode != errorCode) {
            if (mDialogFragment != null) {
                mDialogFragment.dismiss();
                mDialogFragment = null;
            }

            switch (errorCode) {
                case NO_SD_CARD:
                    mDialogFragment = NoSDCardDialogFragment.newInstance();
                    mExtractDataButton.setEnabled(false);
                    break;

                case SD_CARD_ENCRYTPTED:
                    mDialogFragment = SDCardEncryptedDialogFragment.newInstance();
                    mExtractDataButton.setEnabled(false);
                    break;

                case USB_CONNECTED:
                    mDialogFragment = DisconnectDeviceDialogFragment.newInstance();
                    mExtractDataButton.setEnabled(false);
                    break;

                case LOW_BATTERY:
                    mDialogFragment = LowBatteryDialogFragment.newInstance();
                    mExtractDataButton.setEnabled(false);
                    break;

                case STATUS_OK:
                    mDialogFragment = null;
                    mExtractDataButton.setEnabled(true);
                    break;

                // Other codes are recorded but leave the button as it is; since the old dialog was
                // just cleared, no dialog is shown.
                default:
                    break;
            }

            // Recorded before showing, so the next check compares against this result.
            mErrorCode = errorCode;

            if (mDialogFragment != null) {
                mDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Handler for the extract button; the view argument is not used.
     */
    public void extractData(View v) {
        if (mDeviceController.isDeviceOnwhiteList()) {
            initiateExtractData();
        } else {
            showWhiteListDialog();
        }

        // Disable the button when beginning the extraction flow to prevent double-launch
        mExtractDataButton.setEnabled(false);
    }

    /**
     * Opens the disclaimer for a result under request code 9202, which onActivityResult matches.
     */
    private void showDisclaimerActivity() {
        Intent disclamerIntent = new Intent(this, LegalDisclaimerActivity.class);
        disclamerIntent.putExtra("discselect", 1);

        startActivityForResult(disclamerIntent, 9202);
    }

    /**
     * Warns that the device is not supported: Continue starts the extraction, No enables the
     * button again.
     */
    private void showWhiteListDialog() {
        // The old reference is not nulled here because it is replaced immediately below.
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }

        // Continue launches extraction with the button still disabled by extractData.
        mDialogFragment = WhiteListDialogFragment.newInstance(new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                initiateExtractData();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Declining re-enables the button that extractData disabled.
                mExtractDataButton.setEnabled(true);
            }
        });

        mDialogFragment.show(getSupportFragmentManager(), "wl_dialog");
    }

    private void showOutOfMemoryDialog() {
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }

        // OK cancels the dialog and clears the stored result code, so onResumeFragments will not
        // reopen it.
        mDialogFragment = OutOfMemoryDialogFragment.newInstance(new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Just to not handle the result code again.
                mExtractionActivityResultCode = Activity.RESULT_CANCELED;
            }

        });

        mDialogFragment.show(getSupportFragmentManager(), "oom_dialog");
    }

    private void showUnknownErrorDialog(int resultCode) {
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }

        // Same OK handling as the memory dialog, with the failing result code shown in the
        // message.
        mDialogFragment = UnknownErrorDialogFragment.newInstance(new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Just to not handle the result code again.
                mExtractionActivityResultCode = Activity.RESULT_CANCELED;
            }
        }, resultCode);

        mDialogFragment.show(getSupportFragmentManager(), "ue_dialog");

    }

    private void initiateExtractData() {
        // The request code routes the result to the EXTRACT_DATA branch of onActivityResult.
        Intent intent = new Intent(this, ExtractionProgressActivity.class);
        startActivityForResult(intent, XTConstants.EXTRACT_DATA);
    }

    private void initiateExtractionCompleted() {
        // Finishing after starting the completion screen means Back from that screen does not
        // return here.
        Intent intent = new Intent(this, ExtractionCompletedActivity.class);
        startActivity(intent);
        finish();
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both parameters are ignored. Any power change simply reruns the check, but only after the
     * disclaimer is accepted, because before that the disclaimer screen is in front.
     */
    @Override
    public void onPowerInformation(boolean connected, boolean enoughPower) {
        if (mDisclaimerVerified) {
            isExtractionPossible();
        }
    }

    @Override
    public void onMediaStatusChanged() {
        if (mDisclaimerVerified) {
            isExtractionPossible();
        }
    }
}
