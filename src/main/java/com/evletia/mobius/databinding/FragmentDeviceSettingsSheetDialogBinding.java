/*
 * Binds the fragment_device_settings_sheet_dialog layout, a LinearLayout with a bluetooth button,
 * a wifi button and one separator view, to typed fields. inflate builds the tree and passes it to
 * bind. bind requires all three children and, if any is absent, throws naming the first missing
 * one.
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

public final class FragmentDeviceSettingsSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bluetoothButton;

  @NonNull
  public final View separator1;

  @NonNull
  public final Button wifiButton;

  private FragmentDeviceSettingsSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button bluetoothButton, @NonNull View separator1, @NonNull Button wifiButton) {
    this.rootView = rootView;
    this.bluetoothButton = bluetoothButton;
    this.separator1 = separator1;
    this.wifiButton = wifiButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceSettingsSheetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceSettingsSheetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root; the parent only informs its
    // layout parameters.
    View root = inflater.inflate(R.layout.fragment_device_settings_sheet_dialog, parent, false);
    // attachToParent true needs a non-null parent or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceSettingsSheetDialogBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks is bluetoothButton, separator1, wifiButton; a null result breaks here with
    // id still holding that view's id.
    missingId: {
      id = R.id.bluetoothButton;
      Button bluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothButton == null) {
        break missingId;
      }

      id = R.id.separator1;
      View separator1 = ViewBindings.findChildViewById(rootView, id);
      if (separator1 == null) {
        break missingId;
      }

      id = R.id.wifiButton;
      Button wifiButton = ViewBindings.findChildViewById(rootView, id);
      if (wifiButton == null) {
        break missingId;
      }

      // ClassCastException if the root is not a LinearLayout.
      return new FragmentDeviceSettingsSheetDialogBinding((LinearLayout) rootView, bluetoothButton,
          separator1, wifiButton);
    }
    // Builds the message from the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
