/*
 * Draws a vertical fill-level slider under two centred text lines, a caption and the formatted
 * value. The user sets the value by touching or dragging the track. onDraw maps value to a y
 * position and stores the track bounds in background. onTouchEvent hit-tests against those bounds,
 * maps the touch y back to a snapped value and redraws. It reports progress and the end of a drag
 * to the parent view if that parent implements BlockSliderViewDelegate.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;

public class BlockSliderView extends View  {


    /**
     * Callbacks are looked up on the direct parent only: valueChanging fires on each accepted down
     * and on every move, and valueChanged fires on lift.
     */
    public interface BlockSliderViewDelegate {
        public void valueChanging(BlockSliderView slider);
        public void valueChanged(BlockSliderView slider);
    }

    public Object key;


    /**
     * These start in dp and are multiplied by px once in the constructor, so they hold pixels
     * afterwards; the 48dp top margin leaves room for the two text lines.
     */
    float SLIDER_MARGIN_TOP = 48;
    float SLIDER_MARGIN_BOT = 0;
    float SLIDER_MARGIN_LR = 0;

    public String label = "";
    public double value  = 0.0;
    public double minValue  = 0.0;
    public double maxValue  = 100.0;
    public double interval  = 1.0;

    public int color = Color.BLUE;


    float SLIDER_HEIGHT() {
        return getHeight()-SLIDER_MARGIN_TOP-SLIDER_MARGIN_BOT;
    }
    float SLIDER_WIDTH() {
        return getWidth()-SLIDER_MARGIN_LR*2;
    }


    final Path path = new Path();
    final Paint fillPaint = new Paint();
    final RectF rect = new RectF();

    final RectF background = new RectF();

    final Paint label1Font = new Paint();
    final Paint label2Font = new Paint();

    final float px;

    final int sliderColor;

    public BlockSliderView(Context context) {
        super(context);

        Resources res = getResources();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        sliderColor = res.getColor(R.color.foreground10,null);

        SLIDER_MARGIN_TOP *= px;
        SLIDER_MARGIN_BOT *= px;
        SLIDER_MARGIN_LR *= px;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        label1Font.setStyle(Paint.Style.FILL);
        label1Font.setAntiAlias(true);
        label1Font.setTextSize(px*12);
        label1Font.setColor(res.getColor(R.color.foreground40, null));
        label1Font.setTextAlign(Paint.Align.CENTER);


        label2Font.setStyle(Paint.Style.FILL);
        label2Font.setAntiAlias(true);
        label2Font.setTextSize(px*14);
        label2Font.setFakeBoldText(true);
        label2Font.setColor(res.getColor(R.color.foreground70, null));
        label2Font.setTextAlign(Paint.Align.CENTER);

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        float y = valueToPosition(value);

        float left = SLIDER_MARGIN_LR;
        float right = SLIDER_WIDTH() + left;

        // Both lines are centred at half the track width, with baselines at 10dp and 28dp, inside
        // the top margin.
        canvas.drawText(label, (right-left)/2, px*10, label1Font);
        canvas.drawText(formatter(value),(right-left)/2,px*28,label2Font);

        // background is set only here, so touch hit-testing uses the track from the last draw;
        // before the first draw the rect is empty and a down touch is refused.
        background.set(left,SLIDER_MARGIN_TOP,right,getHeight()-SLIDER_MARGIN_BOT);
        path.reset();
        // A corner radius of half the width turns the top and bottom ends into semicircles.
        path.addRoundRect(background,background.width()/2,background.width()/2, Path.Direction.CW);
        fillPaint.setColor(sliderColor);
        canvas.drawPath(path,fillPaint);

        // Clipping to the track lets the fill below be a plain rectangle whose ends still follow
        // the rounded shape; save and restore remove the clip afterwards.
        canvas.clipPath(path);

        // The fill runs from the value's position down to the view bottom, so a higher value fills
        // more of the track.
        rect.set(left,y,right,getHeight());
        fillPaint.setColor(color);
        canvas.drawRect(rect,fillPaint);

        canvas.restore();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a down inside the track starts a drag; moves are not hit-tested, so dragging
            // past either end clamps to min or max in positionToValue.
            if (background.contains(event.getX(),event.getY())) {
                value = positionToValue(event.getY());
                valueChanged();
                invalidate();
                return true;
            } else {
                return false;
            }
        } else
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            value = positionToValue(event.getY());
            valueChanged();
            invalidate();

        } else
        if (event.getAction() == MotionEvent.ACTION_UP) {
            editingDidEnd();
        }

        return true;
    }




    /**
     * Clamps value into [minValue, maxValue] and maps it linearly, with minValue at the track
     * bottom and maxValue at its top; with a 48px top margin, a 200px track and range 0 to 100,
     * value 25 gives 248 - 200*0.25 = 198.
     */
    private float valueToPosition(double value) {
        float top = SLIDER_MARGIN_TOP+SLIDER_HEIGHT();
        return top - SLIDER_HEIGHT()*(float)(Math.min(Math.max(value,minValue),maxValue) - minValue)/(float)(maxValue-minValue);
    }

    /**
     * Inverse of valueToPosition, then clamped and rounded to a multiple of interval: y = 198 in
     * the same setup gives raw 25, and with interval 10 the result is round(2.5)*10 = 30.
     */
    private double positionToValue(float y) {
        float raw = -(y-SLIDER_MARGIN_TOP - SLIDER_HEIGHT())*(float)(maxValue-minValue)/SLIDER_HEIGHT();

        float range_adjusted = Math.max(Math.min((float)maxValue,raw+(float)minValue),(float)minValue);

        return Math.round(range_adjusted/ (float) interval)*interval;
    }

    /**
     * Rounds to a whole number and narrows to short before formatting, so fractional values are
     * shown rounded.
     */
    String formatter(double value) {
        return NumberUtilities.asPercent((short)Math.round(value));
    }

    /**
     * Sends the in-progress valueChanging callback; the final valueChanged comes only from
     * editingDidEnd.
     */
    private void valueChanged() {
        if (getParent() instanceof BlockSliderViewDelegate) {
            ((BlockSliderViewDelegate) getParent()).valueChanging(this);
        }
    }
    private void editingDidEnd() {
        if (getParent() instanceof BlockSliderViewDelegate) {
            ((BlockSliderViewDelegate) getParent()).valueChanged(this);
        }
    }

}
