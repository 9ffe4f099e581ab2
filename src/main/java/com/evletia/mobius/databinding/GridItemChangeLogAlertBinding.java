/*
 * Binds the change log alert grid item, a RelativeLayout root with one icon and one paragraph of
 * text. inflate builds the layout and passes it to bind. bind finds the icon and then the
 * paragraph, and throws if either is absent, so a binding always holds both.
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

public final class GridItemChangeLogAlertBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView alertIcon;

  @NonNull
  public final TextView alertParagraph;

  private GridItemChangeLogAlertBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView alertIcon, @NonNull TextView alertParagraph) {
    this.rootView = rootView;
    this.alertIcon = alertIcon;
    this.alertParagraph = alertParagraph;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemChangeLogAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemChangeLogAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is detached at first and added to parent only when attachToParent is true, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.grid_item_change_log_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemChangeLogAlertBinding bind(@NonNull View rootView) {
    int id;
    // If alertIcon is missing, alertParagraph is never searched. If only alertParagraph is
    // missing, id holds its value when the block is left.
    missingId: {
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

      // The root must be a RelativeLayout, or the cast throws ClassCastException.
      return new GridItemChangeLogAlertBinding((RelativeLayout) rootView, alertIcon, alertParagraph);
    }
    // Turns the failing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
