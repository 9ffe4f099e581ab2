/*
 * Binds the views of the view_scene layout to typed fields, so callers reach each child without
 * doing their own lookups. Both inflate overloads inflate the layout and hand its root to bind.
 * bind finds eleven required children by ID under that root and passes them, with the root, to the
 * private constructor. An instance exists only when every child is found. A missing child ends in
 * a NullPointerException naming its ID, and the root must be a ConstraintLayout for the cast in
 * bind to succeed.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.WidgetBackground;

public final class ViewSceneBinding implements ViewBinding {
  /**
   * Root of the inflated layout, reached only through getRoot, while the eleven children are
   * public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WidgetBackground background;

  @NonNull
  public final Guideline bottomGuide;

  @NonNull
  public final CardView imageBackgroundCenter;

  @NonNull
  public final CardView imageBackgroundLeft;

  @NonNull
  public final ImageView imageViewCenter;

  @NonNull
  public final ImageView imageViewLeft;

  @NonNull
  public final LinearLayout labelContainer;

  @NonNull
  public final Guideline leftConstraint;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView subLabel;

  @NonNull
  public final Guideline topGuide;

  private ViewSceneBinding(@NonNull ConstraintLayout rootView,
      @NonNull WidgetBackground background, @NonNull Guideline bottomGuide,
      @NonNull CardView imageBackgroundCenter, @NonNull CardView imageBackgroundLeft,
      @NonNull ImageView imageViewCenter, @NonNull ImageView imageViewLeft,
      @NonNull LinearLayout labelContainer, @NonNull Guideline leftConstraint,
      @NonNull TextView mainLabel, @NonNull TextView subLabel, @NonNull Guideline topGuide) {
    this.rootView = rootView;
    this.background = background;
    this.bottomGuide = bottomGuide;
    this.imageBackgroundCenter = imageBackgroundCenter;
    this.imageBackgroundLeft = imageBackgroundLeft;
    this.imageViewCenter = imageViewCenter;
    this.imageViewLeft = imageViewLeft;
    this.labelContainer = labelContainer;
    this.leftConstraint = leftConstraint;
    this.mainLabel = mainLabel;
    this.subLabel = subLabel;
    this.topGuide = topGuide;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSceneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, so the call returns the layout root itself
    // rather than the parent; a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.view_scene, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSceneBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // Each lookup that returns null breaks out of this labeled block while id still holds the ID
    // just tried, so the code after the block knows which child was missing.
    missingId: {
      id = R.id.background;
      WidgetBackground background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.bottomGuide;
      Guideline bottomGuide = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuide == null) {
        break missingId;
      }

      id = R.id.imageBackgroundCenter;
      CardView imageBackgroundCenter = ViewBindings.findChildViewById(rootView, id);
      if (imageBackgroundCenter == null) {
        break missingId;
      }

      id = R.id.imageBackgroundLeft;
      CardView imageBackgroundLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageBackgroundLeft == null) {
        break missingId;
      }

      id = R.id.imageViewCenter;
      ImageView imageViewCenter = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCenter == null) {
        break missingId;
      }

      id = R.id.imageViewLeft;
      ImageView imageViewLeft = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLeft == null) {
        break missingId;
      }

      id = R.id.labelContainer;
      LinearLayout labelContainer = ViewBindings.findChildViewById(rootView, id);
      if (labelContainer == null) {
        break missingId;
      }

      id = R.id.leftConstraint;
      Guideline leftConstraint = ViewBindings.findChildViewById(rootView, id);
      if (leftConstraint == null) {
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

      id = R.id.topGuide;
      Guideline topGuide = ViewBindings.findChildViewById(rootView, id);
      if (topGuide == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if the
      // given root is not a ConstraintLayout.
      return new ViewSceneBinding((ConstraintLayout) rootView, background, bottomGuide,
          imageBackgroundCenter, imageBackgroundLeft, imageViewCenter, imageViewLeft,
          labelContainer, leftConstraint, mainLabel, subLabel, topGuide);
    }
    // getResourceName turns the numeric ID into its full resource name for the message; for
    // example, a missing subLabel is reported by the name of R.id.subLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
