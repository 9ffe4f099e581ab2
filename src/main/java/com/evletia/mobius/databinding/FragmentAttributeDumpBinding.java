/*
 * Holds typed references to the fragment_attribute_dump layout's ProgressBar and status TextView
 * under a RelativeLayout root. inflate builds the layout and calls bind, which returns a binding
 * only when both children are found and otherwise throws.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentAttributeDumpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final TextView statusLabel;

  private FragmentAttributeDumpBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressView, @NonNull TextView statusLabel) {
    this.rootView = rootView;
    this.progressView = progressView;
    this.statusLabel = statusLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAttributeDumpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAttributeDumpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; parent only supplies layout params, and addView
    // below attaches the root if requested.
    View root = inflater.inflate(R.layout.fragment_attribute_dump, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAttributeDumpBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // progressView is looked up first, so if both views are absent the error names progressView.
      id = R.id.progressView;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      // The cast needs the layout root to be a RelativeLayout; both children are non-null here.
      return new FragmentAttributeDumpBinding((RelativeLayout) rootView, progressView, statusLabel);
    }
    // Example: if progressView is found but statusLabel is not, id is R.id.statusLabel and the
    // message ends with id/statusLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
