/*
 * Lays out a PowerSlider together with its ControlLabels, stacking the labels above the slider
 * when vertical or placing them to the slider's right when horizontal, and links the two through
 * setLabels. The colorPicker flag widens the slider's thickness from 40dp to 60dp, and in the
 * vertical layout it also adds a spacer. Drag callbacks received as a PowerSliderChangeListener
 * are handed to the parent view.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.c2.comm.M;

public class PowerSliderContainer extends LinearLayout implements PowerSlider.PowerSliderChangeListener {
    /**
     * Also returned by getSlider, so callers can reach the same instance either way.
     */
    public final PowerSlider slider;

    public PowerSliderContainer(Context context, boolean vertical, boolean colorPicker) {
        super(context);
        // Pixels per dp on this display; every fixed size below is a dp count multiplied by this
        // value.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        setGravity(Gravity.CENTER);

        if (vertical) {
            setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params;

            ControlLabels labels = new ControlLabels(context, null);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labels.setLayoutParams(params);

            slider = new PowerSlider(context, null);
            // Fixed thickness across the layout, with a height of 0 and weight 1, so the slider
            // takes whatever vertical space the labels leave.
            params = new LinearLayout.LayoutParams((int) ((colorPicker ? 60 : 40) * px), 0, 1);
            slider.setLayoutParams(params);
            slider.setLabels(labels);

            addView(labels);

            // The 15dp spacer between the labels and the slider exists only in color-picker mode.
            if (colorPicker) {
                View space = new View(context, null);
                params = new LinearLayout.LayoutParams((int) (15 * px), (int) (15 * px), 0);
                space.setLayoutParams(params);
                addView(space);
            }

            addView(slider);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params;

            slider = new PowerSlider(context, null);
            // Width 0 with weight 1 lets the slider fill the row, leaving room only for the fixed
            // 70dp label column added after it.
            params = new LinearLayout.LayoutParams(0, (int) ((colorPicker ? 60 : 40) * px), 1);
            slider.setLayoutParams(params);

            ControlLabels labels = new ControlLabels(context, null);
            params = new LinearLayout.LayoutParams((int) (70 * px), LayoutParams.MATCH_PARENT);
            labels.setLayoutParams(params);

            slider.setLabels(labels);

            addView(slider);
            addView(labels);
        }
    }

    @Override
    public void dragSlider(M.VisualID vid, double value) {
        // Forwarding happens only when the parent implements the listener; otherwise the drag
        // value is silently dropped.
        if (getParent() instanceof PowerSlider.PowerSliderChangeListener) {
            ((PowerSlider.PowerSliderChangeListener) getParent()).dragSlider(vid, value);
        }
    }

    @Override
    public void dragSliderEnd(M.VisualID vid, double value) {
        if (getParent() instanceof PowerSlider.PowerSliderChangeListener) {
            ((PowerSlider.PowerSliderChangeListener) getParent()).dragSliderEnd(vid, value);
        }
    }

    public PowerSlider getSlider() {
        return slider;
    }
}
