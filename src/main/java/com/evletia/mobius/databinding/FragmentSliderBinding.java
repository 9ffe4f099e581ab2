/*
 * Binds the fragment_slider layout, whose RelativeLayout root must contain a RoundedSlider and a
 * Button under the ids slider and valueLabel. inflate builds the tree and hands it to bind. bind
 * fails with a NullPointerException naming the first missing id, and otherwise builds the
 * instance. Both views are required, so neither field is ever null.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.RoundedSlider;

public final class FragmentSliderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedSlider slider;

  @NonNull
  public final Button valueLabel;

  /**
   * Only bind calls this, with both views already checked for null.
   */
  private FragmentSliderBinding(@NonNull RelativeLayout rootView, @NonNull RoundedSlider slider,
      @NonNull Button valueLabel) {
    this.rootView = rootView;
    this.slider = slider;
    this.valueLabel = valueLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies LayoutParams. Attaching happens below, so bind gets the
    // layout root, not the parent.
    View root = inflater.inflate(R.layout.fragment_slider, parent, false);
    // Needs a non-null parent when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The slider is checked before valueLabel. If both are absent, the message names slider.
   */
  @NonNull
  public static FragmentSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.slider;
      RoundedSlider slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.valueLabel;
      Button valueLabel = ViewBindings.findChildViewById(rootView, id);
      if (valueLabel == null) {
        break missingId;
      }

      // A non-RelativeLayout root makes this cast throw ClassCastException.
      return new FragmentSliderBinding((RelativeLayout) rootView, slider, valueLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
