/*
 * Binds the fragment_light_calibration_final layout, a RelativeLayout root with a finished image,
 * a progress bar and a main progress label. Both inflate overloads inflate the layout and delegate
 * to bind. bind finds the three children by id in declaration order and either returns a fully
 * populated binding or throws a NullPointerException naming the first missing view.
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

public final class FragmentLightCalibrationFinalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView finishedImage;

  /**
   * Looked up under the id progressImage but typed as ProgressBar, so the layout element with that
   * id must be a ProgressBar or a subclass.
   */
  @NonNull
  public final ProgressBar progressImage;

  @NonNull
  public final TextView progressMainLabel;

  private FragmentLightCalibrationFinalBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView finishedImage, @NonNull ProgressBar progressImage,
      @NonNull TextView progressMainLabel) {
    this.rootView = rootView;
    this.finishedImage = finishedImage;
    this.progressImage = progressImage;
    this.progressMainLabel = progressMainLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLightCalibrationFinalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLightCalibrationFinalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the layout root itself; the optional attach
    // follows.
    View root = inflater.inflate(R.layout.fragment_light_calibration_final, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLightCalibrationFinalBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    missingId: {
      // finishedImage is checked first; with it and progressMainLabel both missing, the exception
      // cites finishedImage only.
      id = R.id.finishedImage;
      ImageView finishedImage = ViewBindings.findChildViewById(rootView, id);
      if (finishedImage == null) {
        break missingId;
      }

      id = R.id.progressImage;
      ProgressBar progressImage = ViewBindings.findChildViewById(rootView, id);
      if (progressImage == null) {
        break missingId;
      }

      id = R.id.progressMainLabel;
      TextView progressMainLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressMainLabel == null) {
        break missingId;
      }

      return new FragmentLightCalibrationFinalBinding((RelativeLayout) rootView, finishedImage,
          progressImage, progressMainLabel);
    }
    // Resolves the id to a name like package:id/progressImage so the failure is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
