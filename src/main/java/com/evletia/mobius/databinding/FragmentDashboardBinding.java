/*
 * Binds the fragment_dashboard layout to typed fields. inflate creates the view tree from the
 * layout resource, optionally adds it to a parent, and hands it to bind, which looks up each child
 * by id and builds the immutable holder. Six views are required, and bind throws when any of them
 * is absent. The other five fields are nullable and stay null when the inflated tree lacks them.
 * Callers reach the tree through getRoot and the public final fields, which never change after
 * construction.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.AnnouncementView;
import com.evletia.mobius.dashboard.views.SceneCollectionView;
import com.evletia.mobius.dashboard.views.TankTitleView;
import com.evletia.mobius.dashboard.views.WidgetView;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AnnouncementView announcementView;

  @NonNull
  public final ImageView imageView;

  @Nullable
  public final View large;

  @Nullable
  public final LinearLayout leftColumn;

  @Nullable
  public final View medium;

  @Nullable
  public final ImageButton sceneButton;

  @NonNull
  public final SceneCollectionView sceneView;

  @Nullable
  public final View small;

  @NonNull
  public final TankTitleView tankTitle;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final WidgetView widgetView;

  private FragmentDashboardBinding(@NonNull View rootView,
      @NonNull AnnouncementView announcementView, @NonNull ImageView imageView,
      @Nullable View large, @Nullable LinearLayout leftColumn, @Nullable View medium,
      @Nullable ImageButton sceneButton, @NonNull SceneCollectionView sceneView,
      @Nullable View small, @NonNull TankTitleView tankTitle, @NonNull TextView titleView,
      @NonNull WidgetView widgetView) {
    this.rootView = rootView;
    this.announcementView = announcementView;
    this.imageView = imageView;
    this.large = large;
    this.leftColumn = leftColumn;
    this.medium = medium;
    this.sceneButton = sceneButton;
    this.sceneView = sceneView;
    this.small = small;
    this.tankTitle = tankTitle;
    this.titleView = titleView;
    this.widgetView = widgetView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's own root rather than the
    // parent; the parent argument still lets it build layout parameters for that root.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup that returns null breaks out of this labeled block, with id left
    // holding that view's resource id; reaching the return means all six required views were
    // found.
    missingId: {
      id = R.id.announcementView;
      AnnouncementView announcementView = ViewBindings.findChildViewById(rootView, id);
      if (announcementView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // large, leftColumn, medium, sceneButton and small are optional in this layout
      id = R.id.large;
      // No null check follows these optional lookups, so an absent view leaves its field null and
      // callers must test it before use.
      View large = ViewBindings.findChildViewById(rootView, id);

      id = R.id.leftColumn;
      LinearLayout leftColumn = ViewBindings.findChildViewById(rootView, id);

      id = R.id.medium;
      View medium = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sceneButton;
      ImageButton sceneButton = ViewBindings.findChildViewById(rootView, id);

      // Checks run in field order, so if both sceneView and tankTitle are absent the error names
      // sceneView.
      id = R.id.sceneView;
      SceneCollectionView sceneView = ViewBindings.findChildViewById(rootView, id);
      if (sceneView == null) {
        break missingId;
      }

      id = R.id.small;
      View small = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tankTitle;
      TankTitleView tankTitle = ViewBindings.findChildViewById(rootView, id);
      if (tankTitle == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.widgetView;
      WidgetView widgetView = ViewBindings.findChildViewById(rootView, id);
      if (widgetView == null) {
        break missingId;
      }

      return new FragmentDashboardBinding(rootView, announcementView, imageView, large, leftColumn,
          medium, sceneButton, sceneView, small, tankTitle, titleView, widgetView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // names the missing view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
