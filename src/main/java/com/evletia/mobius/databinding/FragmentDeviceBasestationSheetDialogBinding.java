/*
 * Binds the fragment_device_basestation_sheet_dialog layout, a LinearLayout with four buttons
 * named versa1 to versa4 and three separator views, to typed fields. inflate builds the tree
 * detached, optionally adds it to a parent, then calls bind. bind resolves all seven children in
 * order and throws on the first missing one. Every field is required and final, so a constructed
 * binding never holds a null view.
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

public final class FragmentDeviceBasestationSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View separator1;

  @NonNull
  public final View separator2;

  @NonNull
  public final View separator3;

  @NonNull
  public final Button versa1;

  @NonNull
  public final Button versa2;

  @NonNull
  public final Button versa3;

  @NonNull
  public final Button versa4;

  /**
   * Private, so the only way to build one is through bind after all seven lookups succeeded.
   */
  private FragmentDeviceBasestationSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull View separator1, @NonNull View separator2, @NonNull View separator3,
      @NonNull Button versa1, @NonNull Button versa2, @NonNull Button versa3,
      @NonNull Button versa4) {
    this.rootView = rootView;
    this.separator1 = separator1;
    this.separator2 = separator2;
    this.separator3 = separator3;
    this.versa1 = versa1;
    this.versa2 = versa2;
    this.versa3 = versa3;
    this.versa4 = versa4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceBasestationSheetDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceBasestationSheetDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root, which bind
    // expects; the parent argument only shapes its layout parameters.
    View root = inflater.inflate(R.layout.fragment_device_basestation_sheet_dialog, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceBasestationSheetDialogBinding bind(@NonNull View rootView) {
    int id;
    // Separators are checked before the buttons, so a layout missing both separator2 and versa1
    // reports separator2.
    missingId: {
      id = R.id.separator1;
      View separator1 = ViewBindings.findChildViewById(rootView, id);
      if (separator1 == null) {
        break missingId;
      }

      id = R.id.separator2;
      View separator2 = ViewBindings.findChildViewById(rootView, id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.separator3;
      View separator3 = ViewBindings.findChildViewById(rootView, id);
      if (separator3 == null) {
        break missingId;
      }

      id = R.id.versa1;
      Button versa1 = ViewBindings.findChildViewById(rootView, id);
      if (versa1 == null) {
        break missingId;
      }

      id = R.id.versa2;
      Button versa2 = ViewBindings.findChildViewById(rootView, id);
      if (versa2 == null) {
        break missingId;
      }

      id = R.id.versa3;
      Button versa3 = ViewBindings.findChildViewById(rootView, id);
      if (versa3 == null) {
        break missingId;
      }

      id = R.id.versa4;
      Button versa4 = ViewBindings.findChildViewById(rootView, id);
      if (versa4 == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, because getRoot is typed to
      // that class.
      return new FragmentDeviceBasestationSheetDialogBinding((LinearLayout) rootView, separator1,
          separator2, separator3, versa1, versa2, versa3, versa4);
    }
    // Reached only via a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
