/*
 * Non-cancelable alert with Retry and Cancel buttons that reports the user's choice to its host
 * through OnClose. The title and text are set through setters before the dialog is shown and are
 * kept across recreation in the saved bundle. onAttach resolves the host, trying the activity
 * first and then the parent fragment.
 */
package com.evletia.mobius.deviceSetup.progress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

public class RetrySetupDialog extends DialogFragment {

    private final String KEY_TITLE = "KEY_TITLE";
    private final String KEY_TEXT = "KEY_TEXT";
    /**
     * Set through setTitle and setMessage rather than through arguments, so after recreation only
     * the saved bundle brings them back.
     */
    private String mTitle;
    private String mText;
    private OnClose mOnClose;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys fall back to empty strings.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(KEY_TITLE, "");
            mText = savedInstanceState.getString(KEY_TEXT, "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // onAttach runs before onCreateDialog, so mOnClose is already resolved when the button
        // handlers are created.
        builder.setTitle(mTitle)
                .setMessage(mText)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    mOnClose.retry(this);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    mOnClose.dismiss(this);
                });

        // The builder and the fragment are both made non-cancelable, so tapping outside the dialog
        // does not close it and only the two buttons do.
        builder.setCancelable(false);
        setCancelable(false);

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Consume the back button so the dialog stays open.
                return true;
            }
            return false;
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_TITLE, mTitle);
        savedInstanceState.putString(KEY_TEXT, mText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Instantiate the OnClose so we can send events to the host
            mOnClose = (OnClose) context;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface, fall back to the parent fragment
            try {
                // DeviceSetupProgressFragment shows this dialog through its child fragment
                // manager, so in that case the parent fragment is the listener.
                mOnClose = (OnClose) getParentFragment();
            } catch (ClassCastException e2) {
                // When neither the activity nor the parent fragment implements OnClose, attaching
                // fails at once instead of at the first button press.
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }

    public void setMessage(String message) {
        mText = message;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Cancel calls dismiss and Retry calls retry, and both pass this dialog to the host.
     */
    public interface OnClose {
        void dismiss(RetrySetupDialog dialog);
        void retry(RetrySetupDialog dialog);
    }
}
