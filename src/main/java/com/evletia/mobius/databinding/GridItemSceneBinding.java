/*
 * Wraps the grid_item_scene layout in a typed holder for its root RelativeLayout and six children:
 * two SceneStatusView instances, two text views, a nested RelativeLayout and a ShimmerFrameLayout.
 * The inflate overloads create the tree and pass its root to bind. bind finds every child by id
 * before calling the private constructor, so each field is non-null once the holder exists. A
 * missing child stops binding with an exception that names its id.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.vitals.SceneStatusView;
import com.facebook.shimmer.ShimmerFrameLayout;

public final class GridItemSceneBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SceneStatusView imageView;

  @NonNull
  public final SceneStatusView imageView1;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final RelativeLayout sceneLayout;

  @NonNull
  public final ShimmerFrameLayout shimmer;

  @NonNull
  public final TextView subLabel;

  private GridItemSceneBinding(@NonNull RelativeLayout rootView,
      @NonNull SceneStatusView imageView, @NonNull SceneStatusView imageView1,
      @NonNull TextView mainLabel, @NonNull RelativeLayout sceneLayout,
      @NonNull ShimmerFrameLayout shimmer, @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.imageView1 = imageView1;
    this.mainLabel = mainLabel;
    this.sceneLayout = sceneLayout;
    this.shimmer = shimmer;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemSceneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching applies its layout params to the root and returns the
    // layout root rather than parent.
    View root = inflater.inflate(R.layout.grid_item_scene, parent, false);
    // parent must be non-null here because it is used directly when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemSceneBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The first lookup that returns null jumps straight to the throw, so the later views are not
    // searched.
    missingId: {
      id = R.id.imageView;
      // Because the lookup is generic, a view with this id that is not a SceneStatusView fails at
      // this assignment with ClassCastException.
      SceneStatusView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // imageView and imageView1 are two separate ids, and both must be present for binding to
      // succeed.
      id = R.id.imageView1;
      SceneStatusView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.sceneLayout;
      RelativeLayout sceneLayout = ViewBindings.findChildViewById(rootView, id);
      if (sceneLayout == null) {
        break missingId;
      }

      id = R.id.shimmer;
      ShimmerFrameLayout shimmer = ViewBindings.findChildViewById(rootView, id);
      if (shimmer == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      // The root passed to bind must be a RelativeLayout, or this cast throws.
      return new GridItemSceneBinding((RelativeLayout) rootView, imageView, imageView1, mainLabel,
          sceneLayout, shimmer, subLabel);
    }
    // For example, if shimmer is missing, the first four lookups pass, id equals R.id.shimmer, and
    // its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
