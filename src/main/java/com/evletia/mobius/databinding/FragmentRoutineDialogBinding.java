/*
 * Binds the refill and set buttons of the fragment_routine_dialog layout. inflate builds the tree
 * and passes its root to bind, which looks up refillButton, then setButton, and throws at the
 * first one that is absent.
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

public final class FragmentRoutineDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button refillButton;

  @NonNull
  public final Button setButton;

  private FragmentRoutineDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button refillButton, @NonNull Button setButton) {
    this.rootView = rootView;
    this.refillButton = refillButton;
    this.setButton = setButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutineDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutineDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the layout's own LinearLayout; a
    // true attachToParent needs a non-null parent for addView below.
    View root = inflater.inflate(R.layout.fragment_routine_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutineDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.refillButton;
      Button refillButton = ViewBindings.findChildViewById(rootView, id);
      if (refillButton == null) {
        break missingId;
      }

      id = R.id.setButton;
      Button setButton = ViewBindings.findChildViewById(rootView, id);
      if (setButton == null) {
        break missingId;
      }

      // Reached only when both buttons were found; if refillButton is absent, setButton is never
      // searched and the message names refillButton alone.
      return new FragmentRoutineDialogBinding((LinearLayout) rootView, refillButton, setButton);
    }
    // Yields a name such as com.evletia.mobius:id/setButton when only the set button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
