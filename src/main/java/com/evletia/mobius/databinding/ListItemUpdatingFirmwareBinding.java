/*
 * Binds the six child views of the list_item_updating_firmware layout to final fields of one
 * object. The inflate overloads build the tree and pass its root to bind. bind checks each id in
 * turn and throws at the first absent view, so a returned instance always has every field set.
 * getRoot exposes the RelativeLayout root for placing the row.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemUpdatingFirmwareBinding implements ViewBinding {
  /**
   * Root of the tree, typed by the RelativeLayout cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Like the other view fields, final and non-null once bind returns. There are three ImageView
   * fields, one ProgressBar and two TextView fields.
   */
  @NonNull
  public final ImageView failImage;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final TextView subLabel;

  @NonNull
  public final ImageView successImage;

  private ListItemUpdatingFirmwareBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView failImage, @NonNull ImageView mainImage, @NonNull TextView mainLabel,
      @NonNull ProgressBar progressView, @NonNull TextView subLabel,
      @NonNull ImageView successImage) {
    this.rootView = rootView;
    this.failImage = failImage;
    this.mainImage = mainImage;
    this.mainLabel = mainLabel;
    this.progressView = progressView;
    this.subLabel = subLabel;
    this.successImage = successImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemUpdatingFirmwareBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemUpdatingFirmwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root itself for bind. The parent, if any, only
    // supplies layout params until addView attaches it.
    View root = inflater.inflate(R.layout.list_item_updating_firmware, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemUpdatingFirmwareBinding bind(@NonNull View rootView) {
    // Stops at the first missing view, leaving its id in id.
    int id;
    // Ids are checked in field order. With mainLabel and successImage both missing, only mainLabel
    // is reported.
    missingId: {
      id = R.id.failImage;
      ImageView failImage = ViewBindings.findChildViewById(rootView, id);
      if (failImage == null) {
        break missingId;
      }

      id = R.id.mainImage;
      ImageView mainImage = ViewBindings.findChildViewById(rootView, id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.progressView;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      id = R.id.successImage;
      ImageView successImage = ViewBindings.findChildViewById(rootView, id);
      if (successImage == null) {
        break missingId;
      }

      // Runs only when all six lookups succeeded. A root that is not a RelativeLayout throws
      // ClassCastException here.
      return new ListItemUpdatingFirmwareBinding((RelativeLayout) rootView, failImage, mainImage,
          mainLabel, progressView, subLabel, successImage);
    }
    // For a missing progressView this yields "com.evletia.mobius:id/progressView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
