/*
 * A plain view that strokes one path 3 dp wide in a fixed red; it draws whatever was last passed
 * to setPath.
 */
package com.evletia.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Lies over an RBlockScheduleView of the same size and outlines the path it is given, the
 * segments of the schedule's bad points, in red.
 */
public class ScheduleErrorView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScheduleErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Converting from dp keeps the line the same physical width at every screen density.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        mPaint.setColor(0xffe53935);
    }

    /**
     * Copies the path, since the schedule view resets and reuses its own.
     */
    public void setPath(Path path) {
        // Nothing here calls invalidate, so the caller must redraw the view for a new path to
        // show.
        mPath.set(path);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
