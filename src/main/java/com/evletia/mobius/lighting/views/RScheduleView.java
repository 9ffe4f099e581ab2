/*
 * Draws a 24-hour lighting schedule as a ring whose colours sweep through the schedule's points,
 * with effect markers, a current-time hand, sunrise and sunset handles and a central edit button,
 * and lets the user drag those handles. onSizeChanged fits a square frame into the view and
 * derives the ring thickness from it; onDraw and onTouchEvent both read that frame, so nothing
 * sensible is drawn or hit-tested before the first layout. Minutes of the day become angles
 * through getPoint(int, float) and turn back into minutes through getTime, with midnight at the
 * bottom, noon at the top and time running clockwise. A touch on a handle switches State to a drag
 * state, each move rewrites that point's time in the schedule, and lifting the finger reports to
 * the delegate and returns to IDLE.
 */
package com.evletia.mobius.lighting.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.Conicolor;

public class RScheduleView extends View {

    private static final float PI = (float) Math.PI;

    /**
     * Public fields can be assigned directly, but only the setters call invalidate, so a direct
     * assignment shows up on the next redraw.
     */
    public PointSchedule schedule;
    /**
     * Set to a drag state by ACTION_DOWN on a handle and back to IDLE by ACTION_UP; onDraw shows
     * the time label only while dragging.
     */
    public State currentState = State.IDLE;
    /**
     * When true the centre button is split in two, and a tap on its right half calls edit2Pressed
     * instead of editPressed.
     */
    public boolean hasDoubleEditButton = false;
    public boolean showHandles = true;
    public boolean isMini = false;
    /**
     * Scratch rectangle shared by onDraw and onTouchEvent; every use sets it again before reading
     * it.
     */
    private final RectF mRect = new RectF();
    /**
     * Square bounds of the ring, set only in onSizeChanged and all zero until then.
     */
    private final RectF mCircleFrame = new RectF(0, 0, 0, 0);
    private final Paint mTimeFont = new Paint();
    private final Paint mCenterFont = new Paint();
    private final Paint mLabelFont = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    private final Paint mShaderPaint = new Paint();
    /**
     * Gets a repeating hatch texture in generalInit and is drawn over markers that carry more than
     * one effect.
     */
    private final Paint mHash = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Label fills used while dragging: DAY for the sunrise label, NIGHT for the sunset label.
     */
    private final int HANDLE_FILL_DAY = UIColor.create(0xFEB72B);
    private final int HANDLE_FILL_NIGHT = UIColor.create(0x4F04F7);
    private final Matrix gradientMatrix = new Matrix();
    private final Path mPath = new Path();

    /**
     * Minute of the day shown by the current-time hand; null hides the hand.
     */
    private Integer mTime = null;

    private Bitmap triangle;
    private Bitmap edit;
    private Bitmap sun;
    private Bitmap moon;
    /**
     * Pixels per density-independent pixel; every size below is a multiple of it.
     */
    private float px;

    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float MAX_WIDTH;
    private float TINY_RADIUS;
    private float EFFECT_WIDTH;
    private float EFFECT_MARGIN;
    private float HANDLE_RADIUS;
    private float LABEL_WIDTH;
    private float LABEL_HEIGHT;
    private float LABEL_OFFSET;
    /**
     * Ring thickness in pixels, the smaller of 45 dp and 18% of the frame width, computed in
     * onSizeChanged; zero before the first layout.
     */
    private float CIRCLE_STROKE;

    /**
     * Receives scheduleChanged after a drag and editPressed or edit2Pressed after a tap on the
     * centre; when null, touches still edit the schedule but no one is told.
     */
    private RScheduleViewDelegate mDelegate;
    /**
     * Passed to Conicolor.getColor for every colour stop of the ring.
     */
    private MaxPower mMaxPower;

    public RScheduleView(Context context) {
        super(context);
        generalInit();
    }

    public RScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        generalInit();
    }

    /**
     * Both constructors run this, so every paint, bitmap and dp-based size exists before the first
     * onSizeChanged or onDraw.
     */
    private void generalInit() {
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Paint for filling and for stroking
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mShaderPaint.setStyle(Paint.Style.STROKE);
        mShaderPaint.setAntiAlias(true);

        // Tiling in both directions lets the hatch fill a marker path of any size.
        Bitmap hash = BitmapFactory.decodeResource(getResources(), R.drawable.hash);
        BitmapShader shader = new BitmapShader(hash, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mHash.setShader(shader);

        // Images / Shaders
        triangle = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_triangle_orange);
        edit = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_edit);
        // The sun and moon icons are rendered once at 30 dp square and reused by the split edit
        // button.
        sun = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_segment_sliders, (int) (30 * px), (int) (30 * px));
        moon = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_segment_lunar, (int) (30 * px), (int) (30 * px));

        // Time Font
        mTimeFont.setColor(getResources().getColor(R.color.foreground80, null));
        mTimeFont.setStyle(Paint.Style.FILL);
        mTimeFont.setTextAlign(Paint.Align.CENTER);
        mTimeFont.setAntiAlias(true);
        mTimeFont.setTextSize(12 * px);

        // Center Font
        mCenterFont.setColor(getResources().getColor(R.color.foreground90, null));
        mCenterFont.setStyle(Paint.Style.FILL);
        mCenterFont.setTextAlign(Paint.Align.CENTER);
        mCenterFont.setAntiAlias(true);
        mCenterFont.setTextSize(14 * px);

        // Label Font
        mLabelFont.setColor(Color.WHITE);
        mLabelFont.setStyle(Paint.Style.FILL);
        mLabelFont.setTextAlign(Paint.Align.CENTER);
        mLabelFont.setAntiAlias(true);
        mLabelFont.setTextSize(14 * px);
        mLabelFont.setFakeBoldText(true);

        // Layout sizes in dp-scaled pixels; setMini later shrinks the three margins to 1 dp.
        MARGIN_LR = 60 * px;
        MARGIN_TOP = 40 * px;
        MARGIN_BOT = 40 * px;
        MAX_WIDTH = 350 * px;
        TINY_RADIUS = 2 * px;
        EFFECT_WIDTH = 6 * px;
        EFFECT_MARGIN = 3 * px;
        HANDLE_RADIUS = 15 * px;
        LABEL_WIDTH = 85 * px;
        LABEL_HEIGHT = 34 * px;
        LABEL_OFFSET = 9 * px;
    }

    /**
     * Paints in a fixed order (background ring, colour ring, effect markers, hour labels,
     * current-time hand, handles, centre button, drag label), so each layer covers the ones before
     * it. The background ring is drawn even without a schedule; everything else needs one.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Draw Background
        mStrokePaint.setStrokeWidth(CIRCLE_STROKE + 2 * px);
        // A translucent white ring 2 dp wider is drawn first and the foreground ring over it,
        // leaving a 1 dp halo on each side.
        mStrokePaint.setColor(UIColor.withAlpha(Color.WHITE, 0.3f));
        canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), (mCircleFrame.width() - CIRCLE_STROKE) / 2.0f, mStrokePaint);

        mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
        mStrokePaint.setColor(getResources().getColor(R.color.foreground10, null));
        canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), (mCircleFrame.width() - CIRCLE_STROKE) / 2.0f, mStrokePaint);

        if (schedule == null) {
            return;
        }

        // Draw Colors
        final int sizePlusTwo = schedule.points.size() + 2;
        // Two slots more than the points: stops at 0 and at 1 both take the schedule's value at
        // minute 0, so the sweep ends on the colour it starts with and shows no seam at midnight.
        int[] colors = new int[sizePlusTwo];
        float[] positions = new float[sizePlusTwo];

        // Always at Zero
        colors[0] = Conicolor.getColor((LightPrimitive) schedule.getIntensitiesAtTime(0).getValue0(), mMaxPower);
        positions[0] = 0f;

        // Point Values
        int i = 0;
        for (Point p : schedule.points) {
            // Each point becomes a stop at its minute as a fraction of the day, e.g. 360 gives
            // 0.25. SweepGradient expects ascending positions, and the points are taken in list
            // order.
            colors[++i] = Conicolor.getColor(p.getLightPrimitive(), mMaxPower);
            positions[i] = (float) p.time / 1440f;
        }

        // At the end
        colors[sizePlusTwo - 1] = Conicolor.getColor((LightPrimitive) schedule.getIntensitiesAtTime(0).getValue0(), mMaxPower);
        positions[sizePlusTwo - 1] = 1f;

        SweepGradient SG = new SweepGradient(mCircleFrame.centerX(), mCircleFrame.centerY(), colors, positions);

        gradientMatrix.reset();
        // SweepGradient starts at the 3 o'clock direction and runs clockwise; turning it 90
        // degrees about the centre moves position 0 to the bottom, where getPoint places minute 0.
        gradientMatrix.preRotate(90, mCircleFrame.centerX(), mCircleFrame.centerY());
        SG.setLocalMatrix(gradientMatrix);

        mShaderPaint.setShader(SG);

        mShaderPaint.setStrokeWidth(CIRCLE_STROKE);
        // The radius is half the width minus half the stroke, so the stroke's outer edge touches
        // the frame.
        canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), (mCircleFrame.width() - CIRCLE_STROKE) / 2.0f, mShaderPaint);

        // Draw tiny markers
        for (final Point p : schedule.points) {
            // Only effects whose level is above zero count; a point without any gets no marker.
            final List<M.VisualID> effects = p.getLightPrimitive().effects().filter(v -> p.getLightPrimitive().get(v) > 0);
            if (effects.size() > 0) {
                mRect.set(mCircleFrame);
                // Markers sit inside the ring, EFFECT_MARGIN away from its inner edge.
                mRect.inset((float) (CIRCLE_STROKE + EFFECT_MARGIN), (float) (CIRCLE_STROKE + EFFECT_MARGIN));
                // The marker spans the point's own start and duration, EFFECT_WIDTH thick with
                // TINY_RADIUS corners.
                Path path = getPath(mRect, p.time, p.getDuration(), TINY_RADIUS, EFFECT_WIDTH, true);

                // First effect
                mFillPaint.setColor(UIColor.create(effects.get(0).getColor()));
                // The first active effect's colour fills the marker; with more than one, the hatch
                // is laid over that fill rather than showing each colour.
                canvas.drawPath(path, mFillPaint);

                // Hatch pattern when there are several effects
                if (effects.size() > 1) {
                    canvas.drawPath(path, mHash);
                }
            }
        }

        // Draw 12 and 0 time
        if (!isMini) {
            // 720 and 0 are noon and midnight, drawn above and below the ring where getPoint
            // places them.
            final String hour12 = TimeUtilities.convertMinuteToSuperShortTime(720, DateFormat.is24HourFormat(getContext()));
            final String hour0 = TimeUtilities.convertMinuteToSuperShortTime(0, DateFormat.is24HourFormat(getContext()));
            canvas.drawText(hour12, mCircleFrame.centerX(), mCircleFrame.top - 16 * px, mTimeFont);
            canvas.drawText(hour0, mCircleFrame.centerX(), mCircleFrame.bottom + 28 * px, mTimeFont);
        }

        // Draw current time if needed
        if (mTime != null) {
            // The hand is a 1 dp radial line across the full ring thickness, from the inner edge
            // to the outer edge.
            mPath.reset();

            PointF p1 = getPoint(mTime, mCircleFrame.width() / 2.0f - CIRCLE_STROKE);
            PointF p2 = getPoint(mTime, mCircleFrame.width() / 2.0f);

            mPath.moveTo(p1.x, p1.y);
            mPath.lineTo(p2.x, p2.y);

            mStrokePaint.setStrokeWidth(px);
            mStrokePaint.setColor(UIColor.create(0xFF7A46));
            canvas.drawPath(mPath, mStrokePaint);

            // This is the same angle getPoint uses for mTime, so the triangles turn with the hand;
            // the second copy is turned half a turn further. Both rotated bitmaps are made anew on
            // every draw.
            float angle = -(float) ((2520 - mTime) % 1440) * 360.0f / 1440.0f;
            Bitmap outTriangle = ImageUtilities.rotateImage(triangle, angle, false);
            Bitmap inTriangle = ImageUtilities.rotateImage(triangle, angle + 180.0f, false);

            // One triangle is centred 5 dp inside the inner edge and the other 5 dp outside the
            // outer edge.
            PointF p3 = getPoint(mTime, mCircleFrame.width() / 2.0f - CIRCLE_STROKE - 5 * px);
            PointF p4 = getPoint(mTime, mCircleFrame.width() / 2.0f + 5 * px);

            canvas.drawBitmap(outTriangle, p3.x - outTriangle.getWidth() / 2.0f, p3.y - outTriangle.getHeight() / 2.0f, mFillPaint);
            canvas.drawBitmap(inTriangle, p4.x - inTriangle.getWidth() / 2.0f, p4.y - inTriangle.getHeight() / 2.0f, mFillPaint);
        }

        // Draw sunrise and sunset handles if needed
        final Point sunrise = schedule.getSunrisePoint();
        // Handles and the drag label both need these points; a null one is simply not drawn.
        final Point sunset = schedule.getSunsetPoint();

        // CIRCLE_STROKE is zero before layout and the icon size is 60% of it, so this also avoids
        // asking for a zero-sized bitmap.
        if (showHandles && CIRCLE_STROKE > 1) {
            if (sunrise != null) {
                Bitmap sunriseBitmap = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunrise, (int) (0.6 * CIRCLE_STROKE), (int) (0.6 * CIRCLE_STROKE));
                PointF position = getPoint(sunrise.time, mCircleFrame.width() / 2.0f - (CIRCLE_STROKE / 2.0f));
                canvas.drawBitmap(sunriseBitmap, position.x - sunriseBitmap.getWidth() / 2.0f, position.y - sunriseBitmap.getHeight() / 2.0f, mFillPaint);
                // The icon bitmap is built for this draw alone and released once painted.
                sunriseBitmap.recycle();
            }

            if (sunset != null) {
                Bitmap sunsetBitmap = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunset, (int) (0.6 * CIRCLE_STROKE), (int) (0.6 * CIRCLE_STROKE));
                PointF position = getPoint(sunset.time, mCircleFrame.width() / 2.0f - (CIRCLE_STROKE / 2.0f));
                canvas.drawBitmap(sunsetBitmap, position.x - sunsetBitmap.getWidth() / 2.0f, position.y - sunsetBitmap.getHeight() / 2.0f, mFillPaint);
                sunsetBitmap.recycle();
            }
        }

        // Draw Center Edit button (if needed)
        if (!isMini) {
            mRect.set(mCircleFrame);
            // This inset is the centre button's area; onTouchEvent uses the same inset for its tap
            // test, so drawn and touchable areas match.
            mRect.inset(CIRCLE_STROKE + 13 * px, CIRCLE_STROKE + 13 * px);

            mStrokePaint.setAlpha(64);
            mStrokePaint.setColor(Color.argb(51, 196, 205, 215));
            mStrokePaint.setStrokeWidth(px);
            canvas.drawOval(mRect, mStrokePaint);

            mRect.inset(px, px);

            mStrokePaint.setColor(Color.rgb(196, 205, 215));
            canvas.drawOval(mRect, mStrokePaint);

            // A vertical line splits the button; the sun sits on the left half and the moon on the
            // right, each a quarter of the inner width from the middle.
            if (hasDoubleEditButton) {
                // Draw Line
                mPath.reset();
                mPath.moveTo(mRect.centerX(), mRect.top);
                mPath.lineTo(mRect.centerX(), mRect.bottom);
                canvas.drawPath(mPath, mStrokePaint);

                canvas.drawBitmap(sun, mCircleFrame.centerX() - mRect.width() / 4.0f - sun.getWidth() / 2.0f, mCircleFrame.centerY() - sun.getHeight() / 2.0f, mFillPaint);
                canvas.drawBitmap(moon, mCircleFrame.centerX() + mRect.width() / 4.0f - moon.getWidth() / 2.0f, mCircleFrame.centerY() - moon.getHeight() / 2.0f, mFillPaint);
            } else {
                canvas.drawText(getContext().getString(R.string.edit), mCircleFrame.centerX(), mCircleFrame.centerY() + 16 * px, mCenterFont);
                canvas.drawBitmap(edit, mCircleFrame.centerX() - edit.getWidth() / 2.0f, mCircleFrame.centerY() - (16 * px) - edit.getHeight() / 2.0f, mFillPaint);
            }
        }

        // Draw dragged label if needed
        if ((currentState == State.DRAG_SUNRISE && sunrise != null) || (currentState == State.DRAG_SUNSET && sunset != null)) {
            // Only the label for the handle being dragged is drawn, placed from the point's
            // current time so it follows the finger.
            final boolean isDragSunrise = (currentState == State.DRAG_SUNRISE);
            final int time = isDragSunrise ? sunrise.time : sunset.time;
            PointF point = getPoint(time, ((mCircleFrame.width() - CIRCLE_STROKE) / 2.0f));

            // Get Label Position
            PointF labelPos = new PointF(point.x - LABEL_WIDTH / 2.0f, point.y - HANDLE_RADIUS - LABEL_OFFSET - LABEL_HEIGHT);
            // The pill is centred horizontally on the handle, its bottom HANDLE_RADIUS plus
            // LABEL_OFFSET above the handle centre.
            mRect.set(labelPos.x, labelPos.y, labelPos.x + LABEL_WIDTH, labelPos.y + LABEL_HEIGHT);

            // Fill + Shadow
            mFillPaint.setShadowLayer(7 * px, 0, 2 * px, Color.argb(128, 0, 0, 0));
            mFillPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(mRect, LABEL_HEIGHT / 2.0f, LABEL_HEIGHT / 2.0f, mFillPaint);

            // Colored fill with no shadow
            mRect.inset(2 * px, 2 * px);
            // Without clearing the shadow here, the coloured fill and every later use of
            // mFillPaint, including bitmaps on the next draw, would cast the same shadow.
            mFillPaint.setShadowLayer(0, 0, 0, 0);
            mFillPaint.setColor(isDragSunrise ? HANDLE_FILL_DAY : HANDLE_FILL_NIGHT);
            canvas.drawRoundRect(mRect, LABEL_HEIGHT / 2.0f, LABEL_HEIGHT / 2.0f, mFillPaint);

            // Drawing string
            canvas.drawText(TimeUtilities.convertMinuteToTime(time, false, DateFormat.is24HourFormat(getContext())),
                    labelPos.x + (LABEL_WIDTH / 2), labelPos.y + (LABEL_HEIGHT / 2) + (5 * px), mLabelFont);
        }
    }

    /**
     * Consumes every event while a schedule is set and the view is not mini, which keeps MOVE and
     * UP arriving after a DOWN that hit nothing; otherwise returns false so touches pass on. A
     * handle is grabbed on ACTION_DOWN, moved on ACTION_MOVE and released on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (schedule != null && !isMini) {
            float xPos = event.getX();
            float yPos = event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN && showHandles) {
                // Initial Touch
                Point sunrise = schedule.getSunrisePoint();
                Point sunset = schedule.getSunsetPoint();

                PointF sunrisePos = (sunrise == null) ? null : getPoint(sunrise.time, ((mCircleFrame.width() - CIRCLE_STROKE) / 2.0f));
                PointF sunsetPos = (sunset == null) ? null : getPoint(sunset.time, ((mCircleFrame.width() - CIRCLE_STROKE) / 2.0f));

                // A hit is a touch within half the ring thickness of the handle centre on the
                // ring's middle line. Sunrise is tested first, so where the two overlap the
                // sunrise handle wins.
                if (sunrise != null && Math.sqrt(Math.pow(sunrisePos.x - xPos, 2.0) + Math.pow(sunrisePos.y - yPos, 2.0)) < (CIRCLE_STROKE / 2.0f)) {
                    // Sunrise first
                    setCurrentState(State.DRAG_SUNRISE);

                    // The grabbed point jumps to the touched minute at once, before any move
                    // arrives.
                    schedule.updatePoint(sunrise, getTime(xPos, yPos), true, schedule.INTERVAL_LG());
                } else if (sunset != null && Math.sqrt(Math.pow(sunsetPos.x - xPos, 2.0) + Math.pow(sunsetPos.y - yPos, 2.0)) < (CIRCLE_STROKE / 2.0f)) {
                    // Sunset second
                    setCurrentState(State.DRAG_SUNSET);

                    schedule.updatePoint(sunset, getTime(xPos, yPos), true, schedule.INTERVAL_LG());
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Move Ongoing
                Point sunrise = schedule.getSunrisePoint();
                Point sunset = schedule.getSunsetPoint();

                // Moves act only in a drag state, so a finger that went down elsewhere changes
                // nothing.
                if (sunrise != null && (currentState == State.DRAG_SUNRISE)) {
                    schedule.updatePoint(sunrise, getTime(xPos, yPos), schedule.INTERVAL_LG());
                } else if (sunset != null && (currentState == State.DRAG_SUNSET)) {
                    schedule.updatePoint(sunset, getTime(xPos, yPos), schedule.INTERVAL_LG());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Move ended
                mRect.set(mCircleFrame);
                mRect.inset(CIRCLE_STROKE + 13 * px, CIRCLE_STROKE + 13 * px);

                // After a drag the delegate hears only scheduleChanged; a tap counts as an edit
                // press only when no drag happened and the finger lifts inside the centre circle.
                if (currentState != State.IDLE && mDelegate != null) {
                    mDelegate.scheduleChanged();
                } else if (currentState == State.IDLE && mDelegate != null && mRect.contains(xPos, yPos)) {
                    // In split mode the right half, where the moon is drawn, calls edit2Pressed;
                    // the left half and the undivided button call editPressed.
                    if (hasDoubleEditButton && xPos > mRect.centerX()) {
                        mDelegate.edit2Pressed();
                    } else {
                        mDelegate.editPressed();
                    }
                }

                // Every lift returns to IDLE, which ends the drag and hides the label on the
                // redraw requested below.
                setCurrentState(State.IDLE);
            }

            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Fits the largest square that leaves the margins free and is at most MAX_WIDTH, centred
     * horizontally and centred vertically between the margins. Example at 3 pixels per dp in a
     * 1080 x 1200 view: margins of 180, 120 and 120 give min(720, 960) = 720, so the frame spans
     * 180..900 across and 240..960 down, and the ring thickness is min(135, 129.6) = 129.6.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float maxDim = Math.min(w - 2 * MARGIN_LR, h - (MARGIN_TOP + MARGIN_BOT));
        maxDim = Math.min(maxDim, MAX_WIDTH);
        float offX = (w - maxDim) / 2.0f;
        float offY = MARGIN_TOP + (h - maxDim - MARGIN_TOP - MARGIN_BOT) / 2.0f;

        mCircleFrame.set(offX, offY, (offX + maxDim), (offY + maxDim));
        CIRCLE_STROKE = (float) Math.min(px * 45, (mCircleFrame.width()) * 0.18);
    }

    /**
     * Polar to screen coordinates around the frame centre; 0 degrees points right, and positive
     * angles turn clockwise because y grows downwards.
     */
    private PointF getPoint(float deg, float radius) {
        return new PointF((float) (radius * Math.cos(Math.toRadians(deg))) + (mCircleFrame.centerX()), (float) (radius * Math.sin(Math.toRadians(deg))) + (mCircleFrame.centerY()));
    }

    /**
     * Maps a minute of the day to an angle: 0 gives -270 degrees (bottom), 360 gives -180 (left),
     * 720 gives -90 (top), 1080 gives 0 (right). The 2520, which is 1440 + 1080, keeps the modulo
     * operand positive for minutes up to 2520 and adds the quarter turn that puts midnight at the
     * bottom.
     */
    private PointF getPoint(int time, float radius) {
        float radial = (-((float) ((2520 - time) % 1440) * 360.0f) / 1440.0f);
        return getPoint(radial, radius);
    }

    /**
     * Inverse of getPoint(int, float): atan2(dx, -dy) measures the angle clockwise from straight
     * up, normalised to 0..2π, which is turned into minutes with noon at the top and snapped to
     * the nearest multiple of 10. A touch straight right of the centre gives π/2, so 360 + 720 =
     * 1080 minutes. Results run from 0 to 1440, since 1435 to 1439 round up to 1440.
     */
    public int getTime(float xPos, float yPos) {
        double angle = Math.atan2(((double) xPos - mCircleFrame.centerX()), (double) -(yPos - mCircleFrame.centerY()));
        if (angle < 0) {
            angle = 2 * Math.PI + angle;
        }
        return (10 * Math.round((((int) (1440 * angle / Math.PI / 2 + 720)) % 1440) / 10.0f));
    }

    /**
     * Replaces the schedule and redraws; null leaves only the background ring.
     */
    public void setSchedule(PointSchedule s) {
        schedule = s;
        invalidate();
    }

    public void setTime(Integer t) {
        mTime = t;
        invalidate();
    }

    public void setMaxPower(MaxPower maxPower) {
        mMaxPower = maxPower;
        invalidate();
    }

    /**
     * Builds a closed ring segment from startMin lasting duration minutes, lying inside the outer
     * edge of rect and strokeWidth thick, with all four corners rounded. It traces the inner start
     * corner, outer start corner, outer edge forward, outer end corner, inner end corner and inner
     * edge backward, then closes. Only rect.width() is read, so rect is treated as square.
     * Example: startMin 360 and duration 120 with inset give a start of -180 degrees and a sweep
     * of 30 - 1 = 29 degrees.
     */
    public Path getPath(RectF rect, int startMin, int duration, float radius, float strokeWidth, boolean inset) {
        final float bAng = -(float) ((2520 - startMin) % 1440) * 360.0f / 1440.0f;
        // Inset trims a whole degree off the sweep; otherwise only 0.0001 degree is trimmed, which
        // keeps a full-day duration just under 360.
        final float dAng = (float) duration * 360.0f / 1440.0f - (inset ? 1 : 0.0001f);

        Path path = new Path();
        RectF circleBox = new RectF();

        float lengthOfShort = (float) Math.abs(dAng) * PI * (rect.width() / 2.0f - strokeWidth) / 180.0f;
        // The corner radius is capped at half the inner edge's arc length, so the two inner
        // corners cannot overlap on a short segment; a sweep of 360 or more keeps the requested
        // radius.
        radius = dAng >= 360.00f ? radius : Math.min(lengthOfShort / 2.0f, radius);

        // Angle in degrees whose arc, at the distance of the inner corner centres, equals radius;
        // the inner corners are centred that far in from each end.
        float large = (180 * radius / ((rect.width() / 2.0f - strokeWidth) + radius)) / PI;
        float startSmall = (float) Math.abs(dAng) * PI * (rect.width() / 2.0f) / 180.0f;
        // Outer corner radius: the arc of that same angle at the outer radius minus radius, capped
        // at half the outer arc length unless the sweep reaches 360. bigArc turns it back into
        // degrees on the outer edge.
        float roundRadians = dAng >= 360.0f ? (2 * PI * large / 360.0f) * (rect.width() / 2.0f - radius) : Math.min(startSmall / 2.0f, (2 * PI * large / 360.0f) * (rect.width() / 2.0f - radius));
        float bigArc = (180 * roundRadians / (rect.width() / 2.0f)) / PI;

        PointF middlePoint = getPoint(bAng + large, (rect.width() / 2.0f) - strokeWidth + radius);
        circleBox.set(middlePoint.x - radius, middlePoint.y - radius, middlePoint.x + radius, middlePoint.y + radius);
        path.addArc(circleBox, bAng - 180, 90);

        middlePoint = getPoint(bAng + bigArc, (rect.width() / 2.0f) - roundRadians);
        circleBox.set(middlePoint.x - roundRadians, middlePoint.y - roundRadians, middlePoint.x + roundRadians, middlePoint.y + roundRadians);
        path.arcTo(circleBox, bAng - 90, 90);

        circleBox.set(rect.centerX() - rect.width() / 2.0f, rect.centerY() - rect.width() / 2.0f, rect.centerX() + rect.width() / 2.0f, rect.centerY() + rect.width() / 2.0f);
        // The outer edge sweeps dAng less two outer corner angles; arcTo joins it to the previous
        // corner with a line.
        path.arcTo(circleBox, bAng, dAng - (bigArc * 2));

        float finalAngle = bAng + dAng;
        middlePoint = getPoint(finalAngle - bigArc, (rect.width() / 2.0f) - roundRadians);
        circleBox.set(middlePoint.x - roundRadians, middlePoint.y - roundRadians, middlePoint.x + roundRadians, middlePoint.y + roundRadians);
        path.arcTo(circleBox, finalAngle, 90);

        middlePoint = getPoint(finalAngle - large, (rect.width() / 2.0f) - strokeWidth + radius);
        circleBox.set(middlePoint.x - radius, middlePoint.y - radius, middlePoint.x + radius, middlePoint.y + radius);
        path.arcTo(circleBox, finalAngle + 90, 90);

        circleBox.set(rect.centerX() - rect.width() / 2.0f + strokeWidth, rect.centerY() - rect.width() / 2.0f + strokeWidth,
                rect.centerX() + rect.width() / 2.0f - strokeWidth, rect.centerY() + rect.width() / 2.0f - strokeWidth);
        // A negative sweep runs the inner edge backwards from the end corner towards the start,
        // shortened by the two inner corner angles.
        path.arcTo(circleBox, finalAngle - large, -dAng + (large * 2));

        path.close();

        return path;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    public void setDelegate(RScheduleViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Shrinks the margins to 1 dp and hides the handles; the frame picks up the new margins only
     * at the next onSizeChanged, so it takes effect from the next layout on. Passing false changes
     * the flag alone and leaves margins and handles as they are.
     */
    public void setMini(boolean mini) {
        isMini = mini;

        if (isMini) {
            MARGIN_BOT = px;
            MARGIN_LR = px;
            MARGIN_TOP = px;

            showHandles = false;
        }
    }

    /**
     * IDLE between gestures; the two drag states name the handle that the current gesture moves.
     */
    public enum State {
        IDLE,
        DRAG_SUNRISE,
        DRAG_SUNSET,
    }
}
