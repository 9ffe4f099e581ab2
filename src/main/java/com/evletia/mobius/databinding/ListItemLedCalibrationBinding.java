/*
 * Wraps the list_item_led_calibration row in one object with a final field per view: a
 * RelativeLayout root holding a label, an image, a progress bar, two buttons and a separator.
 * inflate builds the tree and delegates to bind. bind resolves every child by ID in a fixed order
 * and throws on the first one that is absent, so a returned instance never holds a null view.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemLedCalibrationBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView channelLabel;

    @NonNull
    public final ImageView checkmark;

    @NonNull
    public final ProgressBar loadingView;

    @NonNull
    public final Button noButton;

    @NonNull
    public final View separator;

    @NonNull
    public final Button yesButton;

    /**
     * Only bind calls this private constructor, and it does so after confirming that each view
     * exists.
     */
    private ListItemLedCalibrationBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView channelLabel, @NonNull ImageView checkmark,
            @NonNull ProgressBar loadingView, @NonNull Button noButton, @NonNull View separator,
            @NonNull Button yesButton) {
        this.rootView = rootView;
        this.channelLabel = channelLabel;
        this.checkmark = checkmark;
        this.loadingView = loadingView;
        this.noButton = noButton;
        this.separator = separator;
        this.yesButton = yesButton;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListItemLedCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and without attaching, which leaves the root without container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListItemLedCalibrationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the row's root itself, which bind needs. The
        // parent, when given, only supplies layout params here.
        View root = inflater.inflate(R.layout.list_item_led_calibration, parent, false);
        if (attachToParent) {
            // Attaching is done by hand after inflation. A true flag with a null parent throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListItemLedCalibrationBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets any failed lookup jump straight to the error path, with id still
        // set to the ID that failed. If both noButton and yesButton are absent, noButton is
        // reported because it is checked first.
        missingId: {
            id = R.id.channelLabel;
            TextView channelLabel = ViewBindings.findChildViewById(rootView, id);
            if (channelLabel == null) {
                break missingId;
            }

            id = R.id.checkmark;
            ImageView checkmark = ViewBindings.findChildViewById(rootView, id);
            if (checkmark == null) {
                break missingId;
            }

            id = R.id.loadingView;
            ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.noButton;
            Button noButton = ViewBindings.findChildViewById(rootView, id);
            if (noButton == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.yesButton;
            Button yesButton = ViewBindings.findChildViewById(rootView, id);
            if (yesButton == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded. rootView must be a RelativeLayout, or
            // the cast throws ClassCastException.
            return new ListItemLedCalibrationBinding((RelativeLayout) rootView, channelLabel,
                    checkmark, loadingView, noButton, separator, yesButton);
        }
        // getResourceName gives the full resource name, so the message identifies the view rather
        // than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
