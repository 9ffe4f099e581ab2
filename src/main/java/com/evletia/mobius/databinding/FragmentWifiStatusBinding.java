/*
 * Binds the Wi-Fi status layout. It has the same four children as the search layout
 * (SignalSearchView, background ImageView, main and sub labels) plus a successImage ImageView,
 * under a RelativeLayout root. inflate produces the tree and defers to bind, which resolves all
 * five children by id and throws on the first one absent. A complete instance therefore always has
 * both the searching views and the success image, and whether each is shown is left to the users
 * of the binding.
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

public final class FragmentWifiStatusBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SignalSearchView loadingView;

  @NonNull
  public final ImageView loadingViewBackground;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final TextView subLabel;

  /**
   * This is the only child this layout has beyond the search layout's set, and it is still
   * required: bind fails without it.
   */
  @NonNull
  public final ImageView successImage;

  private FragmentWifiStatusBinding(@NonNull RelativeLayout rootView,
      @NonNull SignalSearchView loadingView, @NonNull ImageView loadingViewBackground,
      @NonNull TextView mainLabel, @NonNull TextView subLabel, @NonNull ImageView successImage) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.loadingViewBackground = loadingViewBackground;
    this.mainLabel = mainLabel;
    this.subLabel = subLabel;
    this.successImage = successImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation keeps the root detached, and attaching is a separate step. A true attachToParent
    // with a null parent cannot add the view.
    View root = inflater.inflate(R.layout.fragment_wifi_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiStatusBinding bind(@NonNull View rootView) {
    int id;
    // Five lookups run in order, each setting id first. If loadingView is absent, control breaks
    // on the first step and the other four are never searched.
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

      id = R.id.successImage;
      // The last check: if successImage alone is absent, the four earlier views are discarded and
      // the error names successImage.
      ImageView successImage = ViewBindings.findChildViewById(rootView, id);
      if (successImage == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so the layout's root element must be one.
      return new FragmentWifiStatusBinding((RelativeLayout) rootView, loadingView,
          loadingViewBackground, mainLabel, subLabel, successImage);
    }
    // Looks up the resource name of the id that failed, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
