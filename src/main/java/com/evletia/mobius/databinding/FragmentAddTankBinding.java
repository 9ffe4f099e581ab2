/*
 * Holds typed references to the two views of the fragment_add_tank layout, an EditText and its
 * TextView label, under a RelativeLayout root. inflate builds the layout and then calls bind, and
 * bind returns a binding only when both children are found; otherwise it throws.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentAddTankBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText tankName;

  @NonNull
  public final TextView tankNameLabel;

  private FragmentAddTankBinding(@NonNull RelativeLayout rootView, @NonNull EditText tankName,
      @NonNull TextView tankNameLabel) {
    this.rootView = rootView;
    this.tankName = tankName;
    this.tankNameLabel = tankNameLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddTankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddTankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself; parent, when given, only supplies layout
    // params, and addView below attaches it if requested.
    View root = inflater.inflate(R.layout.fragment_add_tank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddTankBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path, with id still
    // naming the view that was missing.
    missingId: {
      id = R.id.tank_name;
      EditText tankName = ViewBindings.findChildViewById(rootView, id);
      if (tankName == null) {
        break missingId;
      }

      id = R.id.tank_name_label;
      TextView tankNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (tankNameLabel == null) {
        break missingId;
      }

      // Both lookups succeeded at this point; the cast needs the layout root to be a
      // RelativeLayout.
      return new FragmentAddTankBinding((RelativeLayout) rootView, tankName, tankNameLabel);
    }
    // Example: if tank_name is present but tank_name_label is absent, id is R.id.tank_name_label
    // and the exception message ends with id/tank_name_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
