/*
 * Shows an error dialog for a response code, either on an activity's fragment manager or on a
 * fragment's child manager, and does all its work in the constructor. The dialog goes under the
 * tag "error", and a second request made while one is already added is dropped. A null host or a
 * failed transaction leaves nothing shown.
 */
package com.evletia.mobius.utilities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.responses.Response;

public class ErrorMessage {

    public ErrorMessage(FragmentActivity activity, Response.ResponseCode result, boolean closeActivity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment errorDialog = manager.findFragmentByTag("error");
        if (errorDialog != null && errorDialog.isAdded()) {
            return;
        }
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setDialogMessage(activity.getString(result.string()));
        dialog.setCloseActivity(closeActivity);
        try {
            // The commit is allowed even after state is saved, and executing it at once makes the
            // dialog findable by tag for the next call's duplicate check.
            manager.beginTransaction().add(dialog, "error").addToBackStack("error").commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public ErrorMessage(Fragment fragment, Response.ResponseCode result, boolean closeActivity) {
        if (fragment == null) {
            return;
        }
        // Using the child manager makes this fragment the dialog's parent, which is what lets
        // ErrorDialogFragment pop a BaseNavFragment's navigation on dismissal.
        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment errorDialog = manager.findFragmentByTag("error");
        if (errorDialog != null && errorDialog.isAdded()) {
            return;
        }

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setDialogMessage(fragment.getString(result.string()));
        dialog.setCloseActivity(closeActivity);
        try {
            manager.beginTransaction().add(dialog, "error").addToBackStack("error").commitAllowingStateLoss();
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
