package com.velnenor.xperiatransfer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.xperiatransfer.R;

/**
 * <code>DialogFragment</code> informing the user that the battery is too low.
 * LaunchActivity dismisses it when the device state changes.
 */
public class LowBatteryDialogFragment extends DialogFragment {

    public static LowBatteryDialogFragment newInstance() {
        return new LowBatteryDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.xt_extract_alert_battery_error_title)
                .setMessage(R.string.xt_extract_alert_battery_error_body)
                .create();
    }
}
