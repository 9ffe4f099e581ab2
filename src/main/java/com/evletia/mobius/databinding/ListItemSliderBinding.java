/*
 * Binds the list_item_slider layout, a RelativeLayout with a description label, a separator and a
 * SeekBar, to final typed fields. inflate builds the tree and hands it to bind. bind checks the
 * three children in a fixed order and either returns a complete instance or throws, naming the
 * first absent ID.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemSliderBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView description;

    @NonNull
    public final View separator;

    @NonNull
    public final SeekBar slider;

    /**
     * Private; bind creates instances only after each child is found.
     */
    private ListItemSliderBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
            @NonNull View separator, @NonNull SeekBar slider) {
        this.rootView = rootView;
        this.description = description;
        this.separator = separator;
        this.slider = slider;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemSliderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemSliderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the row root for bind. A parent only
        // contributes layout params.
        View root = inflater.inflate(R.layout.list_item_slider, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemSliderBinding bind(@NonNull View rootView) {
        int id;
        // id tracks the current lookup, so a break reports exactly the child that was not found.
        // With both separator and slider missing, separator is named.
        missingId: {
            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.slider;
            // A view with ID slider that is not a SeekBar throws ClassCastException at this
            // assignment.
            SeekBar slider = ViewBindings.findChildViewById(rootView, id);
            if (slider == null) {
                break missingId;
            }

            // The cast fails with ClassCastException unless the root is a RelativeLayout.
            return new ListItemSliderBinding((RelativeLayout) rootView, description, separator,
                    slider);
        }
        // The package-qualified resource name makes the message name the view instead of a bare
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
