/*
 * Wraps the header_item layout in a holder for its root RelativeLayout, two ImageViews and a
 * TextView. One child uses an app id and the other two use framework ids from android.R. inflate
 * builds the tree and calls bind, which resolves all three children before the holder is built. If
 * any of them is missing, bind throws with that id's name.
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

public final class HeaderItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text1;

  private HeaderItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView disclosure,
      @NonNull ImageView icon, @NonNull TextView text1) {
    this.rootView = rootView;
    this.disclosure = disclosure;
    this.icon = icon;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching sets the root's layout params from parent and returns the
    // layout root for bind.
    View root = inflater.inflate(R.layout.header_item, parent, false);
    // parent must be non-null if attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.disclosure;
      ImageView disclosure = ViewBindings.findChildViewById(rootView, id);
      if (disclosure == null) {
        break missingId;
      }

      // The icon and text1 ids come from the platform's android.R, not the app's R, so the layout
      // must declare them with the android id prefix.
      id = android.R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = android.R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout.
      return new HeaderItemBinding((RelativeLayout) rootView, disclosure, icon, text1);
    }
    // A missing framework view reports the platform package name; for example, a missing text1
    // makes the message end with android:id/text1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
