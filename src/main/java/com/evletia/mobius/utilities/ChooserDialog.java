/*
 * Shows a titled list dialog whose rows come from a host implementing ChooserDialogInterface,
 * found in onAttach as the activity or else the parent fragment. Callers set the title and an
 * integer type before showing it, and the type is handed back to the host both to pick the adapter
 * and to tag the result. Tapping a row reports that row's adapter item, and cancelling reports
 * null. Title and type are saved across recreation.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;

public class ChooserDialog extends DialogFragment{

    public interface ChooserDialogInterface{
        void onClose(int type, Object choice);
        ListAdapter getAdapter(int type);
    }

    private ChooserDialogInterface mInterface;
    private int mType;
    private String mTitle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the setters are not called again, so title and type come back from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState != null){
            mTitle = savedInstanceState.getString("DIALOG_TITLE");
            mType =
                    savedInstanceState.getInt("DIALOG_TYPE");
        }
        // The adapter is fetched on every creation, so the host must be able to rebuild it from
        // the stored type alone.
        ListAdapter adapter = mInterface.getAdapter(mType);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setAdapter(adapter,
                        (dialog, which) -> mInterface.onClose(mType, adapter.getItem(which)));

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DIALOG_TITLE", mTitle);
        outState.putInt("DIALOG_TYPE", mType);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel reports a null choice with the same type, so the host can tell a dismissal from a
        // pick.
        mInterface.onClose(mType, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mInterface = (ChooserDialogInterface) context;
        } catch (ClassCastException e) {
            try {

                mInterface = (ChooserDialogInterface) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast ChooserDialogInterface");
            }
        }
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setType(int type){
        mType = type;
    }
}
