/*
 * Binds the announcement grid item: a RelativeLayout root holding a close ImageButton, an info
 * RelativeLayout, and a main and a sub label. Items are created either by inflating the layout or
 * by binding a view already inflated. Both end in bind, which requires all four children. Click
 * handling and text are not set here.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class GridItemAnnouncementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  /**
   * A RelativeLayout child bound by id. Views nested in it are still found through the root by the
   * other lookups.
   */
  @NonNull
  public final RelativeLayout info;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView subLabel;

  private GridItemAnnouncementBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton closeButton, @NonNull RelativeLayout info, @NonNull TextView mainLabel,
      @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.info = info;
    this.mainLabel = mainLabel;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent given, the root is still created detached. It is added through addView only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.grid_item_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemAnnouncementBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is closeButton, info, mainLabel, subLabel. The first one not found stops the
    // block, and id keeps that view's id.
    missingId: {
      id = R.id.closeButton;
      // The view with this id must be an ImageButton or a subclass of it. Otherwise the assignment
      // throws ClassCastException.
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.info;
      RelativeLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      // Constructed only when all four children were found. The root must be a RelativeLayout for
      // the cast.
      return new GridItemAnnouncementBinding((RelativeLayout) rootView, closeButton, info,
          mainLabel, subLabel);
    }
    // Names the first missing child by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
