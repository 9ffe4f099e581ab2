/*
 * Holds typed references to the nine child views of the fragment_flow_demo layout, whose root is a
 * LinearLayout. Callers either inflate the layout through an inflate overload or pass an already
 * inflated root to bind. Both paths end in bind, which resolves every required child by id and
 * only then calls the private constructor. A binding therefore has all nine references set or is
 * never created, because bind throws on the first missing view.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.BlockInfoSliderView;
import com.evletia.mobius.flow.view.DirectionSwitch;

public final class FragmentFlowDemoBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as LinearLayout so callers
   * need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView countdownLabel;

  @NonNull
  public final ImageView directionBackground;

  @NonNull
  public final View directionBorder;

  @NonNull
  public final CardView directionKnob;

  @NonNull
  public final DirectionSwitch directionSwitch;

  @NonNull
  public final TextView directionText;

  @NonNull
  public final TextView modeLabel;

  @NonNull
  public final TextView paraLabel;

  @NonNull
  public final BlockInfoSliderView sliderView;

  private FragmentFlowDemoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView countdownLabel, @NonNull ImageView directionBackground,
      @NonNull View directionBorder, @NonNull CardView directionKnob,
      @NonNull DirectionSwitch directionSwitch, @NonNull TextView directionText,
      @NonNull TextView modeLabel, @NonNull TextView paraLabel,
      @NonNull BlockInfoSliderView sliderView) {
    this.rootView = rootView;
    this.countdownLabel = countdownLabel;
    this.directionBackground = directionBackground;
    this.directionBorder = directionBorder;
    this.directionKnob = directionKnob;
    this.directionSwitch = directionSwitch;
    this.directionText = directionText;
    this.modeLabel = modeLabel;
    this.paraLabel = paraLabel;
    this.sliderView = sliderView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlowDemoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlowDemoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns this layout's root, which bind needs, rather
    // than parent; parent is still passed so the root's layout params are built for it.
    View root = inflater.inflate(R.layout.fragment_flow_demo, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlowDemoBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    // Each successful lookup falls through toward the return, and any failed one jumps past it to
    // the error path below.
    missingId: {
      // Views are resolved in this fixed order, so when several are missing the error names the
      // first; with direction_border and paraLabel both absent, the message cites
      // direction_border.
      id = R.id.countdownLabel;
      TextView countdownLabel = ViewBindings.findChildViewById(rootView, id);
      if (countdownLabel == null) {
        break missingId;
      }

      id = R.id.direction_background;
      ImageView directionBackground = ViewBindings.findChildViewById(rootView, id);
      if (directionBackground == null) {
        break missingId;
      }

      id = R.id.direction_border;
      View directionBorder = ViewBindings.findChildViewById(rootView, id);
      if (directionBorder == null) {
        break missingId;
      }

      id = R.id.direction_knob;
      CardView directionKnob = ViewBindings.findChildViewById(rootView, id);
      if (directionKnob == null) {
        break missingId;
      }

      id = R.id.direction_switch;
      // The generic lookup is cast to DirectionSwitch at this assignment, so a view of another
      // class under this id throws ClassCastException instead of the missing-view error.
      DirectionSwitch directionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (directionSwitch == null) {
        break missingId;
      }

      id = R.id.direction_text;
      TextView directionText = ViewBindings.findChildViewById(rootView, id);
      if (directionText == null) {
        break missingId;
      }

      id = R.id.modeLabel;
      TextView modeLabel = ViewBindings.findChildViewById(rootView, id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.paraLabel;
      TextView paraLabel = ViewBindings.findChildViewById(rootView, id);
      if (paraLabel == null) {
        break missingId;
      }

      id = R.id.sliderView;
      BlockInfoSliderView sliderView = ViewBindings.findChildViewById(rootView, id);
      if (sliderView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another root type throws ClassCastException here even
      // though every child was found.
      return new FragmentFlowDemoBinding((LinearLayout) rootView, countdownLabel,
          directionBackground, directionBorder, directionKnob, directionSwitch, directionText,
          modeLabel, paraLabel, sliderView);
    }
    // getResourceName turns the numeric id into a name of the form package:id/sliderView, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
