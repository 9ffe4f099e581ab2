/*
 * Gives typed access to the fragment_instant_dose layout: a LinearLayout root with duration and
 * volume buttons and rate and error labels. The inflate overloads create the view tree and pass
 * its root to bind. bind resolves the four children in a fixed order and builds the binding only
 * when all are present, throwing otherwise.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentInstantDoseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button durationButton;

  @NonNull
  public final TextView errorLabel;

  @NonNull
  public final TextView rateLabel;

  @NonNull
  public final Button volumeButton;

  /**
   * Private so that instances come only from bind, after each child was found.
   */
  private FragmentInstantDoseBinding(@NonNull LinearLayout rootView,
      @NonNull Button durationButton, @NonNull TextView errorLabel, @NonNull TextView rateLabel,
      @NonNull Button volumeButton) {
    this.rootView = rootView;
    this.durationButton = durationButton;
    this.errorLabel = errorLabel;
    this.rateLabel = rateLabel;
    this.volumeButton = volumeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInstantDoseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment; the root then carries no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInstantDoseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is still passed so the root's layout attributes become params for that parent type,
    // even when it is not attached.
    View root = inflater.inflate(R.layout.fragment_instant_dose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInstantDoseBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    missingId: {
      // Lookup order is durationButton, errorLabel, rateLabel, volumeButton; the first null ends
      // the search and decides which id the exception names.
      id = R.id.durationButton;
      Button durationButton = ViewBindings.findChildViewById(rootView, id);
      if (durationButton == null) {
        break missingId;
      }

      id = R.id.errorLabel;
      TextView errorLabel = ViewBindings.findChildViewById(rootView, id);
      if (errorLabel == null) {
        break missingId;
      }

      id = R.id.rateLabel;
      TextView rateLabel = ViewBindings.findChildViewById(rootView, id);
      if (rateLabel == null) {
        break missingId;
      }

      id = R.id.volumeButton;
      Button volumeButton = ViewBindings.findChildViewById(rootView, id);
      if (volumeButton == null) {
        break missingId;
      }

      // Casting to LinearLayout assumes the layout's root type; bind called on any other root type
      // fails here.
      return new FragmentInstantDoseBinding((LinearLayout) rootView, durationButton, errorLabel,
          rateLabel, volumeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
