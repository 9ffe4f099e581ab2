/*
 * A side panel that holds a sliders view, an effect view and a swatches view, and shows at most
 * one of them according to panelId. Setting the schedule or insolation recomputes which radio
 * buttons are offered in the portrait and landscape groups, hides the rest, and reselects a panel.
 * Callbacks from the child views go up to the parent when the parent implements
 * VPSideViewDelegate, and a chosen swatch is copied into the selected point. onFinishInflate must
 * run before any setter, because every setter uses the child views it looks up.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.c2.comm.M.VisualID;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

public class VPSideView extends RelativeLayout implements VPSideViewDelegate, VPSwatchesView.VPSwatchesViewDelegate {

	public VPSlidersView slidersView;
	public RadioGroup controlOptionsView;
	/**
	 * Not looked up in onFinishInflate, so it stays null unless assigned from outside; while it is
	 * null, updateSegments and setPanelId skip it.
	 */
	public RadioGroup landscapeControlOptionsView;
	/**
	 * The default matches none of the visibility tests in generalInit, so all three child views
	 * start invisible until a panel button is chosen.
	 */
	public int panelId = R.id.favoriteButton;

	VPEffectView effectView;
	VPSwatchesView swatchesView;
	PointSchedule schedule;
	Insolation insolation;

	public void setSchedule(PointSchedule schedule) {
		this.schedule = schedule;
		slidersView.schedule = schedule;
		effectView.setSchedule(schedule);
		updateSegments();
		invalidate();
	}
	public void setPower(MaxPower power) {
		swatchesView.setPower(power);
		swatchesView.update();
		invalidate();
	}
	public void setInsolation(Insolation insolation) {
		this.insolation = insolation;
		updateSegments();
		invalidate();
	}

	/**
	 * Support is judged only from the first point's visuals: daylight needs an LED visual that is
	 * not moonlight, and it is never offered for an InsolationSchedule.
	 */
	private boolean hasDaylight() {
		return schedule != null &&
		       schedule.points.get(0).getLightPrimitive().visuals().contains(vid -> vid.isLed() && !vid.isMoonlight()) &&
		       !(schedule instanceof InsolationSchedule);
	}
	/**
	 * Moonlight is offered when insolation is absent or disabled, or when the schedule is itself
	 * an InsolationSchedule.
	 */
	private boolean hasMoonlight() {
		return schedule != null &&
		       schedule.points.get(0).getLightPrimitive().visuals().contains(vid -> vid.isMoonlight()) &&
		       (insolation == null || !insolation.enabled || schedule instanceof InsolationSchedule);
	}
	private boolean hasEffect() {
		return schedule != null &&
		       schedule.points.get(0).getLightPrimitive().visuals().contains(vid -> vid.isEffect()) &&
		       !(schedule instanceof InsolationSchedule);
	}

	public void setPanelId(int panelId) {
			this.panelId = panelId;
			// The sliders and lunar buttons share one sliders view, whose id is then set to the
			// chosen panel id.
			slidersView.setVisibility(panelId == R.id.sliderButton || panelId == R.id.lunarButton ? VISIBLE : INVISIBLE);
			slidersView.setId(panelId);
			effectView.setVisibility(panelId == R.id.weatherButton ? VISIBLE : INVISIBLE);
			swatchesView.setVisibility(panelId == R.id.heartButton ? VISIBLE : INVISIBLE);
			swatchesView.update();
			// The landscape group is preferred only outside portrait orientation, and the portrait
			// group is the fallback. Checking only when the id differs matters because check()
			// fires the change listener, which calls setPanelId again; that second call finds the
			// ids equal and stops.
			if (landscapeControlOptionsView != null && landscapeControlOptionsView.getCheckedRadioButtonId() != panelId &&
					getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				landscapeControlOptionsView.check(panelId);
			} else if (controlOptionsView != null && controlOptionsView.getCheckedRadioButtonId() != panelId) {
				controlOptionsView.check(panelId);
			}
	}

	public VPSideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		slidersView = findViewById(R.id.slidersView);
		effectView = findViewById(R.id.effectView);
		swatchesView = findViewById(R.id.swatchesView);
		controlOptionsView = findViewById(R.id.controlOptionsView);
		slidersView.delegate = this;
		swatchesView.delegate = this;
		// Tapping a button routes through controlOptionChanged into setPanelId, which switches the
		// visible child view.
		if (controlOptionsView != null) controlOptionsView.setOnCheckedChangeListener((g, i) -> controlOptionChanged());

		// Applies the visibility for the starting panelId, because setPanelId has not run yet.
		generalInit();
	}

	public void update() {
		slidersView.updateSliders();
		effectView.updateSliders();
		swatchesView.update();
	}

	void generalInit() {
		slidersView.setId(panelId);
		slidersView.setVisibility(panelId == R.id.sliderButton || panelId == R.id.lunarButton ? VISIBLE : INVISIBLE);
		effectView.setVisibility(panelId == R.id.weatherButton ? VISIBLE : INVISIBLE);
		swatchesView.setVisibility(panelId == R.id.heartButton ? VISIBLE : INVISIBLE);
	}

	// VPSideViewDelegate
	@Override
	public void pointChanging() {
		if (getParent() instanceof VPSideViewDelegate) ((VPSideViewDelegate)getParent()).pointChanging();
	}
	@Override
	public void pointChanged() {
		if (getParent() instanceof VPSideViewDelegate) ((VPSideViewDelegate)getParent()).pointChanged();
	}

	// VPSwatchesViewDelegate
	@Override
	public void swatchChanged() {
		// Does nothing without a schedule and a matched swatch. Only LED visuals of the selected
		// point are overwritten, so effect values stay as they were.
		if (schedule == null || swatchesView.swatchMatch == null) return;
		Point selected = schedule.getSelected();
		if (selected != null)
			for (VisualID v : selected.getLightPrimitive().visuals())
				if (v.isLed()) selected.getLightPrimitive().set(v, swatchesView.swatchMatch.lightPrimitive.get(v));
		slidersView.updateSliders();
		effectView.updateSliders();
		// Reports the change upward through the parent's delegate once both child views show the
		// new values.
		pointChanged();
	}

	@Override
	public void editIntensity(VisualID vid) {
		if (getParent() instanceof VPSideViewDelegate) ((VPSideViewDelegate)getParent()).editIntensity(vid);
	}
	@Override
	public void editKelvin() {
		if (getParent() instanceof VPSideViewDelegate) ((VPSideViewDelegate)getParent()).editKelvin();
	}

	// Other
	private void controlOptionChanged() {
		if (controlOptionsView != null) setPanelId(controlOptionsView.getCheckedRadioButtonId());
	}

	private void updateSegments() {
		int selectedPanelId = panelId;
		// Buttons are added in the order effect, lunar, daylight, so the last entry is the slider
		// button whenever daylight is offered. With both groups present, ids appear twice, which
		// changes neither the contains check nor the choice of the last entry.
		List<Integer> buttonIds = new List<>();

		if (controlOptionsView != null) {
			if (hasEffect()) {
				buttonIds.add(R.id.weatherButton);
				controlOptionsView.findViewById(R.id.weatherButton).setVisibility(VISIBLE);
				controlOptionsView.findViewById(R.id.weatherDivider).setVisibility(VISIBLE);
			} else {
				controlOptionsView.findViewById(R.id.weatherButton).setVisibility(GONE);
				controlOptionsView.findViewById(R.id.weatherDivider).setVisibility(GONE);
			}
			if (hasMoonlight()) {
				buttonIds.add(R.id.lunarButton);
				controlOptionsView.findViewById(R.id.lunarButton).setVisibility(VISIBLE);
				controlOptionsView.findViewById(R.id.lunarDivider).setVisibility(VISIBLE);
			} else {
				controlOptionsView.findViewById(R.id.lunarButton).setVisibility(GONE);
				controlOptionsView.findViewById(R.id.lunarDivider).setVisibility(GONE);
			}
			if (hasDaylight()) {
				buttonIds.add(R.id.sliderButton);
				controlOptionsView.findViewById(R.id.sliderButton).setVisibility(VISIBLE);
				controlOptionsView.findViewById(R.id.sliderDivider).setVisibility(VISIBLE);
			} else {
				controlOptionsView.findViewById(R.id.sliderButton).setVisibility(GONE);
				controlOptionsView.findViewById(R.id.sliderDivider).setVisibility(GONE);
			}
		}
		if (landscapeControlOptionsView != null) {
			if (hasEffect()) {
				buttonIds.add(R.id.weatherButton);
				landscapeControlOptionsView.findViewById(R.id.weatherButton).setVisibility(VISIBLE);
				landscapeControlOptionsView.findViewById(R.id.weatherDivider).setVisibility(VISIBLE);
			} else {
				landscapeControlOptionsView.findViewById(R.id.weatherButton).setVisibility(GONE);
				landscapeControlOptionsView.findViewById(R.id.weatherDivider).setVisibility(GONE);
			}
			if (hasMoonlight()) {
				buttonIds.add(R.id.lunarButton);
				landscapeControlOptionsView.findViewById(R.id.lunarButton).setVisibility(VISIBLE);
				landscapeControlOptionsView.findViewById(R.id.lunarDivider).setVisibility(VISIBLE);
			} else {
				landscapeControlOptionsView.findViewById(R.id.lunarButton).setVisibility(GONE);
				landscapeControlOptionsView.findViewById(R.id.lunarDivider).setVisibility(GONE);
			}
			if (hasDaylight()) {
				buttonIds.add(R.id.sliderButton);
				landscapeControlOptionsView.findViewById(R.id.sliderButton).setVisibility(VISIBLE);
				landscapeControlOptionsView.findViewById(R.id.sliderDivider).setVisibility(VISIBLE);
			} else {
				landscapeControlOptionsView.findViewById(R.id.sliderButton).setVisibility(GONE);
				landscapeControlOptionsView.findViewById(R.id.sliderDivider).setVisibility(GONE);
			}
		}

		// The current panel's button may be hidden; in that case select the last visible button.
		if (!buttonIds.contains(id -> id == selectedPanelId) && buttonIds.size() > 0)
			setPanelId(buttonIds.get(buttonIds.size() - 1));
		else
			setPanelId(selectedPanelId);
	}
}
