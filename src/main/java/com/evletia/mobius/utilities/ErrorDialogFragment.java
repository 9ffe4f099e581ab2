/*
 * Shows an error message in an alert with a single OK button, which neither a touch outside nor
 * the back key can close; when it is dismissed, it either steps back in navigation or drops all
 * device connections. The message and the close flag are set through the setters before the dialog
 * is built. They are carried across recreation in the saved state, which onCreateDialog reads
 * first.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.Comm;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.vitals.BaseNavFragment;

public class ErrorDialogFragment extends DialogFragment {

    private String mDialogMessage;
    /**
     * Defaults to true, so unless a caller turns it off, dismissing the dialog runs the follow-up
     * in onDismiss.
     */
    private boolean mCloseActivity = true;
    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    private static final String KEY_CLOSE_ACTIVITY = "KEY_CLOSE_ACTIVITY";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mDialogMessage = savedInstanceState.getString(KEY_DIALOG_MESSAGE, "");
            mCloseActivity = savedInstanceState.getBoolean(KEY_CLOSE_ACTIVITY, true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mDialogMessage).setPositiveButton(android.R.string.ok, (dialog, which) -> {
        });
        builder.setCancelable(false);
        setCancelable(false);

        AlertDialog dialog = builder.create();
        // Back key releases are reported as handled, which keeps the back key from closing the
        // dialog.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return event.getAction() == KeyEvent.ACTION_UP;
            }
            return false;
        });

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Inside a BaseNavFragment the dialog pops that navigation. Otherwise it disconnects all
        // devices and may show device setup. A dialog torn down with its stopped activity (a
        // rotation) is not being answered, and does neither.
        if (mCloseActivity && !isStateSaved()) {
            if (getParentFragment() instanceof BaseNavFragment) {
                ((BaseNavFragment)getParentFragment()).navigation.pop();
            } else if (getActivity() != null) {
                Comm.disconnectAll();
                DeviceSetupActivity.showIfNoDevices(getActivity());
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DIALOG_MESSAGE, mDialogMessage);
        outState.putBoolean(KEY_CLOSE_ACTIVITY, mCloseActivity);
    }

    public void setCloseActivity(boolean closeActivity) {
        mCloseActivity = closeActivity;
    }

    /**
     * The message is read only when the dialog is built, so it must be set before the fragment is
     * shown.
     */
    public void setDialogMessage(String dialogMessage) {
        mDialogMessage = dialogMessage;
    }
}
