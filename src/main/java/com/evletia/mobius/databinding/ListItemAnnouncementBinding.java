/*
 * Gives typed, non-null access to the six child views of the list_item_announcement layout and to
 * its RelativeLayout root. Both inflate overloads build the view tree and pass it to bind. bind
 * looks each child up by ID and either returns a filled instance or throws, naming the first ID it
 * could not find. Every field is final and set once, so an instance always reflects the one tree
 * it was bound to.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemAnnouncementBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView disclosure;

    @NonNull
    public final TextView mainLabel;

    @NonNull
    public final ImageView newView;

    @NonNull
    public final View separator;

    @NonNull
    public final TextView subLabel;

    @NonNull
    public final LinearLayout textContainer;

    /**
     * Private, so bind is the only way to create an instance, and every argument has already
     * passed its null check there.
     */
    private ListItemAnnouncementBinding(@NonNull RelativeLayout rootView, @NonNull ImageView disclosure,
            @NonNull TextView mainLabel, @NonNull ImageView newView, @NonNull View separator,
            @NonNull TextView subLabel, @NonNull LinearLayout textContainer) {
        this.rootView = rootView;
        this.disclosure = disclosure;
        this.mainLabel = mainLabel;
        this.newView = newView;
        this.separator = separator;
        this.subLabel = subLabel;
        this.textContainer = textContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflated root gets no layout params from a container and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false so that inflate returns the layout's own root instead of
        // the parent. A non-null parent still supplies matching layout params, and attaching
        // happens separately below.
        View root = inflater.inflate(R.layout.list_item_announcement, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must not be null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemAnnouncementBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup, so a break leaves it holding the ID of the first
        // missing child, and the later lookups are skipped.
        missingId: {
            id = R.id.disclosure;
            ImageView disclosure = ViewBindings.findChildViewById(rootView, id);
            if (disclosure == null) {
                break missingId;
            }

            id = R.id.mainLabel;
            TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
            if (mainLabel == null) {
                break missingId;
            }

            id = R.id.newView;
            ImageView newView = ViewBindings.findChildViewById(rootView, id);
            if (newView == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.subLabel;
            TextView subLabel = ViewBindings.findChildViewById(rootView, id);
            if (subLabel == null) {
                break missingId;
            }

            id = R.id.text_container;
            LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
            if (textContainer == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a RelativeLayout, even when
            // every child was found.
            return new ListItemAnnouncementBinding((RelativeLayout) rootView, disclosure, mainLabel,
                    newView, separator, subLabel, textContainer);
        }
        // Turns the numeric ID into its package-qualified name of the form package:id/entry, for
        // example ending in id/text_container if that last lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
