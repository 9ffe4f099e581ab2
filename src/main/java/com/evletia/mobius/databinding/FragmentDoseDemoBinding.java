/*
 * Binds the fragment_dose_demo layout, the largest view set here: two RadioGroups, four
 * RadioButtons, two Buttons and three TextViews under a RelativeLayout root. inflate builds the
 * tree and hands it to bind. bind looks up every view in a fixed order and stops at the first one
 * absent. When all are found, the private constructor stores them as final public fields, which
 * callers read directly. The binding holds references only and sets no listeners, text or checked
 * state.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDoseDemoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each field is assigned once by the constructor, and bind has already checked it for null, so
   * callers can use it without checks for the life of the binding.
   */
  @NonNull
  public final RadioButton dosageButton;

  @NonNull
  public final RadioButton doseButton;

  @NonNull
  public final TextView doseLabel;

  /**
   * The two RadioGroup fields are bound as views separate from the four RadioButton fields. This
   * class records no link between a group and its buttons, so any grouping comes only from the
   * layout hierarchy.
   */
  @NonNull
  public final RadioGroup doseTypeSegment;

  @NonNull
  public final Button durationButton;

  @NonNull
  public final RadioGroup enabledSegment;

  @NonNull
  public final RadioButton nothingButton;

  @NonNull
  public final RadioButton rateButton;

  @NonNull
  public final TextView rateLabel;

  @NonNull
  public final TextView unitLabel;

  @NonNull
  public final Button volumeButton;

  /**
   * Parameters follow the alphabetical order of the view IDs, the same order bind uses for
   * lookups. A new view must go in the same position in the fields, in this signature and in the
   * call in bind.
   */
  private FragmentDoseDemoBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton dosageButton, @NonNull RadioButton doseButton,
      @NonNull TextView doseLabel, @NonNull RadioGroup doseTypeSegment,
      @NonNull Button durationButton, @NonNull RadioGroup enabledSegment,
      @NonNull RadioButton nothingButton, @NonNull RadioButton rateButton,
      @NonNull TextView rateLabel, @NonNull TextView unitLabel, @NonNull Button volumeButton) {
    this.rootView = rootView;
    this.dosageButton = dosageButton;
    this.doseButton = doseButton;
    this.doseLabel = doseLabel;
    this.doseTypeSegment = doseTypeSegment;
    this.durationButton = durationButton;
    this.enabledSegment = enabledSegment;
    this.nothingButton = nothingButton;
    this.rateButton = rateButton;
    this.rateLabel = rateLabel;
    this.unitLabel = unitLabel;
    this.volumeButton = volumeButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDoseDemoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDoseDemoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dose_demo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDoseDemoBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    // Example: if the layout has dosageButton, doseButton and doseLabel but lacks doseTypeSegment,
    // id was last set to R.id.doseTypeSegment when the break runs. The exception names that ID in
    // resource form, such as package:id/doseTypeSegment. The seven later views are never checked,
    // so further gaps appear only once this one is resolved.
    missingId: {
      id = R.id.dosageButton;
      RadioButton dosageButton = ViewBindings.findChildViewById(rootView, id);
      if (dosageButton == null) {
        break missingId;
      }

      id = R.id.doseButton;
      RadioButton doseButton = ViewBindings.findChildViewById(rootView, id);
      if (doseButton == null) {
        break missingId;
      }

      id = R.id.doseLabel;
      TextView doseLabel = ViewBindings.findChildViewById(rootView, id);
      if (doseLabel == null) {
        break missingId;
      }

      id = R.id.doseTypeSegment;
      RadioGroup doseTypeSegment = ViewBindings.findChildViewById(rootView, id);
      if (doseTypeSegment == null) {
        break missingId;
      }

      id = R.id.durationButton;
      Button durationButton = ViewBindings.findChildViewById(rootView, id);
      if (durationButton == null) {
        break missingId;
      }

      id = R.id.enabledSegment;
      RadioGroup enabledSegment = ViewBindings.findChildViewById(rootView, id);
      if (enabledSegment == null) {
        break missingId;
      }

      id = R.id.nothingButton;
      RadioButton nothingButton = ViewBindings.findChildViewById(rootView, id);
      if (nothingButton == null) {
        break missingId;
      }

      id = R.id.rateButton;
      RadioButton rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }

      id = R.id.rateLabel;
      TextView rateLabel = ViewBindings.findChildViewById(rootView, id);
      if (rateLabel == null) {
        break missingId;
      }

      id = R.id.unitLabel;
      TextView unitLabel = ViewBindings.findChildViewById(rootView, id);
      if (unitLabel == null) {
        break missingId;
      }

      id = R.id.volumeButton;
      Button volumeButton = ViewBindings.findChildViewById(rootView, id);
      if (volumeButton == null) {
        break missingId;
      }

      // All eleven views must be found to reach this line. Even one absent view means no binding
      // is created.
      return new FragmentDoseDemoBinding((RelativeLayout) rootView, dosageButton, doseButton,
          doseLabel, doseTypeSegment, durationButton, enabledSegment, nothingButton, rateButton,
          rateLabel, unitLabel, volumeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
