/*
 * Error dialog reporting that extraction ran out of memory, with a single OK button. Its listener
 * is passed to newInstance and kept in a static field, so newInstance must run before the dialog
 * is built. Releasing Back calls the same OK listener and consumes the key, so both exits run the
 * caller's handler.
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
 * <code>DialogFragment</code> informing the user of Out Of Memory exception.
 */
public class OutOfMemoryDialogFragment extends DialogFragment {

    private static OnClickListener mOnOkClickListener;

    public static OutOfMemoryDialogFragment newInstance(OnClickListener okListener) {
        mOnOkClickListener = okListener;
        return new OutOfMemoryDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_memory_error, null);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_extract_alert_memory_error_title)
                .setPositiveButton(android.R.string.ok, mOnOkClickListener)
                .setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean callHandled = true;

                        // The Back key code goes in as the which argument; the handler
                        // LaunchActivity supplies does not read it.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent
                                .ACTION_UP) {
                            mOnOkClickListener.onClick(dialog, keyCode);
                        } else {
                            callHandled = false;
                        }

                        return callHandled;
                    }
                }).create();

        // setCanceledOnTouchOutside is not called here, so outside touches follow the platform
        // default; cancelling that way does not run the OK listener.
        return dialog;
    }
}
