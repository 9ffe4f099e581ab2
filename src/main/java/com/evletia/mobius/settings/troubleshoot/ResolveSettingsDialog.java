/*
 * Asks the user whether to bring the devices' settings back in line with the account, and on
 * Resolve calls fix on the host found in onAttach. The host is the attached activity if it
 * implements OnClose, otherwise the parent fragment. Cancel just closes the dialog.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

public class ResolveSettingsDialog extends DialogFragment {
    public interface OnClose {
        void fix();
    }

    private OnClose onClose;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.save_settings)
                .setMessage(R.string.some_of_your_devices_settings_do_not_match_the_settings_on_your_account_would_you_like_to_resolve_this)
                .setNeutralButton(R.string.cancel, (dialog, which) -> { })
                .setPositiveButton(R.string.resolve, (dialog, which) -> this.onClose.fix());

        // Both the builder and the fragment are marked not cancelable, so touching outside the
        // dialog does not close it.
        builder.setCancelable(false);
        setCancelable(false);

        AlertDialog dialog = builder.create();

        // Swallow the back key so the dialog can only be closed through its buttons
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                int action = event.getAction();
                // Only the key-up event is consumed; key-down returns false.
                if(action == KeyEvent.ACTION_UP) {
                    return true;
                }
            }

            return false;
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.onClose = (OnClose)context;
        } catch(ClassCastException e) {
            try {
                // Reached when the activity does not implement OnClose; a parent fragment of
                // another type also fails the cast and leads to the rethrown ClassCastException.
                this.onClose = (OnClose)getParentFragment();
            } catch(ClassCastException e1) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }
}
