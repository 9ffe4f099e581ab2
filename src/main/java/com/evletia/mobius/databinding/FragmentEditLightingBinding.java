/*
 * Wraps the inflated fragment_edit_lighting layout in one object whose public fields hold its
 * views, so callers reach each view without doing their own lookups. Either inflate overload
 * builds the view tree and hands its root to bind, and bind can also be called on a tree that was
 * inflated elsewhere. bind looks up every id in a fixed order. Twenty-five views are required, and
 * the first one found absent aborts the bind with a NullPointerException; eight others are fetched
 * without a check and left null when missing. All fields are final and set once, so a binding
 * always points into the tree it was built from.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.vPointScheduleView.TimeSlider;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPEffectView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSideView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSlidersView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSwatchesView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPointPlayLine;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPointScheduleView;

/**
 * Instances come only from bind, because the constructor is private, so every non-null field has
 * already been checked by the time a caller sees it.
 */
public final class FragmentEditLightingBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot; bind casts the view it receives to FrameLayout,
     * so a root of another type fails with ClassCastException instead of producing a binding.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * bar, graph and toolbar are plain View fields, so bind only requires that their ids exist,
     * not that they belong to any particular widget class.
     */
    @NonNull
    public final View bar;

    @Nullable
    public final RadioGroup controlOptionsView;

    @NonNull
    public final ImageButton deleteButton;

    @NonNull
    public final VPEffectView effectView;

    @NonNull
    public final ImageButton exitButton;

    @NonNull
    public final ImageButton favoriteButton;

    @NonNull
    public final View graph;

    /**
     * Like controlOptionsView this may be null, and the same holds for lunarButton, lunarDivider,
     * sliderButton, sliderDivider, weatherButton and weatherDivider.
     */
    @Nullable
    public final RadioButton heartButton;

    @Nullable
    public final RadioButton lunarButton;

    @Nullable
    public final View lunarDivider;

    @NonNull
    public final TextView messageLabel;

    @NonNull
    public final ImageButton newButton;

    @NonNull
    public final ImageButton nextButton;

    @NonNull
    public final ImageButton pauseButton;

    @NonNull
    public final ImageButton playButton;

    @NonNull
    public final VPointPlayLine playLine;

    @NonNull
    public final ImageButton prevButton;

    @NonNull
    public final Button schedulePercentButton;

    @NonNull
    public final VPointScheduleView scheduleView;

    @NonNull
    public final ImageButton shareButton;

    @NonNull
    public final VPSideView sideView;

    @Nullable
    public final RadioButton sliderButton;

    @Nullable
    public final View sliderDivider;

    @NonNull
    public final VPSlidersView slidersView;

    @NonNull
    public final ImageButton stopButton;

    @NonNull
    public final VPSwatchesView swatchesView;

    @NonNull
    public final Button timeCancelButton;

    @NonNull
    public final Button timeDoneButton;

    @NonNull
    public final TextView timeLabel;

    @NonNull
    public final TimeSlider timeSlider;

    @NonNull
    public final View toolbar;

    @Nullable
    public final RadioButton weatherButton;

    @Nullable
    public final View weatherDivider;

    /**
     * Only stores its arguments and performs no checks, so the non-null guarantee of the required
     * fields rests entirely on bind having verified each of them first.
     */
    private FragmentEditLightingBinding(@NonNull FrameLayout rootView, @NonNull View bar,
            @Nullable RadioGroup controlOptionsView, @NonNull ImageButton deleteButton,
            @NonNull VPEffectView effectView, @NonNull ImageButton exitButton,
            @NonNull ImageButton favoriteButton, @NonNull View graph,
            @Nullable RadioButton heartButton, @Nullable RadioButton lunarButton,
            @Nullable View lunarDivider, @NonNull TextView messageLabel,
            @NonNull ImageButton newButton, @NonNull ImageButton nextButton,
            @NonNull ImageButton pauseButton, @NonNull ImageButton playButton,
            @NonNull VPointPlayLine playLine, @NonNull ImageButton prevButton,
            @NonNull Button schedulePercentButton, @NonNull VPointScheduleView scheduleView,
            @NonNull ImageButton shareButton, @NonNull VPSideView sideView,
            @Nullable RadioButton sliderButton, @Nullable View sliderDivider,
            @NonNull VPSlidersView slidersView, @NonNull ImageButton stopButton,
            @NonNull VPSwatchesView swatchesView, @NonNull Button timeCancelButton,
            @NonNull Button timeDoneButton, @NonNull TextView timeLabel,
            @NonNull TimeSlider timeSlider, @NonNull View toolbar,
            @Nullable RadioButton weatherButton, @Nullable View weatherDivider) {
        this.rootView = rootView;
        this.bar = bar;
        this.controlOptionsView = controlOptionsView;
        this.deleteButton = deleteButton;
        this.effectView = effectView;
        this.exitButton = exitButton;
        this.favoriteButton = favoriteButton;
        this.graph = graph;
        this.heartButton = heartButton;
        this.lunarButton = lunarButton;
        this.lunarDivider = lunarDivider;
        this.messageLabel = messageLabel;
        this.newButton = newButton;
        this.nextButton = nextButton;
        this.pauseButton = pauseButton;
        this.playButton = playButton;
        this.playLine = playLine;
        this.prevButton = prevButton;
        this.schedulePercentButton = schedulePercentButton;
        this.scheduleView = scheduleView;
        this.shareButton = shareButton;
        this.sideView = sideView;
        this.sliderButton = sliderButton;
        this.sliderDivider = sliderDivider;
        this.slidersView = slidersView;
        this.stopButton = stopButton;
        this.swatchesView = swatchesView;
        this.timeCancelButton = timeCancelButton;
        this.timeDoneButton = timeDoneButton;
        this.timeLabel = timeLabel;
        this.timeSlider = timeSlider;
        this.toolbar = toolbar;
        this.weatherButton = weatherButton;
        this.weatherDivider = weatherDivider;
    }

    /**
     * The return type narrows ViewBinding's View to FrameLayout, so callers get the root without
     * casting; it is the same object that was passed to bind.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Equivalent to the three-argument form with a null parent, so the root is left detached and
     * its layout_ attributes have no container to be resolved against.
     */
    @NonNull
    public static FragmentEditLightingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, because it is then dereferenced to
     * add the root; when attachToParent is false, parent may be null.
     */
    @NonNull
    public static FragmentEditLightingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater derive the root's layout
        // parameters from parent without attaching it, so the view returned here is the layout
        // root rather than parent.
        View root = inflater.inflate(R.layout.fragment_edit_lighting, parent, false);
        // Attaching by hand after inflation means bind receives the layout root in both cases;
        // inflating with attachToRoot set to true would have returned parent instead.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view tree that carries these ids, not only one produced by inflate; the first
     * missing required id ends the call with an exception, so a partial binding is never returned.
     */
    @NonNull
    public static FragmentEditLightingBinding bind(@NonNull View rootView) {
        // A missing required view breaks out of the block with its id set.
        int id;
        // The labeled block is the single failure exit. Each required lookup stores its id before
        // searching, so the code after the block knows which view failed: if bar is found but
        // deleteButton is not, id holds R.id.deleteButton when control leaves the block.
        missingId: {
            id = R.id.bar;
            // Each lookup searches inside rootView by id and returns null when nothing matches;
            // for required views, the null check that follows is what ends the bind.
            View bar = ViewBindings.findChildViewById(rootView, id);
            if (bar == null) {
                break missingId;
            }

            // Optional lookups skip both the id assignment and the null check because they can
            // never break out; id keeps the previous required id, and the next required lookup
            // overwrites it before its own check.
            RadioGroup controlOptionsView = ViewBindings.findChildViewById(rootView, R.id.controlOptionsView);

            id = R.id.deleteButton;
            ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.effectView;
            // findChildViewById is generic, so its result is cast to VPEffectView at this
            // assignment; a view of another class under this id throws ClassCastException here
            // rather than yielding null.
            VPEffectView effectView = ViewBindings.findChildViewById(rootView, id);
            if (effectView == null) {
                break missingId;
            }

            id = R.id.exitButton;
            ImageButton exitButton = ViewBindings.findChildViewById(rootView, id);
            if (exitButton == null) {
                break missingId;
            }

            id = R.id.favoriteButton;
            ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
            if (favoriteButton == null) {
                break missingId;
            }

            id = R.id.graph;
            View graph = ViewBindings.findChildViewById(rootView, id);
            if (graph == null) {
                break missingId;
            }

            RadioButton heartButton = ViewBindings.findChildViewById(rootView, R.id.heartButton);

            RadioButton lunarButton = ViewBindings.findChildViewById(rootView, R.id.lunarButton);

            View lunarDivider = ViewBindings.findChildViewById(rootView, R.id.lunarDivider);

            id = R.id.messageLabel;
            TextView messageLabel = ViewBindings.findChildViewById(rootView, id);
            if (messageLabel == null) {
                break missingId;
            }

            id = R.id.newButton;
            ImageButton newButton = ViewBindings.findChildViewById(rootView, id);
            if (newButton == null) {
                break missingId;
            }

            id = R.id.nextButton;
            ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.pauseButton;
            ImageButton pauseButton = ViewBindings.findChildViewById(rootView, id);
            if (pauseButton == null) {
                break missingId;
            }

            id = R.id.playButton;
            ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.playLine;
            VPointPlayLine playLine = ViewBindings.findChildViewById(rootView, id);
            if (playLine == null) {
                break missingId;
            }

            id = R.id.prevButton;
            ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
            if (prevButton == null) {
                break missingId;
            }

            id = R.id.schedulePercentButton;
            Button schedulePercentButton = ViewBindings.findChildViewById(rootView, id);
            if (schedulePercentButton == null) {
                break missingId;
            }

            id = R.id.scheduleView;
            VPointScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
            if (scheduleView == null) {
                break missingId;
            }

            id = R.id.shareButton;
            ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.sideView;
            VPSideView sideView = ViewBindings.findChildViewById(rootView, id);
            if (sideView == null) {
                break missingId;
            }

            RadioButton sliderButton = ViewBindings.findChildViewById(rootView, R.id.sliderButton);

            View sliderDivider = ViewBindings.findChildViewById(rootView, R.id.sliderDivider);

            id = R.id.slidersView;
            VPSlidersView slidersView = ViewBindings.findChildViewById(rootView, id);
            if (slidersView == null) {
                break missingId;
            }

            id = R.id.stopButton;
            ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) {
                break missingId;
            }

            id = R.id.swatchesView;
            VPSwatchesView swatchesView = ViewBindings.findChildViewById(rootView, id);
            if (swatchesView == null) {
                break missingId;
            }

            id = R.id.timeCancelButton;
            Button timeCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (timeCancelButton == null) {
                break missingId;
            }

            id = R.id.timeDoneButton;
            Button timeDoneButton = ViewBindings.findChildViewById(rootView, id);
            if (timeDoneButton == null) {
                break missingId;
            }

            id = R.id.timeLabel;
            TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
            if (timeLabel == null) {
                break missingId;
            }

            id = R.id.timeSlider;
            TimeSlider timeSlider = ViewBindings.findChildViewById(rootView, id);
            if (timeSlider == null) {
                break missingId;
            }

            id = R.id.toolbar;
            View toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The last two lookups are optional, so once toolbar has been found, no failure can
            // remain except the cast in the constructor call below.
            RadioButton weatherButton = ViewBindings.findChildViewById(rootView, R.id.weatherButton);

            View weatherDivider = ViewBindings.findChildViewById(rootView, R.id.weatherDivider);

            // Reached only when all twenty-five required lookups have succeeded; the cast to
            // FrameLayout still throws if rootView is a different type, even though every id was
            // found.
            return new FragmentEditLightingBinding((FrameLayout) rootView, bar, controlOptionsView,
                    deleteButton, effectView, exitButton, favoriteButton, graph, heartButton,
                    lunarButton, lunarDivider, messageLabel, newButton, nextButton, pauseButton,
                    playButton, playLine, prevButton, schedulePercentButton, scheduleView,
                    shareButton, sideView, sliderButton, sliderDivider, slidersView, stopButton,
                    swatchesView, timeCancelButton, timeDoneButton, timeLabel, timeSlider, toolbar,
                    weatherButton, weatherDivider);
        }
        // getResourceName returns the full name in package:type/entry form, such as one ending in
        // id/deleteButton, so the message names the view instead of giving a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports a layout mismatch as a NullPointerException, which propagates out of bind and
        // out of both inflate overloads alike.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
