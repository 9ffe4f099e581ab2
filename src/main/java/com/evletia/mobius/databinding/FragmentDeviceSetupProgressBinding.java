/*
 * Binds the fragment_device_setup_progress layout, a RelativeLayout with an image, a progress bar,
 * a title and a subtitle text view, to typed fields. inflate builds the tree, optionally attaches
 * it, and calls bind. bind resolves all four children by id, throws if any is absent and otherwise
 * returns a holder whose fields never change.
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

public final class FragmentDeviceSetupProgressBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView finishedImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressSubTitle;

  @NonNull
  public final TextView progressTitle;

  /**
   * Private constructor; bind is the only caller and has already verified each argument is
   * non-null.
   */
  private FragmentDeviceSetupProgressBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView finishedImage, @NonNull ProgressBar progressBar,
      @NonNull TextView progressSubTitle, @NonNull TextView progressTitle) {
    this.rootView = rootView;
    this.finishedImage = finishedImage;
    this.progressBar = progressBar;
    this.progressSubTitle = progressSubTitle;
    this.progressTitle = progressTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceSetupProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceSetupProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the layout root as the return value that bind needs.
    View root = inflater.inflate(R.layout.fragment_device_setup_progress, parent, false);
    // A null parent with attachToParent true fails with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceSetupProgressBinding bind(@NonNull View rootView) {
    int id;
    // Checked in field-name order: finishedImage, progressBar, progressSubTitle, progressTitle; so
    // if both titles are missing the error names progressSubTitle.
    missingId: {
      id = R.id.finishedImage;
      ImageView finishedImage = ViewBindings.findChildViewById(rootView, id);
      if (finishedImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressSubTitle;
      TextView progressSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressSubTitle == null) {
        break missingId;
      }

      id = R.id.progressTitle;
      TextView progressTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressTitle == null) {
        break missingId;
      }

      // The cast to RelativeLayout fails with ClassCastException for any other root type.
      return new FragmentDeviceSetupProgressBinding((RelativeLayout) rootView, finishedImage,
          progressBar, progressSubTitle, progressTitle);
    }
    // id still holds the failed lookup, giving a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
