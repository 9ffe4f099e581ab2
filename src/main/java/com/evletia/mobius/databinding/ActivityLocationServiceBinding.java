/*
 * Binds the activity_location_service layout's root RelativeLayout, its two buttons and its two
 * text views into final fields. Either inflate overload inflates the layout and forwards the root
 * to bind. bind resolves the four children by ID in a fixed order and stops at the first missing
 * one with a NullPointerException that names it. As a result, a returned binding has every field
 * set.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ActivityLocationServiceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button notNowButton;

  @NonNull
  public final TextView title;

  private ActivityLocationServiceBinding(@NonNull RelativeLayout rootView,
      @NonNull Button continueButton, @NonNull TextView message, @NonNull Button notNowButton,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.message = message;
    this.notNowButton = notNowButton;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the attaching happens on the next lines and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_location_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationServiceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      // message and title use the platform's android.R.id values, not the app's own IDs, so the
      // layout must declare these views with the android ID namespace for the lookups to match.
      id = android.R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.notNowButton;
      Button notNowButton = ViewBindings.findChildViewById(rootView, id);
      if (notNowButton == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ActivityLocationServiceBinding((RelativeLayout) rootView, continueButton, message,
          notNowButton, title);
    }
    // id still holds the ID of whichever lookup failed, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
