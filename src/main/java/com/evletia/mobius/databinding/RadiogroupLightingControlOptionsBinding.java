/*
 * Binds the lighting control options layout: a RadioGroup, four RadioButtons and three plain
 * divider views. The inflate overloads build the tree and pass its root to bind, which looks up
 * all eight ids and throws at the first one absent. Only then is an instance created, so each
 * field holds a view. getRoot returns the RelativeLayout root.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class RadiogroupLightingControlOptionsBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the view it receives to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The group and the buttons are found by their own ids under the root, not through the group.
   * bind therefore does not check that the buttons are children of this RadioGroup.
   */
  @NonNull
  public final RadioGroup controlOptionsView;

  @NonNull
  public final RadioButton heartButton;

  @NonNull
  public final RadioButton lunarButton;

  /**
   * The divider fields are typed as plain View, so the layout may use any view class for these ids
   * without breaking the cast in bind.
   */
  @NonNull
  public final View lunarDivider;

  @NonNull
  public final RadioButton sliderButton;

  @NonNull
  public final View sliderDivider;

  @NonNull
  public final RadioButton weatherButton;

  @NonNull
  public final View weatherDivider;

  /**
   * Private, so instances come only from bind, after all eight views were found.
   */
  private RadiogroupLightingControlOptionsBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioGroup controlOptionsView, @NonNull RadioButton heartButton,
      @NonNull RadioButton lunarButton, @NonNull View lunarDivider,
      @NonNull RadioButton sliderButton, @NonNull View sliderDivider,
      @NonNull RadioButton weatherButton, @NonNull View weatherDivider) {
    this.rootView = rootView;
    this.controlOptionsView = controlOptionsView;
    this.heartButton = heartButton;
    this.lunarButton = lunarButton;
    this.lunarDivider = lunarDivider;
    this.sliderButton = sliderButton;
    this.sliderDivider = sliderDivider;
    this.weatherButton = weatherButton;
    this.weatherDivider = weatherDivider;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadiogroupLightingControlOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is returned detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadiogroupLightingControlOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout root itself, which bind needs. The parent is used
    // only to build layout params.
    View root = inflater.inflate(R.layout.radiogroup_lighting_control_options, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadiogroupLightingControlOptionsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view, leaving its id in id.
    int id;
    // Ids are checked in field order. With both heartButton and weatherDivider missing, the
    // exception names heartButton.
    missingId: {
      id = R.id.controlOptionsView;
      RadioGroup controlOptionsView = ViewBindings.findChildViewById(rootView, id);
      if (controlOptionsView == null) {
        break missingId;
      }

      id = R.id.heartButton;
      RadioButton heartButton = ViewBindings.findChildViewById(rootView, id);
      if (heartButton == null) {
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

      id = R.id.sliderButton;
      RadioButton sliderButton = ViewBindings.findChildViewById(rootView, id);
      if (sliderButton == null) {
        break missingId;
      }

      id = R.id.sliderDivider;
      View sliderDivider = ViewBindings.findChildViewById(rootView, id);
      if (sliderDivider == null) {
        break missingId;
      }

      id = R.id.weatherButton;
      RadioButton weatherButton = ViewBindings.findChildViewById(rootView, id);
      if (weatherButton == null) {
        break missingId;
      }

      id = R.id.weatherDivider;
      View weatherDivider = ViewBindings.findChildViewById(rootView, id);
      if (weatherDivider == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root must be a RelativeLayout for the
      // cast to succeed.
      return new RadiogroupLightingControlOptionsBinding((RelativeLayout) rootView, controlOptionsView,
          heartButton, lunarButton, lunarDivider, sliderButton, sliderDivider, weatherButton,
          weatherDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses the resource name of the id left by the failed lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
