/*
 * Gives typed access to the children of the dialog_serial_fixer_2 layout: two TextView labels, a
 * ProgressBar, a Button and an EditText under a RelativeLayout root. inflate creates the tree and
 * bind looks up each child by id. bind throws for the first child that is absent, and otherwise
 * builds the binding with final fields.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class DialogSerialFixer2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Button setButton;

  @NonNull
  public final EditText textField;

  @NonNull
  public final TextView titleLabel;

  private DialogSerialFixer2Binding(@NonNull RelativeLayout rootView,
      @NonNull TextView descriptionLabel, @NonNull ProgressBar loadingView,
      @NonNull Button setButton, @NonNull EditText textField, @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.descriptionLabel = descriptionLabel;
    this.loadingView = loadingView;
    this.setButton = setButton;
    this.textField = textField;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSerialFixer2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSerialFixer2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets a non-null parent provide layout params and leaves
    // attachment to addView, which fails on a null parent.
    View root = inflater.inflate(R.layout.dialog_serial_fixer_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSerialFixer2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // With both textField and titleLabel absent, textField is reported, because the checks
      // follow this alphabetical order.
      id = R.id.descriptionLabel;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.setButton;
      Button setButton = ViewBindings.findChildViewById(rootView, id);
      if (setButton == null) {
        break missingId;
      }

      id = R.id.textField;
      // findChildViewById is generic, so a view with this id whose class is not EditText throws
      // ClassCastException at this assignment instead of the missing-view error.
      EditText textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // The root is cast here, after all lookups, so a root that is not a RelativeLayout fails
      // only once all five children were found.
      return new DialogSerialFixer2Binding((RelativeLayout) rootView, descriptionLabel,
          loadingView, setButton, textField, titleLabel);
    }
    // Resources.getResourceName turns the numeric id into its package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
