/*
 * Draws a two-ring circular slider over the bounds of a child frame and turns drags into two
 * values from 0 to 1000: the outer ring sets a colour temperature and the inner ring sets an
 * intensity. On ACTION_DOWN, a touch's distance from the frame centre picks the ring. Each later
 * event turns the touch angle into a value, stores it in outerValue or innerValue, and redraws.
 * onDraw recomputes the stroke width and ring spacing from the frame width, and the hit tests
 * reuse those values. It also refreshes both labels, derives the handle and centre colours from
 * the outer ring's gradient stops, and draws the arcs, the centre disc and the handles.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView.kelvin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointEditView;

public class CircleSlider extends ConstraintLayout {
    // Of a 1000x1000 view, stroke width for the ring
    private int STROKE_WIDTH = 160;
    /**
     * Like STROKE_WIDTH, this is replaced in onDraw by a fraction of the frame width, so hit tests
     * before the first draw use these starting values.
     */
    private int RING_SPACING = 45;
    /**
     * Angles are in degrees, clockwise from three o'clock as the canvas draws arcs. The arc starts
     * at the lower left and sweeps to the lower right, leaving a 60 degree gap centred at the
     * bottom.
     */
    private final int ANGLE_START = 120;
    private final int ANGLE_SWEEP = 300;

    public double outerValue = 0;
    public double innerValue = 0;

    private TextView kelvinLabel;
    private TextView intensityLabel;
    private View circleFrame;

    /**
     * updateInnerRingColors rebuilds this on every draw, so it is null until the first onDraw.
     */
    private SweepGradient mGradientSmall;

    /**
     * Records which ring the current gesture started on, so a drag keeps moving that handle even
     * after the finger leaves the ring's band.
     */
    private enum State {
        IDLE,
        OUTER,
        INNER
    }

    private State mState = State.IDLE;

    private final Path mPath;
    private final RectF mRect;

    private final Paint mFillPaint;
    private final Paint mStrokePaint;
    private final Paint mCirclePaint;

    /**
     * getTempFromGradient interpolates these same stops, so changing them alters the drawn ring
     * and also the handle and centre colours. The first and last colours match, so the sweep has
     * no seam at three o'clock.
     */
    private final int[] mLargeRingColors;
    private final float[] mLargeRingPositions;

    /**
     * Slots 0, 1 and 3 are overwritten from the outer colour on every draw. Only slot 2 keeps its
     * value from here.
     */
    private final int[] mSmallRingColors;
    private final float[] mSmallRingPositions;

    public CircleSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPath = new Path();
        mRect = new RectF();

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setShadowLayer(10, 0, 0, Color.argb(120, 0, 0, 0));

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(10);
        mCirclePaint.setColor(Color.argb(120, 242, 244, 247));

        mLargeRingColors = new int[] {
            Color.rgb(139, 207, 221),
            Color.rgb(40, 154, 216),
            Color.rgb(234, 72, 11),
            Color.rgb(234, 222, 119),
            Color.rgb(202, 231, 225),
            Color.rgb(139, 207, 221),
        };

        // Sweep fractions start at three o'clock, so 8/24 is 120 degrees, the arc's start. The arc
        // therefore begins on the third colour, passes the next stops at 180, 270 and 360 degrees,
        // and ends on the second colour at 60 degrees.
        mLargeRingPositions = new float[] {
            0,
            (float) (4 / 24.0),
            (float) (8 / 24.0),
            (float) 0.5,
            (float) 0.75,
            1.0f
        };

        mSmallRingColors = new int[] {
            Color.rgb(26, 105, 160),
            Color.rgb(40, 154, 216),
            Color.BLACK,
            Color.rgb(26, 105, 160),
        };

        mSmallRingPositions = new float[] {
            0,
            (float) (4 / 24.0),
            (float) (8 / 24.0),
            1.0f,
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onDraw and the hit tests read circleFrame's bounds, so all three children must exist in
        // the inflated layout.
        kelvinLabel = (TextView)findViewById(R.id.kelvinLabel);
        intensityLabel = (TextView)findViewById(R.id.intensityLabel);
        circleFrame = findViewById(R.id.circleFrame);
    }

    /**
     * Call after setting outerValue or innerValue directly; onDraw reads both and refreshes the
     * labels.
     */
    public void update() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For a 1000 pixel frame this gives stroke 159, xOffset 79 and spacing 50. Insetting an
        // arc's rectangle by half a stroke keeps the stroke inside the frame.
        STROKE_WIDTH = (int)Math.floor(circleFrame.getWidth() * 0.159);
        int xOffset = (int)(STROKE_WIDTH / 2.0);

        RING_SPACING = (int) Math.floor(circleFrame.getWidth() * 0.05);

        SweepGradient mGradientLarge = new SweepGradient(
            (float)circleFrame.getLeft() + (circleFrame.getWidth() / 2), (float)circleFrame.getTop() + (circleFrame.getWidth() / 2),
            mLargeRingColors,
            mLargeRingPositions
        );

        // fixKelvin maps 0 to 1000 linearly onto 5000K to 20000K in 100K steps, so 500 shows
        // 12500.
        kelvinLabel.setText(String.format(getContext().getString(R.string.kelvin_format), KelvinData.fixKelvin(outerValue)));
        // Rounds to the nearest 10 on the 0 to 1000 scale: 734.6 becomes 73.46, rounds to 73, then
        // 730.
        intensityLabel.setText(NumberUtilities.asPercent((short) (Math.round(innerValue / 10) * 10)));

        int outerColor = getTempFromGradient(outerValue);
        // Must run before getCenterColor, which reads slot 1 that this call fills.
        updateInnerRingColors(outerColor);

        int centerColor = getCenterColor(innerValue);

        mStrokePaint.setStrokeWidth(STROKE_WIDTH);

        mRect.set(
            circleFrame.getLeft() + xOffset,
            circleFrame.getTop() + xOffset,
            circleFrame.getRight() - xOffset,
            circleFrame.getBottom() - xOffset
        );

        mPath.addArc(mRect, ANGLE_START, ANGLE_SWEEP);
        mStrokePaint.setShader(mGradientLarge);
        canvas.drawPath(mPath, mStrokePaint);

        // The inset is 288 at 1000 pixels, so the inner ring's outer edge sits one spacing inside
        // the outer ring's inner edge (about 291 against 341).
        mRect.set(
            circleFrame.getLeft() + STROKE_WIDTH + xOffset + RING_SPACING,
            circleFrame.getTop() + STROKE_WIDTH + xOffset + RING_SPACING,
            circleFrame.getRight() - (STROKE_WIDTH + xOffset + RING_SPACING),
            circleFrame.getBottom() - (STROKE_WIDTH + xOffset + RING_SPACING)
        );

        // Clears the outer arc so this stroke draws only the inner arc with the inner gradient.
        mPath.reset();
        mPath.addArc(mRect, ANGLE_START, ANGLE_SWEEP);
        mStrokePaint.setShader(mGradientSmall);
        canvas.drawPath(mPath, mStrokePaint);

        mFillPaint.setColor(centerColor);
        // The radius is 82 at 1000 pixels, leaving one spacing inside the inner ring's inner edge,
        // which is about 132.
        canvas.drawCircle(
            circleFrame.getLeft() + (circleFrame.getWidth() / 2),
            circleFrame.getTop() + (circleFrame.getWidth() / 2),
            (circleFrame.getWidth() / 2) - RING_SPACING * 2 - STROKE_WIDTH * 2,
            mFillPaint
        );

        mFillPaint.setColor(outerColor);
        // Handles sit on each ring's centre line, at radius 421 for the outer ring and 212 for the
        // inner ring at 1000 pixels. Each is filled at half a stroke wide and outlined 5 pixels
        // inside that.
        int[] position = getPosition(outerValue, ((float)circleFrame.getWidth() / 2) - (float) xOffset);
        canvas.drawCircle(position[0], position[1], (float) xOffset, mFillPaint);
        canvas.drawCircle(position[0], position[1], (float) xOffset - 5, mCirclePaint);

        mFillPaint.setColor(centerColor);
        int[] innerPosition = getPosition(innerValue, ((float)circleFrame.getWidth() / 2) - (STROKE_WIDTH) - RING_SPACING - xOffset);
        canvas.drawCircle(innerPosition[0], innerPosition[1], (float) xOffset, mFillPaint);
        canvas.drawCircle(innerPosition[0], innerPosition[1], (float) xOffset - 5, mCirclePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double distance = getDistanceFromCenter(event.getX(), event.getY());
        boolean isInner = isInnerArc(distance);
        boolean isOuter = isOuterArc(distance);

        // ACTION_UP is checked first, so the lift event itself changes no value. A down touch
        // outside both bands leaves mState as it was.
        if (event.getAction() == MotionEvent.ACTION_UP) mState = State.IDLE;
        else if (event.getAction() == MotionEvent.ACTION_DOWN && isInner) mState = State.INNER;
        else if (event.getAction() == MotionEvent.ACTION_DOWN && isOuter) mState = State.OUTER;

        if (mState == State.INNER) {
            innerValue = getPercentageOfArc(event.getX(), event.getY());
        } else if (mState == State.OUTER) {
            outerValue = getPercentageOfArc(event.getX(), event.getY());
        }

        // The parent is notified on every event; the second flag is true only for the lift.
        if (this.getParent() != null && this.getParent() instanceof BPointEditView) {
            ((BPointEditView) this.getParent()).kelvinChanged(true, event.getAction() == MotionEvent.ACTION_UP);
        }

        invalidate();
        // Consuming the down event is what lets the following move and up events reach this view.
        return true;
    }

    /**
     * At 1000 pixels the inner band spans 132 to 291 from the centre and the outer band spans 341
     * to 500, matching the drawn stroke edges.
     */
    private boolean isInnerArc(double distance) {
        return (distance <= (circleFrame.getWidth() / 2) - STROKE_WIDTH - RING_SPACING &&
            distance >= (circleFrame.getWidth() / 2) - STROKE_WIDTH - STROKE_WIDTH - RING_SPACING);
    }

    private boolean isOuterArc(double distance) {
        return (distance <= (circleFrame.getWidth() / 2) &&
            distance >= ((circleFrame.getWidth() / 2) - STROKE_WIDTH));
    }

    /**
     * Get the distance from the center of the circle for the given point
     * @param x the x position of the click event
     * @param y the y position of the click event
     * @return the distance from the center of the circle
     */
    private double getDistanceFromCenter(double x, double y) {
        // Moves the origin to the frame centre and flips y so that up is positive.
        x = x - ((float)circleFrame.getWidth() / 2) - circleFrame.getLeft();
        y = (y - ((float)circleFrame.getWidth() / 2) - circleFrame.getTop()) * -1;
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Calculate the percentage of the arc
     * @param x the x pos of the touch event
     * @param y the y pos of the touch event
     * @return the position on the arc that was hit (0 - 1000)
     */
    private double getPercentageOfArc(double x, double y) {
        x = x - (float)circleFrame.getLeft() - ((float)circleFrame.getWidth() / 2);
        y = (y - (float)circleFrame.getTop() - ((float)circleFrame.getWidth() / 2)) * -1;

        // Angle of the touch point, wrapped into 0..2π
        double angle = Math.atan2(x, y) - Math.PI;
        // atan2(x, y) measures clockwise from twelve o'clock. After subtracting π and wrapping, 0
        // is six o'clock and the angle grows clockwise: a touch straight left gives -π/2 - π + 2π
        // = π/2.
        if (angle < 0) {
            angle = (Math.PI * 2) + angle;
        } else if (angle > Math.PI * 2) {
            angle = angle - (Math.PI * 2);
        }

        // The arc starts π/6 past six o'clock and spans 5π/3. A touch at the top (π) gives 1000 ×
        // (5π/6)/(5π/3) = 500. Touches in the bottom gap clamp to 0 or 1000.
        return Math.min(1000, Math.max(0, 1000 * (angle - (Math.PI / 6)) / (ANGLE_SWEEP * (Math.PI / 180))));
    }

    /**
     * Get the position of the circle slider
     * @param value the percentage value
     * @param radius the distance of the slider from the center
     * @return the x,y position
     */
    private int[] getPosition(double value, float radius) {
        int[] position = new int[2];
        double angleRadSweep = Math.toRadians(ANGLE_SWEEP);
        // Inverse of getPercentageOfArc in canvas degrees: 500 gives 120 + 150 = 270, straight up.
        double angleClicked = Math.toRadians(ANGLE_START) + angleRadSweep * value / 1000;

        double x = (circleFrame.getWidth() / 2.0) + Math.cos(angleClicked) * radius + circleFrame.getLeft();
        // Subtracting radius × -sin adds radius × sin, which matches the canvas's downward y, so
        // 270 degrees lands one radius above the centre.
        double y = (circleFrame.getWidth() / 2.0) - radius * -Math.sin(angleClicked) + circleFrame.getTop();

        position[0] = (int)x;
        position[1] = (int)y;

        return position;
    }

    private int getTempFromGradient(double percentage) {
        int r = 0, g = 0, b = 0;
        // Approximates the gradient fraction (120 + 0.3p)/360: 0 gives 0.34, near the arc start,
        // and 800 reaches 1.0 at three o'clock. Past 800 the second line restarts from 0, so 1000
        // gives 0.17, close to the arc's end at 4/24.
        double value = percentage * 33.0 / 40000.0 + 0.34f;
        if (percentage > 800) {
            value = percentage * 17.0 / 20000.0 - 0.68f;
        }

        for (int i = 0; i < mLargeRingPositions.length - 1; i++) {
            float distStart = mLargeRingPositions[i];
            float distEnd = mLargeRingPositions[i + 1];

            // Blends linearly between the two surrounding stops. For example, 500 gives 0.7525,
            // which lies in 0.75 to 1.0 with ratio 0.01, so the result is almost the fifth colour.
            // If no segment contains the value, r, g and b stay 0.
            if (value >= distStart && value <= distEnd) {
                int colorStart = mLargeRingColors[i];
                int colorEnd = mLargeRingColors[i + 1];

                double distFromStart = value - distStart;
                double range = distEnd - distStart;
                double ratio = distFromStart / range;

                r = (int) (Color.red(colorEnd) * ratio + Color.red(colorStart) * (1 - ratio));
                g = (int) (Color.green(colorEnd) * ratio + Color.green(colorStart) * (1 - ratio));
                b = (int) (Color.blue(colorEnd) * ratio + Color.blue(colorStart) * (1 - ratio));
                break;
            }
        }

        return Color.rgb(r, g, b);
    }

    private void updateInnerRingColors(int outerColor) {
        // Inner ring ends blend the outer color with the center stop color
        mSmallRingColors[1] = outerColor;
        int startColor = mSmallRingColors[2];
        // Mixes 80 percent of the outer colour with 20 percent of slot 2. The mix fills both
        // gradient ends so the sweep has no seam.
        int darkenedColor = Color.rgb(
            (int) ((Color.red(outerColor) * 0.8f) + Color.red(startColor) * (1 - 0.8f)),
            (int) ((Color.green(outerColor) * 0.8f) + Color.green(startColor) * (1 - 0.8f)),
            (int) ((Color.blue(outerColor) * 0.8f) + Color.blue(startColor) * (1 - 0.8f))
        );
        mSmallRingColors[3] = darkenedColor;
        mSmallRingColors[0] = darkenedColor;

        mGradientSmall = new SweepGradient(
            (float) circleFrame.getLeft() + (circleFrame.getWidth() / 2),
            (float) circleFrame.getTop() + (circleFrame.getHeight() / 2),
            mSmallRingColors,
            mSmallRingPositions
        );
    }

    private int getCenterColor(double value) {
        int startColor = mSmallRingColors[2];
        int endColor = mSmallRingColors[1];

        // Slot 2 is reached at 0 and the outer colour at 1000. At 250 the blend is a quarter outer
        // colour and three quarters slot 2.
        float ratio = (float) value / 1000.0f;
        int r = (int) (Color.red(endColor) * ratio + Color.red(startColor) * (1 - ratio));
        int g = (int) (Color.green(endColor) * ratio + Color.green(startColor) * (1 - ratio));
        int b = (int) (Color.blue(endColor) * ratio + Color.blue(startColor) * (1 - ratio));

        return Color.rgb(r, g, b);
    }
}
