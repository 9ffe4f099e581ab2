/*
 * Holds typed references to the fragment_advanced_time_picker layout: four NumberPickers, for
 * AM/PM, hour, minute and second, plus a TextView named colonSecond, all under a RelativeLayout
 * root. inflate builds the layout and passes its root to bind; bind finds each child by id and
 * returns a binding with all five set, or throws naming the first id it could not find. The
 * pickers' ranges and values are not set here.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentAdvancedTimePickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView colonSecond;

  /**
   * Held as a NumberPicker like the other three, so whatever values it shows are set by code
   * outside this class.
   */
  @NonNull
  public final NumberPicker pickerAmPm;

  @NonNull
  public final NumberPicker pickerHour;

  @NonNull
  public final NumberPicker pickerMinute;

  @NonNull
  public final NumberPicker pickerSecond;

  private FragmentAdvancedTimePickerBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView colonSecond, @NonNull NumberPicker pickerAmPm,
      @NonNull NumberPicker pickerHour, @NonNull NumberPicker pickerMinute,
      @NonNull NumberPicker pickerSecond) {
    this.rootView = rootView;
    this.colonSecond = colonSecond;
    this.pickerAmPm = pickerAmPm;
    this.pickerHour = pickerHour;
    this.pickerMinute = pickerMinute;
    this.pickerSecond = pickerSecond;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdvancedTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdvancedTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; parent, if given, only supplies layout params, and the addView
    // below attaches the root only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_advanced_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdvancedTimePickerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run as colon_second, picker_am_pm, picker_hour, picker_minute, picker_second; id
      // is updated before each so the error path can report the one that failed.
      id = R.id.colon_second;
      TextView colonSecond = ViewBindings.findChildViewById(rootView, id);
      if (colonSecond == null) {
        break missingId;
      }

      id = R.id.picker_am_pm;
      NumberPicker pickerAmPm = ViewBindings.findChildViewById(rootView, id);
      if (pickerAmPm == null) {
        break missingId;
      }

      id = R.id.picker_hour;
      NumberPicker pickerHour = ViewBindings.findChildViewById(rootView, id);
      if (pickerHour == null) {
        break missingId;
      }

      id = R.id.picker_minute;
      NumberPicker pickerMinute = ViewBindings.findChildViewById(rootView, id);
      if (pickerMinute == null) {
        break missingId;
      }

      id = R.id.picker_second;
      NumberPicker pickerSecond = ViewBindings.findChildViewById(rootView, id);
      if (pickerSecond == null) {
        break missingId;
      }

      // Every child was found; the cast needs the root of fragment_advanced_time_picker to be a
      // RelativeLayout.
      return new FragmentAdvancedTimePickerBinding((RelativeLayout) rootView, colonSecond,
          pickerAmPm, pickerHour, pickerMinute, pickerSecond);
    }
    // Example: if picker_hour is absent, id is R.id.picker_hour here, the message ends with
    // id/picker_hour, and the minute and second pickers are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
