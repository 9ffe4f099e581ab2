/*
 * Binds the four child views of the list_item_tank layout to final typed fields under a
 * RelativeLayout root. The fields cover two labels, a CircularImageView icon and a plain
 * selected-background view. inflate builds the tree and passes it to bind. bind looks the children
 * up in a fixed order and returns only when all four exist, otherwise throwing with the first
 * missing ID.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.CircularImageView;

public final class ListItemTankBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView description;

    /**
     * Typed as CircularImageView, so the view with ID icon must be that class or a subclass;
     * otherwise bind throws ClassCastException.
     */
    @NonNull
    public final CircularImageView icon;

    @NonNull
    public final TextView label;

    /**
     * Held as a plain View, so any view type with ID selectedBackground is accepted.
     */
    @NonNull
    public final View selectedBackground;

    private ListItemTankBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
            @NonNull CircularImageView icon, @NonNull TextView label, @NonNull View selectedBackground) {
        this.rootView = rootView;
        this.description = description;
        this.icon = icon;
        this.label = label;
        this.selectedBackground = selectedBackground;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemTankBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false), so the root gets no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemTankBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false returns the row root itself for bind. A non-null parent supplies
        // layout params.
        View root = inflater.inflate(R.layout.list_item_tank, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemTankBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID in id before searching, so the break leaves id on the first
        // child that was not found. If icon and label are both absent, icon is reported.
        missingId: {
            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.icon;
            CircularImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = R.id.selectedBackground;
            View selectedBackground = ViewBindings.findChildViewById(rootView, id);
            if (selectedBackground == null) {
                break missingId;
            }

            // Reached only after all four lookups succeed. The cast throws ClassCastException if
            // the root is not a RelativeLayout.
            return new ListItemTankBinding((RelativeLayout) rootView, description, icon, label,
                    selectedBackground);
        }
        // getResourceName converts the failed ID into its package:id/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
