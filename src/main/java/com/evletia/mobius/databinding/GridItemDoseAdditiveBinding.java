/*
 * Wraps the grid_item_dose_additive layout in a typed holder for its root RelativeLayout and six
 * child views, which include a nested RelativeLayout and a CardView. Inflating goes through bind,
 * which finds each child by id and calls the private constructor only when none is missing. A
 * missing child turns into a NullPointerException that carries the resource name of the first id
 * not found. The resulting fields are final and non-null for the life of the holder.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class GridItemDoseAdditiveBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView additiveIcon;

  @NonNull
  public final RelativeLayout borderView;

  @NonNull
  public final CardView container;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView smartView;

  @NonNull
  public final TextView subLabel;

  private GridItemDoseAdditiveBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView additiveIcon, @NonNull RelativeLayout borderView,
      @NonNull CardView container, @NonNull TextView mainLabel, @NonNull TextView smartView,
      @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.additiveIcon = additiveIcon;
    this.borderView = borderView;
    this.container = container;
    this.mainLabel = mainLabel;
    this.smartView = smartView;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemDoseAdditiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemDoseAdditiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching applies parent's layout params to the root and
    // returns the layout root, not parent.
    View root = inflater.inflate(R.layout.grid_item_dose_additive, parent, false);
    // Attaching manually means a null parent together with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemDoseAdditiveBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Each null result jumps past the return to the throw, leaving id set to the view that was not
    // found.
    missingId: {
      id = R.id.additiveIcon;
      ImageView additiveIcon = ViewBindings.findChildViewById(rootView, id);
      if (additiveIcon == null) {
        break missingId;
      }

      id = R.id.borderView;
      // The lookup is generic, so the local's declared type decides the cast; a view with this id
      // but of another class fails at this assignment with ClassCastException rather than
      // returning null.
      RelativeLayout borderView = ViewBindings.findChildViewById(rootView, id);
      if (borderView == null) {
        break missingId;
      }

      id = R.id.container;
      CardView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.smartView;
      TextView smartView = ViewBindings.findChildViewById(rootView, id);
      if (smartView == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      // rootView must itself be a RelativeLayout, or this cast throws.
      return new GridItemDoseAdditiveBinding((RelativeLayout) rootView, additiveIcon, borderView,
          container, mainLabel, smartView, subLabel);
    }
    // If, say, smartView is missing, additiveIcon through mainLabel have already been found, id
    // equals R.id.smartView, and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
