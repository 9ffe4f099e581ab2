/*
 * Draws a 24-hour schedule as a horizontal bar of 1440 minutes, with a title, hour labels and
 * ticks, then picks a renderer by schedule type. A point schedule becomes a colour gradient with
 * an intensity curve and sunrise and sunset handles. A sparse schedule becomes grey dose blocks,
 * and a block schedule becomes coloured pump blocks with text pills and a waveform. draw()
 * rebuilds barFrame on each pass, and all position and time conversions read it, so touch handling
 * uses the frame from the last draw. Paints and paths are shared and reset or recoloured before
 * each use.
 */
package com.evletia.mobius.tankSetup.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.c2.comm.M;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.Conicolor;
import com.evletia.mobius.lighting.views.RScheduleView;
import com.evletia.mobius.lighting.views.RScheduleViewDelegate;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.settings.SettingsFragment;

import java.util.ArrayList;

import org.javatuples.Pair;
import org.javatuples.Quartet;

/** View to display Schedule. */

public class TemplateScheduleView extends View {
    /** Contents of schedule */
    public Schedule schedule;

    /** Delegate to be notified of user interaction */
    public RScheduleViewDelegate delegate;

    /**
     * Values are in dp here and become pixels in the constructor, so anything that reads them must
     * run after construction.
     */
    private float MARGIN_TOP = 25;
    private float MARGIN_RIGHT = 18;
    private float MARGIN_LEFT = 18;
    private float MARGIN_BOTTOM = 46;
    /**
     * The constructor adds one dp in pixels instead of multiplying, so the radius ends up as 4
     * plus px, for example 4 + 3 = 7 at a density of 3.
     */
    private float BAR_RADIUS = 4;

    private final Paint headerFont = new Paint();
    private final Paint sunriseFont = new Paint();
    private final Paint sunsetFont = new Paint();
    private final Paint labelFont = new Paint();
    private final Paint graphText = new Paint();

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint shaderPaint = new Paint();
    private final Paint imagePaint = new Paint();

    /**
     * Records which handle a gesture is dragging; it is set on ACTION_DOWN when a handle is hit
     * and returns to IDLE on ACTION_UP.
     */
    private RScheduleView.State currentState = RScheduleView.State.IDLE;

    /**
     * Pixel bounds of the bar, recomputed at the start of every draw from the view size and the
     * margins.
     */
    private final RectF barFrame = new RectF();
    /**
     * Scratch path shared by the axis ticks, the block shapes and the waveform; each user resets
     * it first.
     */
    private final Path path = new Path();

    /**
     * Bounds of the last text pill laid out by drawTextInRect; its width is that method's return
     * value.
     */
    private final RectF textRect = new RectF();
    private final Path textPath = new Path();

    /**
     * Pixels per dp, used as the multiplier for every size in this view.
     */
    private final float px;
    private final int tickColor;

    public TemplateScheduleView(Context context, AttributeSet attributes) {
        super(context, attributes);

        final Resources resources = getResources();

        // Converting 1 dip gives the display density factor, for example 2.625 on a 420 dpi
        // screen.
        this.px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        this.tickColor = resources.getColor(R.color.foreground20, null);

        this.MARGIN_TOP *= this.px;
        this.MARGIN_RIGHT *= this.px;
        this.MARGIN_LEFT *= this.px;
        this.MARGIN_BOTTOM *= this.px;

        // Adds px to the radius rather than scaling it, unlike the margins above.
        this.BAR_RADIUS += this.px;

        this.imagePaint.setStyle(Paint.Style.FILL);
        // White SRC_IN tint; drawLightSchedule swaps it for the foreground colour on every draw.
        this.imagePaint.setColorFilter(new PorterDuffColorFilter(UIColor.create(0xFFFFFF), PorterDuff.Mode.SRC_IN));

        this.headerFont.setStyle(Paint.Style.FILL);
        this.headerFont.setAntiAlias(true);
        this.headerFont.setTextSize(12 * this.px);
        this.headerFont.setColor(resources.getColor(R.color.foreground75, null));
        this.headerFont.setTextAlign(Paint.Align.CENTER);
        this.headerFont.setFakeBoldText(true);

        // Left-aligned so the sunrise time grows rightward from its anchor beside the left icon.
        this.sunriseFont.setStyle(Paint.Style.FILL);
        this.sunriseFont.setAntiAlias(true);
        this.sunriseFont.setTextSize(12 * this.px);
        this.sunriseFont.setColor(resources.getColor(R.color.foreground75, null));
        this.sunriseFont.setTextAlign(Paint.Align.LEFT);
        this.sunriseFont.setFakeBoldText(true);

        // Right-aligned so the sunset time ends at its anchor and grows leftward from the right
        // icon.
        this.sunsetFont.setStyle(Paint.Style.FILL);
        this.sunsetFont.setAntiAlias(true);
        this.sunsetFont.setTextSize(12 * this.px);
        this.sunsetFont.setColor(resources.getColor(R.color.foreground75, null));
        this.sunsetFont.setTextAlign(Paint.Align.RIGHT);
        this.sunsetFont.setFakeBoldText(true);

        this.labelFont.setStyle(Paint.Style.FILL);
        this.labelFont.setAntiAlias(true);
        this.labelFont.setTextSize(12 * this.px);
        this.labelFont.setColor(resources.getColor(R.color.foreground75, null));
        this.labelFont.setTextAlign(Paint.Align.CENTER);
        this.labelFont.setFakeBoldText(true);

        this.graphText.setStyle(Paint.Style.FILL);
        this.graphText.setAntiAlias(true);
        this.graphText.setTextSize(12 * this.px);
        // Only the starting colour; drawTextInRect sets this paint's colour before each label.
        this.graphText.setColor(UIColor.withAlpha(Color.WHITE, 0.7f));
        this.graphText.setTextAlign(Paint.Align.CENTER);

        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);

        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
    }


    /** Override Method */

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The bar is the view minus the margins; for example a 360×200 px view at px = 1 gives
        // (18, 25, 342, 154).
        this.barFrame.set(this.MARGIN_LEFT, this.MARGIN_TOP, this.getWidth() - this.MARGIN_RIGHT, this.getHeight() - this.MARGIN_BOTTOM);

        // With no schedule only a plain rounded placeholder bar is drawn, with no title, axis or
        // handles.
        if (this.schedule == null) {
            this.fillPaint.setColor(this.getResources().getColor(R.color.foreground20, null));
            canvas.drawRoundRect(this.barFrame, this.BAR_RADIUS, this.BAR_RADIUS, this.fillPaint);
            return;
        }

        // The title is centred horizontally with its baseline 12 dp from the top.
        canvas.drawText(this.getResources().getString(R.string.daily_schedule).toUpperCase(), (float) this.getWidth() / 2, 12 * this.px, this.headerFont);

        this.path.reset();

        // Nine marks at minutes 0, 180 … 1440, one every three hours; multiples of 360 (0, 6, 12,
        // 18 and 24 h) get a time label, while the others (180, 540, 900, 1260) get a short 6 dp
        // stroke.
        for (int index = 0; index < 9; index++) {
            final int minute = index * 180;
            final float position = this.timeToPosition(minute);

            if (minute % (180 * 2) == 0) canvas.drawText(TimeUtilities.convertMinuteToSuperShortTime(minute, SettingsFragment.is24HourClock(this.getContext())), position, this.getHeight() - 27 * this.px, this.labelFont);
            else {
                this.path.moveTo(position, this.getHeight() - 34 * this.px);
                this.path.lineTo(position, this.getHeight() - 28 * this.px);
            }
        }

        // All tick strokes gathered in the loop are drawn in one call with round caps.
        this.strokePaint.setStrokeWidth(2 * this.px);
        this.strokePaint.setColor(this.tickColor);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(this.path, this.strokePaint);

        // Types are tested in this order, so a schedule matching several is drawn by the first;
        // any other type gets only the title and axis.
        if (this.schedule instanceof PointSchedule) this.drawLightSchedule(canvas, (PointSchedule) this.schedule);
        else if (this.schedule instanceof SparseSchedule) this.drawDoseSchedule(canvas, this.schedule);
        else if (this.schedule instanceof BlockSchedule) this.drawPumpSchedule(canvas, this.schedule);
    }

    /**
     * Only point schedules can be edited; returning false for the rest lets the touch pass on to
     * the parents.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // only allow editing for PointSchedule
        if (!(this.schedule instanceof PointSchedule)) return false;

        final float x = touchEvent.getX();
        final float y = touchEvent.getY();

        // Press down
        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a NestedScrollView two levels up from taking horizontal drags as scrolls; this
            // happens on every down, whether or not a handle is hit.
            if (this.getParent() != null && this.getParent().getParent() instanceof NestedScrollView) {
                this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }

            final Point sunrise = ((PointSchedule) this.schedule).getSunrisePoint();
            final Point sunset = ((PointSchedule) this.schedule).getSunsetPoint();

            // Returning false on ACTION_DOWN means Android sends no further events of this gesture
            // to this view.
            if (sunrise == null || sunset == null) return false;

            // Handle centres sit 15 dp below the bar, the same spot drawLightSchedule draws them
            // at, and they use the barFrame from the last draw.
            final PointF sunrisePosition = new PointF(this.timeToPosition(sunrise.time), this.barFrame.bottom + 15 * this.px);
            final PointF sunsetPosition = new PointF(this.timeToPosition(sunset.time), this.barFrame.bottom + 15 * this.px);

            // The hit radius is 15 dp, and sunrise is tested first, so overlapping handles grab
            // sunrise. The point moves to the touched time at once, with a true flag and
            // INTERVAL_LG passed to updatePoint. A down that misses both handles still returns
            // true but leaves the state IDLE, so the move events that follow change nothing.
            if (Math.sqrt(Math.pow(sunrisePosition.x - x, 2) + Math.pow(sunrisePosition.y - y, 2)) < 15 * this.px) {
                // Drag sunrise
                this.currentState = RScheduleView.State.DRAG_SUNRISE;
                ((PointSchedule) this.schedule).updatePoint(sunrise, this.positionToTime(x), true, this.schedule.INTERVAL_LG());
            } else if (Math.sqrt(Math.pow(sunsetPosition.x - x, 2) + Math.pow(sunsetPosition.y - y, 2)) < 15 * this.px) {
                // Drag sunset
                this.currentState = RScheduleView.State.DRAG_SUNSET;
                ((PointSchedule) this.schedule).updatePoint(sunset, this.positionToTime(x), true, this.schedule.INTERVAL_LG());
            }
        } else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Both points are read again on each move, and only the one matching the current drag
            // state is updated to the time under the finger.
            final Point sunrise = ((PointSchedule) this.schedule).getSunrisePoint();
            final Point sunset = ((PointSchedule) this.schedule).getSunsetPoint();

            if (sunrise != null && this.currentState == RScheduleView.State.DRAG_SUNRISE) {
                ((PointSchedule) this.schedule).updatePoint(sunrise, this.positionToTime(x), this.schedule.INTERVAL_LG());
            } else if (sunset != null && this.currentState == RScheduleView.State.DRAG_SUNSET) {
                ((PointSchedule) this.schedule).updatePoint(sunset, this.positionToTime(x), this.schedule.INTERVAL_LG());
            }
        } else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
            // The delegate hears once per gesture, on lift, and only if a handle was being
            // dragged.
            if (this.currentState != RScheduleView.State.IDLE) {
                // If a change was made notify listener that schedule has been changed
                if (this.delegate != null) this.delegate.scheduleChanged();
            }
            this.currentState = RScheduleView.State.IDLE;
        }

        // Every handled event triggers a redraw so the handles follow the finger.
        this.invalidate();

        return true;
    }


    /** Local Methods */

    private void drawLightSchedule(Canvas canvas, PointSchedule schedule) {
        // Intensities at minute 0 give both the first and last colour stop and the curve's start
        // and end height, so the bar wraps visually at midnight.
        final Pair<LightPrimitive, Boolean> startPrimitivePair = schedule.getIntensitiesAtTime(0);

        // One stop per point plus a leading stop at 0 and a trailing stop at 1; for example points
        // at minutes 360 and 1080 give positions [0, 0.25, 0.75, 1]. The stops follow the order of
        // the points list.
        int[] colors = new int[schedule.points.size() + 2];
        float[] positions = new float[schedule.points.size() + 2];

        colors[0] = Conicolor.getColor(schedule.getIntensitiesAtTime(0).getValue0(), null);
        positions[0] = 0;

        for (int index = 0; index < schedule.points.size(); index++) {
            final Point point = schedule.points.get(index);
            // Each point's computed colour is also written back to point.color as a side effect of
            // drawing.
            point.color = Conicolor.getColor(point.getLightPrimitive(), null);

            colors[index + 1] = (int) point.color;
            positions[index + 1] = ((float) point.time / 1440f);
        }

        colors[schedule.points.size() + 1] = Conicolor.getColor(schedule.getIntensitiesAtTime(0).getValue0(), null);
        positions[schedule.points.size() + 1] = 1;

        // Draw gradient
        Shader shader = new LinearGradient(this.barFrame.left, 0, this.barFrame.right, 0, colors, positions, Shader.TileMode.CLAMP);

        this.shaderPaint.setShader(shader);
        this.shaderPaint.setStyle(Paint.Style.FILL);
        this.shaderPaint.setAlpha(255);

        canvas.drawRoundRect(this.barFrame, this.BAR_RADIUS, this.BAR_RADIUS, this.shaderPaint);

        final Path pointPath = new Path();
        final Path curvePath = new Path();
        final Path tickPath = new Path();

        // The curve starts at the bar's left edge, lines through each point's average intensity
        // and ends at the right edge at the minute-0 height.
        curvePath.moveTo(this.barFrame.left, this.intensityToPosition(startPrimitivePair.getValue0().averageValue(null)));

        // Add points and intensity line
        for (Point point : schedule.points) {
            final float pointPosition = this.timeToPosition(point.time);
            final float intensityPosition = this.intensityToPosition(point.getLightPrimitive().averageValue(null));

            // Each point becomes a 2.5 dp dot, with a vertical tick through the full bar height at
            // its time.
            pointPath.addCircle(pointPosition, intensityPosition, this.px * 2.5f, Path.Direction.CW);
            curvePath.lineTo(pointPosition, intensityPosition);

            tickPath.moveTo(pointPosition, this.barFrame.top);
            tickPath.lineTo(pointPosition, this.barFrame.bottom);
        }

        curvePath.lineTo(this.barFrame.right, this.intensityToPosition(startPrimitivePair.getValue0().averageValue(null)));

        // Draw tick marks
        this.strokePaint.setStrokeWidth(this.px);
        // Thin 1 dp ticks with butt caps, so they stop exactly at the bar edges.
        this.strokePaint.setColor(UIColor.withAlpha(Color.WHITE, 0.5f));
        this.strokePaint.setStrokeCap(Paint.Cap.BUTT);

        canvas.drawPath(tickPath, this.strokePaint);

        // Draw curve
        this.strokePaint.setStrokeWidth(this.px * 2);
        // The curve is 2 dp wide and drawn over the ticks; the white dots go on last, on top.
        this.strokePaint.setColor(UIColor.withAlpha(Color.WHITE, 0.9f));
        canvas.drawPath(curvePath, this.strokePaint);

        // Draw points
        this.fillPaint.setColor(Color.WHITE);
        canvas.drawPath(pointPath, this.fillPaint);

        final Point sunrise = schedule.getSunrisePoint();
        final Point sunset = schedule.getSunsetPoint();

        // The handles and the header times are drawn only when both sunrise and sunset exist.
        if (sunrise == null || sunset == null) return;

        final PointF sunrisePosition = new PointF(this.timeToPosition(sunrise.time), this.barFrame.bottom + 15 * this.px);
        final PointF sunsetPosition = new PointF(this.timeToPosition(sunset.time), this.barFrame.bottom + 15 * this.px);

        // Draw Sunrise Shadow
        this.fillPaint.setShadowLayer(3 * this.px, 0, 0, UIColor.withAlpha(Color.BLACK, 0.5f));
        canvas.drawCircle(sunrisePosition.x, sunrisePosition.y, 13 * this.px, this.fillPaint);
        // Draw sunset Shadow
        canvas.drawCircle(sunsetPosition.x, sunsetPosition.y, 13 * this.px, this.fillPaint);
        this.fillPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

        // Draw Sunrise Circle
        Bitmap sunriseCircle = ImageUtilities.getBitmapFromVectorDrawable(this.getContext(), R.drawable.icon_sunrise, (int) (28 * this.px), (int) (28 * this.px));
        canvas.drawBitmap(sunriseCircle, sunrisePosition.x - (float) sunriseCircle.getWidth() / 2, sunrisePosition.y - (float) sunriseCircle.getHeight() / 2, this.fillPaint);
        sunriseCircle.recycle();
        // Draw Sunset Circle
        Bitmap sunsetCircle = ImageUtilities.getBitmapFromVectorDrawable(this.getContext(), R.drawable.icon_sunset, (int) (28 * this.px), (int) (28 * this.px));
        canvas.drawBitmap(sunsetCircle, sunsetPosition.x - (float) sunsetCircle.getWidth() / 2, sunsetPosition.y - (float) sunsetCircle.getHeight() / 2, this.fillPaint);
        sunsetCircle.recycle();

        // SRC_IN recolours the small header icons to the foreground colour while keeping their
        // shape.
        this.imagePaint.setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.foreground75, null), PorterDuff.Mode.SRC_IN));

        // Draw Sunrise Label Image
        Bitmap sunriseLabel = ImageUtilities.getBitmapFromVectorDrawable(this.getContext(), R.drawable.sunrise, (int) (10 * this.px), (int) (10 * this.px));
        // The sunrise icon sits at the left margin and the sunset icon ends at the right margin,
        // both 2 dp from the top; the times sit 14 dp inward from the margins.
        canvas.drawBitmap(sunriseLabel, this.MARGIN_LEFT, 2 * this.px, this.imagePaint);
        sunriseLabel.recycle();
        // Draw Sunset Label Image
        Bitmap sunsetLabel = ImageUtilities.getBitmapFromVectorDrawable(this.getContext(), R.drawable.sunset, (int) (10 * this.px), (int) (10 * this.px));
        canvas.drawBitmap(sunsetLabel, this.getWidth() - this.MARGIN_RIGHT - 10 * this.px, 2 * this.px, this.imagePaint);
        sunsetLabel.recycle();

        // Draw Sunrise Text
        final String sunriseTime = TimeUtilities.convertMinuteToTime(sunrise.time, false, SettingsFragment.is24HourClock(this.getContext()));
        canvas.drawText(sunriseTime, this.MARGIN_LEFT + 14 * this.px, 12 * this.px, this.sunriseFont);
        // Draw Sunset Text
        final String sunsetTime = TimeUtilities.convertMinuteToTime(sunset.time, false, SettingsFragment.is24HourClock(this.getContext()));
        canvas.drawText(sunsetTime, this.getWidth() - this.MARGIN_RIGHT - 14 * this.px, 12 * this.px, this.sunsetFont);
    }

    /**
     * Blocks are drawn in list order, so a later block paints over any earlier one it overlaps.
     */
    private void drawPumpSchedule(Canvas canvas, Schedule schedule) {
        for (Point point : schedule.points) {
            this.drawPumpPoint(canvas, point);
        }
    }

    private void drawPumpPoint(Canvas canvas, Point point) {
        // Starts other than 0 are shifted 2 minutes right, which leaves a small gap between
        // adjacent blocks; a block starting at 600 is drawn from 602.
        final float pointStart = this.timeToPosition((point.getStart() == 0) ? point.getStart() : point.getStart() + 2);
        final float pointEnd = this.timeToPosition(point.getEnd());

        final ArrayList<RectF> rects = new ArrayList<>();

        // A split point is drawn as two pieces, from its start to 1440 and from 0 to its end; for
        // example 1320–120 gives 1322–1440 and 0–120.
        if (point.isSplit()) {
            // if split we need to split divide this as if were going to 1440 and create another at zero
            final float start = this.timeToPosition(0);
            final float end = this.timeToPosition(1440);

            final RectF rect1 = new RectF(start, this.barFrame.top, pointEnd, this.barFrame.bottom);
            final RectF rect2 = new RectF(pointStart, this.barFrame.top, end, this.barFrame.bottom);

            // The late-night piece comes first, so text and the graph are laid out in that order.
            rects.add(rect2);
            rects.add(rect1);
        } else {
            final RectF rect = new RectF(pointStart, this.barFrame.top, pointEnd, this.barFrame.bottom);

            rects.add(rect);
        }

        // The rectangles computed for this draw are stored on the point in point.path.
        point.path = rects;

        this.path.reset();

        for (RectF rect : rects) this.path.addRoundRect(rect, 4 * this.px, 4 * this.px, Path.Direction.CW);

        // Pump blocks use a fixed 4 dp corner radius and the mode's primary colour.
        this.fillPaint.setColor(point.getPumpPrimitive().getMode().color1());
        canvas.drawPath(this.path, this.fillPaint);

        // The width of the speed pill, padding included, pushes the duration pill to the right of
        // it.
        int offset = 0;

        final Object volumeValue = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
        final M.PumpSliderSettings sliderSettings = M.PumpParameterEntry.MaxSpeed.sliderSettings();

        // Draw max speed text
        if (volumeValue instanceof Short && sliderSettings != null) {
            final String volumeText = sliderSettings.formatter.format(this.getContext(), (short) volumeValue);

            float textWidth = 0f;

            for (RectF rect : rects) {
                // The completion percent, capped at 1, maps to an alpha factor of 0.5 to 1; for
                // example percent 0.4 gives 0.7, so a text alpha of 255 becomes about 178.
                final float alphaPair = Math.min(point.percent, 1f) / 2f + 0.5f;
                final int alphaValue1 = Color.alpha(point.getPumpPrimitive().getMode().textColor());
                final float alphaValue2 = alphaPair * alphaValue1;

                final int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(), alphaValue2 / 255f);

                // Pill width is measured and returned even when the text doesn't fit and isn't
                // drawn; with a split block the last piece's width is kept.
                textWidth = this.drawTextInRect(canvas, volumeText, rect, textColor);
            }

            offset += (int) textWidth;
        }

        final Object timeValue = point.getPumpPrimitive().get(M.PumpParameterEntry.Time);
        final Object bigTimeValue = point.getPumpPrimitive().get(M.PumpParameterEntry.BigTime);

        // Draw time text
        if (timeValue instanceof Integer) {
            for (RectF rect : rects) {
                final String timeText = TimeUtilities.formatSuperShortDuration(this.getContext(), (int) timeValue);

                final float alphaPair = Math.min(point.percent, 1f) / 2 + 0.5f;
                final int alphaValue1 = Color.alpha(point.getPumpPrimitive().getMode().textColor());
                final float alphaValue2 = alphaPair * alphaValue1;

                final int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(), alphaValue2 / 255f);

                this.drawTextInRect(canvas, timeText, rect, point.getPumpPrimitive().getMode().color1(), offset, textColor);
            }
        } else if (bigTimeValue instanceof Integer) {
            for (RectF rect : rects) {
                final String timeText = TimeUtilities.formatSuperShortDuration(this.getContext(), (int) bigTimeValue);

                final float alphaPair = Math.min(point.percent, 1f) / 2f + 0.5f;
                final int alphaValue1 = Color.alpha(point.getPumpPrimitive().getMode().textColor());
                final float alphaValue2 = alphaPair * alphaValue1;

                final int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(), alphaValue2 / 255f);

                this.drawTextInRect(canvas, timeText, rect, point.getPumpPrimitive().getMode().color1(), offset, textColor);
            }
        }

        // Draw section graph
        final Quartet<PointF[], Float, Boolean, Boolean> graphSection = point.getPumpPrimitive().getMode().graphSection();

        if (graphSection != null && graphSection.getValue0().length > 0) {
            for (RectF rect : rects) {
                // A sample y of 1 reaches 17 dp above the block's bottom edge.
                final float yValue = 17 * this.px;

                // Clipping to the rounded block keeps the waveform inside its corners; restore
                // drops the clip before the next piece.
                canvas.save();

                // Calculate area
                this.path.reset();
                this.path.addRoundRect(rect, 4 * this.px, 4 * this.px, Path.Direction.CW);

                canvas.clipPath(this.path);

                this.path.reset();
                // The outline runs from bottom-right to bottom-left and up to the first sample.
                // The shape then repeats every period across the block, and close() returns to
                // bottom-right, filling the area under the wave.
                this.path.moveTo(rect.right, rect.bottom);
                this.path.lineTo(rect.left, rect.bottom);
                this.path.lineTo(rect.left, rect.bottom - graphSection.getValue0()[0].y * yValue);

                PointF lastPoint = null;

                // index is an int, so each step is truncated; a 10 dp period at px 2.625 (26.25
                // px) advances index by 26.
                for (int index = 0; index < rect.width(); index += graphSection.getValue1() * this.px) {
                    // Calculate curve or sine
                    if (graphSection.getValue2()) {
                        for (PointF point1 : graphSection.getValue0()) {
                            final PointF sinePoint = new PointF(rect.left + index + graphSection.getValue1() * this.px * point1.x, rect.bottom - point1.y * yValue);

                            if (lastPoint != null) {
                                final PointF point2 = new PointF((sinePoint.x + lastPoint.x) / 2, (sinePoint.y + lastPoint.y) / 2);

                                this.path.quadTo(lastPoint.x, lastPoint.y, point2.x, point2.y);
                            }

                            lastPoint = sinePoint;
                        }
                    } else {
                        for (PointF point2 : graphSection.getValue0()) {
                            this.path.lineTo(rect.left + index + graphSection.getValue1() * this.px * point2.x, rect.bottom - point2.y * yValue);
                        }
                    }
                }

                this.path.close();

                // Set path transparency and draw path
                this.fillPaint.setColor(Color.argb(127, 255, 255, 255));
                canvas.drawPath(this.path, this.fillPaint);

                canvas.restore();
            }
        }
    }

    private void drawDoseSchedule(Canvas canvas, Schedule schedule) {
        // Draw background
        this.fillPaint.setColor(UIColor.withAlpha(Color.BLACK, 0.1f));
        canvas.drawRoundRect(this.barFrame, this.BAR_RADIUS, this.BAR_RADIUS, this.fillPaint);

        for (Point point : schedule.points) {
            this.drawDosePoint(canvas, point);
        }
    }

    private void drawDosePoint(Canvas canvas, Point point) {
        // The geometry, including the 2-minute start shift and the split into two pieces, matches
        // drawPumpPoint.
        final float pointStart = this.timeToPosition((point.getStart() == 0) ? point.getStart() : point.getStart() + 2);
        final float pointEnd = this.timeToPosition(point.getEnd());

        final ArrayList<RectF> rects = new ArrayList<>();

        if (point.isSplit()) {
            // if split need to split divide this as if were going to 1440 and create another at zero
            final float start = this.timeToPosition(0);
            final float end = this.timeToPosition(1440);

            final RectF rect1 = new RectF(start, this.barFrame.top, pointEnd, this.barFrame.bottom);
            final RectF rect2 = new RectF(pointStart, this.barFrame.top, end, this.barFrame.bottom);

            rects.add(rect2);
            rects.add(rect1);
        } else {
            final RectF rect = new RectF(pointStart, this.barFrame.top, pointEnd, this.barFrame.bottom);

            rects.add(rect);
        }

        point.path = rects;

        this.path.reset();

        for (RectF rect : rects) this.path.addRoundRect(rect, this.BAR_RADIUS, this.BAR_RADIUS, Path.Direction.CW);

        // Dose blocks all share one fixed grey, whatever the dose.
        this.fillPaint.setColor(UIColor.create(0xAAAAAA));
        canvas.drawPath(this.path, this.fillPaint);

        Object volumeValue = point.getDosePrimitive().get(M.PumpParameterEntry.DoseVolume);

        // A missing volume is shown as 0; a value that isn't an Integer gets no label.
        if (volumeValue == null) volumeValue = 0;

        if (volumeValue instanceof Integer) {
            final String text = RoutineFragment.formatDoseVolume(this.getContext(), (int) volumeValue);

            for (RectF rect : rects) this.drawTextInRect(canvas, text, rect, Color.WHITE);
        }
    }

    /**
     * Shorthand for a pill with no offset and no background shape.
     */
    private float drawTextInRect(Canvas canvas, String text, RectF rect, Integer textColor) {
        return drawTextInRect(canvas, text, rect, textColor, 0, null);
    }

    /**
     * A null text colour falls back to white.
     */
    private float drawTextInRect(Canvas canvas, String text, RectF rect, Integer textColor, int offset, Integer backgroundColor) {
        textColor = (textColor == null) ? Color.WHITE : textColor;

        final float textWidth = this.graphText.measureText(text);

        // Set the position for text to fit inside the rect
        this.textRect.set(rect.left + 7 * this.px + offset, rect.top + 5 * this.px, rect.left + 7 * this.px + offset + textWidth, rect.top + 19 * this.px);
        this.textRect.inset(-4 * this.px, 0);

        // Check to see if text fits inside of rect and draw if it does
        if (rect.contains(this.textRect)) {
            // Draw custom shape background
            if (backgroundColor != null) {
                this.textPath.reset();
                // A 10 dp radius is more than half the 14 dp height, so both ends of the pill are
                // fully rounded.
                this.textPath.addRoundRect(this.textRect, 10 * this.px, 10 * this.px, Path.Direction.CW);

                this.fillPaint.setColor(backgroundColor);
                canvas.drawPath(this.textPath, this.fillPaint);
            }

            this.graphText.setColor(textColor);
            // The text is centred in the pill, with its baseline 4 dp below the vertical centre.
            canvas.drawText(text, this.textRect.centerX(), this.textRect.centerY() + 4 * this.px, this.graphText);
        }

        return this.textRect.width();
    }


    /** Position Helper Methods */

    private float timeToPosition(int time) {
        // Minute 0 maps to the bar's left edge and 1440 to its right; with a bar 324 px wide
        // starting at 18, minute 720 maps to 180.
        return this.MARGIN_LEFT + time * this.barFrame.width() / 1440f;
    }

    private int positionToTime(float position) {
        // The inverse of timeToPosition, rounded and clamped to 0–1440; x = 180 gives 720, and any
        // touch past the right edge gives 1440.
        return Math.max(Math.min(Math.round((position - this.MARGIN_LEFT) * 1440 / this.barFrame.width()), 1440), 0);
    }

    private float intensityToPosition(int intensity) {
        // Intensity 0 lands on the bar bottom and the maximum on its top; with a top of 25 and a
        // height of 129, intensity 500 out of 1000 gives 89.5.
        return this.MARGIN_TOP + (this.barFrame.height() - this.barFrame.height() * intensity / this.maxIntensity());
    }

    /**
     * The scale is 2000 if any visual of any point exceeds 1000, and 1000 otherwise; it is
     * rescanned on every call, and values above the scale plot above the bar.
     */
    private float maxIntensity() {
        if (this.schedule instanceof PointSchedule) {
            for (Point point : this.schedule.points) {
                for (M.VisualID visual : point.getLightPrimitive().visuals()) {
                    final int value = point.getLightPrimitive().get(visual);

                    if (value > 1000) return 2000;
                }
            }
        }

        return 1000;
    }
}
