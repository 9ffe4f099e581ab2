/*
 * Edits the light primitive of the selected schedule point, or of a new point, through either
 * per-color sliders or a kelvin circle slider, with a power summary shown in both modes. Slider
 * drags arrive in primitiveChanged and kelvin drags in kelvinChanged. Each one recomputes
 * intensities, refreshes the child views, writes the primitive into the enclosing
 * BPointScheduleView's schedule and sends it as a live demo.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.c2.comm.M;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.PowerLevel.PowerLevel;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.CircleSlider;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.KelvinData;

import org.javatuples.Pair;

public class BPointEditView extends LinearLayout
{
    /**
     * update() hands this same object to the power and slider views, so slider drags change it
     * directly.
     */
    public LightPrimitive primitive = new LightPrimitive(new List<>());
    public List<LightPowerInfo> powerList = new List<>();

    public BPointSlidersView slidersView;
    PowerLevel powerView;
    CircleSlider kelvinView;
    Button demoButton;

    public boolean isSliders = true;
    /**
     * Switching to kelvin mode first reads the two kelvin values from the current colors, then
     * rewrites the intensities from them, so the primitive matches the circle slider before it is
     * drawn. The live demo is sent only when the grandparent is the schedule view.
     */
    public void setSliders(boolean isSliders) {
        this.isSliders = isSliders;
        if (!isSliders)
        {
            Pair<Double, Double> kelvins = KelvinData.getKelvinForColors(primitive);
            kelvinView.innerValue = kelvins.getValue1();
            kelvinView.outerValue = kelvins.getValue0();

            KelvinData.setIntensityForKelvin(primitive, kelvinView.outerValue, kelvinView.innerValue);
            if (getParent() != null && getParent().getParent() instanceof BPointScheduleView)
                ((BPointScheduleView)getParent().getParent()).delegate.sendLiveDemo(primitive);
        }
        update();
    }

    public BPointEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.colorBackground, null));
    }

    /**
     * Needs the child views found in onFinishInflate, so it must not run before inflation ends.
     * Only the visible editor is refreshed. The demo button shows only when a point is selected
     * and every entry in the schedule view's powerList has model SaddleGF.
     */
    public  void update()
    {
        powerView.powerList = powerList;
        slidersView.powerList = powerList;

        powerView.primitive = primitive;
        slidersView.primitive = primitive;

        powerView.update();
        if (isSliders)
            slidersView.updateSliders(null);
        else
            kelvinView.update();
        slidersView.setVisibility(isSliders ? VISIBLE : GONE);
        kelvinView.setVisibility(!isSliders ? VISIBLE : GONE);

        BPointScheduleView bpsv = scheduleView();
        if (bpsv != null) {
            boolean canRunWithPointGlocyle = bpsv.getSelected() != null && bpsv.powerList.allSatisfy(x -> x.model == M.Model.SaddleGF);
            if (canRunWithPointGlocyle)
            {
                demoButton.setVisibility(VISIBLE);
                updateDemoButton();
            }
            else
                demoButton.setVisibility(GONE);
        }
        else
            demoButton.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        powerView = findViewById(R.id.powerView);
        slidersView = findViewById(R.id.slidersView);
        kelvinView = findViewById(R.id.kelvinView);
        demoButton = findViewById(R.id.demoButton);

        demoButton.setOnClickListener(v -> toggleDemo());
    }

    /**
     * Does nothing without a schedule view or a selected point. After flipping the flag it
     * restyles the button and reports a schedule change only when extraLarge is set. It always
     * sends the primitive as a live demo.
     */
    private void toggleDemo()
    {
        BPointScheduleView bpsv = scheduleView();
        if (bpsv == null)
            return;

        Point point = bpsv.getSelected();
        if (point == null)
            return;

        // Flag 64 marks the point's glocycle
        if (point.has((byte) 64))
            point.unset((byte) 64);
        else
            point.set((byte) 64);

        updateDemoButton();

        if (bpsv.extraLarge != null)
            bpsv.delegate.scheduleChanged();

        bpsv.delegate.sendLiveDemo(primitive);
    }

    /**
     * Filled button with background-colored text while the flag is set, bordered button with blue
     * text while it is clear.
     */
    private void updateDemoButton()
    {
        BPointScheduleView bpsv = scheduleView();
        if (bpsv == null)
            return;

        Point point = bpsv.getSelected();
        if (point == null)
            return;

        demoButton.setText(point.has((byte) 64) ? R.string.glocycle_enabled : R.string.glocycle_disabled);
        demoButton.setTextColor(ContextCompat.getColor(getContext(), point.has((byte) 64) ? R.color.colorBackground : R.color.selected_blue));
        demoButton.setBackgroundResource(point.has((byte) 64) ? R.drawable.blue_round_button : R.drawable.blue_border_button);
    }

    /**
     * The slider view calls this on each drag step with isFinal false and at drag end with isFinal
     * true. The changed visual is passed to updateSliders so the slider being dragged is not
     * overwritten.
     */
    public void primitiveChanged(M.VisualID visual, boolean isFinal)
    {
        LightPowerInfo.adjustIntensities(visual, primitive, powerList);
        slidersView.updateSliders(visual);
        powerView.update();

        BPointScheduleView bpsv = scheduleView();
        // The schedule is edited only when the view has both a schedule and extraLarge; otherwise
        // the change goes only to the live demo.
        if (bpsv != null && bpsv.schedule != null && bpsv.extraLarge != null) {
            PointSchedule sched = bpsv.schedule;
            Point selected = bpsv.getSelected();
            if (selected != null)
                selected.setLightPrimitive(primitive);
            else {
                // With no selected point, a new point is added unless the schedule already holds
                // maxPoints, and fixFlags runs after the insertion.
                if (bpsv.schedule.points.size() < bpsv.maxPoints) {
                    // Snaps the current time to the nearest multiple of INTERVAL_SM: with an
                    // interval of 15, a time of 37 gives 2 intervals and a position of 30.
                    int pos = (int)((Math.round(sched.currentTime / sched.INTERVAL_SM())) * sched.INTERVAL_SM());
                    Point point = new Point(pos, primitive);
                    sched.add(point);
                    sched.fixFlags();
                }
            }
            bpsv.invalidate();

            // The full refresh and the schedule-change report wait for the final event, so
            // intermediate drag steps only redraw.
            if (isFinal)
            {
                update();
                bpsv.delegate.scheduleChanged();
            }
        }

        if (bpsv != null)
            bpsv.delegate.sendLiveDemo(primitive);
    }

    /**
     * Same flow as primitiveChanged, but intensities come from the circle slider's outer and inner
     * values. Sliders are refreshed unless final_ is false, and all of their values are reset
     * because no changed visual is passed.
     */
    public void kelvinChanged(Boolean final_, boolean isFinal)
    {
        KelvinData.setIntensityForKelvin(primitive, kelvinView.outerValue, kelvinView.innerValue);

        if (final_ == null || final_)
            slidersView.updateSliders(null);

        powerView.update();

        BPointScheduleView bpsv = scheduleView();
        if (bpsv != null && bpsv.schedule != null && bpsv.extraLarge != null) {
            PointSchedule sched = bpsv.schedule;
            Point selected = bpsv.getSelected();
            if (selected != null)
                selected.setLightPrimitive(primitive);
            else {
                if (bpsv.schedule.points.size() < bpsv.maxPoints) {
                    int pos = (int)((Math.round(sched.currentTime / sched.INTERVAL_SM())) * sched.INTERVAL_SM());
                    Point point = new Point(pos, primitive);
                    sched.add(point);
                    sched.fixFlags();
                }
            }
            bpsv.invalidate();

            if (isFinal)
            {
                update();
                bpsv.delegate.scheduleChanged();
            }
        }

        if (bpsv != null)
            bpsv.delegate.sendLiveDemo(primitive);
    }

    /**
     * Accepts the schedule view as direct parent or as grandparent and returns null otherwise,
     * which each caller treats as nothing to update.
     */
    private BPointScheduleView scheduleView()
    {
        if (getParent() != null && getParent() instanceof BPointScheduleView)
            return ((BPointScheduleView)getParent());
        else if (getParent() != null && getParent().getParent() instanceof BPointScheduleView)
            return ((BPointScheduleView)getParent().getParent());
        else
            return null;
    }
}
