/*
 * Binds the list_item_single_device layout, a ConstraintLayout row, to final typed fields. It has
 * 24 required child views, among them the app types WidgetBackground, VersaTagView and
 * RScheduleView. A caller gets an instance from inflate, which builds the tree and passes it on,
 * or by calling bind directly on an existing tree. bind looks the children up one by one in a
 * fixed order and returns only when each one exists. A missing child ends binding with a
 * NullPointerException that names its resource ID. A root of any type other than ConstraintLayout
 * fails the cast.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.WidgetBackground;
import com.evletia.mobius.deviceList.VersaTagView;
import com.evletia.mobius.lighting.views.RScheduleView;

public final class ListItemSingleDeviceBinding implements ViewBinding {
    /**
     * Root of the row. getRoot returns it typed as a ConstraintLayout, so callers need no cast.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final CardView addBackground;

    @NonNull
    public final ImageButton addButton;

    /**
     * Typed as WidgetBackground, so the view with ID background must be that class or a subclass;
     * otherwise the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final WidgetBackground background;

    @NonNull
    public final LinearLayout basestationContainer;

    @NonNull
    public final TextView cowboyInstructions;

    @NonNull
    public final TextView cowboyLink;

    @NonNull
    public final ImageButton deleteButton;

    /**
     * deviceImageTag shares the VersaTagView type with versaTag1 to versaTag4 but is bound from
     * its own ID.
     */
    @NonNull
    public final VersaTagView deviceImageTag;

    @NonNull
    public final ImageView deviceImageView;

    @NonNull
    public final Button doneButton;

    @NonNull
    public final TextView manufacturerLabel;

    @NonNull
    public final TextView modelLabel;

    @NonNull
    public final TextView nameLabel;

    @NonNull
    public final RScheduleView scheduleView;

    @NonNull
    public final TextView sizeLabel;

    @NonNull
    public final LinearLayout textContainer;

    /**
     * versa1 to versa4 and versaTag1 to versaTag4 form two sets of four fields. Each field is
     * matched to its own numbered ID, so adding a fifth needs a new field, constructor parameter
     * and lookup.
     */
    @NonNull
    public final ImageButton versa1;

    @NonNull
    public final ImageButton versa2;

    @NonNull
    public final ImageButton versa3;

    @NonNull
    public final ImageButton versa4;

    @NonNull
    public final VersaTagView versaTag1;

    @NonNull
    public final VersaTagView versaTag2;

    @NonNull
    public final VersaTagView versaTag3;

    @NonNull
    public final VersaTagView versaTag4;

    /**
     * Called only from bind, with every argument already checked for null. Many parameters share a
     * type (TextView, ImageButton, VersaTagView), so a reordered argument in that call would still
     * compile but would bind a field to the wrong view.
     */
    private ListItemSingleDeviceBinding(@NonNull ConstraintLayout rootView,
            @NonNull CardView addBackground, @NonNull ImageButton addButton,
            @NonNull WidgetBackground background, @NonNull LinearLayout basestationContainer,
            @NonNull TextView cowboyInstructions, @NonNull TextView cowboyLink,
            @NonNull ImageButton deleteButton, @NonNull VersaTagView deviceImageTag,
            @NonNull ImageView deviceImageView, @NonNull Button doneButton,
            @NonNull TextView manufacturerLabel, @NonNull TextView modelLabel,
            @NonNull TextView nameLabel, @NonNull RScheduleView scheduleView,
            @NonNull TextView sizeLabel, @NonNull LinearLayout textContainer,
            @NonNull ImageButton versa1, @NonNull ImageButton versa2, @NonNull ImageButton versa3,
            @NonNull ImageButton versa4, @NonNull VersaTagView versaTag1,
            @NonNull VersaTagView versaTag2, @NonNull VersaTagView versaTag3,
            @NonNull VersaTagView versaTag4) {
        this.rootView = rootView;
        this.addBackground = addBackground;
        this.addButton = addButton;
        this.background = background;
        this.basestationContainer = basestationContainer;
        this.cowboyInstructions = cowboyInstructions;
        this.cowboyLink = cowboyLink;
        this.deleteButton = deleteButton;
        this.deviceImageTag = deviceImageTag;
        this.deviceImageView = deviceImageView;
        this.doneButton = doneButton;
        this.manufacturerLabel = manufacturerLabel;
        this.modelLabel = modelLabel;
        this.nameLabel = nameLabel;
        this.scheduleView = scheduleView;
        this.sizeLabel = sizeLabel;
        this.textContainer = textContainer;
        this.versa1 = versa1;
        this.versa2 = versa2;
        this.versa3 = versa3;
        this.versa4 = versa4;
        this.versaTag1 = versaTag1;
        this.versaTag2 = versaTag2;
        this.versaTag3 = versaTag3;
        this.versaTag4 = versaTag4;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemSingleDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root receives no container layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemSingleDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false for attachToRoot makes inflate return the ConstraintLayout root, which
        // bind casts. A given parent still supplies layout params.
        View root = inflater.inflate(R.layout.list_item_single_device, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each call repeats all 24 child searches, so keeping the returned instance is cheaper than
     * calling bind again for the same tree.
     */
    @NonNull
    public static ListItemSingleDeviceBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup first writes its ID to id, so the break below leaves id naming the first
        // child that was not found, and no further lookups run.
        missingId: {
            id = R.id.addBackground;
            CardView addBackground = ViewBindings.findChildViewById(rootView, id);
            if (addBackground == null) {
                break missingId;
            }

            id = R.id.addButton;
            ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.background;
            // Besides the null check, this assignment also checks the type: a view with this ID
            // that is not a WidgetBackground throws ClassCastException rather than breaking out.
            WidgetBackground background = ViewBindings.findChildViewById(rootView, id);
            if (background == null) {
                break missingId;
            }

            id = R.id.basestationContainer;
            LinearLayout basestationContainer = ViewBindings.findChildViewById(rootView, id);
            if (basestationContainer == null) {
                break missingId;
            }

            id = R.id.cowboyInstructions;
            TextView cowboyInstructions = ViewBindings.findChildViewById(rootView, id);
            if (cowboyInstructions == null) {
                break missingId;
            }

            id = R.id.cowboyLink;
            TextView cowboyLink = ViewBindings.findChildViewById(rootView, id);
            if (cowboyLink == null) {
                break missingId;
            }

            id = R.id.deleteButton;
            ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.deviceImageTag;
            VersaTagView deviceImageTag = ViewBindings.findChildViewById(rootView, id);
            if (deviceImageTag == null) {
                break missingId;
            }

            id = R.id.deviceImageView;
            ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
            if (deviceImageView == null) {
                break missingId;
            }

            id = R.id.doneButton;
            Button doneButton = ViewBindings.findChildViewById(rootView, id);
            if (doneButton == null) {
                break missingId;
            }

            id = R.id.manufacturerLabel;
            TextView manufacturerLabel = ViewBindings.findChildViewById(rootView, id);
            if (manufacturerLabel == null) {
                break missingId;
            }

            id = R.id.modelLabel;
            TextView modelLabel = ViewBindings.findChildViewById(rootView, id);
            if (modelLabel == null) {
                break missingId;
            }

            id = R.id.nameLabel;
            TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
            if (nameLabel == null) {
                break missingId;
            }

            id = R.id.scheduleView;
            // The same type rule applies here: the view with ID scheduleView must be an
            // RScheduleView.
            RScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
            if (scheduleView == null) {
                break missingId;
            }

            id = R.id.sizeLabel;
            TextView sizeLabel = ViewBindings.findChildViewById(rootView, id);
            if (sizeLabel == null) {
                break missingId;
            }

            // Looked up as R.id.textContainer. The announcement row's field of the same name uses
            // R.id.text_container, a different resource, so the two layouts are not
            // interchangeable.
            id = R.id.textContainer;
            LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
            if (textContainer == null) {
                break missingId;
            }

            // The versa IDs are checked after textContainer and before the versaTag IDs. A layout
            // missing both versa2 and versaTag1 therefore reports versa2.
            id = R.id.versa1;
            ImageButton versa1 = ViewBindings.findChildViewById(rootView, id);
            if (versa1 == null) {
                break missingId;
            }

            id = R.id.versa2;
            ImageButton versa2 = ViewBindings.findChildViewById(rootView, id);
            if (versa2 == null) {
                break missingId;
            }

            id = R.id.versa3;
            ImageButton versa3 = ViewBindings.findChildViewById(rootView, id);
            if (versa3 == null) {
                break missingId;
            }

            id = R.id.versa4;
            ImageButton versa4 = ViewBindings.findChildViewById(rootView, id);
            if (versa4 == null) {
                break missingId;
            }

            id = R.id.versaTag1;
            VersaTagView versaTag1 = ViewBindings.findChildViewById(rootView, id);
            if (versaTag1 == null) {
                break missingId;
            }

            id = R.id.versaTag2;
            VersaTagView versaTag2 = ViewBindings.findChildViewById(rootView, id);
            if (versaTag2 == null) {
                break missingId;
            }

            id = R.id.versaTag3;
            VersaTagView versaTag3 = ViewBindings.findChildViewById(rootView, id);
            if (versaTag3 == null) {
                break missingId;
            }

            id = R.id.versaTag4;
            VersaTagView versaTag4 = ViewBindings.findChildViewById(rootView, id);
            if (versaTag4 == null) {
                break missingId;
            }

            // Reached only after all 24 lookups succeed. The cast requires the tree's top view to
            // be a ConstraintLayout.
            return new ListItemSingleDeviceBinding((ConstraintLayout) rootView, addBackground,
                    addButton, background, basestationContainer, cowboyInstructions, cowboyLink,
                    deleteButton, deviceImageTag, deviceImageView, doneButton, manufacturerLabel,
                    modelLabel, nameLabel, scheduleView, sizeLabel, textContainer, versa1, versa2,
                    versa3, versa4, versaTag1, versaTag2, versaTag3, versaTag4);
        }
        // Resolves the failing numeric ID to a package:id/entry name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
