/*
 * Binds the fragment_template_collection_edit_dialog layout: a LinearLayout root with a delete
 * Button and an edit Button. Either inflate overload builds the tree and hands its root to bind.
 * bind looks up both ids, throws a NullPointerException naming the first one missing, and
 * otherwise returns an instance whose two fields are non-null.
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

public final class FragmentTemplateCollectionEditDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final Button editButton;

  /**
   * Only bind calls this. The two parameters are both Buttons, so swapping them in the call would
   * compile but bind the wrong views.
   */
  private FragmentTemplateCollectionEditDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button deleteButton, @NonNull Button editButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTemplateCollectionEditDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTemplateCollectionEditDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, so inflate returns the layout root. The parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_template_collection_edit_dialog, parent, false);
    // attachToParent true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * deleteButton is checked first. If both buttons are absent, the message names deleteButton.
   */
  @NonNull
  public static FragmentTemplateCollectionEditDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.deleteButton;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      Button editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise.
      return new FragmentTemplateCollectionEditDialogBinding((LinearLayout) rootView, deleteButton,
          editButton);
    }
    // getResourceName turns the stored id into package:type/name text. It throws
    // Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
