/*
 * Warning that the device is not on the supported list, offering Continue and No buttons. Their
 * listeners come from newInstance and are stored statically until the dialog is built. Unlike the
 * other dialogs here, it sets no key listener, so Back follows default dialog behaviour and runs
 * neither listener.
 */
package com.velnenor.xperiatransfer.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.xperiatransfer.R;

/**
 * <code>DialogFragment</code> informing the user that the device is not supported.
 */
public class WhiteListDialogFragment extends DialogFragment {

    /**
     * Static, so shared by every instance and overwritten by each newInstance call.
     */
    private static OnClickListener mOnContinueClickListener;
    private static OnClickListener mOnCancelClickListener;

    public static WhiteListDialogFragment newInstance(OnClickListener continueListener,
            OnClickListener cancelListener) {

        mOnContinueClickListener = continueListener;
        mOnCancelClickListener = cancelListener;

        return new WhiteListDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_device_not_supported, null);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_extract_alert_not_supported_title)
                .setPositiveButton(R.string.xt_continue_button, mOnContinueClickListener)
                .setNegativeButton(android.R.string.no, mOnCancelClickListener)
                .create();

        // Outside touches are ignored, so the dialog closes only through a button or Back.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
