/*
 * Shows one slider per LED visual of the shared primitive and writes each drag back into it.
 * updateSliders builds the sliders on its first call, then clamps each one to the available
 * maximum computed from the power list. Drag callbacks set the primitive value and forward to the
 * parent BPointEditView, which calls updateSliders again.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.c2.comm.M;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.List;
import com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider.PowerSlider;
import com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider.PowerSliderContainer;

import java.util.HashMap;

public class BPointSlidersView extends LinearLayout implements PowerSlider.PowerSliderChangeListener
{
    public LightPrimitive primitive = new LightPrimitive(new List<>());
    public List<LightPowerInfo> powerList = new List<>();

    public BPointSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<PowerSliderContainer> sliders() {
        List<PowerSliderContainer> rslt = new List<>();
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof PowerSliderContainer)
                rslt.add((PowerSliderContainer) getChildAt(i));
        return rslt;
    }

    /**
     * Each slider gets weight 1 and zero size along the layout's orientation, so all sliders share
     * the length equally. Four or fewer colors get the wide style. This runs only while no sliders
     * exist, so the sliders built here remain for later updates.
     */
    private void populateSliders() {
        // Add one slider per active LED color
        HashMap<M.VisualID, Double> maxPercentage = LightPowerInfo.getMaxPercentage(primitive, powerList);

        List<M.VisualID> activeColors = primitive.visuals().filter(M.VisualID::isLed);

        for (M.VisualID color : activeColors) {
            LayoutParams layoutParams = new LayoutParams(getOrientation() == LinearLayout.HORIZONTAL ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    getOrientation() == LinearLayout.HORIZONTAL ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    1);
            PowerSliderContainer vert = new PowerSliderContainer(getContext(), getOrientation() == LinearLayout.HORIZONTAL, activeColors.size() <= 4);
            vert.setLayoutParams(layoutParams);
            vert.getSlider().color = color;
            vert.getSlider().isWide = activeColors.size() <= 4;
            vert.getSlider().setMaxPercentage(maxPercentage.get(color));
            addView(vert);
        }
    }

    public void updateSliders(M.VisualID changedColor) {
        if (sliders().size() == 0)
            populateSliders();

        // Each value is clamped to the available maximum: a stored 800 with a maximum of 600 shows
        // 600. Colors missing from the map are left untouched, and the changed color keeps its
        // dragged position.
        HashMap<M.VisualID, Double> maxIntensity = LightPowerInfo.getAvailableMax(primitive, powerList);

        List<M.VisualID> activeColors = primitive.visuals().filter(M.VisualID::isLed);

        for (M.VisualID color : activeColors) {
            PowerSliderContainer slider = sliders().find(x -> x.getSlider().color == color);
            if (slider != null) {
                Double enforcedBound = maxIntensity.get(color);
                if (enforcedBound != null) {
                    short value = (short) Math.min(primitive.get(color), maxIntensity.get(color));
                    if (color != changedColor)
                        slider.getSlider().setIntensityValue(value);
                    slider.getSlider().setEnforcedBound(enforcedBound);
                    slider.getSlider().isWide = activeColors.size() <= 4;
                    slider.getSlider().invalidate();
                }
            }
        }
    }

    @Override
    public void dragSlider(M.VisualID slider, double intensity) {
        // The double is truncated to short, so 512.9 is stored as 512. Without a BPointEditView
        // parent, the primitive still changes but nothing else is notified.
        primitive.set(slider, (short) intensity);
        if (getParent() instanceof BPointEditView)
            ((BPointEditView) getParent()).primitiveChanged(slider, false);
    }

    @Override
    public void dragSliderEnd(M.VisualID slider, double intensity) {
        primitive.set(slider, (short) intensity);
        if (getParent() instanceof BPointEditView)
            ((BPointEditView) getParent()).primitiveChanged(slider, true);
    }
}
