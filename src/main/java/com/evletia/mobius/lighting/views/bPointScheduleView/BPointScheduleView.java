/*
 * Draws a 24-hour light schedule as one intensity curve per LED colour over a 0–1440 minute axis,
 * and lets the user edit it by touch and toolbar buttons. The owner sets the public model fields
 * (schedule, insolation, lunar, acclimation, time, powerList) and calls refresh(). onDraw reads
 * those fields and draws the curves, labels, point markers and a power gauge. Single-finger
 * touches move schedule.currentTime in 10-minute steps and can drag the selected point. Two-finger
 * gestures shift every point in time or change the schedule intensity. Edits call
 * schedule.backUpCurrentSettings() first so undo or cancel can revert them, then report through
 * the delegate. A 30-second playback animates playLine; its end time is the only state saved
 * across recreation.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.tankSetup.TankSetupModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.javatuples.Pair;

/**
 * Child views are looked up in onFinishInflate, so that must run before any drawing, touch or
 * button handling. The delegate must be set before any edit, playback or share action, because
 * those call it without a null check.
 */
public class BPointScheduleView extends RelativeLayout {


    /**
     * Callbacks to the owner. scheduleChanged follows committed edits, stateChanged follows
     * opening the point editor, and play forwards start or stop commands. getIntensity is called
     * when the percent button is pressed, and sendLiveDemo gets the intensities at the current
     * time whenever the time moves in the extraLarge layout.
     */
    public interface BPointScheduleViewDelegate {
        void scheduleChanged();

        void stateChanged();

        Fragment getFragment();

        void play(short delay, M.SchedulePlaybackDuration duration, M.SchedulePlaybackAction action);

        void getIntensity();

        void sendLiveDemo(LightPrimitive p);

    }

    /**
     * NONE means no multi-touch gesture is active. WAITING lasts from the first two-finger event
     * until the fingers move more than 10 px, and then the gesture is locked to HORIZONTAL or
     * VERTICAL until ACTION_UP.
     */
    private enum PanningState {
        NONE, WAITING, HORIZONTAL, VERTICAL
    }

    /**
     * Holds only playEndTime, in epoch milliseconds, so that a running playback survives view
     * recreation; onDraw restarts the animation while that time is still in the future.
     */
    private static class SavedState extends BaseSavedState {

        long playEndTime;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the parent state first, then the long.
         */
        private SavedState(Parcel in) {
            super(in);
            playEndTime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(playEndTime);
        }

        /**
         * Parcelable requires this static creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    /**
     * Full alpha, used for the colour curves and restored on mCurrentTimePaint after it is drawn
     * translucent.
     */
    private static final int LINE_OPACITY = 255;

    /**
     * While insolation is enabled, onDraw ignores the schedule intensity, acclimation and lunar
     * scaling, and updateToolbar hides Add when the current time is in the preparation segment.
     */
    public Insolation insolation;
    public LunarInfo lunar;
    public AcclimationInfo acclimation;
    public PointSchedule schedule;
    /**
     * The real clock time. It draws the actual-time line and supplies the date for acclimation and
     * lunar scaling; when it is null, all three are skipped.
     */
    public DateTime time;
    /**
     * When empty, percent values are computed on a 1000 scale instead of 2000 and the power gauge
     * is not drawn. Play is hidden if any entry's model is bluetoothOnly.
     */
    public List<LightPowerInfo> powerList = new List<>();

    private ImageButton addButton;
    private ImageButton editButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private Button percentButton;
    private TextView selectedTimeSubLabel;
    /**
     * The plotting area. Every time-to-pixel and intensity-to-pixel conversion uses its left, top,
     * width and height.
     */
    public View graphRect;
    public BPointEditView editView;

    /**
     * Height of the marker strip under the graph: 20 in dp units, converted to pixels at the end
     * of the constructor.
     */
    private int mTimeLineHeight = 20;
    private final Paint mIntensityLabelsPaint = new Paint();
    private final Paint mTimeLabelsPaint = new Paint();
    private final Paint mPowerLabelPaint = new Paint();
    private final Paint mWhitePaint = new Paint();
    /**
     * Reused for each colour curve and for the selected point's arrows; it is reset before each
     * use.
     */
    private final Path mColorsPath = new Path();
    private final RectF mRect = new RectF();
    /**
     * Reused hit rectangle for onTouchEvent, so no object is allocated per event.
     */
    private final Rect rect = new Rect();

    /**
     * True from an ACTION_DOWN on the selected point's marker until ACTION_UP. While it is set,
     * every time change also moves that point.
     */
    private boolean mDraggingPoint = false;
    private PanningState mPanningState = PanningState.NONE;
    /**
     * Pan origin. It is re-anchored whenever the pointer count changes, so adding or lifting a
     * finger does not make the value jump.
     */
    private float mPanningDownX = 0;
    private float mPanningDownY = 0;
    private int mPanningPointerCount = 0;
    /**
     * Total offset from earlier pointer-count segments of the current pan; mPanningCurrentChange
     * is the offset within the current segment, and the two are summed.
     */
    private float mPanningChange = 0;
    private float mPanningCurrentChange = 0;
    /**
     * The point being dragged. Its time follows schedule.currentTime in updatePointsOnMove.
     */
    private Point mPointsToModify;
    /**
     * Snapshots taken when a pan locks to an axis. Each move recomputes from the snapshot with the
     * total offset, so shifts do not compound from event to event.
     */
    private PointSchedule mRequiredPoints, mPrescaledRamp;
    private float mPrescaledRampMaxIntensity = 1;

    /**
     * Index into powerList of the light whose usage the gauge shows; a tap on the gauge cycles it
     * modulo the list size.
     */
    private int mCurrentProduct = 0;

    /**
     * Intensity value at the top of the graph. intensityToPixels maps 0..2000 onto the graph
     * height, and a vertical pan caps the schedule intensity at half of it, 1000.
     */
    private final int mMaxBound = 2000;

    private final List<Integer> mUniqueTimes = new List<>();

    /**
     * updateToolbar hides Add once the schedule holds this many points.
     */
    public int maxPoints = 30;

    /**
     * Non-null only in the extraLarge layout, where it acts as an editing-mode flag. The editor
     * stays visible, Add and Edit are hidden, and time changes stream live intensities.
     */
    public View extraLarge;

    /**
     * Animated across the graph during playback; all touches are ignored while it is visible.
     */
    View playLine;

    /**
     * Playback is running while this time is in the future. Date(0), or the moment the animation
     * ended, marks it stopped.
     */
    public Date playEndTime = new Date();
    /**
     * 30 seconds of playback covers the full day, matching the ThirtySeconds duration sent to the
     * delegate.
     */
    final long playDuration = 30 * 1000;

    /**
     * Pixels per dp, used to convert dp constants to pixels.
     */
    private final float px;

    private final Paint mCurrentTimePaint;
    private final Paint mActualTimePaint;
    private final Paint mColorPaint;
    private final Paint mTimeLinesPaint;
    private final Paint mPowerPaint;
    private final Paint mFillPaint;
    private final Paint mStrokePaint;

    /**
     * 12 dp in pixels. It sets the label size and serves as the unit for marker radii, touch
     * tolerances and gauge geometry.
     */
    private final float mTextSize;
    public BPointScheduleViewDelegate delegate;

    private final Bitmap sunriseImage, sunsetImage;

    public BPointScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets onSaveInstanceState and onRestoreInstanceState run for this view, so the playback
        // end time is persisted.
        setSaveEnabled(true);

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

        // A RelativeLayout skips onDraw by default, so without this the graph would never be
        // painted.
        setWillNotDraw(false);

        mCurrentTimePaint = new Paint();
        mCurrentTimePaint.setStrokeWidth(8);
        mCurrentTimePaint.setAntiAlias(true);
        mCurrentTimePaint.setColor(UIColor.create(0x00FF9C00));
        mCurrentTimePaint.setStyle(Paint.Style.STROKE);

        mActualTimePaint = new Paint();
        mActualTimePaint.setStrokeWidth(8);
        mActualTimePaint.setAntiAlias(true);
        mActualTimePaint.setColor(Color.rgb(39, 204, 204));
        mActualTimePaint.setStyle(Paint.Style.STROKE);

        mColorPaint = new Paint();
        mColorPaint.setStrokeWidth(4);
        mColorPaint.setStyle(Paint.Style.STROKE);
        mColorPaint.setAntiAlias(true);
        mColorPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorPaint.setColor(Color.argb(LINE_OPACITY, 198, 204, 204));

        mIntensityLabelsPaint.setColor(getResources().getColor(R.color.foreground70, null));
        mIntensityLabelsPaint.setStyle(Paint.Style.FILL);
        mIntensityLabelsPaint.setTextAlign(Paint.Align.RIGHT);
        mIntensityLabelsPaint.setAntiAlias(true);

        mTimeLabelsPaint.setColor(getResources().getColor(R.color.foreground50, null));
        mTimeLabelsPaint.setStyle(Paint.Style.FILL);
        mTimeLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mTimeLabelsPaint.setAntiAlias(true);

        mWhitePaint.setColor(Color.rgb(255, 255, 255));
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setAntiAlias(true);

        mTimeLinesPaint = new Paint();
        mTimeLinesPaint.setStrokeWidth(2);
        mTimeLinesPaint.setStyle(Paint.Style.STROKE);
        mTimeLinesPaint.setAntiAlias(true);
        mTimeLinesPaint.setColor(getResources().getColor(R.color.foreground15, null));

        mPowerPaint = new Paint();
        mPowerPaint.setStrokeWidth(6);
        mPowerPaint.setStyle(Paint.Style.STROKE);
        mPowerPaint.setAntiAlias(true);
        mPowerPaint.setColor(Color.rgb(242, 244, 247));

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(2);

        mPowerLabelPaint.setColor(getResources().getColor(R.color.foreground50, null));
        mPowerLabelPaint.setStyle(Paint.Style.FILL);
        mPowerLabelPaint.setTextAlign(Paint.Align.CENTER);
        mPowerLabelPaint.setAntiAlias(true);


        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
        // Overrides the raw pixel width set above with 2 dp, so lines keep the same physical
        // thickness on any density.
        mColorPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics()));

        mCurrentTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics()));
        mActualTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics()));

        // The cast applies before the arithmetic, so the size is integer maths. For example, a
        // text size of 36 px gives 36 * 2 / 3 = 24 px icons.
        sunriseImage = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunrise, (int) mTextSize * 2 / 3, (int) mTextSize * 2 / 3);
        sunsetImage = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunset, (int) mTextSize * 2 / 3, (int) mTextSize * 2 / 3);

        // Compound assignment narrows the result back to int. For example, at px = 2.75 the height
        // becomes 55 px.
        mTimeLineHeight *= px;
    }

    /**
     * Binds the toolbar buttons to their handlers. Buttons whose handlers need no later state
     * changes stay local. The round left/right buttons exist only in some layouts, hence the null
     * checks; the others are assumed present.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addButton = findViewById(R.id.addButton);
        editButton = findViewById(R.id.editButton);
        ImageButton removeButton = findViewById(R.id.removeButton);
        ImageButton undoButton = findViewById(R.id.undoButton);
        ImageButton leftButton = findViewById(R.id.leftBarButton);
        ImageButton rightButton = findViewById(R.id.rightBarButton);
        playButton = findViewById(R.id.playButton);
        stopButton = findViewById(R.id.stopButton);
        ImageButton trashButton = findViewById(R.id.trashButton);
        ImageButton shareButton = findViewById(R.id.presetButton);
        percentButton = findViewById(R.id.percentButton);
        selectedTimeSubLabel = findViewById(R.id.selectedTimeSubLabel);
        ImageButton rightCircleButton = findViewById(R.id.rightButton);
        ImageButton leftCircleButton = findViewById(R.id.leftButton);
        graphRect = findViewById(R.id.graph);
        editView = findViewById(R.id.editView);
        playLine = findViewById(R.id.playLine);
        extraLarge = findViewById(R.id.extraLarge);

        addButton.setOnClickListener(v -> addPressed());
        editButton.setOnClickListener(v -> editPressed());
        removeButton.setOnClickListener(v -> removePressed());
        undoButton.setOnClickListener(v -> undoPressed());
        leftButton.setOnClickListener(v -> leftPressed());
        rightButton.setOnClickListener(v -> rightPressed());

        playButton.setOnClickListener(v -> playPressed());
        stopButton.setOnClickListener(v -> stopPressed());
        trashButton.setOnClickListener(v -> trashPressed());
        shareButton.setOnClickListener(v -> sharePressed());
        percentButton.setOnClickListener(v -> schedulePercentPressed());

        if (rightCircleButton != null) {
            rightCircleButton.setOnClickListener(v -> rightPressed());
        }

        if (leftCircleButton != null) {
            leftCircleButton.setOnClickListener(v -> leftPressed());
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();

        // Wraps the parent's state so the parent can restore its own part in
        // onRestoreInstanceState.
        SavedState ss = new SavedState(superState);
        //end

        ss.playEndTime = playEndTime.getTime();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the parcelable came from onSaveInstanceState above. Only the end time
        // is restored; the playLine animation is restarted by the next onDraw.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        playEndTime = new Date(ss.playEndTime);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Button layout depends on the new size, so visibility is recomputed.
        updateToolbar();
    }

    /**
     * Entry point for the owner after it changes any public model field.
     */
    public void refresh() {
        updateToolbar();
        invalidate();
    }

    /**
     * Recomputes button visibility and the percent label from the schedule and the playback state.
     * Add needs no point within 10 minutes, fewer than maxPoints points, no insolation preparation
     * segment, and a layout other than extraLarge. Stop is shown exactly while playback runs and
     * Play otherwise, unless a bluetoothOnly light is present.
     */
    private void updateToolbar() {
        if (schedule == null) {
            return;
        }

        // The Boolean is the one addPressed uses to flag a new point as light preparation (flag
        // 2).
        Pair<LightPrimitive, Boolean> p = schedule.getIntensitiesAtCurrentTime();

        Point selected = getSelected();

        boolean canAdd = true;
        boolean canPlay = true;

        if (selected != null) {
            canAdd = false;
        }

        if (schedule.points.size() >= maxPoints) {
            canAdd = false;
        }

        if (insolation != null && insolation.enabled && p.getValue1()) {
            canAdd = false;
        }

        if (playEndTime.getTime() > new Date().getTime()) {
            canPlay = false;
        }

        boolean isEditing = extraLarge != null;
        if (isEditing) {
            // In the editing layout the editor always shows the intensities at the current time,
            // not only at a point.
            editView.powerList = powerList;
            editView.primitive = p.getValue0();
            editView.update();
        }

        // A null schedule intensity hides the percent button entirely.
        if (schedule.intensity != null) {
            percentButton.setVisibility(View.VISIBLE);
            percentButton.setText(NumberUtilities.asPercent(schedule.intensity));
        } else {
            percentButton.setVisibility(View.GONE);
        }

        addButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        addButton.setVisibility(!isEditing && canAdd && selected == null ? View.VISIBLE : View.GONE);
        editButton.setVisibility(!isEditing && selected != null ? View.VISIBLE : View.GONE);
        playButton.setVisibility(canPlay && !powerList.contains(power -> power.model.bluetoothOnly()) ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(canPlay ? View.GONE : View.VISIBLE);
    }

    /**
     * Paints in layers: grid, marker strip and time labels, the actual-time line, the
     * selected-time badge, one curve and label pair per LED colour, the selected-time line on top,
     * point markers, the selected point's handle, and finally the power gauge.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        if (schedule == null) {
            return;
        }

        boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        boolean playingSchedule = playEndTime.getTime() > new Date().getTime();

        // Restarts the animation after recreation or restore, using the remaining milliseconds and
        // without sending a new start command to the device.
        if (playingSchedule && playLine.getAnimation() == null) {
            play(playEndTime.getTime() - new Date().getTime(), false);
        }

        mTimeLabelsPaint.setTextSize(mTextSize);
        mIntensityLabelsPaint.setTextSize(mTextSize);
        mPowerLabelPaint.setTextSize(mTextSize);

        int yLabelPadding = (int) (mTextSize * 2f);

        // current and real time
        int selectedTime = timeToPixels(schedule.currentTime);

        // draw the gray intensity lines
        for (int i = 0; i < 7; i++) {
            // Seven lines split the height into six bands with integer division. For example, a
            // height of 600 gives lines every 100 px.
            int y = graphRect.getTop() + (graphRect.getHeight() * i / 6);
            canvas.drawLine(graphRect.getLeft(), y, graphRect.getRight(), y, mTimeLinesPaint);
        }

        // Draw time lines.
        for (int i = 0; i < 7; i++) {
            // Six columns of 240 minutes, so the lines fall every 4 hours.
            float x = graphRect.getLeft() + (graphRect.getWidth() * i / 6);
            canvas.drawLine(x, graphRect.getTop(), x, graphRect.getBottom(), mTimeLinesPaint);
        }

        mFillPaint.setColor(UIColor.withAlpha(0x000D6EF3, 0.1f));
        // The strip below the graph, mTimeLineHeight tall, where the point markers sit.
        canvas.drawRect(graphRect.getLeft(), graphRect.getBottom(), graphRect.getRight(), graphRect.getBottom() + (float) mTimeLineHeight, mFillPaint);

        mStrokePaint.setColor(getResources().getColor(R.color.foreground15, null));
        canvas.drawRect(graphRect.getLeft(), graphRect.getBottom(), graphRect.getRight(), graphRect.getBottom() + (float) mTimeLineHeight, mStrokePaint);

        // 23 interior hour ticks, centred vertically in the strip.
        for (int i = 1; i < 24; i++) {
            canvas.drawLine(graphRect.getLeft() + (graphRect.getWidth() * i / 24f), graphRect.getBottom() + (float) mTimeLineHeight / 2 - mTextSize / 3, graphRect.getLeft() + (graphRect.getWidth() * i / 24f), graphRect.getBottom() + (float) mTimeLineHeight / 2 + mTextSize / 3, mStrokePaint);
        }

        for (int i = 0; i < 7; i++) {
            int x = graphRect.getLeft() + (graphRect.getWidth() * i / 6);
            // Labels at minutes 0, 240, 480 … 1440, above the graph.
            canvas.drawText(TimeUtilities.convertMinuteToSuperShortTime(i * 1440 / 6, SettingsFragment.is24HourClock(getContext())), x, graphRect.getTop() - mTextSize / 2, mTimeLabelsPaint);
        }

        if (selectedTimeSubLabel != null) {
            selectedTimeSubLabel.setText(TimeUtilities.convertMinuteToTime(schedule.currentTime, false, SettingsFragment.is24HourClock(getContext())));
        }

        // The real-time line is hidden during playback so only the moving playLine marks time.
        if (!playingSchedule && time != null) {
            float actualTimeLinePosition = timeToPixels(time.minuteOfDay());
            canvas.drawLine(actualTimeLinePosition, graphRect.getTop(), actualTimeLinePosition, graphRect.getBottom(), mActualTimePaint);
        }

        float buttonPadding = mTextSize;

        if (!playingSchedule) {
            mCurrentTimePaint.setStyle(Paint.Style.FILL);
            mCurrentTimePaint.setAlpha(LINE_OPACITY);

            // A rounded badge two text heights tall sits above the graph. The plain rectangle
            // drawn next over its lower text height squares off the bottom corners.
            mRect.set(selectedTime - graphRect.getLeft() + buttonPadding, graphRect.getTop() - yLabelPadding, graphRect.getLeft() + selectedTime - buttonPadding, graphRect.getTop());
            canvas.drawRoundRect(mRect, mTextSize / 2f, mTextSize / 2f, mCurrentTimePaint);
            canvas.drawRect(selectedTime - graphRect.getLeft() + buttonPadding, graphRect.getTop() - mTextSize, graphRect.getLeft() + selectedTime - buttonPadding, graphRect.getTop(), mCurrentTimePaint);

            canvas.drawText(TimeUtilities.convertMinuteToTime(schedule.currentTime, false, SettingsFragment.is24HourClock(getContext())), selectedTime, graphRect.getTop() - mTextSize / 2, mTimeLabelsPaint);

            // A translucent band runs down the graph under the selected time; alpha is restored
            // before the line is drawn later.
            mCurrentTimePaint.setAlpha(30);
            canvas.drawRect(selectedTime - graphRect.getLeft() + buttonPadding, graphRect.getTop(), graphRect.getLeft() + selectedTime - buttonPadding, graphRect.getBottom(), mCurrentTimePaint);
        }

        Pair<LightPrimitive, Boolean> schedPower = schedule.getIntensitiesAtCurrentTime();

        List<M.VisualID> colors = schedPower.getValue0().visuals().filter(M.VisualID::isLed);
        // Per-colour maximum percentage from the power info; a colour missing from the map is
        // treated as 100 below.
        HashMap<M.VisualID, Double> maxPercentage = LightPowerInfo.getMaxPercentage(schedule.getIntensitiesAtCurrentTime().getValue0(), powerList);

        mUniqueTimes.clear();

        // Schedule intensity is in thousandths, and 1000 is used when it is null or insolation is
        // on. For example, 750 gives a scale of 0.75.
        short scheduleIntensity = schedule.intensity != null && (insolation == null || !insolation.enabled) ? schedule.intensity : 1000;
        double intensityScale = scheduleIntensity / 1000.f;

        // While acclimation is incomplete, its current value also scales. For example, 0.75 * 500
        // / 1000 = 0.375.
        if (acclimation != null && time != null && acclimation.enabled && !acclimation.isComplete(time.date())) {
            if (insolation == null || !insolation.enabled) {
                intensityScale *= acclimation.currentIntensity(time.date()) / 1000.;
            }
        }

        // Preparation values are multiplied by dayLength, other values by intensityScale. The
        // lunar reduction applies only when insolation is off.
        double dayLength = 1.0;

        if (lunar != null && time != null && (insolation == null || !insolation.enabled)) {
            if (lunar.enabled) {
                dayLength = lunar.percentReduction(time.date());
            }
        }

        // The value at minute 0 is used for both the start (x at minute 0) and the end (x at
        // minute 1440) of each curve, so the line wraps across midnight.
        Pair<LightPrimitive, Boolean> thisProductPowerData = schedule.getIntensitiesAtTime(0);

        for (int i = 0; i < colors.size(); i++) {
            M.VisualID product = colors.get(i);
            Double percentage = maxPercentage.get(product);
            if (percentage == null) {
                percentage = 100.;
            }
            // The percentage is multiplied by 10 and then scaled, and intensityToPixels maps it
            // against 2000. So 100% at scale 1 gives 1000, exactly mid-height.
            float y = intensityToPixels((int) ((float) (LightPowerInfo.getPercentValue(thisProductPowerData.getValue0().get(product), powerList.size() == 0 ? 1000 : 2000, percentage) * 10) * (thisProductPowerData.getValue1() ? dayLength : intensityScale)));

            mColorsPath.reset();
            mColorsPath.moveTo(timeToPixels(0), y);

            // Assumes points are sorted by time, since every edit path calls sort, so the curve
            // runs left to right.
            for (int p = 0; p < schedule.points.size(); p++) {
                Point point = schedule.points.get(p);

                // flag 2: light preparation point
                float pointY = intensityToPixels((int) ((float) (LightPowerInfo.getPercentValue(point.getLightPrimitive().get(product), powerList.size() == 0 ? 1000 : 2000, percentage) * 10) * (point.has((byte) 2) ? dayLength : intensityScale)));

                mColorsPath.lineTo(timeToPixels(point.time), pointY);

                if (!mUniqueTimes.contains(point.time)) {
                    mUniqueTimes.add(point.time);
                }
            }

            mColorsPath.lineTo(timeToPixels(1440), y);

            mColorPaint.setStyle(Paint.Style.STROKE);
            mColorPaint.setColor(UIColor.create(product.getColor()));
            canvas.drawPath(mColorsPath, mColorPaint);


            // Colour labels are spread across the width. For example, with 4 colours and 3
            // sections they sit at 0, 1/3, 2/3 and 1 of the width. In the landscape,
            // non-extraLarge layout with power info, an extra section keeps the last label off the
            // gauge.
            int numberOfSections = ((powerList.size() != 0 && !portrait && extraLarge == null) ? (colors.size()) : (colors.size() - 1));
            canvas.drawText(getContext().getString(product.getColorAbbreviation()), graphRect.getLeft() + (graphRect.getWidth() * i / (float) numberOfSections), graphRect.getTop() - (60 * px) + mTextSize, mTimeLabelsPaint);

            // Draw intensity value.
            mTimeLabelsPaint.setFakeBoldText(true);
            // The label shows the value at the selected time, scaled the same way as the curve.
            double percent = LightPowerInfo.getPercentValue(schedPower.getValue0().get(product), powerList.size() == 0 ? 1000 : 2000, percentage);
            canvas.drawText(String.format(Locale.ENGLISH, "%d%%", Math.round(percent * (schedPower.getValue1() ? dayLength : intensityScale))), graphRect.getLeft() + (graphRect.getWidth() * i / (float) numberOfSections), graphRect.getTop() - (60 * px) + (2 * mTextSize + 4 * px), mTimeLabelsPaint);

            mTimeLabelsPaint.setFakeBoldText(false);
        }

        // Drawn after the curves so the selected-time line stays on top.
        if (!playingSchedule) {
            mCurrentTimePaint.setAlpha(LINE_OPACITY);
            mCurrentTimePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(selectedTime, graphRect.getTop(), selectedTime, graphRect.getBottom(), mCurrentTimePaint);
        }

        mCurrentTimePaint.setStyle(Paint.Style.FILL);
        mCurrentTimePaint.setAlpha(LINE_OPACITY);

        float circleSpace = mTextSize / 8f;
        float circleHeight = mTextSize / 2f;

        mFillPaint.setColor(Color.BLACK);

        // Holds the selected point's time, or -1 if no point is selected. The selected point is
        // skipped in the loop and drawn afterwards as a larger handle.
        int currentTime = -1;
        for (Point p : schedule.points) {
            // getSelected() is re-evaluated for every point; points are compared with equals.
            if (p.equals(getSelected())) {
                currentTime = p.time;
            } else {
                // flags: 6 sunrise, 10 sunset, 2 light preparation
                if (p.has((byte) 6)) {
                    canvas.drawBitmap(sunriseImage, timeToPixels(p.time) - mTextSize / 3, graphRect.getBottom() + (float) mTimeLineHeight / 2 - mTextSize / 3, mFillPaint);
                } else if (p.has((byte) 10)) {
                    canvas.drawBitmap(sunsetImage, timeToPixels(p.time) - mTextSize / 3, graphRect.getBottom() + (float) mTimeLineHeight / 2 - mTextSize / 3, mFillPaint);
                } else {
                    if (p.has((byte) 2)) {
                        mFillPaint.setColor(Color.rgb(79, 0, 251));
                        canvas.drawCircle(timeToPixels(p.time), graphRect.getBottom() + (float) mTimeLineHeight / 2, mTextSize / 3, mFillPaint);
                    } else {
                        mFillPaint.setColor(Color.rgb(255, 182, 0));
                        canvas.drawCircle(timeToPixels(p.time), graphRect.getBottom() + (float) mTimeLineHeight / 2, mTextSize / 3, mFillPaint);
                    }
                }
            }
        }

        // The handle is a filled ring with a white centre and a triangle on each side; it is
        // hidden during playback.
        if (currentTime != -1 && !playingSchedule) {
            canvas.drawCircle(timeToPixels(currentTime), graphRect.getBottom() + (float) mTimeLineHeight / 2, mTextSize, mCurrentTimePaint);
            canvas.drawCircle(timeToPixels(currentTime), graphRect.getBottom() + (float) mTimeLineHeight / 2, mTextSize * 6f / 7f, mWhitePaint);

            mColorsPath.reset();
            mColorsPath.moveTo(timeToPixels(currentTime) - circleSpace, graphRect.getBottom() + (float) mTimeLineHeight / 2 - circleHeight / 2f);
            mColorsPath.lineTo(timeToPixels(currentTime) - circleSpace - circleHeight, graphRect.getBottom() + (float) mTimeLineHeight / 2);
            mColorsPath.lineTo(timeToPixels(currentTime) - circleSpace, graphRect.getBottom() + (float) mTimeLineHeight / 2 + circleHeight / 2f);
            mColorsPath.close();

            mColorsPath.moveTo(timeToPixels(currentTime) + circleSpace, graphRect.getBottom() + (float) mTimeLineHeight / 2 - circleHeight / 2f);
            mColorsPath.lineTo(timeToPixels(currentTime) + circleSpace + circleHeight, graphRect.getBottom() + (float) mTimeLineHeight / 2);
            mColorsPath.lineTo(timeToPixels(currentTime) + circleSpace, graphRect.getBottom() + (float) mTimeLineHeight / 2 + circleHeight / 2);
            mColorsPath.close();

            canvas.drawPath(mColorsPath, mCurrentTimePaint);
        }

        // The power gauge in the top-right corner appears only in the landscape, non-extraLarge
        // layout with power info. The arc sweeps counter-clockwise from the top by watt usage over
        // total, capped at 1.
        if (powerList.size() > 0 && !portrait && extraLarge == null) {
            mPowerPaint.setColor(getResources().getColor(R.color.foreground10, null));
            mPowerPaint.setStrokeWidth(mTextSize / 4);
            canvas.drawCircle(graphRect.getRight() - mTextSize, 9 * mTextSize / 8, mTextSize, mPowerPaint);

            LightPowerInfo currentPower = powerList.get(mCurrentProduct);
            float usePercentage = 0;
            String modelName = "";

            if (currentPower != null) {
                // Uses minute 0 during playback and the selected time otherwise.
                usePercentage = (float) Math.min(1, LightPowerInfo.getWattUsage(schedule.getIntensitiesAtTime(playingSchedule ? 0 : schedule.currentTime).getValue0(), currentPower) / currentPower.total());
                modelName = currentPower.model.abbreviation();
            }

            // Model names longer than two characters are drawn at three-quarter size to fit inside
            // the ring.
            if (modelName.length() > 2) {
                mPowerLabelPaint.setTextSize(mTextSize * 3f / 4f);
            } else {
                mPowerLabelPaint.setTextSize(mTextSize);
            }

            mPowerPaint.setColor(Color.rgb(83, 1, 162));

            mRect.set(graphRect.getRight() - mTextSize * 2, mTextSize / 8, graphRect.getRight(), mTextSize * 17 / 8);
            canvas.drawArc(mRect, -90, usePercentage * -360, false, mPowerPaint);

            canvas.drawText(modelName, graphRect.getRight() - mTextSize, mTextSize + mPowerLabelPaint.getTextSize() / 2, mPowerLabelPaint);
        }
    }

    /**
     * Returns the point nearest to currentTime that is strictly less than 10 minutes away, or
     * null. Because the comparison is strict, an earlier point wins ties. For example, at 600 with
     * points at 592 and 607, 592 is taken (8), then 607 replaces it (7).
     */
    public Point getSelected() {
        if (schedule == null) {
            return null;
        }

        int currentTimeMinuteOfDay = schedule.currentTime;

        Point nearestSelectedDate = null;

        int distance = 10;

        for (Point point : schedule.points) {
            if (Math.abs(point.time - currentTimeMinuteOfDay) < distance) {
                nearestSelectedDate = point;
                distance = Math.abs(point.time - currentTimeMinuteOfDay);
            }
        }

        return nearestSelectedDate;
    }

    /**
     * Ignores everything while playback is visible. It rejects an ACTION_DOWN outside the graph's
     * hit rectangle shifted 50 dp down, which takes in the marker strip and leaves out the top
     * band. Later events of an accepted gesture are not filtered.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (schedule == null) {
            return false;
        }

        graphRect.getHitRect(rect);
        rect.offset(0, (int) (50 * px));

        if (playLine.getVisibility() == VISIBLE || (event.getAction() == MotionEvent.ACTION_DOWN && !rect.contains((int) event.getX(), (int) event.getY()))) {
            return false;
        }

        // Gestures with any pointer count other than two go here, but only while no pan is in
        // progress. Once a pan starts, all events go to the pan branch until ACTION_UP.
        if (event.getPointerCount() != 2 && mPanningState == PanningState.NONE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // A touch in the gauge's corner, within 2.5 text sizes of the top and right edges,
                // cycles the gauge's light. Returning false ends that gesture.
                if (powerList.size() > 0 && event.getY() < 5 * mTextSize / 2f) {
                    if (event.getX() > graphRect.getRight() - 5 * mTextSize / 2f) {
                        mCurrentProduct = ++mCurrentProduct % powerList.size();
                        invalidate();
                        return false;
                    }
                }

                // A drag starts only if a point is selected and the touch lands within one text
                // size of the handle on both axes. Backing up first lets undo revert the whole
                // drag.
                Point y = getSelected();
                float draggingAxis = graphRect.getBottom() + mTimeLineHeight / 2f;
                if (y != null && Math.abs(event.getY() - draggingAxis) < mTextSize) {
                    if (Math.abs(timeToPixels(schedule.currentTime) - event.getX()) < mTextSize) {
                        mDraggingPoint = true;
                        schedule.backUpCurrentSettings();
                        mPointsToModify = y;
                    }
                }

                // pixelsToTime, then floor to 10 minutes and clamp to 0..1440. For example, minute
                // 617 becomes 610.
                updateCurrentTime(Math.min(Math.max((pixelsToTime((int) event.getX()) / 10) * 10, 0), 1440));

                if (mDraggingPoint) {
                    updatePointsOnMove();
                }

                updateToolbar();

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                updateCurrentTime(Math.min(Math.max((pixelsToTime((int) event.getX()) / 10) * 10, 0), 1440));

                if (mDraggingPoint) {
                    updatePointsOnMove();
                }

                updateToolbar();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A drag is committed on release. Otherwise a tap shorter than 300 ms snaps to the
                // nearest point if it is within 30 minutes.
                if (mDraggingPoint) {
                    delegate.scheduleChanged();
                } else if (event.getEventTime() - event.getDownTime() < 300) {
                    // Starting at 0 makes minute 0 a candidate as well, so with no nearer point a
                    // tap within 30 minutes of midnight moves to 0.
                    int nearestTimeSelected = 0;

                    for (Point point : schedule.points) {
                        if (Math.abs(point.time - schedule.currentTime) < Math.abs(nearestTimeSelected - schedule.currentTime)) {
                            nearestTimeSelected = point.time;
                        }
                    }

                    if (Math.abs(nearestTimeSelected - schedule.currentTime) <= 30) {
                        updateCurrentTime(nearestTimeSelected);
                        updateToolbar();
                    }
                }

                mDraggingPoint = false;
            }
        } else {
            // When a finger is added or lifted mid-pan, the offset so far is folded into the total
            // and the origin is re-anchored.
            if (event.getPointerCount() != mPanningPointerCount && mPanningState != PanningState.NONE) {
                mPanningChange += mPanningCurrentChange;
                mPanningDownX = event.getX();
                mPanningDownY = event.getY();
            }

            mPanningPointerCount = event.getPointerCount();

            // The first two-finger event only records the origin and backs up the schedule, so a
            // pan can be undone.
            if (mPanningState == PanningState.NONE) {
                mPanningState = PanningState.WAITING;
                mPanningDownX = event.getX();
                mPanningDownY = event.getY();
                mPanningChange = 0;

                schedule.backUpCurrentSettings();
            } else if (mPanningState == PanningState.WAITING) {
                float xMoved = Math.abs(mPanningDownX - event.getX());
                float yMoved = Math.abs(mPanningDownY - event.getY());

                // The larger of the two movements chooses the axis once either exceeds 10 px.
                if (xMoved > 10 || yMoved > 10) {
                    if (xMoved > yMoved) {
                        mPanningState = PanningState.HORIZONTAL;
                    } else {
                        mPanningState = PanningState.VERTICAL;
                    }
                }

                // The snapshot is taken on the same event that locks the axis, before any change
                // is applied.
                if (mPanningState == PanningState.HORIZONTAL) {
                    mRequiredPoints = new PointSchedule(schedule);
                } else if (mPanningState == PanningState.VERTICAL) {
                    mPrescaledRamp = new PointSchedule(schedule);
                    mPrescaledRampMaxIntensity = 1;

                    for (Point point : schedule.points) {
                        for (M.VisualID key : point.getLightPrimitive().visuals().filter(M.VisualID::isLed)) {
                            if (point.getLightPrimitive().get(key) > mPrescaledRampMaxIntensity) {
                                mPrescaledRampMaxIntensity = point.getLightPrimitive().get(key);
                            }
                        }
                    }
                }
            } else if (mPanningState == PanningState.HORIZONTAL) {
                mPanningCurrentChange = (event.getX() - mPanningDownX);

                // Converts the total drag to minutes, rounded to 10. For example, width 1080 and
                // 90 px gives 120 minutes.
                int moveTimePercent = Math.round(((mPanningCurrentChange + mPanningChange) * 1440 / graphRect.getWidth()) / 10) * 10;

                PointSchedule newSchedule = new PointSchedule(mRequiredPoints);
                for (Point point : newSchedule.points) {
                    // Java's % keeps the sign, so negative results are wrapped by adding 1440. For
                    // example, 60 − 120 = −60 becomes 1380.
                    int newTime = (point.time + moveTimePercent) % 1440;
                    if (newTime < 0) {
                        newTime += 1440;
                    }

                    point.time = newTime;
                }

                // Wrapping can reorder points, so the copy is sorted before it replaces the
                // schedule's list.
                newSchedule.sort();
                schedule.points = newSchedule.points;
            } else if (mPanningState == PanningState.VERTICAL) {
                // Vertical pans are ignored when the snapshot has no schedule intensity.
                if (mPrescaledRamp.intensity == null) {
                    // skip
                } else {
                    mPanningCurrentChange = (event.getY() - mPanningDownY);
                    // Dragging up gives a positive value. For example, with height 600 a 60 px
                    // upward drag adds 200, and from 700 that gives 900, clamped to 0..1000.
                    float value = -(mPanningCurrentChange + mPanningChange) * mMaxBound / graphRect.getHeight();
                    schedule.intensity = (short) Math.max(Math.min(value + mPrescaledRamp.intensity, mMaxBound / 2f), 0);
                    updateToolbar();
                }
            }

            // Releasing the last finger ends the pan and commits it in one scheduleChanged call.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mPanningState = PanningState.NONE;
                updateToolbar();
                delegate.scheduleChanged();
            }
        }

        // Redraws after every handled event; returning true keeps the rest of the gesture coming
        // here.
        invalidate();
        return true;
    }

    /**
     * Moves currentTime outward until it lies in 0..1440 with no other point within 5 minutes,
     * then gives that time to the dragged point. Times are compared modulo 1440, so 0 and 1440
     * clash.
     */
    public void updatePointsOnMove() {
        if (schedule == null) {
            return;
        }

        int requiredTime = 0;

        boolean found = false;
        boolean earlier = false;

        // Each miss adds 10 to the step and flips direction, so the offsets tried are +10, −10,
        // +20, −20 … At most 144 tries are made.
        while (!found && requiredTime < 1440) {
            if (schedule.currentTime < 0 || schedule.currentTime > 1440) {
                found = false;
            } else {
                found = true;

                // The dragged point itself is skipped by identity, so it never blocks its own
                // time.
                for (Point point : schedule.points) {
                    if ((mPointsToModify == point) ||
                            (Math.abs((point.time % 1440) - (schedule.currentTime % 1440)) >= 5)) {
                        continue;
                    }

                    found = false;
                }
            }

            if (!found) {
                requiredTime += 10;

                earlier = !earlier;
                if (earlier) {
                    schedule.currentTime += requiredTime;
                } else {
                    schedule.currentTime -= requiredTime;
                }
            }
        }

        if (mPointsToModify != null) {
            mPointsToModify.time = schedule.currentTime;
        }

        // Sorting keeps the drawing and navigation order right after the time changes; flags are
        // then recomputed by the schedule.
        schedule.sort();

        schedule.fixFlags();
    }

    /**
     * Stops only while playing, so idle edits send no Stop command to the device.
     */
    private void stopPlayTimer() {
        if (playEndTime.getTime() > new Date().getTime()) {
            stopPressed();
        }
    }

    /**
     * Adds a point at the current time with the interpolated intensities, so the curve does not
     * change shape. It then opens the editor. The backup lets exitEditing(false) remove the point
     * again.
     */
    private void addPressed() {
        if (schedule == null) {
            return;
        }

        stopPlayTimer();

        schedule.backUpCurrentSettings();

        Point newDate = null;

        Pair<LightPrimitive, Boolean> intensities = schedule.getIntensitiesAtCurrentTime();

        newDate = new Point(schedule.currentTime, intensities.getValue0());

        // Points added inside the preparation segment get flag 2, which selects the lunar factor
        // in onDraw.
        if (intensities.getValue1()) {
            // flag 2: light preparation point
            newDate.set((byte) 2);
        }

        schedule.add(newDate);

        Point selected = getSelected();

        if (selected != null) {
            editView.powerList = powerList;
            editView.primitive = selected.getLightPrimitive();
        }

        editView.update();

        editView.setVisibility(VISIBLE);
        delegate.stateChanged();
    }

    /**
     * Same as adding, but opens the editor on the existing selected point.
     */
    private void editPressed() {
        if (schedule == null) {
            return;
        }

        stopPlayTimer();
        schedule.backUpCurrentSettings();

        Point selected = getSelected();

        if (selected != null) {
            editView.powerList = powerList;
            editView.primitive = selected.getLightPrimitive();
        }

        editView.update();

        editView.setVisibility(VISIBLE);
        delegate.stateChanged();
    }

    /**
     * Needs a non-null schedule. Cancelling restores the backup taken by add or edit.
     * scheduleChanged is reported in both cases.
     */
    public void exitEditing(boolean save) {
        if (!save) {
            schedule.revertToPreviousSetting();
        }

        updateToolbar();

        invalidate();

        // The extraLarge layout keeps the editor on screen permanently.
        editView.setVisibility(extraLarge != null ? VISIBLE : GONE);

        delegate.scheduleChanged();
    }

    /**
     * Points whose canDelete is false stay; the change is still reported.
     */
    private void removePressed() {
        if (schedule == null) {
            return;
        }

        stopPlayTimer();

        schedule.backUpCurrentSettings();

        Point selected = getSelected();
        if (selected != null) {
            if (selected.canDelete()) {
                schedule.delete(selected);
            }
        }

        delegate.scheduleChanged();
        updateToolbar();
        invalidate();
    }

    private void undoPressed() {
        if (schedule == null) {
            return;
        }

        stopPlayTimer();
        // Restores the most recent backup taken before an edit, drag, pan or trash.
        schedule.revertToPreviousSetting();

        delegate.scheduleChanged();
        updateToolbar();
        invalidate();
    }

    /**
     * Jumps to the nearest point before the current time, or wraps to the last point. This relies
     * on sorted points; with no points the time stays put.
     */
    private void leftPressed() {
        if (schedule == null) {
            return;
        }

        Point point = schedule.points.last(p -> p.time < this.schedule.currentTime);

        if (point == null) {
            point = schedule.points.last();
        }

        if (point != null) {
            updateCurrentTime(point.time);
        }

        stopPlayTimer();
        updateToolbar();
        invalidate();
    }

    /**
     * Jumps to the nearest point after the current time, or wraps to the first one.
     */
    private void rightPressed() {
        if (schedule == null) {
            return;
        }

        Point point = schedule.points.first(p -> p.time > this.schedule.currentTime);

        if (point == null) {
            point = schedule.points.first();
        }

        if (point != null) {
            updateCurrentTime(point.time);
        }

        stopPlayTimer();
        updateToolbar();
        invalidate();
    }

    private void playPressed() {
        play(playDuration);
    }

    private void play(long durationLeft) {
        play(durationLeft, true);
    }

    /**
     * durationLeft is at least 1 ms. From playPressed the full duration is passed, so the delay
     * sent is 0. From onDraw nothing is sent and only the animation resumes.
     */
    private void play(long durationLeft, boolean sendToDevice) {
        durationLeft = Math.max(durationLeft, 1);

        if (sendToDevice) {
            long currentTime = (long) ((playDuration - durationLeft) * 1440 / ((double) playDuration));
            delegate.play((short) (currentTime / 1000), M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.StartResume);
        }

        playLine.setVisibility(VISIBLE);
        playLine.setTranslationX(0);

        // Set before updateToolbar so Play is hidden and Stop shown immediately.
        playEndTime = new Date((new Date()).getTime() + durationLeft);
        updateToolbar();
        invalidate();

        // Starts at the x matching the time already elapsed. For example, 10 s left of 30 s on a
        // 900 px graph starts at 600 px and reaches 900 px linearly.
        TranslateAnimation translate = new TranslateAnimation((int) (graphRect.getWidth() * (1.0 - durationLeft / (double) playDuration)), graphRect.getWidth(), 0.f, 0.f);
        translate.setDuration(durationLeft);
        translate.setInterpolator(new LinearInterpolator());
        translate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                playLine.setVisibility(GONE);
                // Marks playback as finished so updateToolbar brings Play back.
                playEndTime = new Date();

                updateToolbar();
                invalidate();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        // onDraw checks getAnimation() on this view to avoid restarting a running playback.
        playLine.setAnimation(translate);
    }

    public void stopPressed() {
        delegate.play((short) 0, M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.Stop);

        // Date(0) is always in the past, so every check treats playback as stopped.
        playEndTime = new Date(0);
        playLine.setVisibility(GONE);

        playLine.clearAnimation();

        updateToolbar();
        invalidate();
    }

    /**
     * Asks for confirmation first; cancelling does nothing.
     */
    private void trashPressed() {
        if (schedule == null) {
            return;
        }

        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());

        bld.setMessage(R.string.delete_all_schedule_points);

        bld.setNeutralButton(android.R.string.cancel, (dialog, which) -> {

        });

        bld.setPositiveButton(R.string.delete, (dialog, which) -> trashConfirmed());

        bld.show();
    }

    /**
     * Clears the schedule. Deletable points are removed; the others are kept with flag 64 cleared,
     * Brightness at 1000 and every other visual at 0.
     */
    private void trashConfirmed() {
        if (schedule == null) {
            return;
        }

        stopPlayTimer();
        schedule.backUpCurrentSettings();

        // Iterates backwards so deleting a point does not shift indexes not yet visited.
        for (int i = schedule.points.size() - 1; i >= 0; i--) {
            Point point = schedule.points.get(i);

            if (point.canDelete()) {
                schedule.delete(point);
            } else {
                point.unset((byte) 64);
                point.getLightPrimitive().visuals().each(visual -> {
                    if (visual == M.VisualID.Brightness) {
                        point.getLightPrimitive().set(visual, (short) 1000);
                    } else {
                        point.getLightPrimitive().set(visual, (short) 0);
                    }
                });
            }
        }

        delegate.scheduleChanged();
        updateToolbar();
        invalidate();
    }

    private void sharePressed() {
        // Hands the schedule, the delegate's fragment and that fragment's root view to the shared
        // export flow.
        TankSetupModel.sharePressed(delegate.getFragment(), (ViewGroup) delegate.getFragment().getView(), schedule);
    }

    private void schedulePercentPressed() {
        if (delegate == null) {
            return;
        }

        // The delegate decides how to obtain a new intensity; nothing happens without a delegate.
        delegate.getIntensity();
    }

    public void valueChanged(float value) {
        if (schedule == null || delegate == null) {
            return;
        }

        // The cast truncates. For example, 750.9 becomes 750.
        schedule.intensity = (short) value;

        updateToolbar();
        invalidate();

        delegate.scheduleChanged();
    }

    /**
     * In the extraLarge layout every time change, including each touch move, sends the intensities
     * at that time to the delegate.
     */
    private void updateCurrentTime(int minutesOfDay) {
        if (schedule == null) {
            return;
        }

        schedule.currentTime = minutesOfDay;

        if (extraLarge != null) {
            delegate.sendLiveDemo(schedule.getIntensitiesAtCurrentTime().getValue0());
        }
    }

    private int timeToPixels(int time) {
        // Linear mapping. For example, with left 40 and width 1440, minute 600 maps to x = 640,
        // and 1440 maps to the right edge.
        return (int) (graphRect.getLeft() + graphRect.getWidth() * (time) / 1440.0);
    }

    private int intensityToPixels(int intensity) {
        // Integer maths: 0 maps to the bottom, 2000 to the top. For example, with bottom 700 and
        // height 600, 500 maps to 550.
        return graphRect.getBottom() - (graphRect.getHeight() * intensity / mMaxBound);
    }

    public int pixelsToTime(int x) {
        // The inverse of timeToPixels, clamped so touches left or right of the graph give 0 or
        // 1440.
        return (Math.min(1440, Math.max(0, (int) ((x - graphRect.getLeft()) * 1440.0 / graphRect.getWidth()))));
    }

}
