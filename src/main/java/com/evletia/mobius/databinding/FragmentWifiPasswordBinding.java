/*
 * Binds the Wi-Fi password layout, a RelativeLayout root holding a heading label, a password
 * container, the password EditText and its label. Callers either inflate the layout or bind an
 * existing tree. Both routes go through bind, which finds all four children before constructing
 * the object. Every field is final and non-null once construction succeeds.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentWifiPasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mainLabel;

  /**
   * Is itself a RelativeLayout, bound like any other child. Its own children, such as the field or
   * label, are still found through the root.
   */
  @NonNull
  public final RelativeLayout passwordContainer;

  @NonNull
  public final EditText passwordField;

  @NonNull
  public final TextView passwordLabel;

  private FragmentWifiPasswordBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView mainLabel, @NonNull RelativeLayout passwordContainer,
      @NonNull EditText passwordField, @NonNull TextView passwordLabel) {
    this.rootView = rootView;
    this.mainLabel = mainLabel;
    this.passwordContainer = passwordContainer;
    this.passwordField = passwordField;
    this.passwordLabel = passwordLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, and attachToParent decides whether it is then added to
    // parent.
    View root = inflater.inflate(R.layout.fragment_wifi_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiPasswordBinding bind(@NonNull View rootView) {
    int id;
    // The search reaches descendants of the root's children, not only direct children, so a view
    // nested inside passwordContainer still resolves. The type on the left is where the cast
    // happens: a view with a matching id but another class throws ClassCastException.
    missingId: {
      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.passwordContainer;
      RelativeLayout passwordContainer = ViewBindings.findChildViewById(rootView, id);
      if (passwordContainer == null) {
        break missingId;
      }

      id = R.id.passwordField;
      EditText passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.passwordLabel;
      TextView passwordLabel = ViewBindings.findChildViewById(rootView, id);
      if (passwordLabel == null) {
        break missingId;
      }

      // This is reached only after every lookup succeeds.
      return new FragmentWifiPasswordBinding((RelativeLayout) rootView, mainLabel,
          passwordContainer, passwordField, passwordLabel);
    }
    // Reports the resource name of the first id not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
