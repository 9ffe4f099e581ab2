/*
 * Binds the fragment_tableview layout: a RelativeLayout root holding a ProgressBar, a SearchView
 * and a UITableView. Either inflate overload builds the tree and passes its root to bind. bind
 * looks up the three child views in order and throws a NullPointerException naming the first
 * absent one. The parent field needs no lookup because it is the root itself.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.uitableview.UITableView;

public final class FragmentTableviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as getRoot(), not a separate child view. bind fills it by casting rootView.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final UITableView tableView;

  private FragmentTableviewBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout parent, @NonNull ProgressBar progressBar,
      @NonNull SearchView searchView, @NonNull UITableView tableView) {
    this.rootView = rootView;
    this.parent = parent;
    this.progressBar = progressBar;
    this.searchView = searchView;
    this.tableView = tableView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTableviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTableviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies LayoutParams. This binding's parent field is unrelated to
    // it.
    View root = inflater.inflate(R.layout.fragment_tableview, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTableviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast runs before id is first assigned. If it fails, a ClassCastException escapes
      // directly and the missing-id path below is never reached.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.tableView;
      UITableView tableView = ViewBindings.findChildViewById(rootView, id);
      if (tableView == null) {
        break missingId;
      }

      // Both the private rootView and parent receive the same root object.
      return new FragmentTableviewBinding((RelativeLayout) rootView, parent, progressBar, searchView,
          tableView);
    }
    // Runs only after a break, when id holds the last id attempted. getResourceName formats it as
    // package:type/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
