/*
 * Holds typed references to the fragment_add_widget layout's Button, RecyclerView and two
 * TextViews under a RelativeLayout root. inflate builds the layout, optionally adds it to a
 * parent, then passes the root to bind. bind resolves the four children in a fixed order and
 * returns a binding only if all are present; otherwise it throws with the name of the first absent
 * id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentAddWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button addButton;

  /**
   * Only the view reference is held; the adapter and layout manager for this RecyclerView are not
   * set by this class.
   */
  @NonNull
  public final RecyclerView collectionView;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView subLabel;

  private FragmentAddWidgetBinding(@NonNull RelativeLayout rootView, @NonNull Button addButton,
      @NonNull RecyclerView collectionView, @NonNull TextView mainLabel,
      @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.collectionView = collectionView;
    this.mainLabel = mainLabel;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when non-null, only supplies layout params here because attachToRoot is false;
    // attaching happens in the addView below.
    View root = inflater.inflate(R.layout.fragment_add_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order addButton, collectionView, mainLabel, subLabel, and the first
      // null result stops the sequence.
      id = R.id.addButton;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.collectionView;
      RecyclerView collectionView = ViewBindings.findChildViewById(rootView, id);
      if (collectionView == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null views; the cast needs the layout root
      // to be a RelativeLayout.
      return new FragmentAddWidgetBinding((RelativeLayout) rootView, addButton, collectionView,
          mainLabel, subLabel);
    }
    // Example: with addButton and collectionView found but mainLabel absent, id is R.id.mainLabel,
    // so the NullPointerException message ends with id/mainLabel and subLabel is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
