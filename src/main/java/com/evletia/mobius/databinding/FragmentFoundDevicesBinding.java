/*
 * Binds the fragment_found_devices layout, a RelativeLayout root, to a typed object exposing its
 * sticky-header grid and its SwipeRefreshLayout. Either inflate overload inflates the layout and
 * hands the root to bind. bind looks up both children by id before constructing the binding, so no
 * partly filled binding can exist.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.stickygridheaders.StickyGridHeadersGridView;

public final class FragmentFoundDevicesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final StickyGridHeadersGridView grid;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentFoundDevicesBinding(@NonNull RelativeLayout rootView,
      @NonNull StickyGridHeadersGridView grid, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.grid = grid;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFoundDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFoundDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_found_devices, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFoundDevicesBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the error
    int id;
    missingId: {
      // grid is checked before swipe_refresh, so if both are absent the exception names grid.
      id = R.id.grid;
      StickyGridHeadersGridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type fails this cast after both children
      // were found.
      return new FragmentFoundDevicesBinding((RelativeLayout) rootView, grid, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException marks a layout lacking a required view and carries the resolved
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
