/*
 * Replaces the SeekBar's drawing and touch mapping. onDraw paints a track and a filled part, and
 * onTouchEvent turns vertical touches into the horizontal positions the base class expects, so its
 * progress logic and listeners work unchanged.
 */
package com.evletia.mobius.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical slider drawn as a rounded bar that fills from the bottom up to its progress.
 */
public class RoundedSlider extends SeekBar {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public RoundedSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Corner radius is a quarter of the shorter side, e.g. 12 for a bar 48 px wide.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        mRect.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(0x33808080);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        canvas.save();
        // The clip's top is the unfilled share of the height. Progress 30 of max 100 on a 200 px
        // view clips from y 140, so the lower 60 px show the fill. A max of at least 1 avoids
        // dividing by zero.
        canvas.clipRect(0, getHeight() * (1 - getProgress() / (float) Math.max(1, getMax())), getWidth(), getHeight());
        mPaint.setColor(0xff1e88e5);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        canvas.restore();
    }

    /**
     * Hands the seek bar a touch moved onto its horizontal track, so that the height of the touch
     * becomes the progress and the listener hears it as the user's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Y is clamped to the view, so dragging above the top stays at full and below the bottom
        // stays at empty.
        float fraction = 1 - Math.max(0, Math.min(event.getY(), getHeight())) / Math.max(1, getHeight());
        MotionEvent moved = MotionEvent.obtain(event);
        moved.setLocation(getPaddingLeft() + fraction * (getWidth() - getPaddingLeft() - getPaddingRight()), event.getY());
        boolean handled = super.onTouchEvent(moved);
        moved.recycle();
        return handled;
    }
}
