/*
 * Gives typed, ready-made references to the views of the fragment_routine layout, so callers need
 * no lookups of their own. Both inflate overloads build the view tree and hand its root to bind.
 * bind can also be called directly on a tree inflated elsewhere. It finds each required child by
 * id in a fixed order, throws at the first one that is absent, and otherwise passes all of them to
 * the private constructor. The result is immutable: every field is final and set once, and getRoot
 * returns the LinearLayout the lookups started from.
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
import com.evletia.mobius.power.views.HDoseScheduleView;

/**
 * Instances come only from bind, because the constructor is private, so every public field of a
 * returned binding refers to a view that was found under the root.
 */
public final class FragmentRoutineBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the return type from View to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView containerMainLabel;

  @NonNull
  public final TextView containerOptionalLabel;

  @NonNull
  public final ProgressBar containerProgressView;

  @NonNull
  public final RelativeLayout containerView;

  @NonNull
  public final TextView containerVolumeLabel;

  @NonNull
  public final TextView containerVolumeValueLabel;

  @NonNull
  public final LinearLayout controlStack;

  @NonNull
  public final TextView dailyVolumeLabel;

  @NonNull
  public final TextView dailyVolumeValueLabel;

  @NonNull
  public final TextView dispensedLabel;

  @NonNull
  public final TextView dispensedValueLabel;

  @NonNull
  public final ImageButton doseButton;

  @NonNull
  public final ImageButton forwardButton;

  /**
   * Found under the app's own R.id.icon.
   */
  @NonNull
  public final ImageView icon;

  /**
   * Found under the framework id android.R.id.icon, which is a different id from the one used for
   * icon, so the two fields can hold two different views of the layout.
   */
  @NonNull
  public final ImageView icon1;

  @NonNull
  public final TextView mainLabel;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton playLeftButton;

  @NonNull
  public final ImageButton playRightButton;

  @NonNull
  public final TextView remainingLabel;

  @NonNull
  public final TextView remainingValueLabel;

  @NonNull
  public final ImageButton reverseButton;

  @NonNull
  public final RelativeLayout scheduleContainerView;

  @NonNull
  public final TextView scheduleMainLabel;

  @NonNull
  public final ProgressBar scheduleProgressView;

  /**
   * Declared as the app's HDoseScheduleView, so the lookup in bind throws ClassCastException if
   * the view under the scheduleView id has another class.
   */
  @NonNull
  public final HDoseScheduleView scheduleView;

  @NonNull
  public final TextView serialLabel;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final TextView subLabel;

  @NonNull
  public final RelativeLayout templateButton;

  /**
   * Only stores the references and checks none of them; it depends on bind having rejected every
   * missing view first.
   */
  private FragmentRoutineBinding(@NonNull LinearLayout rootView,
      @NonNull TextView containerMainLabel, @NonNull TextView containerOptionalLabel,
      @NonNull ProgressBar containerProgressView, @NonNull RelativeLayout containerView,
      @NonNull TextView containerVolumeLabel, @NonNull TextView containerVolumeValueLabel,
      @NonNull LinearLayout controlStack, @NonNull TextView dailyVolumeLabel,
      @NonNull TextView dailyVolumeValueLabel, @NonNull TextView dispensedLabel,
      @NonNull TextView dispensedValueLabel, @NonNull ImageButton doseButton,
      @NonNull ImageButton forwardButton, @NonNull ImageView icon, @NonNull ImageView icon1,
      @NonNull TextView mainLabel, @NonNull ImageButton pauseButton,
      @NonNull ImageButton playLeftButton, @NonNull ImageButton playRightButton,
      @NonNull TextView remainingLabel, @NonNull TextView remainingValueLabel,
      @NonNull ImageButton reverseButton, @NonNull RelativeLayout scheduleContainerView,
      @NonNull TextView scheduleMainLabel, @NonNull ProgressBar scheduleProgressView,
      @NonNull HDoseScheduleView scheduleView, @NonNull TextView serialLabel,
      @NonNull ImageButton stopButton, @NonNull TextView subLabel,
      @NonNull RelativeLayout templateButton) {
    this.rootView = rootView;
    this.containerMainLabel = containerMainLabel;
    this.containerOptionalLabel = containerOptionalLabel;
    this.containerProgressView = containerProgressView;
    this.containerView = containerView;
    this.containerVolumeLabel = containerVolumeLabel;
    this.containerVolumeValueLabel = containerVolumeValueLabel;
    this.controlStack = controlStack;
    this.dailyVolumeLabel = dailyVolumeLabel;
    this.dailyVolumeValueLabel = dailyVolumeValueLabel;
    this.dispensedLabel = dispensedLabel;
    this.dispensedValueLabel = dispensedValueLabel;
    this.doseButton = doseButton;
    this.forwardButton = forwardButton;
    this.icon = icon;
    this.icon1 = icon1;
    this.mainLabel = mainLabel;
    this.pauseButton = pauseButton;
    this.playLeftButton = playLeftButton;
    this.playRightButton = playRightButton;
    this.remainingLabel = remainingLabel;
    this.remainingValueLabel = remainingValueLabel;
    this.reverseButton = reverseButton;
    this.scheduleContainerView = scheduleContainerView;
    this.scheduleMainLabel = scheduleMainLabel;
    this.scheduleProgressView = scheduleProgressView;
    this.scheduleView = scheduleView;
    this.serialLabel = serialLabel;
    this.stopButton = stopButton;
    this.subLabel = subLabel;
    this.templateButton = templateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With a null parent, LayoutInflater creates no
   * layout parameters for the root, so the root's layout_ attributes from the XML are dropped and
   * the caller's container decides its size when it is added.
   */
  @NonNull
  public static FragmentRoutineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Gives parent to the inflater only so the root gets layout parameters built from it, and always
   * passes false for attaching there. Attaching is done by addView instead, because an inflater
   * asked to attach returns the parent, while bind needs the layout's own root.
   */
  @NonNull
  public static FragmentRoutineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_routine, parent, false);
    // A true attachToParent requires a non-null parent; otherwise addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after attaching, so if bind throws, the root has already been added to parent and stays
    // there.
    return bind(root);
  }

  /**
   * rootView is expected to be the root of fragment_routine: the children are searched beneath it,
   * not including rootView itself, and it is finally cast to LinearLayout.
   */
  @NonNull
  public static FragmentRoutineBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // The lookups follow the field order, so when several views are absent only the first of them
    // in this order is reported.
    missingId: {
      id = R.id.containerMainLabel;
      // The found view is cast to the declared type at this assignment, so a view with the right
      // id but another class throws ClassCastException here instead of reaching the null check.
      TextView containerMainLabel = ViewBindings.findChildViewById(rootView, id);
      if (containerMainLabel == null) {
        break missingId;
      }

      id = R.id.containerOptionalLabel;
      TextView containerOptionalLabel = ViewBindings.findChildViewById(rootView, id);
      if (containerOptionalLabel == null) {
        break missingId;
      }

      id = R.id.containerProgressView;
      ProgressBar containerProgressView = ViewBindings.findChildViewById(rootView, id);
      if (containerProgressView == null) {
        break missingId;
      }

      id = R.id.containerView;
      RelativeLayout containerView = ViewBindings.findChildViewById(rootView, id);
      if (containerView == null) {
        break missingId;
      }

      id = R.id.containerVolumeLabel;
      TextView containerVolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (containerVolumeLabel == null) {
        break missingId;
      }

      id = R.id.containerVolumeValueLabel;
      TextView containerVolumeValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (containerVolumeValueLabel == null) {
        break missingId;
      }

      id = R.id.controlStack;
      LinearLayout controlStack = ViewBindings.findChildViewById(rootView, id);
      if (controlStack == null) {
        break missingId;
      }

      id = R.id.dailyVolumeLabel;
      TextView dailyVolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (dailyVolumeLabel == null) {
        break missingId;
      }

      id = R.id.dailyVolumeValueLabel;
      TextView dailyVolumeValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (dailyVolumeValueLabel == null) {
        break missingId;
      }

      id = R.id.dispensedLabel;
      TextView dispensedLabel = ViewBindings.findChildViewById(rootView, id);
      if (dispensedLabel == null) {
        break missingId;
      }

      id = R.id.dispensedValueLabel;
      TextView dispensedValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (dispensedValueLabel == null) {
        break missingId;
      }

      id = R.id.doseButton;
      ImageButton doseButton = ViewBindings.findChildViewById(rootView, id);
      if (doseButton == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      ImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // This id belongs to the android package, unlike the app ids around it; if this view is
      // absent, the resource name in the message starts with android:, as in android:id/icon.
      id = android.R.id.icon;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.mainLabel;
      TextView mainLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainLabel == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      ImageButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.playLeftButton;
      ImageButton playLeftButton = ViewBindings.findChildViewById(rootView, id);
      if (playLeftButton == null) {
        break missingId;
      }

      id = R.id.playRightButton;
      ImageButton playRightButton = ViewBindings.findChildViewById(rootView, id);
      if (playRightButton == null) {
        break missingId;
      }

      id = R.id.remainingLabel;
      TextView remainingLabel = ViewBindings.findChildViewById(rootView, id);
      if (remainingLabel == null) {
        break missingId;
      }

      id = R.id.remainingValueLabel;
      TextView remainingValueLabel = ViewBindings.findChildViewById(rootView, id);
      if (remainingValueLabel == null) {
        break missingId;
      }

      id = R.id.reverseButton;
      ImageButton reverseButton = ViewBindings.findChildViewById(rootView, id);
      if (reverseButton == null) {
        break missingId;
      }

      id = R.id.scheduleContainerView;
      RelativeLayout scheduleContainerView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleContainerView == null) {
        break missingId;
      }

      id = R.id.scheduleMainLabel;
      TextView scheduleMainLabel = ViewBindings.findChildViewById(rootView, id);
      if (scheduleMainLabel == null) {
        break missingId;
      }

      id = R.id.scheduleProgressView;
      ProgressBar scheduleProgressView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleProgressView == null) {
        break missingId;
      }

      id = R.id.scheduleView;
      HDoseScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      id = R.id.serialLabel;
      TextView serialLabel = ViewBindings.findChildViewById(rootView, id);
      if (serialLabel == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.subLabel;
      TextView subLabel = ViewBindings.findChildViewById(rootView, id);
      if (subLabel == null) {
        break missingId;
      }

      id = R.id.templateButton;
      RelativeLayout templateButton = ViewBindings.findChildViewById(rootView, id);
      if (templateButton == null) {
        break missingId;
      }

      // Reached only when all thirty lookups succeed. The cast of rootView comes last, so a root
      // that is not a LinearLayout throws ClassCastException even though every child was found.
      return new FragmentRoutineBinding((LinearLayout) rootView, containerMainLabel,
          containerOptionalLabel, containerProgressView, containerView, containerVolumeLabel,
          containerVolumeValueLabel, controlStack, dailyVolumeLabel, dailyVolumeValueLabel,
          dispensedLabel, dispensedValueLabel, doseButton, forwardButton, icon, icon1, mainLabel,
          pauseButton, playLeftButton, playRightButton, remainingLabel, remainingValueLabel,
          reverseButton, scheduleContainerView, scheduleMainLabel, scheduleProgressView,
          scheduleView, serialLabel, stopButton, subLabel, templateButton);
    }
    // Turns the numeric id kept from the failed lookup into its full name of the form
    // package:type/entry; for example, a missing dose button gives
    // com.evletia.mobius:id/doseButton.
    String missingId = rootView.getResources().getResourceName(id);
    // The error is a NullPointerException carrying that name, so a caller that wants to handle a
    // missing view must catch this exception class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
