/*
 * Binds the activity_privacy layout's root RelativeLayout, a WebView, a LinearLayout and two
 * buttons. Either inflate overload inflates the layout and passes the root to bind. bind looks up
 * four required children in order and throws a NullPointerException naming the first missing one;
 * otherwise every public field is non-null.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ActivityPrivacyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button acceptButton;

  /**
   * Looked up under the resource ID button_container, so the field name differs from the ID by
   * dropping the underscore.
   */
  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final WebView webview;

  private ActivityPrivacyBinding(@NonNull RelativeLayout rootView, @NonNull Button acceptButton,
      @NonNull LinearLayout buttonContainer, @NonNull Button logoutButton,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.buttonContainer = buttonContainer;
    this.logoutButton = logoutButton;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; it is attached below only on request, and then it
    // must be non-null.
    View root = inflater.inflate(R.layout.activity_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups run acceptButton, button_container, logoutButton, then webview. If both
      // logoutButton and webview are missing, only logoutButton is reported.
      id = R.id.acceptButton;
      Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ActivityPrivacyBinding((RelativeLayout) rootView, acceptButton, buttonContainer,
          logoutButton, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
