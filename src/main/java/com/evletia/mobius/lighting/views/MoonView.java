/*
 * Draws the moon phase: a background disc, a dark moon disc, then a light path whose terminator
 * moves with the phase fraction. It draws nothing beyond the background unless info is enabled and
 * a time is set. The terminator is a circle arc through the moon's top, its bottom and a point b
 * whose x position follows the phase. The path is closed with half of the moon's outline. setInfo
 * and setTime invalidate the view to redraw.
 */
package com.evletia.mobius.lighting.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.c2.comm.model.DateTime;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

public class MoonView extends View {

    private final Paint mFillPaint = new Paint();

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public boolean isDashboard = false;

    private LunarInfo info = new LunarInfo(true);

    private DateTime time;

    public MoonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        float radius = Math.min(getWidth()/2f, getHeight()/2f);

        mFillPaint.setColor(getResources().getColor(R.color.foreground10, null));
        canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius, mFillPaint);

        if(!info.enabled || time == null){ return; }

        // The phase fraction; for example, 7.375 days gives 0.25.
        final float f = info.getDaysIntoPhase(time.date())%30 / 29.5f;


        // The dashboard moon fills the whole background circle; otherwise it uses 85% of it.
        final float moonSize = isDashboard ? radius*2: radius*2*.85f;

        mFillPaint.setColor(UIColor.create(0x4E5D70));
        canvas.drawCircle(getWidth()/2f,getHeight()/2f, moonSize/2f,mFillPaint);

        PointF a = new PointF(getWidth()/2f,getHeight()/2f - moonSize/2f);

        float centerX;

        // b.x = centerX + moonSize/2. With centre cx and size s: f = 0 gives cx + s/2, f = 0.25
        // gives cx, and f = 0.5 gives cx + s/2 again from the second branch, f = 0.75 gives cx,
        // and f near 1 gives cx - s/2.
        if(f < 0.5) {
            centerX = (getWidth()/2f - moonSize / 2f) + (moonSize / 2f - f * 2 * moonSize);
        }else{
            centerX = (getWidth()/2f - moonSize / 2f) + (moonSize / 2f + (moonSize - f * 2 * moonSize));
        }

        PointF b = new PointF(centerX + moonSize/2f,getHeight()/2f);
        PointF c_ = new PointF(getWidth()/2f,getHeight()/2f + moonSize/2f);

        // circle through a, b and c_ forming the terminator arc
        final float m1 = (b.y - a.y) / (b.x - a.x);
        final float m2 = (c_.y - b.y) / (c_.x - b.x);
        final float circleX = (m1*m2*(a.y - c_.y) + m2*(a.x + b.x) - m1*(b.x + c_.x)) / (2*(m2-m1));
        final float circleY = (-1/m1)*(circleX - (a.x+b.x)/2) + (a.y+b.y)/2;

        PointF center = new PointF(circleX, circleY);
        // The terminator radius is the distance from that centre to b, which equals its distance
        // to a and c_.
        float radius1 = (float) Math.sqrt(Math.pow(b.x - center.x, 2) + Math.pow(b.y - center.y, 2));

        float startAngle = (float) Math.atan2((a.y - center.y), (a.x - center.x));
        float endAngle = (float) Math.atan2((c_.y - center.y), (c_.x - center.x));

        mPath.reset();
        mRect.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
        // The sweep from a to c_ is folded to at most 180° so the arc takes the short way; its
        // sign makes it bulge toward b.
        float sweep = (float) Math.toDegrees(endAngle - startAngle);
        if(sweep > 180){ sweep = 360 - sweep;}
            mPath.addArc(mRect, (float) Math.toDegrees(startAngle), b.x > getWidth() / 2f ? sweep : -sweep);

        mRect.set(getWidth()/2f - moonSize/2f, getHeight()/2f - moonSize/2f, getWidth()/2f + moonSize/2f, getHeight()/2f + moonSize/2f);
        // Android angles run clockwise from 3 o'clock. Starting at the bottom (90°), -180° traces
        // the right half and +180° traces the left half, so the lit side is on the right for f <
        // 0.5 and on the left otherwise.
        if(f < 0.5) {
            mPath.addArc(mRect, 90, -180);
        }else{
            mPath.addArc(mRect, 90, 180);
        }
        mPath.close();

        mFillPaint.setColor(UIColor.withAlpha(Color.WHITE, 0.9f));
        canvas.drawPath(mPath,mFillPaint);
    }

    public void setInfo(LunarInfo info) {
        this.info = info;
        invalidate();
    }

    public void setTime(DateTime time) {
        this.time = time;
        invalidate();
    }
}
