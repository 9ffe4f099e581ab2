/*
 * Binds the fragment_duration_picker layout: three TextViews and three NumberPickers under a
 * LinearLayout root. inflate builds the tree from the resource and hands it to bind. bind looks up
 * the six views by their snake_case IDs and throws, naming the first one absent. Otherwise the
 * private constructor keeps them as final fields for callers to configure.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDurationPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Labels and pickers are plain fields here. The binding sets no text, value ranges or listeners
   * on them, so all configuration is left to its users.
   */
  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final NumberPicker pickerOne;

  @NonNull
  public final NumberPicker pickerThree;

  @NonNull
  public final NumberPicker pickerTwo;

  /**
   * Parameters run labelOne, labelThree, labelTwo and then the pickers in the same pattern,
   * because the order follows the alphabetical order of the IDs, not the numbers in their names.
   * Passing arguments in one, two, three order would swap the two and three views.
   */
  private FragmentDurationPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView labelOne, @NonNull TextView labelThree, @NonNull TextView labelTwo,
      @NonNull NumberPicker pickerOne, @NonNull NumberPicker pickerThree,
      @NonNull NumberPicker pickerTwo) {
    this.rootView = rootView;
    this.labelOne = labelOne;
    this.labelThree = labelThree;
    this.labelTwo = labelTwo;
    this.pickerOne = pickerOne;
    this.pickerThree = pickerThree;
    this.pickerTwo = pickerTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDurationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDurationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_duration_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDurationPickerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    // The IDs are snake_case, such as label_one, while the fields are camelCase, such as labelOne.
    // The lookup and the error use the R.id name, so an absent view is reported as label_one, not
    // by its field name.
    missingId: {
      id = R.id.label_one;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.label_three;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.label_two;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.picker_one;
      NumberPicker pickerOne = ViewBindings.findChildViewById(rootView, id);
      if (pickerOne == null) {
        break missingId;
      }

      id = R.id.picker_three;
      NumberPicker pickerThree = ViewBindings.findChildViewById(rootView, id);
      if (pickerThree == null) {
        break missingId;
      }

      id = R.id.picker_two;
      NumberPicker pickerTwo = ViewBindings.findChildViewById(rootView, id);
      if (pickerTwo == null) {
        break missingId;
      }

      return new FragmentDurationPickerBinding((LinearLayout) rootView, labelOne, labelThree,
          labelTwo, pickerOne, pickerThree, pickerTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
