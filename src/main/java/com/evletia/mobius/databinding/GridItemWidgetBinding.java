/*
 * Wraps the grid_item_widget layout in a typed holder for its root ConstraintLayout and fifteen
 * child views. These include a WidgetBackground, six LinearLayout containers, two ProgressBars,
 * two ImageViews and four TextViews. inflate builds the tree and hands the root to bind, which
 * resolves each child by id in a fixed order. The private constructor runs only after all fifteen
 * lookups have succeeded, so every public field is non-null in any instance. If the layout lacks
 * one of the ids, bind throws a NullPointerException carrying that id's resource name. The root is
 * exposed through getRoot as a ConstraintLayout, unlike the RelativeLayout roots of the other item
 * layouts.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.WidgetBackground;

public final class GridItemWidgetBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to that class; getRoot returns this same
   * reference.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WidgetBackground background;

  @NonNull
  public final LinearLayout bottomDoubleLabelContainer;

  @NonNull
  public final LinearLayout bottomProgressContainer;

  @NonNull
  public final TextView bottomProgressLabel;

  @NonNull
  public final ProgressBar bottomProgressView;

  @NonNull
  public final TextView doubleLabel1;

  @NonNull
  public final TextView doubleLabel2;

  @NonNull
  public final ImageView failedView;

  @NonNull
  public final LinearLayout fullHeightContainer;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final LinearLayout middleContainer;

  @NonNull
  public final LinearLayout sceneContainer;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final ImageView titleIcon;

  @NonNull
  public final TextView titleLabel;

  /**
   * Takes the root followed by the fifteen children in the same order that bind finds them, and
   * stores each one unchanged.
   */
  private GridItemWidgetBinding(@NonNull ConstraintLayout rootView,
      @NonNull WidgetBackground background, @NonNull LinearLayout bottomDoubleLabelContainer,
      @NonNull LinearLayout bottomProgressContainer, @NonNull TextView bottomProgressLabel,
      @NonNull ProgressBar bottomProgressView, @NonNull TextView doubleLabel1,
      @NonNull TextView doubleLabel2, @NonNull ImageView failedView,
      @NonNull LinearLayout fullHeightContainer, @NonNull ProgressBar loadingView,
      @NonNull LinearLayout middleContainer, @NonNull LinearLayout sceneContainer,
      @NonNull LinearLayout titleContainer, @NonNull ImageView titleIcon,
      @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.background = background;
    this.bottomDoubleLabelContainer = bottomDoubleLabelContainer;
    this.bottomProgressContainer = bottomProgressContainer;
    this.bottomProgressLabel = bottomProgressLabel;
    this.bottomProgressView = bottomProgressView;
    this.doubleLabel1 = doubleLabel1;
    this.doubleLabel2 = doubleLabel2;
    this.failedView = failedView;
    this.fullHeightContainer = fullHeightContainer;
    this.loadingView = loadingView;
    this.middleContainer = middleContainer;
    this.sceneContainer = sceneContainer;
    this.titleContainer = titleContainer;
    this.titleIcon = titleIcon;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the root parent's layout params and
    // returns the ConstraintLayout root itself, which is what bind needs.
    View root = inflater.inflate(R.layout.grid_item_widget, parent, false);
    // Attaching manually requires parent to be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemWidgetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The lookups follow the field order, from background through titleLabel, and the first null
    // breaks out of this block with id still set to the view that was not found.
    missingId: {
      id = R.id.background;
      // The lookup is generic, so the declared type of each local acts as the cast; a view with a
      // matching id but the wrong class, for example a plain View under R.id.background, fails at
      // the assignment with ClassCastException.
      WidgetBackground background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.bottomDoubleLabelContainer;
      LinearLayout bottomDoubleLabelContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomDoubleLabelContainer == null) {
        break missingId;
      }

      id = R.id.bottomProgressContainer;
      LinearLayout bottomProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomProgressContainer == null) {
        break missingId;
      }

      id = R.id.bottomProgressLabel;
      TextView bottomProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (bottomProgressLabel == null) {
        break missingId;
      }

      // bottomProgressView and loadingView are both ProgressBars but have separate ids, and both
      // must exist.
      id = R.id.bottomProgressView;
      ProgressBar bottomProgressView = ViewBindings.findChildViewById(rootView, id);
      if (bottomProgressView == null) {
        break missingId;
      }

      id = R.id.doubleLabel1;
      TextView doubleLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (doubleLabel1 == null) {
        break missingId;
      }

      id = R.id.doubleLabel2;
      TextView doubleLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (doubleLabel2 == null) {
        break missingId;
      }

      id = R.id.failedView;
      ImageView failedView = ViewBindings.findChildViewById(rootView, id);
      if (failedView == null) {
        break missingId;
      }

      id = R.id.fullHeightContainer;
      LinearLayout fullHeightContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullHeightContainer == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.middleContainer;
      LinearLayout middleContainer = ViewBindings.findChildViewById(rootView, id);
      if (middleContainer == null) {
        break missingId;
      }

      id = R.id.sceneContainer;
      LinearLayout sceneContainer = ViewBindings.findChildViewById(rootView, id);
      if (sceneContainer == null) {
        break missingId;
      }

      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.titleIcon;
      ImageView titleIcon = ViewBindings.findChildViewById(rootView, id);
      if (titleIcon == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // This cast requires the bound root to be a ConstraintLayout; passing the root of a
      // RelativeLayout-based item layout throws ClassCastException.
      return new GridItemWidgetBinding((ConstraintLayout) rootView, background,
          bottomDoubleLabelContainer, bottomProgressContainer, bottomProgressLabel,
          bottomProgressView, doubleLabel1, doubleLabel2, failedView, fullHeightContainer,
          loadingView, middleContainer, sceneContainer, titleContainer, titleIcon, titleLabel);
    }
    // For example, if titleIcon is missing, the thirteen lookups before it succeed, id equals
    // R.id.titleIcon, and getResourceName turns it into its package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
