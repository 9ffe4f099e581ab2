/*
 * Binds the fragment_dose_schedule_sheet_dialog layout: three buttons under a LinearLayout root.
 * inflate creates the tree from the resource and calls bind. bind checks each button in turn and
 * constructs the binding only when all three are present. Otherwise it throws, naming the first
 * absent ID.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDoseScheduleSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continuousButton;

  @NonNull
  public final Button customButton;

  @NonNull
  public final Button smartButton;

  private FragmentDoseScheduleSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button continuousButton, @NonNull Button customButton, @NonNull Button smartButton) {
    this.rootView = rootView;
    this.continuousButton = continuousButton;
    this.customButton = customButton;
    this.smartButton = smartButton;
  }

  /**
   * The override narrows ViewBinding's View return type to LinearLayout, so callers get the
   * concrete root type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDoseScheduleSheetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDoseScheduleSheetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This layout's root must be a LinearLayout, because bind casts to that type. Unlike the
    // RelativeLayout roots of the other bindings here, a different root would fail that cast.
    View root = inflater.inflate(R.layout.fragment_dose_schedule_sheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDoseScheduleSheetDialogBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    // Example: with continuousButton and customButton found but smartButton absent, id holds
    // R.id.smartButton when the break runs. That ID is the one passed to getResourceName and named
    // in the exception.
    missingId: {
      id = R.id.continuousButton;
      Button continuousButton = ViewBindings.findChildViewById(rootView, id);
      if (continuousButton == null) {
        break missingId;
      }

      id = R.id.customButton;
      Button customButton = ViewBindings.findChildViewById(rootView, id);
      if (customButton == null) {
        break missingId;
      }

      id = R.id.smartButton;
      Button smartButton = ViewBindings.findChildViewById(rootView, id);
      if (smartButton == null) {
        break missingId;
      }

      return new FragmentDoseScheduleSheetDialogBinding((LinearLayout) rootView, continuousButton,
          customButton, smartButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
