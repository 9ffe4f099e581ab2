/*
 * Holds typed references to the twenty child views of the fragment_block_info layout under a
 * RelativeLayout root, including the app's own DirectionSwitch and BlockInfoSliderView, a
 * CardView, buttons, image buttons, containers and labels. inflate builds the layout and passes
 * its root to bind, which looks up each child by id in a fixed order. Only when all twenty are
 * found does bind call the private constructor; the first missing id ends the lookups and is
 * reported in a NullPointerException. Fields are final and set once, so a binding always refers to
 * the views of the single root it was built from.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.BlockInfoSliderView;
import com.evletia.mobius.flow.view.DirectionSwitch;

public final class FragmentBlockInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final TextView countdownLabel;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageView directionBackground;

  /**
   * Typed as plain View, so only the base View API is available through this field without a cast.
   */
  @NonNull
  public final View directionBorder;

  @NonNull
  public final CardView directionKnob;

  /**
   * Typed as the app's DirectionSwitch; the lookup in bind casts to this type, so a view of
   * another class at this id fails there with a ClassCastException.
   */
  @NonNull
  public final DirectionSwitch directionSwitch;

  @NonNull
  public final TextView directionText;

  /**
   * Typed as Button even though its name ends in Label, so it can take click listeners like the
   * other Buttons; startTimeLabel is the same.
   */
  @NonNull
  public final Button endTimeLabel;

  @NonNull
  public final Button masterButton;

  @NonNull
  public final RelativeLayout masterContainer;

  @NonNull
  public final Button modeButton;

  @NonNull
  public final TextView modeDescription;

  @NonNull
  public final ImageButton nextButton;

  /**
   * A TextView that shares its name with the ViewGroup parameter of inflate; the two are
   * unrelated, since that parameter is the container and this field is a child view of the layout.
   */
  @NonNull
  public final TextView parent;

  @NonNull
  public final ImageButton prevButton;

  /**
   * Typed as the app's BlockInfoSliderView; as with directionSwitch, the cast in bind requires the
   * view at R.id.slider to be that class.
   */
  @NonNull
  public final BlockInfoSliderView slider;

  @NonNull
  public final Button startTimeLabel;

  @NonNull
  public final RelativeLayout timeContainer;

  @NonNull
  public final TextView timeSpanLabel;

  /**
   * Takes the root and the twenty children in the same order bind looks them up; it is private, so
   * only bind, after every lookup has succeeded, can create an instance.
   */
  private FragmentBlockInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull TextView countdownLabel,
      @NonNull ImageButton deleteButton, @NonNull ImageView directionBackground,
      @NonNull View directionBorder, @NonNull CardView directionKnob,
      @NonNull DirectionSwitch directionSwitch, @NonNull TextView directionText,
      @NonNull Button endTimeLabel, @NonNull Button masterButton,
      @NonNull RelativeLayout masterContainer, @NonNull Button modeButton,
      @NonNull TextView modeDescription, @NonNull ImageButton nextButton, @NonNull TextView parent,
      @NonNull ImageButton prevButton, @NonNull BlockInfoSliderView slider,
      @NonNull Button startTimeLabel, @NonNull RelativeLayout timeContainer,
      @NonNull TextView timeSpanLabel) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.countdownLabel = countdownLabel;
    this.deleteButton = deleteButton;
    this.directionBackground = directionBackground;
    this.directionBorder = directionBorder;
    this.directionKnob = directionKnob;
    this.directionSwitch = directionSwitch;
    this.directionText = directionText;
    this.endTimeLabel = endTimeLabel;
    this.masterButton = masterButton;
    this.masterContainer = masterContainer;
    this.modeButton = modeButton;
    this.modeDescription = modeDescription;
    this.nextButton = nextButton;
    this.parent = parent;
    this.prevButton = prevButton;
    this.slider = slider;
    this.startTimeLabel = startTimeLabel;
    this.timeContainer = timeContainer;
    this.timeSpanLabel = timeSpanLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBlockInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBlockInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; parent, if given, only supplies layout params, and the
    // addView below attaches the root only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_block_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBlockInfoBinding bind(@NonNull View rootView) {
    // id is set before each of the twenty lookups, so when a lookup returns null and breaks out of
    // the block, id names exactly that view.
    int id;
    missingId: {
      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.countdownLabel;
      TextView countdownLabel = ViewBindings.findChildViewById(rootView, id);
      if (countdownLabel == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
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
      // findChildViewById returns the view with an unchecked cast to the local's type; a view of
      // another class at this id would fail on this assignment instead of reaching the null check.
      DirectionSwitch directionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (directionSwitch == null) {
        break missingId;
      }

      id = R.id.direction_text;
      TextView directionText = ViewBindings.findChildViewById(rootView, id);
      if (directionText == null) {
        break missingId;
      }

      id = R.id.end_time_label;
      Button endTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (endTimeLabel == null) {
        break missingId;
      }

      id = R.id.master_button;
      Button masterButton = ViewBindings.findChildViewById(rootView, id);
      if (masterButton == null) {
        break missingId;
      }

      id = R.id.master_container;
      RelativeLayout masterContainer = ViewBindings.findChildViewById(rootView, id);
      if (masterContainer == null) {
        break missingId;
      }

      id = R.id.mode_button;
      Button modeButton = ViewBindings.findChildViewById(rootView, id);
      if (modeButton == null) {
        break missingId;
      }

      id = R.id.mode_description;
      TextView modeDescription = ViewBindings.findChildViewById(rootView, id);
      if (modeDescription == null) {
        break missingId;
      }

      id = R.id.next_button;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.parent;
      // This local shadows nothing from inflate because bind is a separate method; it is passed to
      // the constructor in the parent position between nextButton and prevButton.
      TextView parent = ViewBindings.findChildViewById(rootView, id);
      if (parent == null) {
        break missingId;
      }

      id = R.id.prev_button;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.slider;
      BlockInfoSliderView slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.start_time_label;
      Button startTimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (startTimeLabel == null) {
        break missingId;
      }

      id = R.id.time_container;
      RelativeLayout timeContainer = ViewBindings.findChildViewById(rootView, id);
      if (timeContainer == null) {
        break missingId;
      }

      id = R.id.time_span_label;
      TextView timeSpanLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeSpanLabel == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeeded; the argument order must match the
      // constructor's parameter list, and the cast needs the root to be a RelativeLayout.
      return new FragmentBlockInfoBinding((RelativeLayout) rootView, buttonContainer, countdownLabel,
          deleteButton, directionBackground, directionBorder, directionKnob, directionSwitch,
          directionText, endTimeLabel, masterButton, masterContainer, modeButton, modeDescription,
          nextButton, parent, prevButton, slider, startTimeLabel, timeContainer, timeSpanLabel);
    }
    // Example: if button_container through direction_knob are found but direction_switch is
    // absent, id equals R.id.direction_switch, the message ends with id/direction_switch, and the
    // thirteen lookups after it are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
