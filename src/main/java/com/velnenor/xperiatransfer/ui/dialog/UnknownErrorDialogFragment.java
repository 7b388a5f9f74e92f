/*
 * Generic error dialog that shows a numeric error code inside its message text and offers one OK
 * button. newInstance stores the listener and the code in static fields, which are read when the
 * dialog is built, so the code shown is the one from the latest newInstance call. Releasing Back
 * invokes the OK listener and consumes the key, as in the other dialogs here.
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
import android.widget.TextView;

import com.velnenor.xperiatransfer.R;

/**
 * <code>DialogFragment</code> informing the user that an immediately unknown error occurred.
 */
public class UnknownErrorDialogFragment extends DialogFragment {

    private static OnClickListener mOnOkClickListener;
    /**
     * LaunchActivity passes the extraction activity's result code here.
     */
    private static int mErrorCode;

    public static UnknownErrorDialogFragment newInstance(OnClickListener okListener, int errorCode) {
        mOnOkClickListener = okListener;
        mErrorCode = errorCode;
        return new UnknownErrorDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_general_error, null);

        TextView message = (TextView) view.findViewById(R.id.xt_extract_alert_general_error_text);
        // getString formats the resource with mErrorCode as its only argument, so the resource
        // needs a matching placeholder for the number to appear.
        message.setText(getString(R.string.xt_extract_alert_general_error_body_2, mErrorCode));

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.xt_extract_alert_general_error_title)
                .setPositiveButton(android.R.string.ok, mOnOkClickListener)
                .setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean callHandled = true;

                        // Back is consumed only on key-up, so the OK listener fires once per
                        // press; other keys fall through to default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent
                                .ACTION_UP) {
                            mOnOkClickListener.onClick(dialog, keyCode);
                        } else {
                            callHandled = false;
                        }

                        return callHandled;
                    }
                }).create();

        return dialog;
    }
}
