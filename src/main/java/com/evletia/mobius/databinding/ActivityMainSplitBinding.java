/*
 * Binds the activity_main_split layout, in which container is required and expandButton and
 * tankTable may be absent. inflate and bind follow the same flow as the other bindings, but bind
 * throws only when container is missing. The two optional lookups store null instead of failing,
 * so callers must null-check those fields before using them.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ActivityMainSplitBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FragmentContainerView container;

  /**
   * Null when the inflated variant of the layout has no view with this ID.
   */
  @Nullable
  public final ImageButton expandButton;

  @Nullable
  public final FragmentContainerView tankTable;

  private ActivityMainSplitBinding(@NonNull RelativeLayout rootView,
      @NonNull FragmentContainerView container, @Nullable ImageButton expandButton,
      @Nullable FragmentContainerView tankTable) {
    this.rootView = rootView;
    this.container = container;
    this.expandButton = expandButton;
    this.tankTable = tankTable;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainSplitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainSplitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_split, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainSplitBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      // container is the only lookup that can end the block, so the error path always reports this
      // ID.
      FragmentContainerView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // These views exist only in some layout variants.
      id = R.id.expandButton;
      // There is no null check here: a missing view is stored as null and construction continues.
      ImageButton expandButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tankTable;
      FragmentContainerView tankTable = ViewBindings.findChildViewById(rootView, id);

      // The root must be a RelativeLayout in every layout variant, or this cast throws
      // ClassCastException.
      return new ActivityMainSplitBinding((RelativeLayout) rootView, container, expandButton,
          tankTable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
