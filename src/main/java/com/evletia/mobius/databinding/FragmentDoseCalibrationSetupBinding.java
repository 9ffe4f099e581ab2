/*
 * Binds the fragment_dose_calibration_setup layout: a RelativeLayout root holding a button and a
 * ListView. Either inflate method creates the tree and routes it through bind. bind checks that
 * both views exist before the private constructor stores them as final fields. A caller therefore
 * gets either a complete binding or an exception naming the first absent view.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDoseCalibrationSetupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final ListView tableView;

  private FragmentDoseCalibrationSetupBinding(@NonNull RelativeLayout rootView,
      @NonNull Button button, @NonNull ListView tableView) {
    this.rootView = rootView;
    this.button = button;
    this.tableView = tableView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDoseCalibrationSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDoseCalibrationSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException. The one-argument inflate passes null together with false, so it never
    // reaches that call.
    View root = inflater.inflate(R.layout.fragment_dose_calibration_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDoseCalibrationSetupBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.tableView;
      ListView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      // The cast requires the bound root to be a RelativeLayout. Any other root type throws a
      // ClassCastException here instead of the missing-view exception.
      return new FragmentDoseCalibrationSetupBinding((RelativeLayout) rootView, button, tableView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
