/*
 * Draws a circular gauge: a faint full ring plus a filled ring segment whose angle is the value's
 * share of the maximum, starting at the bottom and running clockwise. onSizeChanged sets the
 * square frame and ring thickness that onDraw and getPath read, so drawing needs a laid-out size.
 * getPath outlines the segment as one closed shape with rounded corners. setValues and setColor
 * store new input and request a redraw.
 */
package com.evletia.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evletia.mobius.R;

public class PumpSpeedView extends View {

    /* Resources */
    private final Paint mFillPaint;
    private final Paint mStrokePaint;
    /**
     * Square box of the ring, centered in the view. It stays all zeros until onSizeChanged runs,
     * and every radius and center used in drawing is taken from it.
     */
    private final RectF mCircleFrame = new RectF(0, 0, 0, 0);
    private int mColor;
    private float mValue = 30;
    private float mMax = 300;

    /* Constants */
    private final float px =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    /**
     * px is the pixel size of one density-independent unit, so each margin and size below scales
     * with screen density.
     */
    private final float MARGIN_LR = px * 60;
    private final float MARGIN_TOP = px * 60;
    private final float MARGIN_BOT = px * 60;
    private float CIRCLE_STROKE = px * 45;
    private final float TINY_RADIUS = px * 3;
    private final float MAX_WIDTH = px * 350;

    public PumpSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = Color.BLUE;

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
    }

    //region Overrides
    @Override
    public void onDraw(Canvas canvas) {
        // The width is set on every draw because onSizeChanged may have changed CIRCLE_STROKE. The
        // stroke is centered on a circle of radius (width - stroke) / 2, so the ring's outer edge
        // touches the frame.
        mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
        mStrokePaint.setColor(getResources().getColor(R.color.foreground10, null));

        // Draw Circle.
        canvas.drawCircle(
                mCircleFrame.centerX(),
                mCircleFrame.centerY(),
                (mCircleFrame.width() - CIRCLE_STROKE) / 2,
                mStrokePaint);

        // Steps Level.
        float sweep = Math.min(mValue, mMax) * 360 / mMax;
        // The value is capped at the maximum, so the sweep lies between 0 and 360 degrees: 30 of
        // 300 gives 36, and 450 of 300 gives 360. A start of -270 equals 90 on the canvas, where
        // angles grow clockwise from the right, so the segment begins at the bottom.
        Path stepsPath = getPath(-270, sweep);
        mFillPaint.setColor(mColor);
        canvas.drawPath(stepsPath, mFillPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Side of the square ring: the smallest of the width left between the side margins, the
        // height left between the top and bottom margins, and MAX_WIDTH. At a density where px is
        // 1, a 400 by 500 view gives min(280, 380, 350) = 280.
        float size =
                Math.min(Math.min(w - MARGIN_LR * 2, h - (MARGIN_TOP + MARGIN_BOT)), MAX_WIDTH);
        float left = (w - size) / 2;
        // Centers the square in the space between the margins. For the 400 by 500 view, left = 60
        // and top = 60 + (500 - 280 - 120) / 2 = 110.
        float top = MARGIN_TOP + ((h - size - MARGIN_TOP - MARGIN_BOT) / 2);

        mCircleFrame.set(left, top, left + size, top + size);

        // The ring is at most 45 dp thick and at most 18 percent of its diameter, so a 200-unit
        // ring gets 36 instead of 45.
        CIRCLE_STROKE = (float) Math.min(px * 45, mCircleFrame.width() * .18);
    }
    //endregion

    //region Private Functions
    private PointF getPoint(float angle, float radius) {
        return new PointF(
                (float) (Math.cos(Math.toRadians(angle)) * radius) + mCircleFrame.centerX(),
                (float) (radius * Math.sin(Math.toRadians(angle))) + mCircleFrame.centerY());
    }

    public Path getPath(float start, float sweep) {
        return getPath(start, sweep, TINY_RADIUS, true);
    }

    /**
     * Builds the outline in one pass: a quarter arc at the inner start corner, one at the outer
     * start corner, the outer edge forward, the two end corners, then the inner edge backward
     * before closing. Corner sizes are turned into angles so the edges stop where the corner arcs
     * meet them.
     */
    public Path getPath(float start, float sweep, float radius, boolean shift) {
        // Sweeps of one degree or less return an empty path, so tiny values draw nothing.
        if (sweep <= 1) return new Path();
        if (shift) sweep -= 1;
        Path path = new Path();
        RectF oval = new RectF();

        float progress = Math.min(mValue, mMax) / mMax;

        // Arc length along the inner edge; for small values it limits the inner corner radius.
        float emergencyArc =
                Math.abs(sweep) * (float) Math.PI * (mCircleFrame.width() / 2 - CIRCLE_STROKE) / 180;
        // The clamp follows mValue and mMax, not the sweep argument. At 10 percent or less, the
        // inner corner radius is capped at half the inner arc length: with a 95-unit inner radius
        // and a 1-degree sweep that arc is about 1.66, so a radius of 3 becomes about 0.83 and the
        // two corners do not cross.
        if (!(progress > .1)) radius = Math.min(emergencyArc / 2, radius);
        // Angle taken by the inner corner circles.
        float angleCircle =
                radius * 180 / (mCircleFrame.width() / 2 - CIRCLE_STROKE + radius) / (float) Math.PI;

        // Arc length along the outer edge; for small values it limits the outer corner radius.
        emergencyArc = Math.abs(sweep) * (float) Math.PI * (mCircleFrame.width() / 2) / 180;
        float angleCircleEmergency;
        // The outer corner size is the inner corner angle taken as arc length at the outer radius
        // minus the corner radius. For a 280-unit ring with a 45-unit stroke and radius 3, the
        // angle is about 1.75 degrees, giving about 4.19.
        if (progress > .1) {
            angleCircleEmergency =
                    angleCircle * (float) Math.PI * 2 / 360 * (mCircleFrame.width() / 2 - radius);
        } else {
            angleCircleEmergency =
                    Math.min(
                            emergencyArc / 2,
                            angleCircle * (float) Math.PI * 2 / 360 * (mCircleFrame.width() / 2 - radius));
        }
        // Angle taken by the outer corner circles.
        float angleCircleEmergency2 =
                angleCircleEmergency * 180 / (mCircleFrame.width() / 2) / (float) Math.PI;


        PointF circle =
                getPoint(start + angleCircle, mCircleFrame.width() / 2 - CIRCLE_STROKE + radius);
        oval.set(
                circle.x - radius,
                circle.y - radius,
                circle.x + radius,
                circle.y + radius);
        path.addArc(oval, start - 180, 90);

        // Do the emergency circle.
        circle = getPoint(start + angleCircleEmergency2, mCircleFrame.width() / 2 - angleCircleEmergency);
        oval.set(
                circle.x - angleCircleEmergency,
                circle.y - angleCircleEmergency,
                circle.x + angleCircleEmergency,
                circle.y + angleCircleEmergency);
        path.arcTo(oval, start - 90, 90);

        // Rectangle which defines the outer edge of the arc
        oval.set(
                mCircleFrame.centerX() - mCircleFrame.width() / 2,
                mCircleFrame.centerY() - mCircleFrame.width() / 2,
                mCircleFrame.centerX() + mCircleFrame.width() / 2,
                mCircleFrame.centerY() + mCircleFrame.width() / 2);
        path.arcTo(oval, start + angleCircleEmergency2, sweep - angleCircleEmergency2 * 2);

        // Do the emergency circle.
        circle =
                getPoint(
                        start + sweep - angleCircleEmergency2,
                        mCircleFrame.width() / 2 - angleCircleEmergency);
        oval.set(
                circle.x - angleCircleEmergency,
                circle.y - angleCircleEmergency,
                circle.x + angleCircleEmergency,
                circle.y + angleCircleEmergency);
        path.arcTo(oval, start + sweep, 90);

        // Do circle.
        circle =
                getPoint(
                        start + sweep - angleCircle,
                        mCircleFrame.width() / 2 - CIRCLE_STROKE + radius);
        oval.set(
                circle.x - radius,
                circle.y - radius,
                circle.x + radius,
                circle.y + radius);
        path.arcTo(oval, start + sweep + 90, 90);

        // Rectangle which defines the inner edge of the arc
        oval.set(
                mCircleFrame.centerX() - mCircleFrame.width() / 2 + CIRCLE_STROKE,
                mCircleFrame.centerY() - mCircleFrame.width() / 2 + CIRCLE_STROKE,
                mCircleFrame.centerX() + mCircleFrame.width() / 2 - CIRCLE_STROKE,
                mCircleFrame.centerY() + mCircleFrame.width() / 2 - CIRCLE_STROKE);
        path.arcTo(oval, start + sweep - angleCircle, -sweep + angleCircle * 2);

        path.close();
        return path;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setValues(float steps, float max) {
        mValue = steps;
        mMax = max;
        invalidate();
    }
    //endregion
}
