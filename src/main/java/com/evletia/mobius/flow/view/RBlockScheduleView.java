/*
 * Draws a 24-hour schedule dial: each schedule point becomes a ring segment colored by its pump
 * mode, placed by its start minute and sized by its duration, with minute 0 at the bottom and time
 * running clockwise. When a device is set, slave-mode segments show their master's schedule
 * clipped inside them, recursively, under a hatch overlay. The outlines of points the schedule
 * reports as bad are combined and passed to the error view. The center shows an edit label whose
 * tap calls the delegate, and setTime adds a marker across the ring.
 */
package com.evletia.mobius.flow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.RScheduleViewDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

public class RBlockScheduleView extends View {

    /* Resources */
    private final RectF mCircleFrame = new RectF(0, 0, 0, 0);
    private final Paint mTimeFont = new Paint();
    private final Paint mCenterFont = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    /**
     * Its shader tiles the hash bitmap, so drawing a path with it lays the pattern over slave-mode
     * segments.
     */
    private final Paint mHash = new Paint(Paint.FILTER_BITMAP_FLAG);

    //region Private Variables
    private BlockSchedule mSchedule;
    private RScheduleViewDelegate mDelegate;
    private float px;
    private final Path mPath = new Path();
    /**
     * Collects the outlines of bad points during one draw and is reset at the start of every
     * onDraw.
     */
    private final Path mBadPath = new Path();
    /**
     * Minute of the day for the marker, or null to hide it.
     */
    private Integer mTime;
    private Bitmap edit;
    private Bitmap triangle;
    private final RectF mRect = new RectF();
    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float CIRCLE_STROKE;
    private float TINY_RADIUS;
    private float MAX_WIDTH;
    private TDevice mDevice;
    private ScheduleErrorView mErrorView;
    //endregion

    //region Methods
    public RBlockScheduleView(Context context) {
        super(context);
        generalInit();
    }

    public RBlockScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        generalInit();
    }

    /**
     * Shared by both constructors. It loads the bitmaps and text paints once and sizes every
     * constant through px.
     */
    private void generalInit() {
        px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        Bitmap hash = BitmapFactory.decodeResource(getResources(), R.drawable.hash);
        BitmapShader hashShader = new BitmapShader(hash, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mHash.setShader(hashShader);

        triangle = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_triangle_orange);
        edit = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_edit);

        // Text paint
        mTimeFont.setColor(getResources().getColor(R.color.foreground80, null));
        mTimeFont.setStyle(Paint.Style.FILL);
        mTimeFont.setTextAlign(Paint.Align.CENTER);
        mTimeFont.setAntiAlias(true);
        mTimeFont.setTextSize(12 * px);

        mCenterFont.setColor(getResources().getColor(R.color.foreground90, null));
        mCenterFont.setStyle(Paint.Style.FILL);
        mCenterFont.setTextAlign(Paint.Align.CENTER);
        mCenterFont.setAntiAlias(true);
        mCenterFont.setTextSize(14 * px);

        // Constants.
        MARGIN_LR = px * 60;
        MARGIN_TOP = px * 40;
        MARGIN_BOT = px * 40;
        // Starting thickness only, since onSizeChanged lowers it for small rings.
        CIRCLE_STROKE = px * 45;
        TINY_RADIUS = px * 3;
        MAX_WIDTH = px * 350;
    }

    //region Overrides
    @Override
    public void onDraw(Canvas canvas) {
        mBadPath.reset();

        // Without a schedule, only the empty ring is drawn and the method returns, so no labels,
        // edit button or marker appear.
        if (mSchedule == null) {
            mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
            mStrokePaint.setColor(getResources().getColor(R.color.foreground10, null));
            canvas.drawCircle(
                    mCircleFrame.centerX(),
                    mCircleFrame.centerY(),
                    (mCircleFrame.width() - CIRCLE_STROKE) / 2,
                    mStrokePaint);
            return;
        } else {
            ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);

            for (Point point : mSchedule.points) {
                // Maps a start minute to a canvas angle at a quarter degree per minute. Minute 0
                // gives -((2520 - 0) % 1440) / 4 = -270, the bottom; minute 360 gives -180, the
                // left; minute 720 gives -90, the top. A 120-minute duration sweeps 30 degrees.
                float start = -(float) ((2520 - point.getStart()) % 1440) * 360 / 1440;
                float sweep = point.getDuration() * 360f / 1440;

                // Equal start and end is treated as a whole day and drawn just short of a full
                // turn.
                if (point.getStart() == point.getEnd())
                    sweep = 360 - .1f;

                Path pointPath = getPath(start, sweep);
                if (mErrorView != null)
                    mErrorView.setPath(pointPath);

                mFillPaint.setStrokeWidth(2);
                mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
                canvas.drawPath(pointPath, mFillPaint);

                if (badPoints.contains(point))
                    mBadPath.addPath(pointPath);

                // The segment is clipped first so the master's schedule is painted only inside it.
                // The hash overlay is drawn after restore so it covers the whole segment once.
                if (mDevice != null && point.getPumpPrimitive().getMode().isSlaveMode()) {
                    canvas.save();

                    canvas.clipPath(pointPath);

                    ArrayList<TDevice> validMasters = PumpPrimitive.validMasters(mDevice);
                    TDevice master = point.getPumpPrimitive().master(mDevice);

                    // The master is drawn only if it has a schedule and is one of this device's
                    // valid masters. That list is then passed down to bound the recursion.
                    if (master != null && master.schedule != null && validMasters.contains(master))
                        drawSlaveSchedule(canvas, master.schedule, master, validMasters);

                    canvas.restore();
                    canvas.drawPath(pointPath, mHash);
                }
            }

            // After the loop the error view is given mBadPath, the combined outline of the bad
            // points, and is then invalidated.
            if (mErrorView != null) {
                mErrorView.setPath(mBadPath);
                mErrorView.invalidate();
            }
        }

        // Labels minute 720 at the top and minute 0 at the bottom, in the device's 12- or 24-hour
        // format.
        String topTimeText = TimeUtilities.convertMinuteToSuperShortTime(720,
                DateFormat.is24HourFormat(getContext()));
        String botTimeText = TimeUtilities.convertMinuteToSuperShortTime(0,
                DateFormat.is24HourFormat(getContext()));
        canvas.drawText(topTimeText, mCircleFrame.centerX(), mCircleFrame.top - px * 16, mTimeFont);
        canvas.drawText(botTimeText, mCircleFrame.centerX(), mCircleFrame.bottom + px * 28, mTimeFont);

        mRect.set(mCircleFrame);
        // The inner disk sits 13 dp inside the ring's inner edge, and onTouchEvent rebuilds this
        // same rectangle to test taps.
        mRect.inset(CIRCLE_STROKE + px * 13, CIRCLE_STROKE + px * 13);

        mStrokePaint.setAlpha(64);
        mStrokePaint.setColor(Color.argb(51, 196, 205, 215));
        mStrokePaint.setStrokeWidth(px);
        canvas.drawOval(mRect, mStrokePaint);

        mRect.inset(px, px);
        mStrokePaint.setColor(Color.rgb(196, 205, 215));
        canvas.drawOval(mRect, mStrokePaint);

        canvas.drawText(getContext().getString(R.string.edit), mCircleFrame.centerX(), mCircleFrame.centerY() + px * 16, mCenterFont);
        // The edit icon is centered 16 dp above the center, mirroring the label 16 dp below it.
        canvas.drawBitmap(edit, (mCircleFrame.centerX() - edit.getWidth() / 2f), ((mCircleFrame.centerY() - px * 16) - edit.getHeight() / 2f), mFillPaint);

        if (mTime != null) {
            mPath.reset();

            // mTime is an Integer, so it unboxes to the int overload of getPoint, which converts
            // minutes to an angle first.
            PointF interiorPoint = getPoint(mTime, mCircleFrame.width() / 2 - CIRCLE_STROKE);
            PointF exteriorPoint = getPoint(mTime, mCircleFrame.width() / 2);

            mPath.moveTo(interiorPoint.x, interiorPoint.y);
            mPath.lineTo(exteriorPoint.x, exteriorPoint.y);

            mStrokePaint.setStrokeWidth(px);
            mStrokePaint.setColor(UIColor.create(0xFF7A46));
            canvas.drawPath(mPath, mStrokePaint);

            // Uses the same minutes-to-angle mapping as the segments. The inner triangle uses this
            // rotation and the outer one is turned 180 degrees more, each centered 5 dp beyond its
            // edge of the ring.
            float angle = -(float) ((2520 - mTime) % 1440) * 360 / 1440;
            Bitmap top = ImageUtilities.rotateImage(triangle, angle, false);
            Bitmap bot = ImageUtilities.rotateImage(triangle, angle + 180, false);
            PointF topImagePoint = getPoint(mTime, mCircleFrame.width() / 2 - CIRCLE_STROKE - px * 5);
            PointF botImagePoint = getPoint(mTime, mCircleFrame.width() / 2 + px * 5);
            canvas.drawBitmap(top, topImagePoint.x - top.getWidth() / 2f, topImagePoint.y - top.getHeight() / 2f, mFillPaint);
            canvas.drawBitmap(bot, botImagePoint.x - bot.getWidth() / 2f, botImagePoint.y - bot.getHeight() / 2f, mFillPaint);
        }
    }

    /**
     * Paints a master's schedule as sharp-cornered segments, with radius 0 and no one-degree trim.
     * For each of its slave-mode points, it repeats the process for that point's own master inside
     * that point's clipped area. previous lists the devices still allowed; each deeper call gets a
     * copy without the current master, and masters missing from the list are skipped, so a device
     * removed along a branch is not entered again below it.
     */
    private void drawSlaveSchedule(Canvas canvas, Schedule schedule, TDevice master, ArrayList<TDevice> previous) {
        // Maps each point to its outline so the second loop can clip to it. Points equal under
        // Point's equals share one entry.
        Hashtable<Point, Path> pathHash = new Hashtable<>();

        for (Point point : schedule.points) {
            float start = -(float) ((2520 - point.getStart()) % 1440) * 360 / 1440;
            float sweep = point.getDuration() * 360f / 1440;

            // A whole-day point is kept just below 360 degrees.
            if (sweep >= 360)
                sweep -= .001;

            Path pointPath = getPath(start, sweep, 0, false);
            mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
            canvas.drawPath(pointPath, mFillPaint);

            pathHash.put(point, pointPath);
        }

        for (Point point : schedule.points)
            if (point.getPumpPrimitive().getMode().isSlaveMode()) {
                // The master is looked up relative to the master being drawn, not the view's own
                // device.
                TDevice master2 = point.getPumpPrimitive().master(master);

                if (master2 != null && master2.schedule != null && previous.contains(master2)) {
                    canvas.save();

                    Path clip = pathHash.get(point);
                    if (clip != null)
                        canvas.clipPath(clip);

                    ArrayList<TDevice> temp = new ArrayList<>(previous);
                    temp.remove(master);

                    drawSlaveSchedule(canvas, master2.schedule, master2, temp);

                    canvas.restore();
                }
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until a schedule is set. After that, every event is consumed so that
        // the lift arrives.
        if (mSchedule == null) return false;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            mRect.set(mCircleFrame);
            mRect.inset(CIRCLE_STROKE + px * 13, CIRCLE_STROKE + px * 13);

            // Only the rectangle around the inner disk is tested, so taps in its corners just
            // outside the drawn oval also count.
            if (mDelegate != null && mRect.contains(x, y))
                mDelegate.editPressed();
        }

        invalidate();
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float size = Math.min(w - MARGIN_LR * 2, h - (MARGIN_TOP + MARGIN_BOT));
        size = Math.min(size, MAX_WIDTH);
        float left = (w - size) / 2;
        float top = MARGIN_TOP + ((h - size - MARGIN_TOP - MARGIN_BOT) / 2);
        mCircleFrame.set(left, top, left + size, top + size);

        // Ring thickness is at most 45 dp and at most 18 percent of the diameter.
        CIRCLE_STROKE = (float) Math.min(px * 45, mCircleFrame.width() * .18);
    }
    //endregion

    //region Private Functions
    private PointF getPoint(float angle, float dist) {
        return new PointF((float) (Math.cos(Math.toRadians(angle)) * dist) + mCircleFrame.centerX(), (float) (dist * Math.sin(Math.toRadians(angle))) + mCircleFrame.centerY());
    }

    private PointF getPoint(int time, float dist) {
        // Converts minutes to a canvas angle as in onDraw: minute 1080 gives -((2520 - 1080) %
        // 1440) / 4 = 0, the right side.
        return getPoint(-(float) ((2520 - time) % 1440) * 360 / 1440, dist);
    }
    //endregion

    //region Getters / Setters
    public void setSchedule(BlockSchedule schedule) {
        mSchedule = schedule;
        invalidate();
    }

    public void setTime(Integer time) {
        mTime = time;
        invalidate();
    }

    public Path getPath(float start, float sweep) {
        return getPath(start, sweep, TINY_RADIUS, true);
    }

    /**
     * Traces the same outline as PumpSpeedView's getPath, with two differences: there is no early
     * return for small sweeps, and the inner corner clamp applies whenever the sweep, after the
     * optional one-degree trim, is below 360. With radius 0, as drawSlaveSchedule passes, both
     * corner angles are 0 and the corners are sharp.
     */
    public Path getPath(float start, float sweep, float radius, boolean shift) {
        if (shift)
            sweep -= 1;

        Path path = new Path();
        RectF oval = new RectF();

        // Arc length along the inner edge; unless the arc is a full circle it limits the inner corner radius.
        float emergencyArc = Math.abs(sweep) * (float) Math.PI * (mCircleFrame.width() / 2 - CIRCLE_STROKE) / 180;
        // Caps the inner corner radius at half the inner arc length. At a 95-unit inner radius, a
        // 30-degree sweep allows up to about 24.9, so a 3-unit radius is kept.
        if (!(sweep >= 360))
            radius = Math.min(emergencyArc / 2, radius);
        // Angle taken by the inner corner circles.
        float angleCircle = radius * 180 / (mCircleFrame.width() / 2 - CIRCLE_STROKE + radius) / (float) Math.PI;

        //region Outer corner circles
        emergencyArc = Math.abs(sweep) * (float) Math.PI * (mCircleFrame.width() / 2) / 180;
        float angleCircleEmergency;

        if (sweep >= 360)
            angleCircleEmergency = angleCircle * (float) Math.PI * 2 / 360 * (mCircleFrame.width() / 2 - radius);
        else
            angleCircleEmergency = Math.min(emergencyArc / 2, angleCircle * (float) Math.PI * 2 / 360 * (mCircleFrame.width() / 2 - radius));
        float angleCircleEmergency2 = angleCircleEmergency * 180 / (mCircleFrame.width() / 2) / (float) Math.PI;
        //endregion

        PointF circle = getPoint(start + angleCircle, mCircleFrame.width() / 2 - CIRCLE_STROKE + radius);
        oval.set(circle.x - radius, circle.y - radius, circle.x + radius, circle.y + radius);
        path.addArc(oval, start - 180, 90);

        // Do the emergency circle.
        circle = getPoint(start + angleCircleEmergency2, mCircleFrame.width() / 2 - angleCircleEmergency);
        oval.set(circle.x - angleCircleEmergency, circle.y - angleCircleEmergency, circle.x + angleCircleEmergency, circle.y + angleCircleEmergency);
        path.arcTo(oval, start - 90, 90);

        // Rectangle which defines the outer edge of the arc
        oval.set(mCircleFrame.centerX() - mCircleFrame.width() / 2,
                mCircleFrame.centerY() - mCircleFrame.width() / 2,
                mCircleFrame.centerX() + mCircleFrame.width() / 2,
                mCircleFrame.centerY() + mCircleFrame.width() / 2);
        // The outer edge arc is shortened by the outer corner angle at each end.
        path.arcTo(oval, start + angleCircleEmergency2, sweep - angleCircleEmergency2 * 2);

        // Do the emergency circle.
        circle = getPoint(start + sweep - angleCircleEmergency2, mCircleFrame.width() / 2 - angleCircleEmergency);
        oval.set(circle.x - angleCircleEmergency, circle.y - angleCircleEmergency, circle.x + angleCircleEmergency, circle.y + angleCircleEmergency);
        path.arcTo(oval, start + sweep, 90);

        // Do circle.
        circle = getPoint(start + sweep - angleCircle, mCircleFrame.width() / 2 - CIRCLE_STROKE + radius);
        oval.set(circle.x - radius, circle.y - radius, circle.x + radius, circle.y + radius);
        path.arcTo(oval, start + sweep + 90, 90);

        // Rectangle which defines the inner edge of the arc
        oval.set(mCircleFrame.centerX() - mCircleFrame.width() / 2 + CIRCLE_STROKE,
                mCircleFrame.centerY() - mCircleFrame.width() / 2 + CIRCLE_STROKE,
                mCircleFrame.centerX() + mCircleFrame.width() / 2 - CIRCLE_STROKE,
                mCircleFrame.centerY() + mCircleFrame.width() / 2 - CIRCLE_STROKE);
        path.arcTo(oval, start + sweep - angleCircle, -sweep + angleCircle * 2);

        path.close();
        return path;
    }

    public void setDelegate(RScheduleViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Only stored; the next redraw uses it to find bad points and masters.
     */
    public void setDevice(TDevice device) {
        mDevice = device;
    }

    public void setErrorView(ScheduleErrorView errorView) {
        mErrorView = errorView;
    }
    //endregion
    //endregion
}
