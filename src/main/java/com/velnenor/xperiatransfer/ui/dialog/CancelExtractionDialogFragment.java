/*
 * Confirmation dialog for cancelling an extraction, with Yes and No buttons wired to listeners
 * passed to newInstance. The listeners live in static fields, so newInstance must be called before
 * the dialog is created, and the most recent call's listeners are the ones used. Releasing Back
 * runs the No listener and consumes the key. Touches outside the dialog are ignored.
 */
package com.velnenor.xperiatransfer.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.xperiatransfer.R;

/**
 * <code>DialogFragment</code> informing the user and calling the logic to cancel the extraction.
 */
public class CancelExtractionDialogFragment extends DialogFragment {

    /**
     * Static, so shared by every instance; set only by newInstance.
     */
    private static OnClickListener mOnYesClickListener;
    private static OnClickListener mOnNoClickListener;

    public static CancelExtractionDialogFragment newInstance(OnClickListener
            onYesListener, OnClickListener onNoListener) {
        mOnNoClickListener = onNoListener;
        mOnYesClickListener = onYesListener;
        return new CancelExtractionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_cancel_extraction, null);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_extract_alert_cancel_warning_title)
                .setPositiveButton(R.string.xt_yes_button, mOnYesClickListener)
                .setNegativeButton(R.string.xt_no_button, mOnNoClickListener)
                .setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean callHandled = true;

                        // Only the key-up of Back is consumed, so the No listener runs once per
                        // press; its key code is passed as the listener's which argument. Key-down
                        // and any other key return false and get default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent
                                .ACTION_UP) {
                            mOnNoClickListener.onClick(dialog, keyCode);
                        } else {
                            callHandled = false;
                        }

                        return callHandled;
                    }
                }).create();

        // Outside touches do nothing, leaving the buttons and Back as the ways out.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
