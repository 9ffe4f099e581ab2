/*
 * Wraps the grid_item_device layout in a typed holder for its root RelativeLayout and six child
 * views, two images and four text views. The inflate overloads create the tree and hand its root
 * to bind. bind resolves every child by id before the private constructor is called, so a holder
 * never exists with a missing view. A layout that lacks one of the ids makes bind throw a
 * NullPointerException naming that id.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class GridItemDeviceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView serialNumber;

  @NonNull
  public final TextView serialWarning;

  @NonNull
  public final TextView sizeLabel;

  private GridItemDeviceBinding(@NonNull RelativeLayout rootView, @NonNull ImageView checkmark,
      @NonNull TextView deviceName, @NonNull ImageView icon, @NonNull TextView serialNumber,
      @NonNull TextView serialWarning, @NonNull TextView sizeLabel) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.deviceName = deviceName;
    this.icon = icon;
    this.serialNumber = serialNumber;
    this.serialWarning = serialWarning;
    this.sizeLabel = sizeLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root layout params from parent, yet
    // returns the layout root itself for bind.
    View root = inflater.inflate(R.layout.grid_item_device, parent, false);
    // parent must be non-null when attachToParent is true, since it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in a fixed order (checkmark, device_name, icon, serial_number, serial_warning,
    // sizeLabel), and the first one that returns null ends the block.
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = ViewBindings.findChildViewById(rootView, id);
      if (checkmark == null) {
        break missingId;
      }

      // The resource ids here use underscores while the fields use camelCase; the id names must
      // match the XML, not the field names.
      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.serial_number;
      TextView serialNumber = ViewBindings.findChildViewById(rootView, id);
      if (serialNumber == null) {
        break missingId;
      }

      id = R.id.serial_warning;
      TextView serialWarning = ViewBindings.findChildViewById(rootView, id);
      if (serialWarning == null) {
        break missingId;
      }

      id = R.id.sizeLabel;
      TextView sizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (sizeLabel == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root passed to bind is not a RelativeLayout.
      return new GridItemDeviceBinding((RelativeLayout) rootView, checkmark, deviceName, icon,
          serialNumber, serialWarning, sizeLabel);
    }
    // For example, if serial_warning is absent, the four lookups before it pass, id still holds
    // R.id.serial_warning, and the message ends with its full resource name in package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
