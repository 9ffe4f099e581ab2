/*
 * Gives typed access to the views of the dialog_scene_sheet layout, so callers use fields instead
 * of repeated id lookups. Both inflate overloads build the view tree and pass it to bind. bind can
 * also wrap a tree inflated elsewhere. It resolves each required child and builds the binding only
 * when every one is present. All fields are final and are set once in the private constructor.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.SceneCollectionView;

public final class DialogSceneSheetBinding implements ViewBinding {
  /**
   * Holds the same object as dialogContainer, because bind passes the root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout dialogContainer;

  @NonNull
  public final Button editButton;

  @NonNull
  public final RelativeLayout entryContainer;

  @NonNull
  public final SceneCollectionView sceneView;

  @NonNull
  public final TextView title;

  private DialogSceneSheetBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout dialogContainer, @NonNull Button editButton,
      @NonNull RelativeLayout entryContainer, @NonNull SceneCollectionView sceneView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.dialogContainer = dialogContainer;
    this.editButton = editButton;
    this.entryContainer = entryContainer;
    this.sceneView = sceneView;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSceneSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSceneSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false still lets a non-null parent supply layout params. The addView
    // below is the only attach step, so attachToParent true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.dialog_scene_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSceneSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The root doubles as dialogContainer instead of being looked up, so a root that is not a
      // RelativeLayout throws ClassCastException here, before any child is checked.
      RelativeLayout dialogContainer = (RelativeLayout) rootView;

      // Children are checked in this fixed order, so if both sceneView and title are missing, only
      // sceneView is named in the exception.
      id = R.id.editButton;
      Button editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.entryContainer;
      RelativeLayout entryContainer = ViewBindings.findChildViewById(rootView, id);
      if (entryContainer == null) {
        break missingId;
      }

      id = R.id.sceneView;
      SceneCollectionView sceneView = ViewBindings.findChildViewById(rootView, id);
      if (sceneView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogSceneSheetBinding((RelativeLayout) rootView, dialogContainer, editButton,
          entryContainer, sceneView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
