/*
 * Builds the dialog telling the user the SD card is encrypted. It shows an inflated body layout
 * under a title and adds no buttons or listeners.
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
 * <code>DialogFragment</code> informing the user that the SD card is encrypted.
 * LaunchActivity dismisses it when the device state changes.
 */
public class SDCardEncryptedDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so a dialog recreated by the fragment manager needs no restored state.
     */
    public static SDCardEncryptedDialogFragment newInstance() {
        return new SDCardEncryptedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity's inflater is used, so the body picks up the activity's theme.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without a parent because the AlertDialog hosts it, and this
        // suppresses the lint warning about that.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_sd_card_encrypted, null);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_extract_alert_encrypted_title)
                .create();
    }
}
