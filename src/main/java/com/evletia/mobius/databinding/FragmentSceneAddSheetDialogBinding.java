/*
 * Binds the buttons and line views of the fragment_scene_add_sheet_dialog layout to final fields.
 * Both inflate overloads inflate the layout and pass its root to bind, and bind can also take a
 * tree inflated elsewhere. bind checks nine buttons and then eight line views, one id at a time.
 * It throws naming the first id that is absent, and otherwise builds the binding around the root
 * LinearLayout.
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

/**
 * The private constructor leaves bind as the only way to get an instance, so each of the seventeen
 * public fields refers to a view found under the root.
 */
public final class FragmentSceneAddSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from the id bottom_sheet_all_50; each bottomSheet field's name is the camel-case form of
   * its underscore id.
   */
  @NonNull
  public final Button bottomSheetAll50;

  @NonNull
  public final Button bottomSheetAllOff;

  @NonNull
  public final Button bottomSheetAllOn;

  @NonNull
  public final Button bottomSheetCloud;

  @NonNull
  public final Button bottomSheetColorCycle;

  @NonNull
  public final Button bottomSheetCustom;

  @NonNull
  public final Button bottomSheetDisco;

  @NonNull
  public final Button bottomSheetFeedMode;

  @NonNull
  public final Button bottomSheetThunder;

  /**
   * Declared as plain View, so any view class under the id line1 passes the lookup and only an
   * absent view makes it fail; the same holds for line2 to line8.
   */
  @NonNull
  public final View line1;

  @NonNull
  public final View line2;

  @NonNull
  public final View line3;

  @NonNull
  public final View line4;

  @NonNull
  public final View line5;

  @NonNull
  public final View line6;

  @NonNull
  public final View line7;

  @NonNull
  public final View line8;

  /**
   * Stores the references without checking them; bind has already rejected every missing view.
   */
  private FragmentSceneAddSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button bottomSheetAll50, @NonNull Button bottomSheetAllOff,
      @NonNull Button bottomSheetAllOn, @NonNull Button bottomSheetCloud,
      @NonNull Button bottomSheetColorCycle, @NonNull Button bottomSheetCustom,
      @NonNull Button bottomSheetDisco, @NonNull Button bottomSheetFeedMode,
      @NonNull Button bottomSheetThunder, @NonNull View line1, @NonNull View line2,
      @NonNull View line3, @NonNull View line4, @NonNull View line5, @NonNull View line6,
      @NonNull View line7, @NonNull View line8) {
    this.rootView = rootView;
    this.bottomSheetAll50 = bottomSheetAll50;
    this.bottomSheetAllOff = bottomSheetAllOff;
    this.bottomSheetAllOn = bottomSheetAllOn;
    this.bottomSheetCloud = bottomSheetCloud;
    this.bottomSheetColorCycle = bottomSheetColorCycle;
    this.bottomSheetCustom = bottomSheetCustom;
    this.bottomSheetDisco = bottomSheetDisco;
    this.bottomSheetFeedMode = bottomSheetFeedMode;
    this.bottomSheetThunder = bottomSheetThunder;
    this.line1 = line1;
    this.line2 = line2;
    this.line3 = line3;
    this.line4 = line4;
    this.line5 = line5;
    this.line6 = line6;
    this.line7 = line7;
    this.line8 = line8;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSceneAddSheetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no layout parameters for the root, so its layout_
    // attributes from the XML are dropped until a container gives it its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSceneAddSheetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so root is always the layout's LinearLayout and not the
    // parent; a true attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_scene_add_sheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView is expected to be the root of this layout: ids are searched among its descendants,
   * and it is cast to LinearLayout at the end.
   */
  @NonNull
  public static FragmentSceneAddSheetDialogBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.bottom_sheet_all_50;
      // The cast to Button happens at this assignment, so a view with this id but of another class
      // throws ClassCastException before the null check.
      Button bottomSheetAll50 = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetAll50 == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_all_off;
      Button bottomSheetAllOff = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetAllOff == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_all_on;
      Button bottomSheetAllOn = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetAllOn == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_cloud;
      Button bottomSheetCloud = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetCloud == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_color_cycle;
      Button bottomSheetColorCycle = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetColorCycle == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_custom;
      Button bottomSheetCustom = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetCustom == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_disco;
      Button bottomSheetDisco = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetDisco == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_feed_mode;
      Button bottomSheetFeedMode = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetFeedMode == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_thunder;
      Button bottomSheetThunder = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetThunder == null) {
        break missingId;
      }

      // The line lookups come after all button lookups, so a missing button is reported before any
      // missing line.
      id = R.id.line1;
      View line1 = ViewBindings.findChildViewById(rootView, id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.line2;
      View line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.line3;
      View line3 = ViewBindings.findChildViewById(rootView, id);
      if (line3 == null) {
        break missingId;
      }

      id = R.id.line4;
      View line4 = ViewBindings.findChildViewById(rootView, id);
      if (line4 == null) {
        break missingId;
      }

      id = R.id.line5;
      View line5 = ViewBindings.findChildViewById(rootView, id);
      if (line5 == null) {
        break missingId;
      }

      id = R.id.line6;
      View line6 = ViewBindings.findChildViewById(rootView, id);
      if (line6 == null) {
        break missingId;
      }

      id = R.id.line7;
      View line7 = ViewBindings.findChildViewById(rootView, id);
      if (line7 == null) {
        break missingId;
      }

      id = R.id.line8;
      View line8 = ViewBindings.findChildViewById(rootView, id);
      if (line8 == null) {
        break missingId;
      }

      // Runs only after all seventeen views were found; the LinearLayout cast is the last check
      // made.
      return new FragmentSceneAddSheetDialogBinding((LinearLayout) rootView, bottomSheetAll50,
          bottomSheetAllOff, bottomSheetAllOn, bottomSheetCloud, bottomSheetColorCycle,
          bottomSheetCustom, bottomSheetDisco, bottomSheetFeedMode, bottomSheetThunder, line1, line2,
          line3, line4, line5, line6, line7, line8);
    }
    // For example, an absent line8, with all other views found, gives com.evletia.mobius:id/line8
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
