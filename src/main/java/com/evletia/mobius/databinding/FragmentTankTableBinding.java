/*
 * Binds the fragment_tank_table layout. Its root is a NestedScrollView, unlike the RelativeLayout
 * roots of the neighbouring bindings. It holds labels, a CircularImageView, a Button and a
 * TankTableView. inflate builds the tree and passes its root to bind. bind looks up the five ids
 * in order and throws a NullPointerException naming the first one missing. All views are required,
 * so none of the fields is ever null.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.tankList.TankTableView;
import com.evletia.mobius.utilities.CircularImageView;

public final class FragmentTankTableBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView, so getRoot returns that type too, and bind's cast requires it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final CircularImageView profileImage;

  @NonNull
  public final Button switchAccountButton;

  /**
   * The id tableView here resolves to a TankTableView. Other layouts also use tableView for a
   * different class, so the cast depends on this layout's contents.
   */
  @NonNull
  public final TankTableView tableView;

  private FragmentTankTableBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView emailLabel, @NonNull TextView nameLabel,
      @NonNull CircularImageView profileImage, @NonNull Button switchAccountButton,
      @NonNull TankTableView tableView) {
    this.rootView = rootView;
    this.emailLabel = emailLabel;
    this.nameLabel = nameLabel;
    this.profileImage = profileImage;
    this.switchAccountButton = switchAccountButton;
    this.tableView = tableView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTankTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTankTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only provides LayoutParams for the scroll view root. Attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_tank_table, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run emailLabel, nameLabel, profileImage, switchAccountButton, then tableView. The
   * first absent one is the one named in the exception.
   */
  @NonNull
  public static FragmentTankTableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.emailLabel;
      TextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.nameLabel;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.profileImage;
      CircularImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.switchAccountButton;
      Button switchAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (switchAccountButton == null) {
        break missingId;
      }

      id = R.id.tableView;
      TankTableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView makes this cast throw ClassCastException instead of
      // the missing-view exception.
      return new FragmentTankTableBinding((NestedScrollView) rootView, emailLabel, nameLabel,
          profileImage, switchAccountButton, tableView);
    }
    // Reached only through a break, with id still holding the view that failed. getResourceName
    // renders it as package:type/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
