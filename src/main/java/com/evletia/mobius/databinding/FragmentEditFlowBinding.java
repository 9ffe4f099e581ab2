/*
 * Binds the fragment_edit_flow layout: a RelativeLayout root holding a FragmentContainerView, a
 * ScrollView, a header TextView, a LinearLayout and a VBlockScheduleView. inflate creates the tree
 * from the resource and passes it to bind. bind resolves the five views in a fixed order and
 * either builds the binding or throws, naming the first absent ID. The binding only exposes these
 * views as final fields; filling the list or hosting a fragment is done by its users.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.VBlockScheduleView;

public final class FragmentEditFlowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Being a FragmentContainerView, this field gives access to the host view only. Any fragment
   * shown inside it is not tracked by this class.
   */
  @NonNull
  public final FragmentContainerView blockInfoContainer;

  @NonNull
  public final ScrollView listContainer;

  @NonNull
  public final TextView listHeader;

  @NonNull
  public final LinearLayout listView;

  /**
   * This VBlockScheduleView comes from the flow.view package and is a different class from the
   * VBlockDoseScheduleView bound under the same scheduleView ID in the dose schedule binding. The
   * shared ID does not make the two interchangeable.
   */
  @NonNull
  public final VBlockScheduleView scheduleView;

  private FragmentEditFlowBinding(@NonNull RelativeLayout rootView,
      @NonNull FragmentContainerView blockInfoContainer, @NonNull ScrollView listContainer,
      @NonNull TextView listHeader, @NonNull LinearLayout listView,
      @NonNull VBlockScheduleView scheduleView) {
    this.rootView = rootView;
    this.blockInfoContainer = blockInfoContainer;
    this.listContainer = listContainer;
    this.listHeader = listHeader;
    this.listView = listView;
    this.scheduleView = scheduleView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditFlowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditFlowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edit_flow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditFlowBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by name.
    int id;
    // Lookups run block_info_container, list_container, list_header, list_view, then scheduleView.
    // If list_header is absent, for example, the exception names list_header, and list_view and
    // scheduleView are never checked.
    missingId: {
      id = R.id.block_info_container;
      FragmentContainerView blockInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (blockInfoContainer == null) {
        break missingId;
      }

      id = R.id.list_container;
      ScrollView listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.list_header;
      TextView listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      id = R.id.list_view;
      LinearLayout listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.scheduleView;
      VBlockScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      return new FragmentEditFlowBinding((RelativeLayout) rootView, blockInfoContainer,
          listContainer, listHeader, listView, scheduleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
