/*
 * Holds direct references to the views of the list_item_template2 layout so callers can reach them
 * without repeated lookups. Either inflate overload turns the layout resource into a view tree and
 * hands its root to bind. bind resolves nine child ids, stops with an exception at the first one
 * that is absent, and otherwise builds an instance whose fields never change. getRoot returns that
 * root, a RelativeLayout, for callers to place or attach.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemTemplate2Binding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the passed view to RelativeLayout, so a layout whose root
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every public view field is final and set once by the private constructor. Only bind calls that
   * constructor, and only after all nine lookups succeed, so no field is null on a returned
   * instance.
   */
  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final CardView container;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final ImageView groupImage;

  @NonNull
  public final TextView groupLabel;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final View selectedView;

  @NonNull
  public final ImageView templateImage;

  @NonNull
  public final CardView templateImageContainer;

  private ListItemTemplate2Binding(@NonNull RelativeLayout rootView, @NonNull ImageView checkmark,
      @NonNull CardView container, @NonNull TextView descriptionLabel,
      @NonNull ImageView groupImage, @NonNull TextView groupLabel, @NonNull TextView nameLabel,
      @NonNull View selectedView, @NonNull ImageView templateImage,
      @NonNull CardView templateImageContainer) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.container = container;
    this.descriptionLabel = descriptionLabel;
    this.groupImage = groupImage;
    this.groupLabel = groupLabel;
    this.nameLabel = nameLabel;
    this.selectedView = selectedView;
    this.templateImage = templateImage;
    this.templateImageContainer = templateImageContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemTemplate2Binding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemTemplate2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and gives the parent only so layout params can be built. Attaching,
    // if asked, is done by addView, so bind still receives the layout's own root. A true third
    // argument would instead return the parent.
    View root = inflater.inflate(R.layout.list_item_template2, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemTemplate2Binding bind(@NonNull View rootView) {
    // Stops at the first missing view, leaving its id in id.
    int id;
    // Lookups run in field order, which is alphabetical. If both groupLabel and templateImage are
    // missing, the exception names groupLabel only.
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = ViewBindings.findChildViewById(rootView, id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.container;
      CardView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.descriptionLabel;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.groupImage;
      ImageView groupImage = ViewBindings.findChildViewById(rootView, id);
      if (groupImage == null) {
        break missingId;
      }

      id = R.id.groupLabel;
      TextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      id = R.id.nameLabel;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.selectedView;
      View selectedView = ViewBindings.findChildViewById(rootView, id);
      if (selectedView == null) {
        break missingId;
      }

      id = R.id.templateImage;
      ImageView templateImage = ViewBindings.findChildViewById(rootView, id);
      if (templateImage == null) {
        break missingId;
      }

      id = R.id.templateImageContainer;
      CardView templateImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (templateImageContainer == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast needs the root itself to be a
      // RelativeLayout.
      return new ListItemTemplate2Binding((RelativeLayout) rootView, checkmark, container,
          descriptionLabel, groupImage, groupLabel, nameLabel, selectedView, templateImage,
          templateImageContainer);
    }
    // Yields the full resource name, such as "com.evletia.mobius:id/checkmark" when
    // checkmark is missing, so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps a null view from reaching callers through a field typed as non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
