/*
 * Binds fragment_flow, a RelativeLayout tree of fourteen required views, including the project's
 * schedule, speed, error and loading views, to one object. The inflate overloads build the tree
 * and pass its root to bind. bind looks up every id in a fixed order and returns a binding only
 * when all of them are found; otherwise it throws a NullPointerException naming the first missing
 * id. Because nothing is optional, every field a caller reads is non-null and points into the tree
 * given to bind.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.PumpSpeedView;
import com.evletia.mobius.flow.view.RBlockScheduleView;
import com.evletia.mobius.flow.view.ScheduleErrorView;
import com.evletia.mobius.lighting.views.ScheduleLoadingView;

/**
 * Constructed only through bind; the fields are public and final, so callers read the views
 * directly but cannot replace them.
 */
public final class FragmentFlowBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * acclimationContainer and lunarContainer are typed as RelativeLayout, so bind fails with
     * ClassCastException if the layout gives either id to another kind of view.
     */
    @NonNull
    public final RelativeLayout acclimationContainer;

    /**
     * Bound from the snake_case id current_gph, and currentLabel likewise from current_label, so
     * lookups by id must use the underscored names rather than the field names.
     */
    @NonNull
    public final TextView currentGph;

    @NonNull
    public final TextView currentLabel;

    @NonNull
    public final ImageView deviceImage;

    @NonNull
    public final ScheduleErrorView errorView;

    /**
     * Typed as ImageView despite its name, so only ImageView and View methods apply to it, not
     * those of Button.
     */
    @NonNull
    public final ImageView flowButton;

    @NonNull
    public final Button lightOnButton;

    @NonNull
    public final ScheduleLoadingView loadingView;

    @NonNull
    public final RelativeLayout lunarContainer;

    @NonNull
    public final TextView modelLabel;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final RBlockScheduleView scheduleView;

    @NonNull
    public final TextView serialLabel;

    @NonNull
    public final PumpSpeedView speedView;

    /**
     * Assumes bind has already verified every argument, and copies them without any checks.
     */
    private FragmentFlowBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout acclimationContainer, @NonNull TextView currentGph,
            @NonNull TextView currentLabel, @NonNull ImageView deviceImage,
            @NonNull ScheduleErrorView errorView, @NonNull ImageView flowButton,
            @NonNull Button lightOnButton, @NonNull ScheduleLoadingView loadingView,
            @NonNull RelativeLayout lunarContainer, @NonNull TextView modelLabel,
            @NonNull Button saveButton, @NonNull RBlockScheduleView scheduleView,
            @NonNull TextView serialLabel, @NonNull PumpSpeedView speedView) {
        this.rootView = rootView;
        this.acclimationContainer = acclimationContainer;
        this.currentGph = currentGph;
        this.currentLabel = currentLabel;
        this.deviceImage = deviceImage;
        this.errorView = errorView;
        this.flowButton = flowButton;
        this.lightOnButton = lightOnButton;
        this.loadingView = loadingView;
        this.lunarContainer = lunarContainer;
        this.modelLabel = modelLabel;
        this.saveButton = saveButton;
        this.scheduleView = scheduleView;
        this.serialLabel = serialLabel;
        this.speedView = speedView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentFlowBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the returned root is detached and gets no layout parameters
        // from a container.
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; otherwise it is dereferenced to add
     * the root.
     */
    @NonNull
    public static FragmentFlowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, and attaching, when requested, happens just below, so
        // the view handed to bind is the layout's own RelativeLayout.
        View root = inflater.inflate(R.layout.fragment_flow, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentFlowBinding bind(@NonNull View rootView) {
        // A missing required view breaks out of the block with its id set.
        int id;
        // Lookups follow a fixed order from acclimationContainer to speedView, and the first null
        // aborts; a layout missing both loadingView and speedView is therefore reported as missing
        // loadingView.
        missingId: {
            id = R.id.acclimationContainer;
            RelativeLayout acclimationContainer = ViewBindings.findChildViewById(rootView, id);
            if (acclimationContainer == null) {
                break missingId;
            }

            id = R.id.current_gph;
            TextView currentGph = ViewBindings.findChildViewById(rootView, id);
            if (currentGph == null) {
                break missingId;
            }

            id = R.id.current_label;
            TextView currentLabel = ViewBindings.findChildViewById(rootView, id);
            if (currentLabel == null) {
                break missingId;
            }

            id = R.id.deviceImage;
            ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
            if (deviceImage == null) {
                break missingId;
            }

            id = R.id.errorView;
            // The generic lookup casts to ScheduleErrorView at this assignment, so an id on a
            // different view class throws ClassCastException here instead of breaking out of the
            // block.
            ScheduleErrorView errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.flowButton;
            ImageView flowButton = ViewBindings.findChildViewById(rootView, id);
            if (flowButton == null) {
                break missingId;
            }

            id = R.id.lightOnButton;
            Button lightOnButton = ViewBindings.findChildViewById(rootView, id);
            if (lightOnButton == null) {
                break missingId;
            }

            id = R.id.loadingView;
            ScheduleLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.lunarContainer;
            RelativeLayout lunarContainer = ViewBindings.findChildViewById(rootView, id);
            if (lunarContainer == null) {
                break missingId;
            }

            id = R.id.modelLabel;
            TextView modelLabel = ViewBindings.findChildViewById(rootView, id);
            if (modelLabel == null) {
                break missingId;
            }

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.scheduleView;
            RBlockScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
            if (scheduleView == null) {
                break missingId;
            }

            id = R.id.serialLabel;
            TextView serialLabel = ViewBindings.findChildViewById(rootView, id);
            if (serialLabel == null) {
                break missingId;
            }

            id = R.id.speedView;
            PumpSpeedView speedView = ViewBindings.findChildViewById(rootView, id);
            if (speedView == null) {
                break missingId;
            }

            // Reached only after all fourteen lookups succeed; the cast makes a root that is not a
            // RelativeLayout fail at this point.
            return new FragmentFlowBinding((RelativeLayout) rootView, acclimationContainer,
                    currentGph, currentLabel, deviceImage, errorView, flowButton, lightOnButton,
                    loadingView, lunarContainer, modelLabel, saveButton, scheduleView, serialLabel,
                    speedView);
        }
        // For a missing speedView, id still holds R.id.speedView, and the message ends with its
        // resource name in package:id/speedView form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
