/*
 * A dialog fragment whose only content is the dialog_loading layout, with no title or buttons.
 */
package com.c2.comm.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.R;

/**
 * A spinner that blocks input until its owner removes it (tag "loading_dialog").
 */
public class LoadingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment rather than on the dialog, so it still holds when the dialog is
        // rebuilt.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null))
                .create();
    }
}
