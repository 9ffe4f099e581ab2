/*
 * Binds the fragment_device_collection layout, a RelativeLayout containing four radio buttons, a
 * RadioGroup and a RecyclerView, to typed fields. inflate creates the tree and hands the root to
 * bind. bind finds each child by id, throws on the first one absent and otherwise wraps them all
 * in a holder whose fields never change.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class FragmentDeviceCollectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton allButton;

  @NonNull
  public final RadioGroup buttonContainer;

  @NonNull
  public final RadioButton flowButton;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final RadioButton lightButton;

  @NonNull
  public final RadioButton powerButton;

  private FragmentDeviceCollectionBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton allButton, @NonNull RadioGroup buttonContainer,
      @NonNull RadioButton flowButton, @NonNull RecyclerView grid,
      @NonNull RadioButton lightButton, @NonNull RadioButton powerButton) {
    this.rootView = rootView;
    this.allButton = allButton;
    this.buttonContainer = buttonContainer;
    this.flowButton = flowButton;
    this.grid = grid;
    this.lightButton = lightButton;
    this.powerButton = powerButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root for bind, not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_device_collection, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceCollectionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow field-name order, allButton through powerButton; the first null result jumps
    // past the return with id naming that view.
    missingId: {
      id = R.id.allButton;
      RadioButton allButton = ViewBindings.findChildViewById(rootView, id);
      if (allButton == null) {
        break missingId;
      }

      id = R.id.buttonContainer;
      RadioGroup buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.flowButton;
      RadioButton flowButton = ViewBindings.findChildViewById(rootView, id);
      if (flowButton == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.lightButton;
      RadioButton lightButton = ViewBindings.findChildViewById(rootView, id);
      if (lightButton == null) {
        break missingId;
      }

      id = R.id.powerButton;
      RadioButton powerButton = ViewBindings.findChildViewById(rootView, id);
      if (powerButton == null) {
        break missingId;
      }

      // The cast runs only after all six children were found, so a wrong root type surfaces as
      // ClassCastException, not as a missing-view error.
      return new FragmentDeviceCollectionBinding((RelativeLayout) rootView, allButton,
          buttonContainer, flowButton, grid, lightButton, powerButton);
    }
    // Converts the id to its full resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
