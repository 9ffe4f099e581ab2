/*
 * Binds the fragment_tank layout: a RelativeLayout root holding two RadioButtons inside a
 * RadioGroup, two FragmentContainerViews, a divider view and an ImageView. inflate builds the tree
 * and hands its root to bind. bind looks up all seven ids in order and throws a
 * NullPointerException naming the first one missing. Every field is required, so a returned
 * binding has no null views. The radio buttons and the containers are only referenced here, and
 * any switching between them is left to the caller.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentTankBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton dashboardButton;

  /**
   * A FragmentContainerView looked up by id like any other view. Placing a fragment into it is up
   * to the caller.
   */
  @NonNull
  public final FragmentContainerView dashboardContainer;

  @NonNull
  public final RadioButton devicesButton;

  /**
   * The second FragmentContainerView, with its own id, so the two containers are bound separately.
   */
  @NonNull
  public final FragmentContainerView devicesContainer;

  /**
   * Typed as RadioGroup, so callers can listen for checked-button changes here rather than on each
   * RadioButton.
   */
  @NonNull
  public final RadioGroup segmentedControl;

  @NonNull
  public final View sliderDivider;

  @NonNull
  public final ImageView tankImage;

  /**
   * Only bind calls this, with every argument already checked for null. The two RadioButtons and
   * the two FragmentContainerViews share types, so their argument order must stay aligned with the
   * call in bind.
   */
  private FragmentTankBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton dashboardButton, @NonNull FragmentContainerView dashboardContainer,
      @NonNull RadioButton devicesButton, @NonNull FragmentContainerView devicesContainer,
      @NonNull RadioGroup segmentedControl, @NonNull View sliderDivider,
      @NonNull ImageView tankImage) {
    this.rootView = rootView;
    this.dashboardButton = dashboardButton;
    this.dashboardContainer = dashboardContainer;
    this.devicesButton = devicesButton;
    this.devicesContainer = devicesContainer;
    this.segmentedControl = segmentedControl;
    this.sliderDivider = sliderDivider;
    this.tankImage = tankImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout root and not the parent.
    View root = inflater.inflate(R.layout.fragment_tank, parent, false);
    // attachToParent true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each id is assigned before its lookup, so a break leaves id naming the missing view. For
   * example, if sliderDivider is absent but all earlier views exist, the message ends in
   * com.evletia.mobius:id/sliderDivider.
   */
  @NonNull
  public static FragmentTankBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.dashboardButton;
      RadioButton dashboardButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardButton == null) {
        break missingId;
      }

      id = R.id.dashboardContainer;
      FragmentContainerView dashboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (dashboardContainer == null) {
        break missingId;
      }

      id = R.id.devicesButton;
      RadioButton devicesButton = ViewBindings.findChildViewById(rootView, id);
      if (devicesButton == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      FragmentContainerView devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.segmentedControl;
      RadioGroup segmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (segmentedControl == null) {
        break missingId;
      }

      id = R.id.sliderDivider;
      View sliderDivider = ViewBindings.findChildViewById(rootView, id);
      if (sliderDivider == null) {
        break missingId;
      }

      id = R.id.tankImage;
      ImageView tankImage = ViewBindings.findChildViewById(rootView, id);
      if (tankImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new FragmentTankBinding((RelativeLayout) rootView, dashboardButton, dashboardContainer,
          devicesButton, devicesContainer, segmentedControl, sliderDivider, tankImage);
    }
    // getResourceName throws Resources.NotFoundException if id does not resolve to a resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
