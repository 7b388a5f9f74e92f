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
 * <code>DialogFragment</code> informing the user that there is no SD card for the extracted data.
 * LaunchActivity dismisses it when the device state changes.
 */
public class NoSDCardDialogFragment extends DialogFragment {

    public static NoSDCardDialogFragment newInstance() {
        return new NoSDCardDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_no_sd_card, null);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_no_sd_card_alert_title)
                .create();
    }
}
