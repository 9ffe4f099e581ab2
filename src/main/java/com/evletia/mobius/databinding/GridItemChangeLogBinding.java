/*
 * Binds the change log grid item: a RelativeLayout root with an alert container, icon and
 * paragraph, a change container and paragraph, a current label, a separator and a version label.
 * Construction goes through bind, whether the tree comes from inflate or from the caller. bind
 * resolves the eight children in a fixed order and refuses to build a partial binding. The alert
 * views share their ids with the alert-only item. Each lookup is scoped to the root it is given,
 * so the two layouts do not interfere.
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

public final class GridItemChangeLogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A container bound as its own field. alertIcon and alertParagraph are resolved separately,
   * through the root, whether or not they sit inside it.
   */
  @NonNull
  public final RelativeLayout alertContainer;

  @NonNull
  public final ImageView alertIcon;

  @NonNull
  public final TextView alertParagraph;

  @NonNull
  public final RelativeLayout changeContainer;

  @NonNull
  public final TextView changeParagraph;

  @NonNull
  public final TextView currentLabel;

  /**
   * Typed as plain View, so any view class under this id is accepted without a cast failure.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView versionLabel;

  private GridItemChangeLogBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout alertContainer, @NonNull ImageView alertIcon,
      @NonNull TextView alertParagraph, @NonNull RelativeLayout changeContainer,
      @NonNull TextView changeParagraph, @NonNull TextView currentLabel, @NonNull View separator,
      @NonNull TextView versionLabel) {
    this.rootView = rootView;
    this.alertContainer = alertContainer;
    this.alertIcon = alertIcon;
    this.alertParagraph = alertParagraph;
    this.changeContainer = changeContainer;
    this.changeParagraph = changeParagraph;
    this.currentLabel = currentLabel;
    this.separator = separator;
    this.versionLabel = versionLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemChangeLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemChangeLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches only on request. attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.grid_item_change_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemChangeLogBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in order, from alertContainer to versionLabel, each setting id first. For
    // example, if changeParagraph is absent, the first four found views are discarded, and
    // currentLabel, separator and versionLabel are never searched.
    missingId: {
      id = R.id.alertContainer;
      RelativeLayout alertContainer = ViewBindings.findChildViewById(rootView, id);
      if (alertContainer == null) {
        break missingId;
      }

      id = R.id.alertIcon;
      ImageView alertIcon = ViewBindings.findChildViewById(rootView, id);
      if (alertIcon == null) {
        break missingId;
      }

      id = R.id.alertParagraph;
      TextView alertParagraph = ViewBindings.findChildViewById(rootView, id);
      if (alertParagraph == null) {
        break missingId;
      }

      id = R.id.changeContainer;
      RelativeLayout changeContainer = ViewBindings.findChildViewById(rootView, id);
      if (changeContainer == null) {
        break missingId;
      }

      id = R.id.changeParagraph;
      TextView changeParagraph = ViewBindings.findChildViewById(rootView, id);
      if (changeParagraph == null) {
        break missingId;
      }

      id = R.id.currentLabel;
      TextView currentLabel = ViewBindings.findChildViewById(rootView, id);
      if (currentLabel == null) {
        break missingId;
      }

      id = R.id.separator;
      // Any view class satisfies this lookup. Only a missing id can make it fail.
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.versionLabel;
      TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
      if (versionLabel == null) {
        break missingId;
      }

      // Reached only when all eight children exist. The cast requires a RelativeLayout root.
      return new GridItemChangeLogBinding((RelativeLayout) rootView, alertContainer, alertIcon,
          alertParagraph, changeContainer, changeParagraph, currentLabel, separator, versionLabel);
    }
    // id is the first child not found, reported by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
