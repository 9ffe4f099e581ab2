/*
 * A RelativeLayout that shows its children only inside a ring. onSizeChanged fits a centred square
 * frame within fixed margins, capped at MAX_WIDTH, and derives the ring's thickness. dispatchDraw
 * clips to the band between two concentric circles before drawing the children. Until the first
 * size change the frame is empty.
 */
package com.evletia.mobius.lighting.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ScheduleLoadingView extends RelativeLayout {

    private float CIRCLE_STROKE;
    private final RectF mCircleFrame = new RectF(0,0,0,0);

    private final float px;
    {
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    private final float MARGIN_LR = 60*px;
    private final float MARGIN_TOP = 40*px;
    private final float MARGIN_BOT = 40*px;
    private final float MAX_WIDTH = 350*px;

    public ScheduleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {

        Path path = new Path();
        // With even-odd fill, the area inside both circles cancels, leaving only the ring between
        // them.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), mCircleFrame.width()/2f - CIRCLE_STROKE, Path.Direction.CW);
        path.addCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), mCircleFrame.width()/2f, Path.Direction.CW);

        // Clipping happens before super.dispatchDraw, so children are visible only within the
        // ring.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // For example, w = 1080, h = 1920 and px = 3 give margins of 180 and 120, a cap of 1050,
        // and min(720, 1680, 1050) = 720.
        float circleSize = (Math.min(Math.min(w-MARGIN_LR*2, h-(MARGIN_TOP+MARGIN_BOT)), MAX_WIDTH));

        float left = (w-circleSize)/2f;
        // This centres the circle vertically between the margins; for the example above, top = 120
        // + (1920 - 720 - 240)/2 = 600.
        float top = MARGIN_TOP+(h-circleSize-MARGIN_TOP-MARGIN_BOT)/2f;
        float right = left + circleSize;
        float bottom = top+circleSize;

        mCircleFrame.set(left,top,right,bottom);

        // For a 720 frame, 720 × 0.18 = 129.6 is capped to 45, then multiplied by px 3, giving a
        // stroke of 135.
        CIRCLE_STROKE = (float)Math.min(45.0, mCircleFrame.width() * 0.18)*px;
    }
}
