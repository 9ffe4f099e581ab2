/*
 * Draws a vertical 24-hour dose schedule as a column of blocks, one for each Point of a
 * SparseSchedule, and lets the user select, drag, resize, add and delete blocks by touch. Minutes
 * map to vertical pixels through timeToPosition and positionToTime, which both depend on
 * mScheduleFrame as set by onSizeChanged. onTouchEvent updates mCurrentState, the schedule and the
 * gesture fields (addTime, mDownPoint, downStart), then invalidates. onDraw reads that state,
 * advances each point's percent animation and any deletion shrink, and requests another frame
 * through drawAgain while something is still moving. Changes are reported to mDelegate, which is
 * the view itself until setDelegate replaces it.
 */
package com.evletia.mobius.power.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.VBlockScheduleViewDelegate;
import com.evletia.mobius.power.RoutineFragment;

import java.util.ArrayList;

import org.javatuples.Pair;

public class VBlockDoseScheduleView extends RelativeLayout implements VBlockScheduleViewDelegate {
    /**
     * Fill color of every block, as ARGB; public so callers can recolor the bars.
     */
    public int SCHEDULE_COLOR = 0xFF0000FF;
    /**
     * Bare RGB values without alpha; they are only used after passing through UIColor.create.
     */
    private static final int HANDLE_COLOR = 0xE8E8E9;
    private static final int INNER_HANDLE_COLOR = 0x444B60;
    /**
     * Blocks whose volume divided by duration falls outside [value0, value1] get a red outline in
     * drawPoint.
     */
    public Pair<Double, Double> rateRange = new Pair<>(0.0, 1.0);

    /**
     * IDLE means no gesture. ADDING keeps the new-block preview active across touches until a
     * block is added or exit is pressed. DRAG_MODE moves a whole block, and DRAG_HANDLE1 and
     * DRAG_HANDLE2 drag the start and end edges of the selected block.
     */
    public enum State {
        IDLE,
        ADDING,
        DRAG_MODE,
        DRAG_HANDLE1,
        DRAG_HANDLE2
    }

    ImageButton newButton;
    ImageButton exitButton;
    RelativeLayout toolBar;
    ImageButton prevButton, nextButton, deleteButton;
    public DoseInfo doseInfo;

    /**
     * Sizes are given in dp here and converted to pixels once in the constructor; from then on
     * these fields hold pixel values.
     */
    private float MARGIN_TOP = 30;
    private float MARGIN_BOT = 115;
    private float BAR_WIDTH = 48;
    private float MARGIN_LEFT = 18;

    private float HANDLE_HEIGHT = 26;
    /**
     * Change in Point.percent per frame. Percent runs from 0 to 2, with 1 at rest, so opening from
     * 1 takes seven frames: 1.15 up to 1.90, then 2.05 clamped to 2.
     */
    final float ANIMATION_STEP = 0.15f;
    /**
     * How far the selected block's background extends on each side for each unit of percent above
     * 1.
     */
    float SELECTED_BULGE = 6;

    /**
     * Space to the right of the bar. Adding it to the bar width makes the add preview reach the
     * view's right edge, because MARGIN_LEFT + BAR_WIDTH + (width - BAR_WIDTH - MARGIN_LEFT)
     * equals getWidth().
     */
    private float MARGIN_RIGHT() {
        return getWidth() - BAR_WIDTH - MARGIN_LEFT;
    }

    // UI State
    private State mCurrentState = State.IDLE;
    /**
     * Start and end minute of the block previewed in ADDING. It is null when the finger is outside
     * the bar or getInsertTime finds no slot.
     */
    private Pair<Integer, Integer> addTime = null;

    /**
     * Point being animated out after deletePressed; mDeleteMidTime is the minute it collapses
     * toward.
     */
    private Point mPointToDelete = null;
    private int mDeleteMidTime = 0;
    // drawing
    private VBlockScheduleViewDelegate mDelegate;
    /**
     * Bar rectangle in pixels. It stays all zero until onSizeChanged runs, and timeToPosition
     * divides by its height.
     */
    private final RectF mScheduleFrame = new RectF(0, 0, 0, 0);
    private final Paint mPercentFont = new Paint();
    private final Paint mLabelFont = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    /**
     * Paths and rects are reused on every frame instead of being allocated in onDraw.
     */
    private final Path mPath = new Path();
    private final Path mInsetPath = new Path();
    private final RectF mRectF = new RectF();
    private final Rect mRect = new Rect();
    private final RectF mTextRect = new RectF();
    /**
     * The handle rects are the touch targets for the start (1) and end (2) edges of the selected
     * block. The frames are the light backgrounds drawn behind it, and mHandle2Frame is used only
     * for the upper piece of a block that wraps past midnight.
     */
    private final RectF mHandle1Rect = new RectF();
    private final RectF mHandle2Rect = new RectF();
    private final RectF mHandle1Frame = new RectF();
    private final RectF mHandle2Frame = new RectF();
    /**
     * When false the handle height becomes zero, so the grab areas collapse and the frames get
     * bulge padding in their place.
     */
    public boolean hasHandles = true;
    private SparseSchedule mSchedule; // could be null if nothing loaded
    /**
     * Set during onDraw by any animation that has not reached its target; the end of onDraw then
     * invalidates to draw the next frame.
     */
    boolean drawAgain = false;

    // state
    private float mDownY = 0;
    /**
     * Gap between the grabbed edge and the finger at touch down, so the edge keeps its distance
     * from the finger instead of jumping under it.
     */
    private float mDownOffset = 0;
    /**
     * Start minute of mDownPoint at touch down; DRAG_MODE offsets it by the finger travel.
     */
    private Integer downStart = null;
    /**
     * Daily total at touch down. In Manual2 mode, handle drags redistribute to keep this total.
     */
    private int downDosage = 0;
    private Point mDownPoint;

    /**
     * Pixels per dp for this display.
     */
    private final float px;
    /**
     * Using this as delegate means the empty callbacks below apply until setDelegate is called.
     * Its null getDevice keeps scheduleMax at 0, which hides the new button.
     */
    public VBlockDoseScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegate = this;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mPercentFont.setColor(0xFFFFFFFF);
        mPercentFont.setStyle(Paint.Style.FILL);
        mPercentFont.setTextAlign(Paint.Align.CENTER);
        mPercentFont.setAntiAlias(true);
        mPercentFont.setTextSize(9 * px);
        mPercentFont.setFakeBoldText(true);
        mLabelFont.setColor(getResources().getColor(R.color.foreground60, null));
        mLabelFont.setTextAlign(Paint.Align.LEFT);
        mLabelFont.setAntiAlias(true);
        mLabelFont.setTextSize(12 * px);
        MARGIN_TOP = MARGIN_TOP * px;
        BAR_WIDTH = BAR_WIDTH * px;
        MARGIN_BOT = MARGIN_BOT * px;
        MARGIN_LEFT = MARGIN_LEFT * px;
        HANDLE_HEIGHT = HANDLE_HEIGHT * px;
        SELECTED_BULGE = SELECTED_BULGE * px;
        // A RelativeLayout skips onDraw by default; without this line none of the schedule would
        // be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // The inflated layout must contain children with these ids, because onDraw and
        // onTouchEvent use them without null checks.
        newButton = (ImageButton) findViewById(R.id.newButton);
        exitButton = (ImageButton) findViewById(R.id.exitButton);
        toolBar = (RelativeLayout) findViewById(R.id.toolBar);
        prevButton = (ImageButton) findViewById(R.id.prevButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        // A non-clickable button leaves its touches to this view, and onTouchEvent hit-tests the
        // button rect itself.
        newButton.setClickable(false);

        exitButton.setOnClickListener(view -> exitPressed());
        prevButton.setOnClickListener(view -> prevPressed());
        nextButton.setOnClickListener(view -> nextPressed());
        deleteButton.setOnClickListener(view -> deletePressed());
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawAgain = false;

        // Get # allowed schedules
        short[] allowed = null;
        // Number of slots the device supports for this schedule's attribute; it stays 0 when there
        // is no device or schedule.
        short scheduleMax = 0;
        if (mDelegate.getDevice() != null && mSchedule != null)
            allowed = mDelegate.getDevice().supportedIndexes(mSchedule.scheduleAttribute());
        if (allowed != null)
            scheduleMax = (short)allowed.length;

        // new and exit button visibility
        newButton.setVisibility((mSchedule != null && mSchedule.points.size() < scheduleMax && mCurrentState != State.ADDING) && (doseInfo == null || doseInfo.scheduleType == M.DoseScheduleType.Manual1) ? VISIBLE : INVISIBLE);
        exitButton.setVisibility((mCurrentState == State.ADDING && (doseInfo == null || doseInfo.scheduleType == M.DoseScheduleType.Manual1)) ? VISIBLE : INVISIBLE);

        // toolbar controls
        if (doseInfo != null && doseInfo.scheduleType == M.DoseScheduleType.Manual1) {
            if (toolBar.getVisibility() == GONE) {
                toolBar.setVisibility(VISIBLE);
                toolBar.setTranslationY(0);
            } else if (mSchedule != null && mSchedule.getSelected() != null) {
                ObjectAnimator ani1 = ObjectAnimator.ofFloat(toolBar, "translationY", 0);
                ani1.setDuration(200);
                ani1.start();
            } else {
                ObjectAnimator ani1 = ObjectAnimator.ofFloat(toolBar, "translationY", MARGIN_BOT - 35 * px);
                ani1.setDuration(200);
                ani1.start();

            }
        } else if (doseInfo != null) {
            toolBar.setVisibility(GONE);
        }

        // delete point
        if (mPointToDelete != null) {
            // Each frame divides the stored DoseDuration by 3 and moves the start a third of the
            // minute difference toward mDeleteMidTime, wrapped mod 1440, so the block shrinks
            // toward its midpoint. When getDuration drops below 4, the point is removed and the
            // delegate is told.
            if (mPointToDelete.getDuration() >= 4) {
                drawAgain = true;
                mPointToDelete.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, (Integer)mPointToDelete.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration) / 3);
                mPointToDelete.setStart((mPointToDelete.getStart() + Math.round(TimeUtilities.minuteDifference(mDeleteMidTime, mPointToDelete.getStart()) / 3f)) % 1440);
            } else if (mSchedule != null){
                mSchedule.delete(mPointToDelete);
                mDelegate.blockDeleted();
                mPointToDelete = null;
            }
        }

        mPath.reset();
        mLabelFont.setTextSize(12 * px);
        // Ruler of 49 marks, one every 30 minutes from 0 to 1440. Every 8th mark (each 4 hours)
        // gets a time label, every 4th a 2dp dot, and the rest 1dp dots; for example i = 16 labels
        // minute 480.
        for (int i = 0; i < 49; i++) {
            float y = MARGIN_TOP + ((getHeight() - MARGIN_TOP - MARGIN_BOT) * i / 48);
            if (i % 8 == 0) {
                String label = TimeUtilities.convertMinuteToSuperShortTime( i * 30, DateFormat.is24HourFormat(getContext()));
                while ( mLabelFont.measureText(label) > 24 * px)
                    mLabelFont.setTextSize((mLabelFont.getTextSize() / px - 1) * px);

                canvas.drawText(label, MARGIN_LEFT + BAR_WIDTH + 10 * px, y + 4 * px, mLabelFont);
            } else {
                float size = i % 4 == 0 ? 2 * px : 1 * px;
                mPath.addCircle(MARGIN_LEFT + BAR_WIDTH + 14 * px, y, size, Path.Direction.CW);
            }
        }
        mFillPaint.setColor(getResources().getColor(R.color.foreground30,null));
        canvas.drawPath(mPath, mFillPaint);

        // The background bar covers minutes 0 to 1440, the full frame height.
        float top = timeToPosition(0);
        float bot = timeToPosition(1440);
        mPath.reset();
        mRectF.set(MARGIN_LEFT, top, MARGIN_LEFT + mScheduleFrame.width(), bot);
        mPath.addRoundRect(mRectF, 4 * px, 4 * px, Path.Direction.CW);
        mFillPaint.setColor(getResources().getColor(R.color.schedule_background, null));
        canvas.drawPath(mPath, mFillPaint);

        Point selected = null;
        // un-selected points
        if (mSchedule != null) {
            for (Point point: mSchedule.points)
                if (!point.selected)
                    drawPoint(canvas, point, false);
            selected = mSchedule.getSelected();
        }
        if (selected != null && mSchedule != null) {

            // Selection sizes grow with percent above 1. With a 48dp bar, a 6dp bulge and percent
            // 1.5, the handle is 54dp wide and 13dp tall and the bulge is 3dp; at percent 1 or
            // below all extra size is zero.
            float handleWidth = mScheduleFrame.width() + ((float) Math.max(selected.percent - 1, 0)) * (SELECTED_BULGE * 2);
            float handleHeight = ((float) Math.max(selected.percent - 1, 0)) * (hasHandles ? HANDLE_HEIGHT : 0);
            float bulge = ((float) Math.max(selected.percent - 1, 0)) * SELECTED_BULGE;
            // A block ending exactly at minute 0 ends at the bottom of the day (1440), not the
            // top; only a block that truly wraps is split into two pieces.
            boolean crossover = selected.getEnd() == 0;
            boolean is_split = !crossover && selected.isSplit();

            // handles
            mHandle1Rect.set(mScheduleFrame.left - bulge, timeToPosition(selected.getStart()) - handleHeight, mScheduleFrame.left - bulge + handleWidth, timeToPosition(selected.getStart()));
            mHandle2Rect.set(mScheduleFrame.left - bulge, timeToPosition(crossover ? 1440 : selected.getEnd()), mScheduleFrame.left - bulge + handleWidth, timeToPosition(crossover ? 1440 : selected.getEnd()) + handleHeight);
            mHandle2Frame.set(mHandle1Rect.left, mScheduleFrame.top - SELECTED_BULGE, mHandle1Rect.right, mHandle2Rect.bottom + (hasHandles ? 0 : SELECTED_BULGE));
            // The frame spans from the top handle to below the bottom handle. A split block's
            // frame stops at the bar bottom, and mHandle2Frame covers its upper piece.
            if (selected.getEnd() == selected.getStart()) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top - SELECTED_BULGE, mHandle1Rect.right, mHandle2Rect.bottom + 2*SELECTED_BULGE);
            } else if (!is_split) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top - (hasHandles ? 0 : SELECTED_BULGE), mHandle1Rect.right, mHandle2Rect.bottom + (hasHandles ? 0 : SELECTED_BULGE*1));
            } else {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top - (hasHandles ? 0 : SELECTED_BULGE), mHandle1Rect.right, mScheduleFrame.bottom + SELECTED_BULGE);
            }
            mFillPaint.setColor(UIColor.create(HANDLE_COLOR));

            mPath.reset();
            mPath.addRoundRect(mHandle1Frame, 12 * px, 12 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
            if (is_split) {
                mPath.reset();
                mPath.addRoundRect(mHandle2Frame, 12 * px, 12 * px, Path.Direction.CW);
                canvas.drawPath(mPath, mFillPaint);
            }

            // Selected Point
            drawPoint(canvas, selected, false);

            // Small grips drawn in the middle third of each handle's width, with height limited by
            // handleInset of at most 3dp.
            mFillPaint.setColor(UIColor.create(INNER_HANDLE_COLOR));
            float handleInset = Math.min(handleHeight, 3 * px);
            mRectF.set(mScheduleFrame.left - bulge + handleWidth / 3, timeToPosition(selected.getStart()) - (handleHeight + handleInset) / 2, mScheduleFrame.left - bulge + 2 * handleWidth / 3, timeToPosition(selected.getStart()) - handleHeight / 2 + handleInset);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
            mRectF.set(mScheduleFrame.left - bulge + handleWidth / 3, timeToPosition(crossover ? 1440 : selected.getEnd()) + (handleHeight - handleInset) / 2, mScheduleFrame.left - bulge + 2 * handleWidth / 3, timeToPosition(crossover ? 1440 : selected.getEnd()) + handleHeight / 2 + handleInset);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
        } else {
            // Zeroing the rects keeps touches from hitting handles that are no longer drawn.
            mHandle1Rect.set(0,0,0,0);
            mHandle2Rect.set(0,0,0,0);
        }

        // Add preview; its duration in seconds is ((1440 - start + end) % 1440) * 60, so start
        // 1380 and end 60 give 120 minutes, or 7200.
        if (addTime != null && mSchedule != null) {
            Point p = new Point(M.PrimitiveType.DoseV1);
            p.setStart(addTime.getValue0());
            p.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, ((1440 - addTime.getValue0() + addTime.getValue1()) % 1440) * 60);
            drawPoint(canvas, p, true);
        }


        if (this.drawAgain)
            invalidate();
    }

    /**
     * Builds the block's rectangles and stores them in p.path for onTouchEvent hit tests. It then
     * fills them, outlines an out-of-range rate, labels the volume and advances the percent
     * animation.
     */
    private void drawPoint(Canvas canvas, Point p, boolean creating) {
        // Starts other than midnight are shifted down 2 minutes, leaving a gap between
        // neighbouring blocks.
        float top = timeToPosition(p.getStart() == 0 ? p.getStart() : p.getStart() + 2);
        float bot = timeToPosition(p.getEnd());
        float width = mScheduleFrame.width();
        if (creating)
            width += MARGIN_RIGHT();
        ArrayList<RectF> rects = new ArrayList<>();

        // A wrapping block is drawn as one piece from its start to the day's end and one from the
        // day's start to its end.
        if (p.isSplit()) {
            float dayTop = timeToPosition(0);
            float dayBot = timeToPosition(1440);
            RectF rectFTop = new RectF(mScheduleFrame.left, dayTop, mScheduleFrame.left + width, bot);
            RectF rectFBot = new RectF(mScheduleFrame.left, top, mScheduleFrame.left + width, dayBot);
            rects.add(rectFBot);
            rects.add(rectFTop);
        } else {
            RectF rectF = new RectF(mScheduleFrame.left, top, mScheduleFrame.left + width, bot);
            rects.add(rectF);
        }
        p.path = rects;

        mPath.reset();
        mInsetPath.reset();
        for (RectF rectF : rects) {
            // Zero-height pieces are skipped.
            if (rectF.height() > 0) {
                mPath.addRoundRect(rectF, 4 * px, 4 * px, Path.Direction.CW);
                // This also shrinks the rectangle kept in p.path by 1dp on each side, and later
                // hit tests and label placement use that smaller rectangle.
                rectF.inset(px, px);
                mInsetPath.addRoundRect(rectF, 4 * px, 4 * px, Path.Direction.CW);
            }
        }
        mFillPaint.setColor(SCHEDULE_COLOR);
        canvas.drawPath(mPath, mFillPaint);

        // A missing volume or duration counts as 0.
        Object volume = p.getDosePrimitive().get(M.PumpParameterEntry.DoseVolume);
        Object duration = p.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration);
        if (volume == null)
            volume = 0;
        if (duration == null)
            duration = 0;

        if (!creating) {
            // Double division, so a zero duration gives Infinity, which gets outlined, or NaN when
            // volume is also 0, which fails both comparisons.
            double rate = (double)(Integer)volume / (Integer)duration;
            if (rate > rateRange.getValue1() || rate < rateRange.getValue0() ) {
                // White inner line first, then a red stroke over the outer edge.
                mStrokePaint.setColor(0xffffffff);
                mStrokePaint.setStrokeWidth(1 * px);
                canvas.drawPath(mInsetPath, mStrokePaint);
                mStrokePaint.setColor(0xffff0000);
                mStrokePaint.setStrokeWidth(2 * px);
                canvas.drawPath(mPath, mStrokePaint);
            }
        }

        if (volume instanceof Integer) {
            String text = RoutineFragment.formatDoseVolume(getContext(), (Integer) volume);
            for (RectF rectF : rects)
                drawTextInRect(canvas, text, rectF, 0xFFFFFFFF);
        }

        // While a block is open, the selected block grows toward 2 and the others shrink toward 0.
        // With nothing selected, every block returns to 1 from either side. Each step sets
        // drawAgain until its target is reached.
        if (isOpen() && p.selected && p.percent != 2) {
            p.percent += ANIMATION_STEP;
            p.percent = Math.min(p.percent, 2);
            drawAgain = true;
        } else if (isOpen() && !p.selected && p.percent != 0) {
            p.percent -= ANIMATION_STEP;
            p.percent = Math.max(p.percent, 0);
            drawAgain = true;
        } else if (!isOpen() && p.percent != 1) {
            if (p.percent > 1) {
                p.percent -= ANIMATION_STEP;
                p.percent = Math.max(p.percent, 1);
            } else {
                p.percent += ANIMATION_STEP;
                p.percent = Math.min(p.percent, 1);
            }
            drawAgain = true;
        }
    }

    private boolean isOpen() {
        return mSchedule != null && mSchedule.getSelected() != null;
    }

    /**
     * The label box runs 8dp to 22dp below the rect top and is widened 3dp on each side. Text is
     * drawn only when the whole box fits, so short blocks show no label.
     */
    private void drawTextInRect(Canvas canvas, String s, RectF rect, Integer color) {
        if (color == null)
            color = 0xFFFFFFFF;
        float w = mPercentFont.measureText(s);
        mTextRect.set(rect.centerX() - w / 2, rect.top + 8 * px, rect.centerX() + w / 2, rect.top + 22 * px);
        mTextRect.inset(-3 * px, 0);
        if (rect.contains(mTextRect)) {
            mPercentFont.setColor(color);
            canvas.drawText(s, rect.centerX(), rect.top + 19 * px, mPercentFont);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar keeps fixed left and top margins, BAR_WIDTH wide, and leaves MARGIN_BOT at the
        // bottom for the toolbar.
        mScheduleFrame.set(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT + BAR_WIDTH, h - MARGIN_BOT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are not consumed when there is no schedule or the view is disabled.
        if (mSchedule == null)
            return false;

        if (!isEnabled())
            return false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            mDownY = ev.getY();
            mDownPoint = null;
            downDosage = mSchedule.dailyDosage(null);
            addTime = null;
            Point selected = mSchedule.getSelected();
            newButton.getHitRect(mRect);
            // && binds tighter than ||, so this fires for a tap on the visible new button while
            // IDLE, or for any touch down while already ADDING.
            if (mRect.contains((int) ev.getX(), (int) ev.getY()) && mCurrentState == State.IDLE && newButton.getVisibility() == VISIBLE || mCurrentState == State.ADDING) {
                int minute = positionToTime(ev.getY());
                // A slot is accepted only when the finger lies vertically inside the bar and to
                // the right of its left edge.
                Pair<Integer, Integer> times = mSchedule.getInsertTime(minute, mSchedule.INTERVAL_SM());
                if (times != null && ev.getY() > mScheduleFrame.top && ev.getY() < mScheduleFrame.bottom && ev.getX() > mScheduleFrame.left)
                    addTime = times;
                else
                    addTime = null;
                setCurrentState(State.ADDING);
                mSchedule.setSelected(null);
                mDelegate.selectionChanged();
                invalidate();
                return true;
            } else if (selected != null && isOpen() && mHandle1Rect.contains(x, mDownY)) {
                setCurrentState(State.DRAG_HANDLE1);
                mDownOffset = timeToPosition(selected.getStart()) - mDownY;
            } else if (selected != null && isOpen() && mHandle2Rect.contains(x, mDownY)) {
                setCurrentState(State.DRAG_HANDLE2);
                mDownOffset = timeToPosition(((selected.getEnd() != 0) ? selected.getEnd() : 1440)) - mDownY;
            } else {
                // Hit-tests the rectangles from the last drawPoint. The hit point becomes only a
                // candidate, selected on ACTION_UP if no drag starts.
                for (Point point : mSchedule.points) {
                    if (!(point.path instanceof ArrayList<?>))
                        continue;
                    for (Object area : (ArrayList<?>) point.path) {
                        if (area instanceof RectF && ((RectF) area).contains(x, mDownY)) {
                            mDownPoint = point;
                            downStart = point.getStart();
                            invalidate();
                            return true;
                        }
                    }
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Minute under the finger, corrected by the grab offset; only the handle drags use it.
            int y = positionToTime(ev.getY() + mDownOffset);
            // A touch in IDLE becomes DRAG_MODE if it moves more than 20dp within the first 300ms,
            // or on any move after 300ms. This happens even with no block under the finger, and
            // DRAG_MODE then does nothing.
            if (mCurrentState == State.IDLE) {
                float dy = Math.abs(ev.getY() - mDownY);
                if (ev.getEventTime() - ev.getDownTime() < 300) {
                    if (dy > 20*px)
                        setCurrentState(State.DRAG_MODE);
                } else
                    setCurrentState(State.DRAG_MODE);
            }
            Point selected = mSchedule.getSelected();
            switch (mCurrentState) {
                case DRAG_MODE: {
                    if (mDownPoint != null && downStart != null) {
                        // Minutes moved upward. If downStart is 60 and the finger moves down 90
                        // minutes, dy is -90 and the new start is (60 + 1440 + 90) % 1440 = 150.
                        int dy = (positionToTime(mDownY) - positionToTime(ev.getY()));
                        mSchedule.move(mDownPoint, (downStart + 1440 - dy) % 1440, mSchedule.INTERVAL_LG());
                        mDelegate.selectedBlockTimeChanging();
                    }
                    break;
                }
                case DRAG_HANDLE1: {
                    if (selected == null)
                        break;
                    // In Manual2 mode the other blocks' volumes are redistributed so the daily
                    // total stays at downDosage.
                    mSchedule.updateStart(selected, y, mSchedule.INTERVAL_LG());
                    if (doseInfo != null && doseInfo.scheduleType == M.DoseScheduleType.Manual2) {
                        mSchedule.redistributeDosage(downDosage, null);
                    }
                    mDelegate.selectedBlockTimeChanging();
                    break;
                }
                case DRAG_HANDLE2: {
                    if (selected == null)
                        break;
                    mSchedule.updateEnd(selected, y, mSchedule.INTERVAL_LG());
                    if (doseInfo != null && doseInfo.scheduleType == M.DoseScheduleType.Manual2) {
                        mSchedule.redistributeDosage(downDosage, null);
                    }
                    mDelegate.selectedBlockTimeChanging();
                    break;
                }
                // Recomputes the add preview as the finger moves, with the same bounds test as
                // touch down.
                case ADDING:
                    mSchedule.setSelected(null);
                    int minute = positionToTime(ev.getY());
                    Pair<Integer, Integer> times = mSchedule.getInsertTime(minute, mSchedule.INTERVAL_SM());
                    if (times != null && ev.getY() > mScheduleFrame.top && ev.getY() < mScheduleFrame.bottom && ev.getX() > mScheduleFrame.left)
                        addTime = times;
                    else
                        addTime = null;
                    break;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A touch that stayed IDLE over a block is a tap, so it selects that block; a drag has
            // already left IDLE.
            if (mCurrentState == State.IDLE && mDownPoint != null) {
                mSchedule.setSelected(mDownPoint);
                mDelegate.selectionChanged();
            } else if (mCurrentState == State.ADDING) {
                // The new block gets volume 5000 and the previewed span. In Manual2 mode all
                // blocks are rescaled to the previous daily total, or to 5000 when it was 0.
                // Without a slot the view stays in ADDING.
                if (addTime != null) {
                    Point p = new Point(mSchedule.primitiveType);
                    int daily = mSchedule.dailyDosage(null);
                    daily = daily != 0 ? daily : 5000;
                    p.setStart(addTime.getValue0());
                    p.getDosePrimitive().set(M.PumpParameterEntry.DoseVolume, 5000);
                    p.getDosePrimitive().set(M.PumpParameterEntry.DoseDuration, ((1440 - addTime.getValue0() + addTime.getValue1()) % 1440) * 60);
                    mSchedule.add(p);
                    if (doseInfo != null && doseInfo.scheduleType == M.DoseScheduleType.Manual2) {
                        mSchedule.redistributeDosage(daily, null);
                    }
                    setCurrentState(State.IDLE);
                    mSchedule.setSelected(p);
                    mDelegate.blockAdded(p);
                }
            } else {
                // Any other release, including drags and taps that hit nothing, reports the end of
                // a time change.
                mDelegate.selectedBlockTimeChanged();
            }
            if (mCurrentState != State.ADDING)
                setCurrentState(State.IDLE);
            downStart = null;
            mDownPoint = null;
            addTime = null;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mCurrentState != State.IDLE && mCurrentState != State.ADDING)
                mDelegate.selectedBlockTimeChanged();
            if (mCurrentState != State.ADDING)
                setCurrentState(State.IDLE);
            downStart = null;
            mDownPoint = null;
            addTime = null;
        }
        invalidate();
        return true;
    }

    /**
     * Minute to y pixel: with MARGIN_TOP 90 and a 720px frame, minute 360 maps to 90 + 180 = 270.
     */
    private float timeToPosition(int minutes) {
        return MARGIN_TOP + (minutes * mScheduleFrame.height() / 1440f);
    }

    /**
     * Inverse of timeToPosition, rounded and clamped to 0 to 1440; y 270 gives back 360 with the
     * same numbers.
     */
    private int positionToTime(float y) {
        return Math.max(Math.min(Math.round((y - MARGIN_TOP) * 1440f / mScheduleFrame.height()), 1440), 0);
    }


    /**
     * The empty callbacks are what runs while the view is its own delegate.
     */
    @Override
    public void selectedBlockTimeChanging() {

    }

    @Override
    public void selectedBlockTimeChanged() {

    }

    @Override
    public void blockAdded(Point p) {

    }

    @Override
    public void blockDeleted() {

    }

    @Override
    public void blockMoved() {

    }

    @Override
    public void selectionChanged() {

    }

    @Override
    public TDevice getDevice() {
        return null;
    }

    /**
     * The midpoint is rounded to a multiple of INTERVAL_SM: start 600 with duration 120 and
     * interval 15 gives 660. The block is removed over later onDraw frames.
     */
    public void deletePressed() {
        if (mSchedule == null)
            return;
        Point selected = mSchedule.getSelected();
        if (selected == null)
            return;
        mDeleteMidTime = (int)(Math.round((selected.getStart() + selected.getDuration() / 2) / mSchedule.INTERVAL_SM()) * mSchedule.INTERVAL_SM()) % 1440;

        // In Manual2 mode the block's volume is zeroed and the daily total is spread over the
        // remaining blocks before the block starts to shrink.
        if (doseInfo != null && doseInfo.scheduleType == M.DoseScheduleType.Manual2) {
            int daily = mSchedule.dailyDosage(null);
            selected.getDosePrimitive().set(M.PumpParameterEntry.DoseVolume, 0);
            mSchedule.redistributeDosage(daily, selected);
        }
        mPointToDelete = selected;
        mSchedule.setSelected(selected.next);
        mDelegate.selectionChanged();
        invalidate();
    }

    /** Set schedule for the views, setSchedule(null) if no schedule loaded */
    public void setSchedule(SparseSchedule schedule) {
        mSchedule = schedule;
        invalidate();
    }

    /**
     * Replaces the view as its own delegate; getDevice from the new delegate now decides how many
     * blocks may be added.
     */
    public void setDelegate(VBlockScheduleViewDelegate delegate) {
        mDelegate = delegate;
        invalidate();
    }

    /**
     * Only stores the state; callers must invalidate if the drawing should change.
     */
    public void setCurrentState(State currentState) {
        mCurrentState = currentState;
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Leaves ADDING, drops the preview and selects the previous block.
     */
    private void exitPressed() {
        if (mSchedule == null)
            return;
        setCurrentState(State.IDLE);
        addTime = null;
        mSchedule.selectPrev();
        mDelegate.selectionChanged();
        invalidate();
    }

    /**
     * Selection steps through the schedule's own selectNext and selectPrev, then redraws.
     */
    private void nextPressed() {
        if (mSchedule == null)
            return;
        mSchedule.selectNext();
        mDelegate.selectionChanged();
        invalidate();
    }

    private void prevPressed() {
        if (mSchedule == null)
            return;
        mSchedule.selectPrev();
        mDelegate.selectionChanged();
        invalidate();
    }
}
