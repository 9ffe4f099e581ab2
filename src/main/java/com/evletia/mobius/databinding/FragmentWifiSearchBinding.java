/*
 * Binds the Wi-Fi search layout: a RelativeLayout root holding a SignalSearchView, an ImageView
 * behind it, and a main and a sub label. Callers get an instance from inflate, or from bind on an
 * existing tree. bind resolves all four children before constructing, so the fields are never
 * null. The ids mainLabel and subLabel are reused by other layouts. Each lookup only searches
 * under the root it is given.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.wifi.SignalSearchView;

public final class FragmentWifiSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as SignalSearchView, so the view under this id must be that class or a subclass.
   */
  @NonNull
  public final SignalSearchView loadingView;

  @NonNull
  public final ImageView loadingViewBackground;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView subLabel;

  private FragmentWifiSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull SignalSearchView loadingView, @NonNull ImageView loadingViewBackground,
      @NonNull TextView mainLabel, @NonNull TextView subLabel) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.loadingViewBackground = loadingViewBackground;
    this.mainLabel = mainLabel;
    this.subLabel = subLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached and added to parent only when attachToParent is true. That case
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_wifi_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiSearchBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in this order: loadingView, loadingViewBackground, mainLabel, subLabel.
    // If only subLabel is absent, the three views already found are dropped and the exception
    // names subLabel.
    missingId: {
      id = R.id.loadingView;
      SignalSearchView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.loadingViewBackground;
      ImageView loadingViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (loadingViewBackground == null) {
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

      // The cast requires a RelativeLayout root and throws ClassCastException otherwise.
      return new FragmentWifiSearchBinding((RelativeLayout) rootView, loadingView,
          loadingViewBackground, mainLabel, subLabel);
    }
    // id still holds the value of the lookup that broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
