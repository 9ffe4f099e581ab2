/*
 * Shows one BlockSliderView per effect of the schedule's selected point, laid side by side, and
 * writes slider values back into that point's light primitive. updateSliders rebuilds the sliders
 * and runs on every size change; it does nothing until setSchedule has been called and the view
 * has a nonzero size. Changes are passed to the parent when it implements VPSideViewDelegate:
 * pointChanging while a value moves, then pointChanged when it is committed.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.c2.comm.AppConstants;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;

public class VPEffectView extends LinearLayout implements BlockSliderView.BlockSliderViewDelegate
{
	PointSchedule schedule;
	
	float SLIDER_DIVIDER = 10;
	/**
	 * Set as a field initializer, so it is ready when the constructor scales SLIDER_DIVIDER.
	 */
	final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	
	float MARGIN_TOP()
    {
        // Landscape leaves less vertical room, so the margins shrink to 10dp.
        return px*(isLandscape() ? 10 : 50);
    }
    
    float MARGIN_BOTTOM()
    {
        return px*(isLandscape() ? 10 : 50);
    }
    
    float SLIDER_WIDTH()
    {
        if(schedule == null || schedule.getSelected() == null || schedule.getSelected().getLightPrimitive().effects().size() <= 0)  return px*60;

        List<AppConstants.VisualID> effects = schedule.getSelected().getLightPrimitive().effects();
        // Splits the width left after the dividers evenly, capped at 60dp. E.g. px 1, width 150,
        // three effects, divider 10 gives (150 - 20) / 3 ≈ 43.
        return Math.min(px*60, (getWidth() - (effects.size() - 1)*(SLIDER_DIVIDER))/effects.size());
    }
	
	boolean isLandscape()
	{
		return getWidth() > getHeight();
	}
	
	public VPEffectView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		SLIDER_DIVIDER *= px;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
    
	public void updateSliders()
	{
		// Old sliders are removed first, so every early return leaves the view empty.
		removeAllViews();
        if(schedule == null || getHeight() == 0 || getWidth() == 0) return;

        Point point = schedule.getSelected();
		if(point == null || point.getLightPrimitive().effects().size() <= 0) return;
		
		float sliderWidth = SLIDER_WIDTH();
		
		List<AppConstants.VisualID> effects = point.getLightPrimitive().effects();
		for(int ind = 0; ind < effects.size(); ind++)
		{
			AppConstants.VisualID effect = effects.get(ind);
			
			BlockSliderView slider = new BlockSliderView(getContext());

           	// Each slider is as tall as the view minus both margins; its right margin is the
           	// divider gap.
           	slider.setLayoutParams(new LayoutParams((int) sliderWidth, (int) (getHeight() - MARGIN_TOP() - MARGIN_BOTTOM())));
            ((LayoutParams)slider.getLayoutParams()).setMargins(0, (int)MARGIN_TOP(), (int)SLIDER_DIVIDER, (int)MARGIN_BOTTOM());

			slider.key = effect;
			slider.label = getContext().getString(effect.getColorName());
		    slider.value = point.getLightPrimitive().get(effect);
			slider.minValue = 0;
			// Values run 0 to 1000 in steps of 1; valueChanging rounds them to a short.
			slider.maxValue = 1000;
			slider.interval = 1;
			slider.color = UIColor.create(effect.getColor());
			addView(slider);
		}

		// Each new slider is measured at exactly its layout-param size and then redrawn.
		for(int ind = 0; ind < getChildCount(); ind++)
		{
			LayoutParams params = ((LayoutParams)getChildAt(ind).getLayoutParams());
			getChildAt(ind).measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
			getChildAt(ind).invalidate();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateSliders();
	}
	
	@Override
	public void valueChanging(BlockSliderView slider)
	{
		if(schedule == null) return;
		Point point = schedule.getSelected();
		if(point == null) return;
		
		// Only sliders keyed by a VisualID write to the light primitive.
		if(slider.key instanceof AppConstants.VisualID)
		{
			point.getLightPrimitive().set((AppConstants.VisualID)slider.key, (short)Math.round(slider.value));
			valueChanged();
		}
	}
	
	@Override
	public void valueChanged(BlockSliderView slider)
	{
		// A commit applies the value the same way as a live change, then signals that editing has
		// ended.
		valueChanging(slider);
		editingDidEnd();
	}
	
	private void valueChanged()
	{
		if(getParent() instanceof VPSideViewDelegate)  ((VPSideViewDelegate) getParent()).pointChanging();
	}
	
	private void editingDidEnd()
	{
		if(getParent() instanceof VPSideViewDelegate)  ((VPSideViewDelegate) getParent()).pointChanged();
	}
	
	public void setSchedule(PointSchedule schedule)
	{ this.schedule = schedule; }
	
}
