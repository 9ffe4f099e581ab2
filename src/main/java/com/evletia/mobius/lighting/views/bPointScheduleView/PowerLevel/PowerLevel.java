/*
 * Draws one concentric ring per entry in powerList: a grey track plus a gradient arc whose sweep
 * is that light's watt usage, taken from the primitive, divided by its total. Every frame,
 * values() rebuilds the entries from primitive and powerList, so callers replace those fields and
 * then call update() to redraw. onDraw stores the ring centre and radius in fields that
 * pointOnCircle reads, so that method gives valid points only during or after a draw. Each tap
 * advances currentProduct, which selects the ring whose name, formatted value and radial tick
 * marks are drawn.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView.PowerLevel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

/**
 * Concentric ring chart of the power usage of a light primitive, one ring per light.
 */

public class PowerLevel extends View {
    private float px;
    private Paint mStrokePaint;
    private Paint mGradientPaint;
    private Paint mTextPaint;
    private Paint powerUsageTextPaint;
    private Paint modelTextPaint;
    private RectF mRect;
    private Path mPath;
    private Rect mTextBounds;

    private float[] mRingPositions;
    private int[] mRingColors;
    private int trackColor;

    /**
     * canvasWidth, halfRingWidth and marginTop are written at the start of onDraw and define the
     * centre and outer radius used by pointOnCircle.
     */
    private float canvasWidth = 0;

    private float halfRingWidth = 0;

    private float marginTop = 0;

    /**
     * Index into values() of the highlighted ring; it can outlive a shrinking powerList, which is
     * why onDraw bounds-checks it.
     */
    private int currentProduct = 0;

    public LightPrimitive primitive = new LightPrimitive(new List<>());
    public List<LightPowerInfo> powerList = new List<>();

    private Bitmap mPowerBitmap;

    public static class Entry {
        public final double value, max;
        public final String type;

        public Entry(double value, double max, String type) {
            this.value = value;
            this.max = max;
            this.type = type;
        }
    }

    /**
     * Builds a fresh list on every call, so onDraw recomputes the usage for each light several
     * times per frame.
     */
    private List<Entry> values() {
        List<Entry> list = new List<>();
        for(LightPowerInfo info : powerList) {
            list.add(new Entry(LightPowerInfo.getWattUsage(primitive, info).doubleValue(), info.total(), info.model.getShortName()));
        }
        return list;
    }

    public PowerLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());

        trackColor = res.getColor(R.color.foreground10, null);

        mRect = new RectF();
        mPath = new Path();
        mTextBounds = new Rect();

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mGradientPaint = new Paint();
        mGradientPaint.setStyle(Paint.Style.STROKE);
        mGradientPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(res.getColor(R.color.foreground80, null));
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setAntiAlias(true);

        powerUsageTextPaint = new Paint();
        powerUsageTextPaint.setStyle(Paint.Style.FILL);
        powerUsageTextPaint.setColor(res.getColor(R.color.textColorPrimary, null));
        powerUsageTextPaint.setTextSize(px*10);
        powerUsageTextPaint.setTextAlign(Paint.Align.CENTER);
        powerUsageTextPaint.setAntiAlias(true);

        modelTextPaint = new Paint();
        modelTextPaint.setStyle(Paint.Style.FILL);
        modelTextPaint.setColor(res.getColor(R.color.textColorPrimary, null));
        modelTextPaint.setTextSize(px*14);
        modelTextPaint.setTextAlign(Paint.Align.CENTER);
        modelTextPaint.setAntiAlias(true);

        // The repeated 0.75 stop makes a hard colour step: color 0 blends to color 1 up to 0.75,
        // then jumps to color 2 and blends back to color 0 by 1.0.
        mRingPositions = new float[] {0.0f, (float) 0.75, (float) 0.75, 1.0f};
        mRingColors = new int[] {
                Color.rgb(0, 152, 214),
                Color.rgb(83, 1, 162),
                Color.rgb(18, 177, 240),
                Color.rgb(0, 152, 214)
        };

        mPowerBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_power);
    }

    public void update() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvasWidth = getWidth();
        // Share of 19% of the width per ring, capped at 23px; for example, a 400px width with 2
        // rings gives 38, so 23 is used.
        float strokeWidth = Math.min((canvasWidth*0.19f)/(values().size()), 23);
        float halfStrokeWidth = strokeWidth/2.0f;
        float margin = Math.min((canvasWidth*0.03f)/(values().size()), 6);
        float textSize = px * 10;

        mTextPaint.setTextSize(textSize);
        // "100W" is measured as a reference label width and height for reserving space around the
        // rings.
        mTextPaint.getTextBounds("100W", 0, 4, mTextBounds);
        float maxTextWidth = mTextBounds.width();
        // Room for the two heading lines drawn at the top, plus a 30dp gap.
        marginTop = (mTextBounds.height()*2)+margin+(px*30);
        float marginBottom = (mTextBounds.height()*2)+margin;

        // Ring diameter is the smaller of the width less a label width on each side and the height
        // less both margins.
        float width = Math.min(getWidth()-(maxTextWidth*2.0f), getHeight()-marginTop-marginBottom);
        halfRingWidth = width/2.0f;

        // Centred on the ring centre, so the gradient follows each arc around the circle.
        SweepGradient gradient = new SweepGradient(getWidth() / 2.0f, halfRingWidth+marginTop, mRingColors, mRingPositions);

        mStrokePaint.setColor(trackColor);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mGradientPaint.setShader(gradient);
        mGradientPaint.setStrokeWidth(strokeWidth);

        canvas.drawBitmap(mPowerBitmap, (getWidth()/2.0f)-(mPowerBitmap.getWidth()/2.0f), halfRingWidth+marginTop-(mPowerBitmap.getHeight()/2.0f), null);

        int i = 0;
        for (Entry value : values()) {
            // Ring i is inset by i times (stroke + margin) from the outer edge, plus half a stroke
            // so the stroke stays inside the bounds; right mirrors left about the centre.
            float left = ((getWidth() / 2.0f) - halfRingWidth + (halfStrokeWidth) + (strokeWidth * i) + margin * i);
            float right = canvasWidth - left;
            float top = marginTop + halfStrokeWidth + (strokeWidth * i) + margin * i;
            float bottom = marginTop + width - ((strokeWidth * i) + halfStrokeWidth + margin * i);

            mRect.set(left, top, right, bottom);

            mPath.reset();
            mPath.addArc(mRect, 0, 360);
            canvas.drawPath(mPath, mStrokePaint);

            mPath.reset();
            // Starts at 12 o'clock with a negative sweep, so the arc runs counterclockwise; value
            // 50 of max 200 sweeps -90 degrees.
            mPath.addArc(mRect, -90, Math.round((-360 * value.value) / value.max));
            canvas.drawPath(mPath, mGradientPaint);

            i++;
        }

        if(currentProduct < values().size()) {
            Entry entry = values().get(currentProduct);
            canvas.drawText(getContext().getString(R.string.power_usage), getWidth()/2.0f, (powerUsageTextPaint.getTextSize()), powerUsageTextPaint);
            canvas.drawText(entry.type, getWidth()/2.0f, (powerUsageTextPaint.getTextSize())+(modelTextPaint.getTextSize()), modelTextPaint);
            String text = getContext().getString(R.string.power_format, (float) Math.round(entry.value / 1000));
            // The arc end in radians: -π/2 minus 2π·fraction, shifted by 2π; fraction 0.25 gives
            // π, the 9 o'clock point where the arc ends.
            float angle = (float) ((2*Math.PI)-(((entry.value*2*Math.PI)/entry.max)+(Math.PI/2)));
            mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            // Points on the left half (fraction under 0.5) shift left by the text width, and
            // points on the upper half (fraction under 0.25 or over 0.75) shift up, so the label
            // sits outside the ring.
            boolean xAdjust = (entry.value < entry.max/2.0), yAdjust = ((entry.value < entry.max/4.0) || (entry.value > ((entry.max*3)/4.0)));
            Point p = pointOnCircle(angle, halfRingWidth+margin);
            if(xAdjust) p.x -= mTextBounds.width();
            if(yAdjust) p.y -= (mTextBounds.height()/2);
            else p.y += mTextBounds.height()+margin;
            canvas.drawText(text, p.x, p.y, mTextPaint);

            // Linear blend of the two colours on either side of the gradient step; 0.5 gives their
            // midpoint.
            int color = colorOnCircle((float) (entry.value/entry.max));

            // For rings 0 through the selected one, two radial segments at the arc-end angle: p1
            // to p2 spans the margin just outside ring j, and p3 to p4 spans ring j's stroke
            // thickness.
            for(int j = 0; j < currentProduct+1; j++) {
                mPath.reset();
                Point p1 = pointOnCircle(angle, (halfRingWidth-((strokeWidth*j)+(margin*j))));
                mPath.moveTo(p1.x, p1.y);
                Point p2 = pointOnCircle(angle, (halfRingWidth-((strokeWidth*j)+(margin*(j-1)))));
                mPath.lineTo(p2.x, p2.y);

                mStrokePaint.setColor(color);
                mStrokePaint.setStrokeWidth(3);
                canvas.drawPath(mPath, mStrokePaint);

                if(j != currentProduct && ((values().get(j).value/values().get(j).max) > (entry.value/entry.max))) mStrokePaint.setColor(Color.WHITE);

                mPath.reset();
                Point p3 = pointOnCircle(angle, (halfRingWidth-((strokeWidth*(j+1))+(margin*(j)))));
                mPath.moveTo(p3.x, p3.y);
                Point p4 = pointOnCircle(angle, (halfRingWidth-((strokeWidth*j)+(margin*(j)))));
                mPath.lineTo(p4.x, p4.y);
                canvas.drawPath(mPath, mStrokePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Advances only on finger lift, wrapping to 0; Math.max keeps the modulus at least 1
            // when there are no entries.
            currentProduct = ++currentProduct % Math.max(values().size(), 1);
        }
        invalidate();
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public Point pointOnCircle(float angle, float radius) {
        Point p = new Point();
        // Canvas y grows downward, so increasing angles move clockwise; coordinates are truncated
        // to whole pixels.
        p.x = (int) (Math.cos(angle) * radius + (canvasWidth / 2.0f));
        p.y = (int) (Math.sin(angle) * radius + (halfRingWidth+marginTop));
        return p;
    }

    public int colorOnCircle(float percent) {
        float alt = 1.0f-percent;
        int c1 = mRingColors[1];
        int c2 = mRingColors[2];
        return Color.rgb((int) ((Color.red(c1)*alt)+(Color.red(c2)*percent)), (int) ((Color.green(c1)*alt)+(Color.green(c2)*percent)), (int) ((Color.blue(c1)*alt)+(Color.blue(c2)*percent)));
    }
}
