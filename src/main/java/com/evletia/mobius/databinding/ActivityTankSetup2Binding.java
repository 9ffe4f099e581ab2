/*
 * Binds the activity_tank_setup2 layout: a root LinearLayout and 25 required child views, among
 * them two custom device-selection views, two UITableViews, a radio group with two radio buttons,
 * and two parallel sets of device image and label views suffixed 0 and 1. Either inflate overload
 * inflates the layout and forwards the root to bind. bind looks up each child by ID in
 * alphabetical order and leaves the block at the first null. It then throws a NullPointerException
 * naming that ID; otherwise it passes all 25 views to the private constructor. All fields are
 * final and non-null once a binding exists.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.tankSetup.views.DeviceSelectDotView;
import com.evletia.mobius.tankSetup.views.DeviceSelectView;
import com.evletia.uitableview.UITableView;

public final class ActivityTankSetup2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton addButton;

  /**
   * Typed as plain View, so whatever view class carries this ID in the layout is accepted.
   */
  @NonNull
  public final View centerLine;

  /**
   * The 0 and 1 suffixed fields form two parallel sets of image, label container and manufacturer,
   * name and serial labels; each is bound by its own ID, and nothing here links the members of a
   * set.
   */
  @NonNull
  public final ImageView deviceImage0;

  @NonNull
  public final ImageView deviceImage1;

  @NonNull
  public final DeviceSelectView deviceSelectView;

  @NonNull
  public final TextView directionLabel;

  @NonNull
  public final DeviceSelectDotView dotView;

  @NonNull
  public final LinearLayout labelContainer0;

  @NonNull
  public final LinearLayout labelContainer1;

  @NonNull
  public final ImageButton leftButton;

  /**
   * lunarButton and userButton are found by their own IDs anywhere under the root, not through
   * templateSegmentControl, so bind does not check that they sit inside that group.
   */
  @NonNull
  public final RadioButton lunarButton;

  @NonNull
  public final View lunarDivider;

  @NonNull
  public final TextView manufacturerLabel0;

  @NonNull
  public final TextView manufacturerLabel1;

  @NonNull
  public final TextView nameLabel0;

  @NonNull
  public final TextView nameLabel1;

  @NonNull
  public final ImageButton rightButton;

  @NonNull
  public final TextView selectTemplateLabel;

  @NonNull
  public final TextView serialLabel0;

  @NonNull
  public final TextView serialLabel1;

  @NonNull
  public final View sliderDivider;

  @NonNull
  public final UITableView tableView1;

  @NonNull
  public final UITableView tableView2;

  @NonNull
  public final RadioGroup templateSegmentControl;

  @NonNull
  public final RadioButton userButton;

  /**
   * Only stores references; bind has already checked that each one is non-null.
   */
  private ActivityTankSetup2Binding(@NonNull LinearLayout rootView,
      @NonNull ImageButton addButton, @NonNull View centerLine, @NonNull ImageView deviceImage0,
      @NonNull ImageView deviceImage1, @NonNull DeviceSelectView deviceSelectView,
      @NonNull TextView directionLabel, @NonNull DeviceSelectDotView dotView,
      @NonNull LinearLayout labelContainer0, @NonNull LinearLayout labelContainer1,
      @NonNull ImageButton leftButton, @NonNull RadioButton lunarButton,
      @NonNull View lunarDivider, @NonNull TextView manufacturerLabel0,
      @NonNull TextView manufacturerLabel1, @NonNull TextView nameLabel0,
      @NonNull TextView nameLabel1, @NonNull ImageButton rightButton,
      @NonNull TextView selectTemplateLabel, @NonNull TextView serialLabel0,
      @NonNull TextView serialLabel1, @NonNull View sliderDivider, @NonNull UITableView tableView1,
      @NonNull UITableView tableView2, @NonNull RadioGroup templateSegmentControl,
      @NonNull RadioButton userButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.centerLine = centerLine;
    this.deviceImage0 = deviceImage0;
    this.deviceImage1 = deviceImage1;
    this.deviceSelectView = deviceSelectView;
    this.directionLabel = directionLabel;
    this.dotView = dotView;
    this.labelContainer0 = labelContainer0;
    this.labelContainer1 = labelContainer1;
    this.leftButton = leftButton;
    this.lunarButton = lunarButton;
    this.lunarDivider = lunarDivider;
    this.manufacturerLabel0 = manufacturerLabel0;
    this.manufacturerLabel1 = manufacturerLabel1;
    this.nameLabel0 = nameLabel0;
    this.nameLabel1 = nameLabel1;
    this.rightButton = rightButton;
    this.selectTemplateLabel = selectTemplateLabel;
    this.serialLabel0 = serialLabel0;
    this.serialLabel1 = serialLabel1;
    this.sliderDivider = sliderDivider;
    this.tableView1 = tableView1;
    this.tableView2 = tableView2;
    this.templateSegmentControl = templateSegmentControl;
    this.userButton = userButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTankSetup2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTankSetup2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params so that inflate returns the layout root itself;
    // attaching, when requested, is done next and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_tank_setup2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTankSetup2Binding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it names the first missing view in
    // this order. For example, with both tableView1 and userButton missing, the message names
    // tableView1, since tableView1 is checked before userButton.
    missingId: {
      id = R.id.addButton;
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.centerLine;
      View centerLine = ViewBindings.findChildViewById(rootView, id);
      if (centerLine == null) {
        break missingId;
      }

      id = R.id.deviceImage0;
      ImageView deviceImage0 = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage0 == null) {
        break missingId;
      }

      id = R.id.deviceImage1;
      ImageView deviceImage1 = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage1 == null) {
        break missingId;
      }

      id = R.id.deviceSelectView;
      // findChildViewById is generic, and assigning its result to this DeviceSelectView variable
      // inserts a cast. A view of another class with this ID therefore throws ClassCastException
      // on this line instead of reaching the missing-view error.
      DeviceSelectView deviceSelectView = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectView == null) {
        break missingId;
      }

      id = R.id.directionLabel;
      TextView directionLabel = ViewBindings.findChildViewById(rootView, id);
      if (directionLabel == null) {
        break missingId;
      }

      id = R.id.dotView;
      DeviceSelectDotView dotView = ViewBindings.findChildViewById(rootView, id);
      if (dotView == null) {
        break missingId;
      }

      id = R.id.labelContainer0;
      LinearLayout labelContainer0 = ViewBindings.findChildViewById(rootView, id);
      if (labelContainer0 == null) {
        break missingId;
      }

      id = R.id.labelContainer1;
      LinearLayout labelContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (labelContainer1 == null) {
        break missingId;
      }

      id = R.id.leftButton;
      ImageButton leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.lunarButton;
      RadioButton lunarButton = ViewBindings.findChildViewById(rootView, id);
      if (lunarButton == null) {
        break missingId;
      }

      id = R.id.lunarDivider;
      View lunarDivider = ViewBindings.findChildViewById(rootView, id);
      if (lunarDivider == null) {
        break missingId;
      }

      id = R.id.manufacturerLabel0;
      TextView manufacturerLabel0 = ViewBindings.findChildViewById(rootView, id);
      if (manufacturerLabel0 == null) {
        break missingId;
      }

      id = R.id.manufacturerLabel1;
      TextView manufacturerLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (manufacturerLabel1 == null) {
        break missingId;
      }

      id = R.id.nameLabel0;
      TextView nameLabel0 = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel0 == null) {
        break missingId;
      }

      id = R.id.nameLabel1;
      TextView nameLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel1 == null) {
        break missingId;
      }

      id = R.id.rightButton;
      ImageButton rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.selectTemplateLabel;
      TextView selectTemplateLabel = ViewBindings.findChildViewById(rootView, id);
      if (selectTemplateLabel == null) {
        break missingId;
      }

      id = R.id.serialLabel0;
      TextView serialLabel0 = ViewBindings.findChildViewById(rootView, id);
      if (serialLabel0 == null) {
        break missingId;
      }

      id = R.id.serialLabel1;
      TextView serialLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (serialLabel1 == null) {
        break missingId;
      }

      id = R.id.sliderDivider;
      View sliderDivider = ViewBindings.findChildViewById(rootView, id);
      if (sliderDivider == null) {
        break missingId;
      }

      id = R.id.tableView1;
      // UITableView is another module's view class; as with the custom views above, a view of a
      // different class under this ID fails the cast here.
      UITableView tableView1 = ViewBindings.findChildViewById(rootView, id);
      if (tableView1 == null) {
        break missingId;
      }

      id = R.id.tableView2;
      UITableView tableView2 = ViewBindings.findChildViewById(rootView, id);
      if (tableView2 == null) {
        break missingId;
      }

      id = R.id.templateSegmentControl;
      RadioGroup templateSegmentControl = ViewBindings.findChildViewById(rootView, id);
      if (templateSegmentControl == null) {
        break missingId;
      }

      id = R.id.userButton;
      RadioButton userButton = ViewBindings.findChildViewById(rootView, id);
      if (userButton == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list. Neighbouring parameters
      // often share a type (eight TextViews, three plain Views, three ImageButtons, two
      // UITableViews), so swapping two of them would still compile but bind the wrong views. The
      // root cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityTankSetup2Binding((LinearLayout) rootView, addButton, centerLine,
          deviceImage0, deviceImage1, deviceSelectView, directionLabel, dotView, labelContainer0,
          labelContainer1, leftButton, lunarButton, lunarDivider, manufacturerLabel0,
          manufacturerLabel1, nameLabel0, nameLabel1, rightButton, selectTemplateLabel,
          serialLabel0, serialLabel1, sliderDivider, tableView1, tableView2, templateSegmentControl,
          userButton);
    }
    // getResourceName converts the numeric id kept from the failed step into its full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
