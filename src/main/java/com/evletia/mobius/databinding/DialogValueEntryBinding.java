/*
 * Holds typed references to the views of the dialog_value_entry layout: an EditText, an
 * ImageButton, a nested RelativeLayout and several TextViews under a RelativeLayout root. An
 * instance comes either from inflate, which builds the layout and then hands its root to bind, or
 * from bind called on a root that is already inflated. bind looks up every required child by id
 * and either returns a binding with all fields filled or throws, so a returned instance never
 * holds a null view.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class DialogValueEntryBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose return type narrows ViewBinding's View to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout entryContainer;

  @NonNull
  public final TextView errorLabel;

  @NonNull
  public final EditText field;

  @NonNull
  public final TextView infoLabel;

  @NonNull
  public final TextView invisibleTextView;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final ImageButton setButton;

  @NonNull
  public final TextView subLabel;

  @NonNull
  public final TextView unitLabel;

  private DialogValueEntryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout entryContainer, @NonNull TextView errorLabel,
      @NonNull EditText field, @NonNull TextView infoLabel, @NonNull TextView invisibleTextView,
      @NonNull TextView mainLabel, @NonNull ImageButton setButton, @NonNull TextView subLabel,
      @NonNull TextView unitLabel) {
    this.rootView = rootView;
    this.entryContainer = entryContainer;
    this.errorLabel = errorLabel;
    this.field = field;
    this.infoLabel = infoLabel;
    this.invisibleTextView = invisibleTextView;
    this.mainLabel = mainLabel;
    this.setButton = setButton;
    this.subLabel = subLabel;
    this.unitLabel = unitLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogValueEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the layout is inflated without a container to supply
    // layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogValueEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a non-null parent only supplies layout params; the
    // addView below does the attaching, and only when attachToParent is set.
    View root = inflater.inflate(R.layout.dialog_value_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogValueEntryBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break out of the labelled block it still holds the
    // id of the view that was not found.
    int id;
    missingId: {
      id = R.id.entryContainer;
      // findChildViewById searches the views below rootView, not rootView itself; a null result
      // means the layout has no such child, and later lookups are skipped.
      RelativeLayout entryContainer = ViewBindings.findChildViewById(rootView, id);
      if (entryContainer == null) {
        break missingId;
      }

      id = R.id.errorLabel;
      TextView errorLabel = ViewBindings.findChildViewById(rootView, id);
      if (errorLabel == null) {
        break missingId;
      }

      id = R.id.field;
      EditText field = ViewBindings.findChildViewById(rootView, id);
      if (field == null) {
        break missingId;
      }

      id = R.id.infoLabel;
      TextView infoLabel = ViewBindings.findChildViewById(rootView, id);
      if (infoLabel == null) {
        break missingId;
      }

      id = R.id.invisibleTextView;
      TextView invisibleTextView = ViewBindings.findChildViewById(rootView, id);
      if (invisibleTextView == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.set_button;
      ImageButton setButton = ViewBindings.findChildViewById(rootView, id);
      if (setButton == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      id = R.id.unitLabel;
      TextView unitLabel = ViewBindings.findChildViewById(rootView, id);
      if (unitLabel == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a RelativeLayout; any other root type fails here
      // with a ClassCastException rather than a missing-view error.
      return new DialogValueEntryBinding((RelativeLayout) rootView, entryContainer, errorLabel,
          field, infoLabel, invisibleTextView, mainLabel, setButton, subLabel, unitLabel);
    }
    // Example: if entryContainer and errorLabel are found but field is not, id still equals
    // R.id.field, so the message ends with a resource name of the form package:id/field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
