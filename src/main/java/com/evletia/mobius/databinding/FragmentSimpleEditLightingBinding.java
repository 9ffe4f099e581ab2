/*
 * Holds typed references to the views of the fragment_simple_edit_lighting layout so callers reach
 * them without repeated lookups. Both inflate overloads build the view tree and pass its root to
 * bind. bind looks up every id under that root, throws on the first required view that is absent,
 * and otherwise calls the private constructor. Fields marked @Nullable are looked up but never
 * checked, so they hold null whenever the inflated layout lacks that id. Every other field is
 * non-null once bind returns, and all references are final from construction on.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointEditView;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointScheduleView;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointSlidersView;
import com.evletia.mobius.lighting.views.bPointScheduleView.PowerLevel.PowerLevel;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.CircleSlider;

public final class FragmentSimpleEditLightingBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same object handed to bind, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton addButton;

  /**
   * Optional: bind stores the lookup result without a null check, so this is null when the
   * inflated layout has no buttonContainer id. Test it before use.
   */
  @Nullable
  public final RelativeLayout buttonContainer;

  @NonNull
  public final View circleFrame;

  @NonNull
  public final Button demoButton;

  @NonNull
  public final ImageButton editButton;

  @NonNull
  public final BPointEditView editView;

  /**
   * Optional like buttonContainer, so it is null when the layout lacks extraLarge.
   */
  @Nullable
  public final View extraLarge;

  @NonNull
  public final RelativeLayout graph;

  /**
   * Optional, so it is null when the layout lacks graphContainer.
   */
  @Nullable
  public final LinearLayout graphContainer;

  /**
   * Optional, so it is null when the layout lacks intensityContainer.
   */
  @Nullable
  public final LinearLayout intensityContainer;

  @NonNull
  public final TextView intensityLabel;

  @NonNull
  public final TextView kelvinLabel;

  @NonNull
  public final CircleSlider kelvinView;

  @NonNull
  public final ImageButton leftBarButton;

  /**
   * Optional, unlike leftBarButton, which bind requires. Null when the layout lacks leftButton.
   */
  @Nullable
  public final ImageButton leftButton;

  @NonNull
  public final Button percentButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final View playLine;

  @NonNull
  public final PowerLevel powerView;

  @NonNull
  public final ImageButton presetButton;

  @NonNull
  public final ImageButton removeButton;

  @NonNull
  public final ImageButton rightBarButton;

  /**
   * Optional, unlike rightBarButton, which bind requires. Null when the layout lacks rightButton.
   */
  @Nullable
  public final ImageButton rightButton;

  @NonNull
  public final BPointScheduleView scheduleView;

  /**
   * Optional. It is found through the id selected_time_container, which is spelled differently
   * from this field.
   */
  @Nullable
  public final RelativeLayout selectedTimeContainer;

  /**
   * Optional, so it is null when the layout lacks selectedTimeLabel.
   */
  @Nullable
  public final TextView selectedTimeLabel;

  /**
   * Optional, so it is null when the layout lacks selectedTimeSubLabel.
   */
  @Nullable
  public final TextView selectedTimeSubLabel;

  @NonNull
  public final BPointSlidersView slidersView;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final ImageButton trashButton;

  @NonNull
  public final ImageButton undoButton;

  private FragmentSimpleEditLightingBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton addButton, @Nullable RelativeLayout buttonContainer,
      @NonNull View circleFrame, @NonNull Button demoButton, @NonNull ImageButton editButton,
      @NonNull BPointEditView editView, @Nullable View extraLarge, @NonNull RelativeLayout graph,
      @Nullable LinearLayout graphContainer, @Nullable LinearLayout intensityContainer,
      @NonNull TextView intensityLabel, @NonNull TextView kelvinLabel,
      @NonNull CircleSlider kelvinView, @NonNull ImageButton leftBarButton,
      @Nullable ImageButton leftButton, @NonNull Button percentButton,
      @NonNull ImageButton playButton, @NonNull View playLine, @NonNull PowerLevel powerView,
      @NonNull ImageButton presetButton, @NonNull ImageButton removeButton,
      @NonNull ImageButton rightBarButton, @Nullable ImageButton rightButton,
      @NonNull BPointScheduleView scheduleView, @Nullable RelativeLayout selectedTimeContainer,
      @Nullable TextView selectedTimeLabel, @Nullable TextView selectedTimeSubLabel,
      @NonNull BPointSlidersView slidersView, @NonNull ImageButton stopButton,
      @NonNull ImageButton trashButton, @NonNull ImageButton undoButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.buttonContainer = buttonContainer;
    this.circleFrame = circleFrame;
    this.demoButton = demoButton;
    this.editButton = editButton;
    this.editView = editView;
    this.extraLarge = extraLarge;
    this.graph = graph;
    this.graphContainer = graphContainer;
    this.intensityContainer = intensityContainer;
    this.intensityLabel = intensityLabel;
    this.kelvinLabel = kelvinLabel;
    this.kelvinView = kelvinView;
    this.leftBarButton = leftBarButton;
    this.leftButton = leftButton;
    this.percentButton = percentButton;
    this.playButton = playButton;
    this.playLine = playLine;
    this.powerView = powerView;
    this.presetButton = presetButton;
    this.removeButton = removeButton;
    this.rightBarButton = rightBarButton;
    this.rightButton = rightButton;
    this.scheduleView = scheduleView;
    this.selectedTimeContainer = selectedTimeContainer;
    this.selectedTimeLabel = selectedTimeLabel;
    this.selectedTimeSubLabel = selectedTimeSubLabel;
    this.slidersView = slidersView;
    this.stopButton = stopButton;
    this.trashButton = trashButton;
    this.undoButton = undoButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so LayoutInflater ignores the root element's parent-dependent layout
   * attributes and attaches nothing.
   */
  @NonNull
  public static FragmentSimpleEditLightingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to LayoutInflater only so it can build LayoutParams for the root.
   */
  @NonNull
  public static FragmentSimpleEditLightingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here. With true, inflate would return the parent rather than
    // the layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.fragment_simple_edit_lighting, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every view by id under rootView. Before each lookup the id is stored in id, so when a
   * required view is missing, the break leaves id naming exactly that view. Checks run in field
   * order, so only the first absent required view is reported. For example, if every view up to
   * playButton exists but playButton does not, the exception message ends in
   * com.evletia.mobius:id/playButton and the later views are never looked up.
   */
  @NonNull
  public static FragmentSimpleEditLightingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block gives one shared failure path. Any break jumps past the return to the
    // exception code below it.
    missingId: {
      id = R.id.addButton;
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      // Optional view: there is no null check, so absence passes through to the constructor as
      // null.
      id = R.id.buttonContainer;
      RelativeLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.circleFrame;
      View circleFrame = ViewBindings.findChildViewById(rootView, id);
      if (circleFrame == null) {
        break missingId;
      }

      id = R.id.demoButton;
      Button demoButton = ViewBindings.findChildViewById(rootView, id);
      if (demoButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      ImageButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.editView;
      BPointEditView editView = ViewBindings.findChildViewById(rootView, id);
      if (editView == null) {
        break missingId;
      }

      id = R.id.extraLarge;
      View extraLarge = ViewBindings.findChildViewById(rootView, id);

      id = R.id.graph;
      RelativeLayout graph = ViewBindings.findChildViewById(rootView, id);
      if (graph == null) {
        break missingId;
      }

      id = R.id.graphContainer;
      LinearLayout graphContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.intensityContainer;
      LinearLayout intensityContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.intensityLabel;
      TextView intensityLabel = ViewBindings.findChildViewById(rootView, id);
      if (intensityLabel == null) {
        break missingId;
      }

      id = R.id.kelvinLabel;
      TextView kelvinLabel = ViewBindings.findChildViewById(rootView, id);
      if (kelvinLabel == null) {
        break missingId;
      }

      id = R.id.kelvinView;
      CircleSlider kelvinView = ViewBindings.findChildViewById(rootView, id);
      if (kelvinView == null) {
        break missingId;
      }

      id = R.id.leftBarButton;
      ImageButton leftBarButton = ViewBindings.findChildViewById(rootView, id);
      if (leftBarButton == null) {
        break missingId;
      }

      id = R.id.leftButton;
      ImageButton leftButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.percentButton;
      Button percentButton = ViewBindings.findChildViewById(rootView, id);
      if (percentButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playLine;
      View playLine = ViewBindings.findChildViewById(rootView, id);
      if (playLine == null) {
        break missingId;
      }

      id = R.id.powerView;
      PowerLevel powerView = ViewBindings.findChildViewById(rootView, id);
      if (powerView == null) {
        break missingId;
      }

      id = R.id.presetButton;
      ImageButton presetButton = ViewBindings.findChildViewById(rootView, id);
      if (presetButton == null) {
        break missingId;
      }

      id = R.id.removeButton;
      ImageButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.rightBarButton;
      ImageButton rightBarButton = ViewBindings.findChildViewById(rootView, id);
      if (rightBarButton == null) {
        break missingId;
      }

      id = R.id.rightButton;
      ImageButton rightButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.scheduleView;
      BPointScheduleView scheduleView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleView == null) {
        break missingId;
      }

      // The layout id here is selected_time_container, in snake case, unlike the other ids in this
      // method.
      id = R.id.selected_time_container;
      RelativeLayout selectedTimeContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.selectedTimeLabel;
      TextView selectedTimeLabel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.selectedTimeSubLabel;
      TextView selectedTimeSubLabel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.slidersView;
      BPointSlidersView slidersView = ViewBindings.findChildViewById(rootView, id);
      if (slidersView == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.trashButton;
      ImageButton trashButton = ViewBindings.findChildViewById(rootView, id);
      if (trashButton == null) {
        break missingId;
      }

      id = R.id.undoButton;
      ImageButton undoButton = ViewBindings.findChildViewById(rootView, id);
      if (undoButton == null) {
        break missingId;
      }

      // Reached only when every required lookup has succeeded. If the root is not a
      // RelativeLayout, the cast throws ClassCastException instead of the missing-view exception.
      return new FragmentSimpleEditLightingBinding((RelativeLayout) rootView, addButton,
          buttonContainer, circleFrame, demoButton, editButton, editView, extraLarge, graph,
          graphContainer, intensityContainer, intensityLabel, kelvinLabel, kelvinView, leftBarButton,
          leftButton, percentButton, playButton, playLine, powerView, presetButton, removeButton,
          rightBarButton, rightButton, scheduleView, selectedTimeContainer, selectedTimeLabel,
          selectedTimeSubLabel, slidersView, stopButton, trashButton, undoButton);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. It
    // throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a binding with a required field left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
