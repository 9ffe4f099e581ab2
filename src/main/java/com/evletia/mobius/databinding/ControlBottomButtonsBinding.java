/*
 * Binds the control_bottom_buttons layout, whose root LinearLayout also serves as bottomContainer,
 * together with its resume and template buttons. inflate passes the inflated root to bind. bind
 * takes the root as bottomContainer without any lookup, then finds the two buttons by ID and
 * throws a NullPointerException naming the first missing one.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ControlBottomButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final Button resumeButton;

  @NonNull
  public final Button templateButton;

  private ControlBottomButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomContainer, @NonNull Button resumeButton,
      @NonNull Button templateButton) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.resumeButton = resumeButton;
    this.templateButton = templateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlBottomButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlBottomButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching is done next and needs a non-null parent.
    View root = inflater.inflate(R.layout.control_bottom_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlBottomButtonsBinding bind(@NonNull View rootView) {
    // The root view itself is the bottom container.
    LinearLayout bottomContainer = (LinearLayout) rootView;

    // The root is taken directly because the ID lookup below searches rootView's children, not
    // rootView itself. The cast above runs first, so a root that is not a LinearLayout throws
    // ClassCastException before any button is looked up.
    int id;
    missingId: {
      // The resource IDs use underscores (resume_button, template_button), while the fields use
      // camel case.
      id = R.id.resume_button;
      Button resumeButton = ViewBindings.findChildViewById(rootView, id);
      if (resumeButton == null) {
        break missingId;
      }

      id = R.id.template_button;
      Button templateButton = ViewBindings.findChildViewById(rootView, id);
      if (templateButton == null) {
        break missingId;
      }

      // rootView and bottomContainer are the same object, passed twice.
      return new ControlBottomButtonsBinding((LinearLayout) rootView, bottomContainer,
          resumeButton, templateButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
