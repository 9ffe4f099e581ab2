/*
 * Wraps the template info sheet layout, whose root is a LinearLayout, and holds typed references
 * to its four buttons. There are two ways to get an instance. The inflate methods build the view
 * tree from the layout resource, or bind takes a tree that is already inflated. Both paths end in
 * bind, which looks up every required child before calling the private constructor. Because of
 * that, an instance never holds a partial set of views.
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

public final class FragmentTemplateInfoSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button intensity20;

  @NonNull
  public final Button intensity40;

  @NonNull
  public final Button intensity60;

  @NonNull
  public final Button intensity80;

  private FragmentTemplateInfoSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button intensity20, @NonNull Button intensity40, @NonNull Button intensity60,
      @NonNull Button intensity80) {
    this.rootView = rootView;
    this.intensity20 = intensity20;
    this.intensity40 = intensity40;
    this.intensity60 = intensity60;
    this.intensity80 = intensity80;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTemplateInfoSheetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTemplateInfoSheetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from that container, and
    // false keeps the root detached. Attaching happens afterwards only when attachToParent is
    // true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_template_info_sheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTemplateInfoSheetDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so after a break, id holds the first view that was
    // not found. For example, if intensity_20 and intensity_40 exist but intensity_60 does not,
    // control leaves with id set to intensity_60 and intensity_80 is never looked up.
    missingId: {
      id = R.id.intensity_20;
      Button intensity20 = ViewBindings.findChildViewById(rootView, id);
      if (intensity20 == null) {
        break missingId;
      }

      id = R.id.intensity_40;
      Button intensity40 = ViewBindings.findChildViewById(rootView, id);
      if (intensity40 == null) {
        break missingId;
      }

      id = R.id.intensity_60;
      Button intensity60 = ViewBindings.findChildViewById(rootView, id);
      if (intensity60 == null) {
        break missingId;
      }

      id = R.id.intensity_80;
      Button intensity80 = ViewBindings.findChildViewById(rootView, id);
      if (intensity80 == null) {
        break missingId;
      }

      // This is reached only when all four lookups succeeded. The cast assumes the root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new FragmentTemplateInfoSheetDialogBinding((LinearLayout) rootView, intensity20,
          intensity40, intensity60, intensity80);
    }
    // Converts the failing id into its resource name, so the exception names the view instead of a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
