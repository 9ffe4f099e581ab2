/*
 * Binds the fragment_dose_calibration_countdown layout to typed fields. inflate builds the view
 * tree from the layout resource, adds it to a parent if asked, and passes it to bind. bind finds
 * the image button and the duration text view and returns a binding that holds them with the
 * RelativeLayout root. The constructor is private, so instances come only from bind, and every
 * instance has all of its views.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDoseCalibrationCountdownBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton button;

  @NonNull
  public final TextView durationLabel;

  /**
   * Private so that only bind can construct a binding, and only after it has checked that each
   * view exists.
   */
  private FragmentDoseCalibrationCountdownBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton button, @NonNull TextView durationLabel) {
    this.rootView = rootView;
    this.button = button;
    this.durationLabel = durationLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDoseCalibrationCountdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDoseCalibrationCountdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets parent supply layout parameters but does not
    // add the view. Adding it explicitly below means the returned view is the layout's own root,
    // not the parent, so bind always receives the inflated root.
    View root = inflater.inflate(R.layout.fragment_dose_calibration_countdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDoseCalibrationCountdownBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.button;
      ImageButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.durationLabel;
      TextView durationLabel = ViewBindings.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      return new FragmentDoseCalibrationCountdownBinding((RelativeLayout) rootView, button,
          durationLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
