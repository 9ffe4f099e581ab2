/*
 * Wraps the grid_item_demo_device layout in a typed holder for its root RelativeLayout and five
 * child views. Either inflate overload builds the view tree and passes its root to bind. bind
 * looks up each child by id and builds the holder only when all five are found; otherwise it
 * throws and names the first id it could not find. The holder keeps only final references, so one
 * instance serves one inflated tree for its lifetime.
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

public final class GridItemDemoDeviceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceLabel;

  @NonNull
  public final TextView deviceSubLabel;

  @NonNull
  public final View selectionBackground;

  @NonNull
  public final TextView sizeLabel;

  private GridItemDemoDeviceBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView deviceImage, @NonNull TextView deviceLabel,
      @NonNull TextView deviceSubLabel, @NonNull View selectionBackground,
      @NonNull TextView sizeLabel) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.deviceLabel = deviceLabel;
    this.deviceSubLabel = deviceSubLabel;
    this.selectionBackground = selectionBackground;
    this.sizeLabel = sizeLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemDemoDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemDemoDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets the inflater use parent to build the root's
    // layout params, and it returns the layout's own root rather than parent, which is the view
    // bind expects.
    View root = inflater.inflate(R.layout.grid_item_demo_device, parent, false);
    // Because attaching happens by hand here, parent must be non-null whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemDemoDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block to the throw below, so the constructor runs only
    // once every view has been found, checked in the order deviceImage, deviceLabel,
    // deviceSubLabel, selectionBackground, sizeLabel.
    missingId: {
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

      id = R.id.deviceSubLabel;
      TextView deviceSubLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceSubLabel == null) {
        break missingId;
      }

      id = R.id.selectionBackground;
      View selectionBackground = ViewBindings.findChildViewById(rootView, id);
      if (selectionBackground == null) {
        break missingId;
      }

      id = R.id.sizeLabel;
      TextView sizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (sizeLabel == null) {
        break missingId;
      }

      // The cast requires the bound root to be a RelativeLayout; a root of any other type fails
      // here with ClassCastException.
      return new GridItemDemoDeviceBinding((RelativeLayout) rootView, deviceImage, deviceLabel,
          deviceSubLabel, selectionBackground, sizeLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
