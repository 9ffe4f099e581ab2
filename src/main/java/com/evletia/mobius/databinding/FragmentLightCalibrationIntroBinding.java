/*
 * Gives typed access to the fragment_light_calibration_intro layout: a RelativeLayout root
 * containing a button, a device image and labels for the device and its serial. Either inflate
 * overload inflates the layout and passes the root to bind. bind resolves the four children in the
 * order button, deviceImage, deviceLabel, serialLabel, and constructs the binding only after all
 * four lookups succeed. A missing child stops binding with a NullPointerException naming that
 * child's resource.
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

public final class FragmentLightCalibrationIntroBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceLabel;

  @NonNull
  public final TextView serialLabel;

  /**
   * Stores the views bind has already verified; no checks happen here.
   */
  private FragmentLightCalibrationIntroBinding(@NonNull RelativeLayout rootView,
      @NonNull Button button, @NonNull ImageView deviceImage, @NonNull TextView deviceLabel,
      @NonNull TextView serialLabel) {
    this.rootView = rootView;
    this.button = button;
    this.deviceImage = deviceImage;
    this.deviceLabel = deviceLabel;
    this.serialLabel = serialLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLightCalibrationIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLightCalibrationIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_light_calibration_intro, parent, false);
    // With attachToParent true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLightCalibrationIntroBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    missingId: {
      // The search covers only views below rootView, so an id on the root itself does not count.
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.deviceImage;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.deviceLabel;
      TextView deviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabel == null) {
        break missingId;
      }

      id = R.id.serialLabel;
      TextView serialLabel = ViewBindings.findChildViewById(rootView, id);
      if (serialLabel == null) {
        break missingId;
      }

      // Requires a RelativeLayout root; the cast throws otherwise.
      return new FragmentLightCalibrationIntroBinding((RelativeLayout) rootView, button,
          deviceImage, deviceLabel, serialLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
