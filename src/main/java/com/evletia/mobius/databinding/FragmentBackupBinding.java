/*
 * Holds typed references to the fragment_backup layout: two Buttons, an ImageView, a ProgressBar
 * and three TextViews under a RelativeLayout root. inflate builds the layout, optionally adds it
 * to a parent, and hands the root to bind. bind resolves the seven children in a fixed order and
 * returns a binding only when all are present, so callers never have to null-check these fields; a
 * missing child raises a NullPointerException naming its id.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Both backupButton and restoreButton are plain Buttons; this class attaches no listeners, so
   * any click handling is set by whoever holds the binding.
   */
  @NonNull
  public final Button backupButton;

  @NonNull
  public final ImageView backupImage;

  @NonNull
  public final TextView deviceLabel;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final Button restoreButton;

  @NonNull
  public final TextView subLabel;

  private FragmentBackupBinding(@NonNull RelativeLayout rootView, @NonNull Button backupButton,
      @NonNull ImageView backupImage, @NonNull TextView deviceLabel,
      @NonNull ProgressBar loadingView, @NonNull TextView mainLabel, @NonNull Button restoreButton,
      @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.backupButton = backupButton;
    this.backupImage = backupImage;
    this.deviceLabel = deviceLabel;
    this.loadingView = loadingView;
    this.mainLabel = mainLabel;
    this.restoreButton = restoreButton;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; parent, if given, only supplies layout params, and the addView
    // below attaches the root only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run as backupButton, backupImage, deviceLabel, loadingView, mainLabel,
      // restoreButton, subLabel; the first null result ends the sequence.
      id = R.id.backupButton;
      Button backupButton = ViewBindings.findChildViewById(rootView, id);
      if (backupButton == null) {
        break missingId;
      }

      id = R.id.backupImage;
      ImageView backupImage = ViewBindings.findChildViewById(rootView, id);
      if (backupImage == null) {
        break missingId;
      }

      id = R.id.deviceLabel;
      TextView deviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabel == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.restoreButton;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      // All seven lookups succeeded; the cast needs the root of fragment_backup to be a
      // RelativeLayout, or a ClassCastException is thrown here.
      return new FragmentBackupBinding((RelativeLayout) rootView, backupButton, backupImage,
          deviceLabel, loadingView, mainLabel, restoreButton, subLabel);
    }
    // Example: if backupButton through loadingView are found but mainLabel is not, id is
    // R.id.mainLabel, the message ends with id/mainLabel, and restoreButton and subLabel are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
