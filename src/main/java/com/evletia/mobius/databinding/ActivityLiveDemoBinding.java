/*
 * Holds typed references to the views of the activity_live_demo layout so callers do not repeat
 * lookups by ID. A caller gets an instance from either inflate overload, which inflates the layout
 * and hands its root to bind, or calls bind directly on a view tree already inflated from that
 * layout. bind looks up each required child by ID and throws if any is absent; otherwise it passes
 * them all to the private constructor. Every field is final, so the bound views stay fixed for the
 * life of the binding, and getRoot returns the ConstraintLayout that was bound.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ActivityLiveDemoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout bottomContainer;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final GridView deviceCollectionView;

  @NonNull
  public final HorizontalGridView groupCollectionView;

  @NonNull
  public final RelativeLayout overlayView;

  @NonNull
  public final TextView swipeLabel;

  @NonNull
  public final RelativeLayout topContainer;

  private ActivityLiveDemoBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout bottomContainer, @NonNull FrameLayout container,
      @NonNull GridView deviceCollectionView, @NonNull HorizontalGridView groupCollectionView,
      @NonNull RelativeLayout overlayView, @NonNull TextView swipeLabel,
      @NonNull RelativeLayout topContainer) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.container = container;
    this.deviceCollectionView = deviceCollectionView;
    this.groupCollectionView = groupCollectionView;
    this.overlayView = overlayView;
    this.swipeLabel = swipeLabel;
    this.topContainer = topContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the exact view handed to bind, already cast there, so no lookup happens on this
    // call.
    return rootView;
  }

  @NonNull
  public static ActivityLiveDemoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveDemoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while passing false makes
    // inflate return the layout's own root rather than the parent, so bind always receives the
    // layout root. Attaching is done just below, and it needs a non-null parent when
    // attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_live_demo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveDemoBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so when a lookup returns null and breaks out of this
    // block, id still holds the ID of the first missing view. For example, if overlayView is
    // absent, the three lookups after it are skipped and the message names overlayView.
    missingId: {
      id = R.id.bottomContainer;
      RelativeLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.deviceCollectionView;
      GridView deviceCollectionView = ViewBindings.findChildViewById(rootView, id);
      if (deviceCollectionView == null) {
        break missingId;
      }

      id = R.id.groupCollectionView;
      HorizontalGridView groupCollectionView = ViewBindings.findChildViewById(rootView, id);
      if (groupCollectionView == null) {
        break missingId;
      }

      id = R.id.overlayView;
      RelativeLayout overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.swipeLabel;
      TextView swipeLabel = ViewBindings.findChildViewById(rootView, id);
      if (swipeLabel == null) {
        break missingId;
      }

      id = R.id.topContainer;
      RelativeLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; a root of another type throws
      // ClassCastException even when all seven children are found.
      return new ActivityLiveDemoBinding((ConstraintLayout) rootView, bottomContainer, container,
          deviceCollectionView, groupCollectionView, overlayView, swipeLabel, topContainer);
    }
    // getResourceName turns the numeric ID kept in id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
