/*
 * Binds the fragment_dashboard_scene_dialog layout, whose root is a LinearLayout and which
 * contains five buttons, to typed fields. inflate builds the tree and passes it to bind, which
 * requires every button and throws naming the first one missing. The result exposes the buttons as
 * final fields and the root via getRoot.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDashboardSceneDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button fiveMinutes;

  @NonNull
  public final Button oneHour;

  @NonNull
  public final Button oneMinute;

  @NonNull
  public final Button tenMinutes;

  @NonNull
  public final Button thirtyMinutes;

  private FragmentDashboardSceneDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button fiveMinutes, @NonNull Button oneHour, @NonNull Button oneMinute,
      @NonNull Button tenMinutes, @NonNull Button thirtyMinutes) {
    this.rootView = rootView;
    this.fiveMinutes = fiveMinutes;
    this.oneHour = oneHour;
    this.oneMinute = oneMinute;
    this.tenMinutes = tenMinutes;
    this.thirtyMinutes = thirtyMinutes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardSceneDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardSceneDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and only added afterwards, so bind always receives the
    // layout's root view, not the parent.
    View root = inflater.inflate(R.layout.fragment_dashboard_scene_dialog, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardSceneDialogBinding bind(@NonNull View rootView) {
    int id;
    // Buttons are looked up in field-name order; the first null one breaks out with id still set
    // to its resource id.
    missingId: {
      id = R.id.fiveMinutes;
      Button fiveMinutes = ViewBindings.findChildViewById(rootView, id);
      if (fiveMinutes == null) {
        break missingId;
      }

      id = R.id.oneHour;
      Button oneHour = ViewBindings.findChildViewById(rootView, id);
      if (oneHour == null) {
        break missingId;
      }

      id = R.id.oneMinute;
      Button oneMinute = ViewBindings.findChildViewById(rootView, id);
      if (oneMinute == null) {
        break missingId;
      }

      id = R.id.tenMinutes;
      Button tenMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tenMinutes == null) {
        break missingId;
      }

      id = R.id.thirtyMinutes;
      Button thirtyMinutes = ViewBindings.findChildViewById(rootView, id);
      if (thirtyMinutes == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a LinearLayout,
      // even after all buttons were found.
      return new FragmentDashboardSceneDialogBinding((LinearLayout) rootView, fiveMinutes, oneHour,
          oneMinute, tenMinutes, thirtyMinutes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
