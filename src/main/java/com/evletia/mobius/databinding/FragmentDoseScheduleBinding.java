/*
 * Binds the fragment_dose_schedule layout, which mixes framework widgets with two custom view
 * classes, VBlockDoseScheduleView and UITableView. inflate builds the RelativeLayout tree from the
 * resource and passes it to bind. bind resolves nine views by ID in alphabetical order and throws
 * on the first that is absent. Otherwise it constructs an instance whose final fields hold every
 * view, and callers read those fields directly. The binding stores references only; all behaviour
 * of these views is set up by its users.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.power.views.VBlockDoseScheduleView;
import com.evletia.uitableview.UITableView;

public final class FragmentDoseScheduleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * addInfo and toolBar are RelativeLayout containers exposed as fields in their own right. The
   * root is kept private and is reached only through getRoot.
   */
  @NonNull
  public final RelativeLayout addInfo;

  /**
   * The five ImageButton fields are each bound by their own ID. This class attaches no click
   * handling, so what any of them does is decided by the code that uses the binding.
   */
  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageButton exitButton;

  @NonNull
  public final ImageButton newButton;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton prevButton;

  /**
   * findChildViewById is generic, so the type of the assignment target fixes the expected class.
   * If the view under this ID were of another class, bind would throw a ClassCastException at that
   * assignment, not the missing-view exception.
   */
  @NonNull
  public final VBlockDoseScheduleView scheduleView;

  @NonNull
  public final UITableView tableView;

  @NonNull
  public final RelativeLayout toolBar;

  /**
   * Nine views plus the root are required, in the same order that bind looks them up.
   */
  private FragmentDoseScheduleBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout addInfo, @NonNull ImageButton deleteButton,
      @NonNull ImageButton exitButton, @NonNull ImageButton newButton,
      @NonNull ImageButton nextButton, @NonNull ImageButton prevButton,
      @NonNull VBlockDoseScheduleView scheduleView, @NonNull UITableView tableView,
      @NonNull RelativeLayout toolBar) {
    this.rootView = rootView;
    this.addInfo = addInfo;
    this.deleteButton = deleteButton;
    this.exitButton = exitButton;
    this.newButton = newButton;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
    this.scheduleView = scheduleView;
    this.tableView = tableView;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDoseScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDoseScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dose_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDoseScheduleBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    // Example: in a layout lacking both prevButton and toolBar, the lookups stop at prevButton.
    // The exception names only prevButton, and the missing toolBar is reported only after
    // prevButton is present.
    missingId: {
      id = R.id.addInfo;
      RelativeLayout addInfo = ViewBindings.findChildViewById(rootView, id);
      if (addInfo == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.exitButton;
      ImageButton exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.newButton;
      ImageButton newButton = ViewBindings.findChildViewById(rootView, id);
      if (newButton == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.prevButton;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.scheduleView;
      VBlockDoseScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      id = R.id.tableView;
      UITableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      id = R.id.toolBar;
      RelativeLayout toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      return new FragmentDoseScheduleBinding((RelativeLayout) rootView, addInfo, deleteButton,
          exitButton, newButton, nextButton, prevButton, scheduleView, tableView, toolBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
