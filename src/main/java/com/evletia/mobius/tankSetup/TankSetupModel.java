/*
 * Shows a bottom-sheet menu for sharing a lighting schedule and carries out the chosen action.
 * Save syncs the user's templates and then asks for a name, while export writes a template file
 * and passes it to the system share chooser. Save and export both use a new Schedule built from
 * the given one. Saving takes two calls: getName stores that schedule in a static field and opens
 * a text dialog typed with KEY_TEMPLATE_NAME, and enteredName must be called afterwards with the
 * typed name. enteredName uses whichever schedule getName stored last.
 */
package com.evletia.mobius.tankSetup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.model.Template;
import com.c2.comm.model.Templates;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.TextEditDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;

import org.javatuples.Pair;

public class TankSetupModel {
    /**
     * Passed to the name dialog as its type, which marks the entered text as a template name.
     */
    public static final int KEY_TEMPLATE_NAME = 8369;

    /**
     * Holds the schedule between getName and enteredName; it is static and shared by every caller,
     * so only the most recent save request is kept.
     */
    private static Schedule schedule;

    //Templates
    public static void sharePressed(Fragment fragment, ViewGroup viewGroup, Schedule schedule) {
        // Shows the save option and passes no template name, so an export here takes the default
        // "my template" name.
        sharePressed(fragment, viewGroup, false, null, schedule);
    }

    public static void sharePressed(Fragment fragment, ViewGroup viewGroup, boolean hideSaveOption, String templateName, Schedule schedule) {
        // Both the save and export handlers close over this new Schedule rather than the caller's
        // object.
        Schedule copy = new Schedule(schedule);
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity to host the sheet, so nothing is shown.
        if (activity == null) {
            return;
        }
        Pair<BottomSheetDialog, View> res = BottomSheetHelper.create(activity, viewGroup, R.layout.fragment_edit_lighting_share_dialog);
        BottomSheetDialog dialog = res.getValue0();
        View contentView = res.getValue1();

        Button saveButton = contentView.findViewById(R.id.saveButton);
        Button exportButton = contentView.findViewById(R.id.exportButton);
        Button cancelButton = contentView.findViewById(R.id.cancelButton);
        View separator1 = contentView.findViewById(R.id.separator1);

        // When save is hidden, its separator goes too, leaving only export and cancel.
        if (!hideSaveOption) {
            saveButton.setOnClickListener((View view) -> {
                dialog.dismiss();
                FragmentManager fm = fragment.getChildFragmentManager();
                LoadingDialog loadingDialog = new LoadingDialog();
                // The tag lets the sync callback find and remove this dialog later.
                loadingDialog.show(fm, "loading_dialog");

                Templates.syncUserTemplates(fragment.getContext(), success -> {
                    Fragment prev = fm.findFragmentByTag("loading_dialog");
                    if (prev != null) {
                        try {
                            // commitNow removes the dialog at once; any exception, such as one
                            // raised after the state is saved, is printed and ignored so the sync
                            // result is still handled.
                            fm.beginTransaction().remove(prev).commitNow();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (success) {
                        // A name is asked for only after a successful sync; a failed sync shows a
                        // toast and saves nothing.
                        getName(fragment, copy);
                    } else {
                        Toast.makeText(fragment.getContext(), R.string.the_template_failed_to_save, Toast.LENGTH_LONG).show();
                    }
                });
            });
        } else {
            separator1.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        exportButton.setOnClickListener((View view) -> {
            exportSchedule(activity, copy, templateName);
            dialog.dismiss();
        });

        cancelButton.setOnClickListener((View view) -> {
            dialog.dismiss();
        });
    }

    private static void getName(Fragment fragment, Schedule schedule) {
        TankSetupModel.schedule = schedule;
        TextEditDialog dialog = new TextEditDialog();
        dialog.setTitle(fragment.getString(R.string.my_template));
        dialog.setType(KEY_TEMPLATE_NAME);
        dialog.show(fragment.getChildFragmentManager(), "name_dialog");
    }

    /**
     * Wraps the stored schedule in a one-schedule template under the typed name and adds it to the
     * user template list.
     */
    public static void enteredName(Context context, String value) {
        Template template = new Template();
        template.name = value;
        template.schedules.add(schedule);
        Templates.user_list(context).add(context, template);
    }

    private static void exportSchedule(FragmentActivity activity, Schedule schedule, String templateName) {
        // With no base context there is nothing to resolve strings or files against, so the export
        // is dropped.
        Context context = activity.getBaseContext();
        if (context == null) {
            return;
        }
        Template template = new Template();
        template.name = templateName == null ? context.getString(R.string.my_template) : templateName;
        template.schedules.add(schedule);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // If no file path comes back, no share intent is started.
        File file = template.getDownloadableFilePath(context);
        if (file != null) {
            // The authority is the package name plus ".provider", and the read-permission flag
            // lets the receiving app open the content URI.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("application/octet-stream");
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            activity.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.export_template)));
        }
    }
}
