/*
 * Holds typed references to the thirteen child views of the fragment_lighting layout, whose root
 * is a LinearLayout. They form an acclimation group and a lunar group, each with a container, a
 * dirty image, a custom icon, a label and a status label, plus a schedule loading view, a save
 * button and a schedule view. Both inflate overloads inflate the layout and delegate to bind,
 * which looks up all thirteen children in a fixed order. It calls the private constructor only
 * when none is missing, so a returned binding has every field set.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.AcclimationView;
import com.evletia.mobius.lighting.views.MoonView;
import com.evletia.mobius.lighting.views.RScheduleView;
import com.evletia.mobius.lighting.views.ScheduleLoadingView;

public final class FragmentLightingBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public final fields let callers change each view's state but never swap the reference once
   * bind has set it.
   */
  @NonNull
  public final RelativeLayout acclimationContainer;

  @NonNull
  public final ImageView acclimationDirty;

  /**
   * Its id must refer to an AcclimationView or subclass, or the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final AcclimationView acclimationIcon;

  @NonNull
  public final TextView acclimationLabel;

  @NonNull
  public final TextView acclimationStatusLabel;

  @NonNull
  public final ScheduleLoadingView loadingView;

  @NonNull
  public final RelativeLayout lunarContainer;

  @NonNull
  public final ImageView lunarDirty;

  @NonNull
  public final MoonView lunarIcon;

  @NonNull
  public final TextView lunarLabel;

  @NonNull
  public final TextView lunarStatusLabel;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final RScheduleView scheduleView;

  /**
   * Parameter order matches the call in bind; several parameters share a type, such as the four
   * TextView labels, so swapping two would still compile but wire the wrong views.
   */
  private FragmentLightingBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout acclimationContainer, @NonNull ImageView acclimationDirty,
      @NonNull AcclimationView acclimationIcon, @NonNull TextView acclimationLabel,
      @NonNull TextView acclimationStatusLabel, @NonNull ScheduleLoadingView loadingView,
      @NonNull RelativeLayout lunarContainer, @NonNull ImageView lunarDirty,
      @NonNull MoonView lunarIcon, @NonNull TextView lunarLabel, @NonNull TextView lunarStatusLabel,
      @NonNull Button saveButton, @NonNull RScheduleView scheduleView) {
    this.rootView = rootView;
    this.acclimationContainer = acclimationContainer;
    this.acclimationDirty = acclimationDirty;
    this.acclimationIcon = acclimationIcon;
    this.acclimationLabel = acclimationLabel;
    this.acclimationStatusLabel = acclimationStatusLabel;
    this.loadingView = loadingView;
    this.lunarContainer = lunarContainer;
    this.lunarDirty = lunarDirty;
    this.lunarIcon = lunarIcon;
    this.lunarLabel = lunarLabel;
    this.lunarStatusLabel = lunarStatusLabel;
    this.saveButton = saveButton;
    this.scheduleView = scheduleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLightingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root unattached and without container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLightingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root rather than parent; bind
    // needs that root.
    View root = inflater.inflate(R.layout.fragment_lighting, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLightingBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    missingId: {
      // Acclimation views are looked up before loadingView and the lunar views, so with
      // acclimationIcon and lunarIcon both missing the message names acclimationIcon.
      id = R.id.acclimationContainer;
      RelativeLayout acclimationContainer = ViewBindings.findChildViewById(rootView, id);
      if (acclimationContainer == null) {
        break missingId;
      }

      id = R.id.acclimationDirty;
      ImageView acclimationDirty = ViewBindings.findChildViewById(rootView, id);
      if (acclimationDirty == null) {
        break missingId;
      }

      id = R.id.acclimationIcon;
      AcclimationView acclimationIcon = ViewBindings.findChildViewById(rootView, id);
      if (acclimationIcon == null) {
        break missingId;
      }

      id = R.id.acclimationLabel;
      TextView acclimationLabel = ViewBindings.findChildViewById(rootView, id);
      if (acclimationLabel == null) {
        break missingId;
      }

      id = R.id.acclimationStatusLabel;
      TextView acclimationStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (acclimationStatusLabel == null) {
        break missingId;
      }

      // The lookup order is alphabetical by id, which is why loadingView falls between the
      // acclimation and lunar groups.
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

      id = R.id.lunarDirty;
      ImageView lunarDirty = ViewBindings.findChildViewById(rootView, id);
      if (lunarDirty == null) {
        break missingId;
      }

      id = R.id.lunarIcon;
      MoonView lunarIcon = ViewBindings.findChildViewById(rootView, id);
      if (lunarIcon == null) {
        break missingId;
      }

      id = R.id.lunarLabel;
      TextView lunarLabel = ViewBindings.findChildViewById(rootView, id);
      if (lunarLabel == null) {
        break missingId;
      }

      id = R.id.lunarStatusLabel;
      TextView lunarStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (lunarStatusLabel == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.scheduleView;
      RScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      // The LinearLayout cast assumes the layout root's type; a different root type throws here
      // even after all thirteen lookups succeeded.
      return new FragmentLightingBinding((LinearLayout) rootView, acclimationContainer,
          acclimationDirty, acclimationIcon, acclimationLabel, acclimationStatusLabel, loadingView,
          lunarContainer, lunarDirty, lunarIcon, lunarLabel, lunarStatusLabel, saveButton,
          scheduleView);
    }
    // Turns id into a name like package:id/scheduleView for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers catching that type also catch a layout lacking a
    // required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
