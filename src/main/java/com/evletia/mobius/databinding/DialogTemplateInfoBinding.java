/*
 * Gives typed access to the 27 required children of the dialog_template_info layout, under a
 * RelativeLayout root, through final public fields. Both inflate overloads build the tree and pass
 * it to bind. bind looks up each child by id in alphabetical order and stops at the first missing
 * one, throwing with its name. Otherwise it passes the root and children positionally to the
 * private constructor. The views mix platform widgets, androidx CardView, and custom schedule,
 * slider and table classes, and each is bound by its declared class.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSlidersView;
import com.evletia.mobius.tankSetup.views.TemplateScheduleView;
import com.evletia.uitableview.UITableView;

public final class DialogTemplateInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button activateButton;

  @NonNull
  public final CardView checkmark;

  @NonNull
  public final RadioButton defaultFlow;

  /**
   * One of two RadioGroup fields; which RadioButton fields sit inside it is decided by the layout
   * XML, not by this class.
   */
  @NonNull
  public final RadioGroup flowContainer;

  @NonNull
  public final ImageView groupImage;

  @NonNull
  public final TextView groupLabel;

  @NonNull
  public final FrameLayout groupLabelContainer;

  /**
   * Typed as plain View, so any view class with id handle is accepted; callers that need a
   * specific widget must cast it themselves.
   */
  @NonNull
  public final View handle;

  @NonNull
  public final RadioButton high;

  @NonNull
  public final LinearLayout highActivateButton;

  @NonNull
  public final TextView highActivatePercentText;

  /**
   * Second RadioGroup; as with flowContainer, its member buttons are fixed by the layout, and each
   * RadioButton field here is reachable directly whatever group it is in.
   */
  @NonNull
  public final RadioGroup lightCurveSegmentControl;

  @NonNull
  public final VPSlidersView lightCustomSliders;

  @NonNull
  public final RadioButton linearButton;

  @NonNull
  public final RadioButton low;

  @NonNull
  public final RadioButton medium;

  @NonNull
  public final RadioButton parabolicButton;

  @NonNull
  public final LinearLayout reduceActivateButton;

  @NonNull
  public final TextView reduceActivatePercentText;

  @NonNull
  public final TemplateScheduleView scheduleView;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final RadioButton sinusoidalButton;

  @NonNull
  public final UITableView tableView;

  @NonNull
  public final TextView templateDescription;

  @NonNull
  public final ImageView templateImage;

  @NonNull
  public final CardView templateImageContainer;

  @NonNull
  public final TextView templateLabel;

  /**
   * Takes the root plus 27 children in the alphabetical id order that bind uses. Many neighbouring
   * parameters share a type, such as the seven RadioButton and five TextView ones, so swapped
   * arguments would still compile but tie fields to the wrong views.
   */
  private DialogTemplateInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull Button activateButton, @NonNull CardView checkmark,
      @NonNull RadioButton defaultFlow, @NonNull RadioGroup flowContainer,
      @NonNull ImageView groupImage, @NonNull TextView groupLabel,
      @NonNull FrameLayout groupLabelContainer, @NonNull View handle, @NonNull RadioButton high,
      @NonNull LinearLayout highActivateButton, @NonNull TextView highActivatePercentText,
      @NonNull RadioGroup lightCurveSegmentControl, @NonNull VPSlidersView lightCustomSliders,
      @NonNull RadioButton linearButton, @NonNull RadioButton low, @NonNull RadioButton medium,
      @NonNull RadioButton parabolicButton, @NonNull LinearLayout reduceActivateButton,
      @NonNull TextView reduceActivatePercentText, @NonNull TemplateScheduleView scheduleView,
      @NonNull ImageButton shareButton, @NonNull RadioButton sinusoidalButton,
      @NonNull UITableView tableView, @NonNull TextView templateDescription,
      @NonNull ImageView templateImage, @NonNull CardView templateImageContainer,
      @NonNull TextView templateLabel) {
    // These are plain assignments with no null checks; the @NonNull guarantees rest on bind, which
    // calls this only after every lookup succeeded.
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.checkmark = checkmark;
    this.defaultFlow = defaultFlow;
    this.flowContainer = flowContainer;
    this.groupImage = groupImage;
    this.groupLabel = groupLabel;
    this.groupLabelContainer = groupLabelContainer;
    this.handle = handle;
    this.high = high;
    this.highActivateButton = highActivateButton;
    this.highActivatePercentText = highActivatePercentText;
    this.lightCurveSegmentControl = lightCurveSegmentControl;
    this.lightCustomSliders = lightCustomSliders;
    this.linearButton = linearButton;
    this.low = low;
    this.medium = medium;
    this.parabolicButton = parabolicButton;
    this.reduceActivateButton = reduceActivateButton;
    this.reduceActivatePercentText = reduceActivatePercentText;
    this.scheduleView = scheduleView;
    this.shareButton = shareButton;
    this.sinusoidalButton = sinusoidalButton;
    this.tableView = tableView;
    this.templateDescription = templateDescription;
    this.templateImage = templateImage;
    this.templateImageContainer = templateImageContainer;
    this.templateLabel = templateLabel;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers get the root's real class
   * without casting.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTemplateInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater creates no layout params from the root's layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTemplateInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching, so the addView below is the only attach
    // step and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_template_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTemplateInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups follow alphabetical id order, so if tableView and templateLabel are both absent,
      // only tableView appears in the exception; adding it can then reveal the next missing id.
      id = R.id.activateButton;
      Button activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.checkmark;
      // findChildViewById is generic, so a view with this id whose class is not CardView fails
      // with ClassCastException at this assignment instead of the missing-view error.
      CardView checkmark = ViewBindings.findChildViewById(rootView, id);
      if (checkmark == null) {
        break missingId;
      }

      // The id is default_flow, in snake case, while the field is the camel-case defaultFlow.
      id = R.id.default_flow;
      RadioButton defaultFlow = ViewBindings.findChildViewById(rootView, id);
      if (defaultFlow == null) {
        break missingId;
      }

      id = R.id.flowContainer;
      RadioGroup flowContainer = ViewBindings.findChildViewById(rootView, id);
      if (flowContainer == null) {
        break missingId;
      }

      id = R.id.groupImage;
      ImageView groupImage = ViewBindings.findChildViewById(rootView, id);
      if (groupImage == null) {
        break missingId;
      }

      id = R.id.groupLabel;
      TextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      id = R.id.groupLabelContainer;
      FrameLayout groupLabelContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupLabelContainer == null) {
        break missingId;
      }

      id = R.id.handle;
      // Any view class passes here, since the target type is View.
      View handle = ViewBindings.findChildViewById(rootView, id);
      if (handle == null) {
        break missingId;
      }

      id = R.id.high;
      RadioButton high = ViewBindings.findChildViewById(rootView, id);
      if (high == null) {
        break missingId;
      }

      id = R.id.highActivateButton;
      LinearLayout highActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (highActivateButton == null) {
        break missingId;
      }

      id = R.id.highActivatePercentText;
      TextView highActivatePercentText = ViewBindings.findChildViewById(rootView, id);
      if (highActivatePercentText == null) {
        break missingId;
      }

      id = R.id.lightCurveSegmentControl;
      RadioGroup lightCurveSegmentControl = ViewBindings.findChildViewById(rootView, id);
      if (lightCurveSegmentControl == null) {
        break missingId;
      }

      // lightCurveSegmentControl comes before lightCustomSliders because after the shared prefix
      // lightCu, r sorts before s; both precede linearButton since g sorts before n.
      id = R.id.lightCustomSliders;
      VPSlidersView lightCustomSliders = ViewBindings.findChildViewById(rootView, id);
      if (lightCustomSliders == null) {
        break missingId;
      }

      id = R.id.linearButton;
      RadioButton linearButton = ViewBindings.findChildViewById(rootView, id);
      if (linearButton == null) {
        break missingId;
      }

      id = R.id.low;
      RadioButton low = ViewBindings.findChildViewById(rootView, id);
      if (low == null) {
        break missingId;
      }

      // high, low and medium are checked in id order, not the order of their meaning, so a missing
      // low is reported after linearButton and before medium.
      id = R.id.medium;
      RadioButton medium = ViewBindings.findChildViewById(rootView, id);
      if (medium == null) {
        break missingId;
      }

      id = R.id.parabolicButton;
      RadioButton parabolicButton = ViewBindings.findChildViewById(rootView, id);
      if (parabolicButton == null) {
        break missingId;
      }

      // Like highActivateButton, reduceActivateButton is a LinearLayout, so only View and
      // ViewGroup methods are available on it without a cast.
      id = R.id.reduceActivateButton;
      LinearLayout reduceActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (reduceActivateButton == null) {
        break missingId;
      }

      id = R.id.reduceActivatePercentText;
      TextView reduceActivatePercentText = ViewBindings.findChildViewById(rootView, id);
      if (reduceActivatePercentText == null) {
        break missingId;
      }

      id = R.id.scheduleView;
      TemplateScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.sinusoidalButton;
      RadioButton sinusoidalButton = ViewBindings.findChildViewById(rootView, id);
      if (sinusoidalButton == null) {
        break missingId;
      }

      id = R.id.tableView;
      UITableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      id = R.id.templateDescription;
      TextView templateDescription = ViewBindings.findChildViewById(rootView, id);
      if (templateDescription == null) {
        break missingId;
      }

      id = R.id.templateImage;
      ImageView templateImage = ViewBindings.findChildViewById(rootView, id);
      if (templateImage == null) {
        break missingId;
      }

      id = R.id.templateImageContainer;
      CardView templateImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (templateImageContainer == null) {
        break missingId;
      }

      id = R.id.templateLabel;
      TextView templateLabel = ViewBindings.findChildViewById(rootView, id);
      if (templateLabel == null) {
        break missingId;
      }

      // The root is cast only after all 27 lookups succeed, so a root that is not a RelativeLayout
      // fails with ClassCastException only when every child exists; the arguments must match the
      // constructor's order.
      return new DialogTemplateInfoBinding((RelativeLayout) rootView, activateButton, checkmark,
          defaultFlow, flowContainer, groupImage, groupLabel, groupLabelContainer, handle, high,
          highActivateButton, highActivatePercentText, lightCurveSegmentControl, lightCustomSliders,
          linearButton, low, medium, parabolicButton, reduceActivateButton,
          reduceActivatePercentText, scheduleView, shareButton, sinusoidalButton, tableView,
          templateDescription, templateImage, templateImageContainer, templateLabel);
    }
    // getResourceName returns the package:type/entry name of the id held when the block was left,
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
