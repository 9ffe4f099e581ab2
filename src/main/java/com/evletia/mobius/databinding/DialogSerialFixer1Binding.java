/*
 * Gives typed access to five children of the dialog_serial_fixer_1 layout under its RelativeLayout
 * root: a LinearLayout, an ImageView, two Buttons and a TextView. The inflate overloads build the
 * tree and delegate to bind. bind fetches each child by id and builds the binding only once every
 * one is found. All fields are final, so a binding keeps pointing at the views of the tree it was
 * made from.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class DialogSerialFixer1Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final Button identifyButton;

  @NonNull
  public final Button manualButton;

  @NonNull
  public final TextView modelLabel;

  private DialogSerialFixer1Binding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout container, @NonNull ImageView deviceImageView,
      @NonNull Button identifyButton, @NonNull Button manualButton, @NonNull TextView modelLabel) {
    this.rootView = rootView;
    this.container = container;
    this.deviceImageView = deviceImageView;
    this.identifyButton = identifyButton;
    this.manualButton = manualButton;
    this.modelLabel = modelLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSerialFixer1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSerialFixer1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false leaves attachment to the addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_serial_fixer_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSerialFixer1Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in alphabetical id order, so with both manualButton and modelLabel missing,
      // the exception names manualButton.
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.identifyButton;
      Button identifyButton = ViewBindings.findChildViewById(rootView, id);
      if (identifyButton == null) {
        break missingId;
      }

      id = R.id.manualButton;
      Button manualButton = ViewBindings.findChildViewById(rootView, id);
      if (manualButton == null) {
        break missingId;
      }

      id = R.id.modelLabel;
      TextView modelLabel = ViewBindings.findChildViewById(rootView, id);
      if (modelLabel == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of another type throws
      // ClassCastException only when all five children exist.
      return new DialogSerialFixer1Binding((RelativeLayout) rootView, container, deviceImageView,
          identifyButton, manualButton, modelLabel);
    }
    // getResourceName gives the package:type/entry name of the first missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
