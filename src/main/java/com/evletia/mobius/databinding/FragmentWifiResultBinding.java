/*
 * Binds the Wi-Fi result layout: a RelativeLayout root holding a text label, a SwipeRefreshLayout
 * and a UITableView. inflate builds the tree and hands it to bind, which resolves the three
 * children by id in a fixed order. It throws on the first one it cannot find. The binding only
 * exposes the views, and refresh handling and table contents are set up by its users.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.uitableview.UITableView;

public final class FragmentWifiResultBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final SwipeRefreshLayout refreshControl;

  @NonNull
  public final UITableView tableView;

  private FragmentWifiResultBinding(@NonNull RelativeLayout rootView, @NonNull TextView label,
      @NonNull SwipeRefreshLayout refreshControl, @NonNull UITableView tableView) {
    this.rootView = rootView;
    this.label = label;
    this.refreshControl = refreshControl;
    this.tableView = tableView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because it receives the root through
    // addView.
    View root = inflater.inflate(R.layout.fragment_wifi_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiResultBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id first, so a break leaves id pointing at the view that was not
    // found. For example, if the label is found but refreshControl is not, tableView is never
    // searched and the message names refreshControl.
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.refreshControl;
      SwipeRefreshLayout refreshControl = ViewBindings.findChildViewById(rootView, id);
      if (refreshControl == null) {
        break missingId;
      }

      id = R.id.tableView;
      // The view found under this id must be a UITableView. If it is some other class, this
      // assignment throws ClassCastException.
      UITableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, which the layout's root element must be.
      return new FragmentWifiResultBinding((RelativeLayout) rootView, label, refreshControl,
          tableView);
    }
    // Builds the message from the failing id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
