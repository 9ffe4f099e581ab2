/*
 * Gathers the views of the list_item_updating_device layout into one object of nineteen final
 * fields plus the root. The inflate overloads build the tree from the layout resource and pass its
 * root to bind. bind looks up each child id in a fixed order and throws at the first one absent,
 * so a caller either gets every view or none. Callers then drive the row through these fields,
 * such as the two progress bars, the status images and the several clickable text and image
 * buttons.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

public final class ListItemUpdatingDeviceBinding implements ViewBinding {
  /**
   * Root returned by getRoot. It is a RelativeLayout because bind casts the passed view to that
   * type.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every view field is final and assigned once in the private constructor, which only runs after
   * all lookups in bind have found a view, so none is null.
   */
  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView connectedBleImage;

  @NonNull
  public final ImageView connectedWifiImage;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final ImageView errorImage;

  /**
   * Declared as a TextView, as are retryButton and updateButton. The layout may use a TextView or
   * any subclass for these ids. Narrowing the field type without changing the layout makes bind
   * throw ClassCastException at the assignment.
   */
  @NonNull
  public final TextView fixSerialButton;

  /**
   * infoButton and pickUpdateButton are ImageButton, while openButton is a plain ImageView. Each
   * field's type must match or be a supertype of the view class the layout declares for that id.
   */
  @NonNull
  public final ImageButton infoButton;

  /**
   * loadingView and progressView are both ProgressBar under different ids. Swapping the ids in the
   * layout would not fail bind, but would silently exchange the two fields.
   */
  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final ImageView openButton;

  @NonNull
  public final ImageButton pickUpdateButton;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final TextView retryButton;

  @NonNull
  public final TextView subLabel;

  @NonNull
  public final ImageView successImage;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final ImageView unconnectedImage;

  @NonNull
  public final TextView updateButton;

  @NonNull
  public final TextView versionLabel;

  /**
   * Private, so an instance can only be obtained through bind or the inflate overloads that call
   * it.
   */
  private ListItemUpdatingDeviceBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull ImageView connectedBleImage, @NonNull ImageView connectedWifiImage,
      @NonNull TextView descriptionLabel, @NonNull ImageView errorImage,
      @NonNull TextView fixSerialButton, @NonNull ImageButton infoButton,
      @NonNull ProgressBar loadingView, @NonNull TextView mainLabel, @NonNull ImageView openButton,
      @NonNull ImageButton pickUpdateButton, @NonNull ProgressBar progressView,
      @NonNull TextView retryButton, @NonNull TextView subLabel, @NonNull ImageView successImage,
      @NonNull LinearLayout textContainer, @NonNull ImageView unconnectedImage,
      @NonNull TextView updateButton, @NonNull TextView versionLabel) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.connectedBleImage = connectedBleImage;
    this.connectedWifiImage = connectedWifiImage;
    this.descriptionLabel = descriptionLabel;
    this.errorImage = errorImage;
    this.fixSerialButton = fixSerialButton;
    this.infoButton = infoButton;
    this.loadingView = loadingView;
    this.mainLabel = mainLabel;
    this.openButton = openButton;
    this.pickUpdateButton = pickUpdateButton;
    this.progressView = progressView;
    this.retryButton = retryButton;
    this.subLabel = subLabel;
    this.successImage = successImage;
    this.textContainer = textContainer;
    this.unconnectedImage = unconnectedImage;
    this.updateButton = updateButton;
    this.versionLabel = versionLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemUpdatingDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemUpdatingDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument makes inflate return the layout's root rather than the parent, which bind
    // needs. The parent, when given, still supplies layout params.
    View root = inflater.inflate(R.layout.list_item_updating_device, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemUpdatingDeviceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view, leaving its id in id.
    int id;
    // Lookups run in field order. If both errorImage and subLabel are missing, the exception
    // reports errorImage, the earlier one.
    missingId: {
      id = R.id.arrow;
      // findChildViewById returns a generic view, and the assignment casts it. A view of the wrong
      // class throws ClassCastException here, before the null check.
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.connectedBleImage;
      ImageView connectedBleImage = ViewBindings.findChildViewById(rootView, id);
      if (connectedBleImage == null) {
        break missingId;
      }

      id = R.id.connectedWifiImage;
      ImageView connectedWifiImage = ViewBindings.findChildViewById(rootView, id);
      if (connectedWifiImage == null) {
        break missingId;
      }

      id = R.id.descriptionLabel;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      id = R.id.errorImage;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.fixSerialButton;
      TextView fixSerialButton = ViewBindings.findChildViewById(rootView, id);
      if (fixSerialButton == null) {
        break missingId;
      }

      id = R.id.infoButton;
      ImageButton infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.openButton;
      ImageView openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.pickUpdateButton;
      ImageButton pickUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (pickUpdateButton == null) {
        break missingId;
      }

      id = R.id.progressView;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      id = R.id.successImage;
      ImageView successImage = ViewBindings.findChildViewById(rootView, id);
      if (successImage == null) {
        break missingId;
      }

      // The id is text_container, not textContainer. A failure names
      // "com.evletia.mobius:id/text_container", which does not match the field name.
      id = R.id.text_container;
      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      id = R.id.unconnectedImage;
      ImageView unconnectedImage = ViewBindings.findChildViewById(rootView, id);
      if (unconnectedImage == null) {
        break missingId;
      }

      id = R.id.updateButton;
      TextView updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.versionLabel;
      TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
      if (versionLabel == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups returned a view. The root must itself be a
      // RelativeLayout for the cast to pass.
      return new ListItemUpdatingDeviceBinding((RelativeLayout) rootView, arrow, connectedBleImage,
          connectedWifiImage, descriptionLabel, errorImage, fixSerialButton, infoButton,
          loadingView, mainLabel, openButton, pickUpdateButton, progressView, retryButton, subLabel,
          successImage, textContainer, unconnectedImage, updateButton, versionLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name found for the id left by the last lookup, which is the
    // first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
