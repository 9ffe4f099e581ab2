/*
 * Draws the time scale of a TimeSlider: a short tick every five minutes and a time label every
 * hour, or every quarter hour when zoomed in. The parent TimeSlider is found on the first draw,
 * and its minTime, maxTime and MINUTE_SIZE drive the layout. offsetForTime maps a minute to a
 * pixel offset along the scale, and timeForPosition maps an offset back to a minute. In landscape
 * the canvas is rotated, so the scale is laid out vertically and shown sideways, with WIDTH and
 * HEIGHT swapped to match.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;

public class TimeSliderLayer extends View
{
    TimeSlider parent;
    
    final float ZOOM;
    final float px;
    final float MARGIN;
    
    final Paint strokePaint = new Paint();
    final Path path = new Path();
    
    final Paint timeFont = new Paint();
    
    
    public TimeSliderLayer(Context context, float zoom)
    {
        super(context);
        this.ZOOM = zoom;
        // One density-independent pixel in screen pixels; every size in this class is scaled by
        // it.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    
        // Empty space before the first minute of the scale, cut to whole pixels; timeForPosition
        // removes it at both ends.
        MARGIN = (int)(50 * px);
        
        /**
         * STROKE PAINT
         */
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.foreground25, null));
        strokePaint.setStrokeWidth(lineHeight());
    
        timeFont.setStyle(Paint.Style.FILL);
        timeFont.setAntiAlias(true);
        timeFont.setFakeBoldText(true);
        timeFont.setTextSize(px*(zoom > 1 ? 20 : 10));
        timeFont.setTextAlign(Paint.Align.CENTER);
        timeFont.setColor(getResources().getColor(R.color.foreground70, null));
    }
    
    boolean isLandscape()
    {
        // Asks the enclosing TimeSlider, looking up to two levels; any other parent means
        // portrait.
        if(getParent() instanceof TimeSlider) return ((TimeSlider)getParent()).isLandscape();
        else if(getParent().getParent() instanceof TimeSlider) return((TimeSlider)getParent().getParent()).isLandscape();
        
        return false;
    }
    
    float WIDTH()
    {
        return isLandscape() ? getHeight() : getWidth();
    }
    
    float HEIGHT()
    {
        return isLandscape() ? getWidth() : getHeight();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Nothing is drawn until the direct parent has been seen to be a TimeSlider.
        if(getParent() instanceof TimeSlider && parent == null) parent = (TimeSlider)getParent();
        if(parent == null) return;

        if(isLandscape())
        {
            // Together with the next line, a point drawn at (x, y) lands on screen at (y,
            // getHeight() - x), so scale offsets run left to right.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        
        path.reset();
        
        //Drawing Ticks
        int time = (int)(Math.ceil(parent.minTime/5.F)*5); int count = 0;
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        // The first clause covers a plain range; the second covers a range past midnight, e.g.
        // minTime 1380 and maxTime 120 run while time >= 1380 or time <= 120. When minTime equals
        // maxTime, nothing is drawn.
        while((parent.minTime < parent.maxTime && time <= parent.maxTime) || (parent.minTime > parent.maxTime && (time >= parent.minTime || time <= parent.maxTime)))
        {
            float offset = offsetForTime(time);
    
            if((ZOOM > 1 && time%15 == 0) || time%60 == 0)
            {
                String text = TimeUtilities.convertMinuteToSuperShortTime(time, is24HourFormat);
                if(ZOOM > 1) text = TimeUtilities.convertMinuteToTime(time, true, is24HourFormat);
                float margin = (ZOOM > 1 ? 8 : 4) *px;
                
                canvas.save();
                // In landscape the label is turned back 90 degrees about its own anchor, so it
                // reads upright on the rotated canvas.
                canvas.rotate(isLandscape() ? 90 : 0, WIDTH()/2 + (isLandscape() ? -margin : 0), offset + (isLandscape() ? 0 : margin));
                canvas.drawText(text, WIDTH()/2 + (isLandscape() ? -margin : 0), offset + (isLandscape() ? 0 : margin), timeFont);
                canvas.restore();
            }
            else
            {
                // Ticks are collected into one path and stroked in a single call after the loop.
                path.moveTo(WIDTH()/2 - lineWidth()/2, offset);
                path.lineTo(WIDTH()/2 + lineWidth()/2, offset);
            }
                
            time += 5;
            // Wraps the clock at 1440 minutes, one day.
            time = time%1440;
            count += 5;

            // Stops after a full day of five-minute steps, so a wrapping range cannot loop
            // forever.
            if(count > 1440) break;
        }
        
        canvas.drawPath(path, strokePaint);
    }
    
    public float offsetForTime(int time)
    {
        // Example: ZOOM 2, MINUTE_SIZE 3 and a 10-minute difference from minTime give MARGIN + 60.
        return parent != null ? (MARGIN + ZOOM*parent.MINUTE_SIZE*TimeUtilities.minuteDifference(time, parent.minTime)) : 0;
    }
    
    public int timeForPosition(float position)
    {
        // Inverse of offsetForTime: the margin is removed, the result is clamped to the scale
        // length, then it is divided back to minutes and wrapped into a day. E.g. MARGIN 50,
        // position 110, MINUTE_SIZE 3, ZOOM 2 gives minTime + 10.
        if(parent != null)
            return (parent.minTime + (int)(Math.min(Math.max(0, position-MARGIN), HEIGHT() - MARGIN*2)/parent.MINUTE_SIZE/ZOOM) + 1440)%1440;
        else return 0;
    }
    
    float lineHeight()
    {
        // Used as the stroke width of the tick path.
        return px*(ZOOM > 1 ? 2 : 0.5f);
    }
    
    float lineWidth()
    {
        return px*(ZOOM > 1 ? 39 : 22);
    }
    
}
