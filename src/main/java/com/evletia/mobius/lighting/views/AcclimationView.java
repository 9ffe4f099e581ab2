/*
 * Draws acclimation progress as a circle with an arc for the part still remaining. The arc appears
 * only when acclimation is enabled, a time has been set and info is not complete at that time. In
 * dashboard mode it draws a thin ring with the arc on it; otherwise it draws a filled disc with a
 * thick arc at 60% of the radius. setInfo and setTime store their value and invalidate the view so
 * that draw runs again.
 */
package com.evletia.mobius.lighting.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.DateTime;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

public class AcclimationView extends View {

    private AcclimationInfo info = new AcclimationInfo(true, 1557735834, (byte)20, (short)500);

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    private final RectF rect = new RectF();

    public boolean isDashboard = false;

    /**
     * One dp in pixels, computed in the instance initializer and used to scale the dashboard
     * stroke.
     */
    private final float px;
    {
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    private DateTime time;

    public AcclimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        // Uses the smaller side so the circle fits a non-square view, centred in it.
        float diameter = Math.min(getWidth(), getHeight());
        float radius = diameter / 2f;

        if(isDashboard){

            final float strokeWidth = 8 * px;

            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(UIColor.withAlpha(UIColor.create(0xF4EDE1), 0.2f));
            // Strokes are centred on the path, so taking off one stroke width from the diameter
            // keeps the ring inside the view.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (diameter - strokeWidth) / 2f, strokePaint);

            if(time != null && info.enabled && !info.isComplete(time.date())) {

                // The angle starts at the top (-π/2) and runs back by the fraction not yet done.
                // For p = 0.25 the sweep is toDegrees(-1.5π) = -270°, which Android draws
                // counterclockwise.
                float end = (float) (1 - info.percentCompleted(time.date())) * (float) Math.PI * -2 + (float) -Math.PI / 2f;

                strokePaint.setColor(UIColor.create(0xF4EDE1));
                // The rect is inset by half the stroke so that the arc lies exactly on the
                // background ring.
                rect.set(getWidth() / 2f - radius + strokeWidth / 2f, getHeight() / 2f - radius + strokeWidth / 2f, getWidth() / 2f + radius - strokeWidth / 2f, getHeight() / 2f + radius - strokeWidth / 2f);
                canvas.drawArc(rect, (float) Math.toDegrees((float) -Math.PI / 2f), (float) Math.toDegrees(end - (float) -Math.PI / 2f), false, strokePaint);
            }

        }else {
            fillPaint.setColor(getResources().getColor(R.color.foreground10, null));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);


            if (info.enabled && time != null && !info.isComplete(time.date())) {

                PointF center = new PointF(getWidth() / 2f, getHeight() / 2f);

                // The sign is positive here, so for p = 0.25 the arc sweeps +270° clockwise from
                // the top.
                float end = (float) (1 - info.percentCompleted(time.date())) * (float) Math.PI * 2f + (float) -Math.PI / 2f;

                // A stroke of radius/2 centred at 0.6 of the radius covers the band from 0.35 to
                // 0.85 of the radius.
                strokePaint.setStrokeWidth(radius / 2f);

                strokePaint.setColor(UIColor.withAlpha(Color.WHITE, 0.9f));
                // A light full ring is drawn first, and the coloured arc for the remaining part is
                // painted over it.
                canvas.drawCircle(center.x, center.y, radius * .6f, strokePaint);

                strokePaint.setColor(UIColor.create(0x4E5D70));
                rect.set(getWidth() / 2f - radius * .6f, getHeight() / 2f - radius * .6f, getWidth() / 2f + radius * .6f, getHeight() / 2f + radius * .6f);
                canvas.drawArc(rect, (float) Math.toDegrees((float) -Math.PI / 2f), (float) Math.toDegrees(end - (float) -Math.PI / 2f), false, strokePaint);
            }

        }
    }

    public void setInfo(AcclimationInfo info) {
        this.info = info;
        invalidate();
    }

    public void setTime(DateTime time) {
        this.time = time;
        invalidate();
    }
}
