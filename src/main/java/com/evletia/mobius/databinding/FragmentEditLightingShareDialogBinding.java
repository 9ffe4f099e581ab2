/*
 * Binds the three views of fragment_edit_lighting_share_dialog, all of them required, to final
 * fields on a binding with a LinearLayout root. The inflate overloads build the tree and pass its
 * root to bind, which checks exportButton, saveButton and separator1 in that order and throws on
 * the first one that is absent.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

/**
 * Has no optional views, so every public field is non-null once bind returns.
 */
public final class FragmentEditLightingShareDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button exportButton;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final View separator1;

    private FragmentEditLightingShareDialogBinding(@NonNull LinearLayout rootView,
            @NonNull Button exportButton, @NonNull Button saveButton, @NonNull View separator1) {
        this.rootView = rootView;
        this.exportButton = exportButton;
        this.saveButton = saveButton;
        this.separator1 = separator1;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentEditLightingShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentEditLightingShareDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent serves only to supply layout parameters here; attachment, when requested, happens
        // on the next lines, and a null parent with attachToParent set to true fails there.
        View root = inflater.inflate(R.layout.fragment_edit_lighting_share_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentEditLightingShareDialogBinding bind(@NonNull View rootView) {
        // A missing required view breaks out of the block with its id set.
        int id;
        // The check order decides which id the exception names: if both buttons are missing, only
        // exportButton is reported.
        missingId: {
            id = R.id.exportButton;
            Button exportButton = ViewBindings.findChildViewById(rootView, id);
            if (exportButton == null) {
                break missingId;
            }

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.separator1;
            View separator1 = ViewBindings.findChildViewById(rootView, id);
            if (separator1 == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root, otherwise ClassCastException is thrown after
            // all three lookups have passed.
            return new FragmentEditLightingShareDialogBinding((LinearLayout) rootView, exportButton,
                    saveButton, separator1);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
