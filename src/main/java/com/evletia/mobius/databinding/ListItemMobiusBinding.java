/*
 * Binds the nine child views of the list_item_mobius layout, a RelativeLayout row, to final typed
 * fields. A caller gets an instance either from inflate, which builds the tree and passes it on,
 * or by handing an existing tree to bind. bind searches for each child by ID in a fixed order. It
 * returns only when all nine exist; otherwise it throws a NullPointerException that names the
 * first missing ID.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemMobiusBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView badge;

    @NonNull
    public final ImageView checkmark;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView footer;

    @NonNull
    public final TextView header;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView label;

    @NonNull
    public final View separator;

    /**
     * Private and reached only from bind. Several parameters share the TextView or ImageView type,
     * so swapping two in that call would still compile but would wire fields to the wrong views.
     */
    private ListItemMobiusBinding(@NonNull RelativeLayout rootView, @NonNull TextView badge,
            @NonNull ImageView checkmark, @NonNull TextView description, @NonNull TextView footer,
            @NonNull TextView header, @NonNull ImageView icon, @NonNull ImageView image,
            @NonNull TextView label, @NonNull View separator) {
        this.rootView = rootView;
        this.badge = badge;
        this.checkmark = checkmark;
        this.description = description;
        this.footer = footer;
        this.header = header;
        this.icon = icon;
        this.image = image;
        this.label = label;
        this.separator = separator;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemMobiusBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false): no parent layout params and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemMobiusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the returned view is the row root that bind expects,
        // not the parent.
        View root = inflater.inflate(R.layout.list_item_mobius, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true; a null parent throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemMobiusBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID of the current lookup, so breaking out reports exactly that view.
        // With both header and label missing, header is named because it is searched earlier.
        missingId: {
            id = R.id.badge;
            TextView badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }

            id = R.id.checkmark;
            ImageView checkmark = ViewBindings.findChildViewById(rootView, id);
            if (checkmark == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.footer;
            TextView footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.header;
            TextView header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            // R.id.separator is the same constant that other row bindings use. The search covers
            // only views below rootView, so each row resolves its own separator.
            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the bound tree's top view is not a
            // RelativeLayout.
            return new ListItemMobiusBinding((RelativeLayout) rootView, badge, checkmark,
                    description, footer, header, icon, image, label, separator);
        }
        // The resource name makes the failure readable, ending in the entry name of the missing
        // ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
