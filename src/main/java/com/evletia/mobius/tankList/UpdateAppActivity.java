/*
 * show replaces the whole task with this screen, and onResume keeps up a non-cancelable dialog
 * whose only button opens the store page.
 */
package com.evletia.mobius.tankList;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

/**
 * Shown when the cloud requires a newer app: nothing else can be done but update it.
 */
public class UpdateAppActivity extends BaseActivity {
    private AlertDialog dialog;

    public static void show(FragmentActivity activity) {
        Intent intent = new Intent(activity, UpdateAppActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every other activity in the task, so Back cannot
        // return into the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again after coming back from the store; a dialog that is already showing
        // is kept rather than stacked.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(R.string.please_update_the_app)
                .setCancelable(false)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    try {
                        // When no app handles market links, the exception is swallowed and nothing
                        // opens.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException ignored) { }
                })
                .show();
    }
}
