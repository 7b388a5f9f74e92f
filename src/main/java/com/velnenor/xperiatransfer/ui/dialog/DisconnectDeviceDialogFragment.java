/*
 * Builds the dialog that asks the user to disconnect the USB cable. The only content is an
 * inflated layout and a title, and it has no buttons.
 */
package com.velnenor.xperiatransfer.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.xperiatransfer.R;

/**
 * <code>DialogFragment</code> informing the user to disconnect the USB cable.
 * LaunchActivity dismisses it when the device state changes.
 */
public class DisconnectDeviceDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so there is nothing to save or restore for this dialog.
     */
    public static DisconnectDeviceDialogFragment newInstance() {
        return new DisconnectDeviceDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because the dialog, not a view group, will host it,
        // so the lint warning is suppressed.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_disconnect_device, null);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_disconnect_device_alert_title)
                .create();
    }
}
