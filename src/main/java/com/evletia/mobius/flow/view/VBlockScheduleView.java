/*
 * Draws a vertical 24-hour timeline of pump schedule blocks and lets the user edit it by touch and
 * by drag-and-drop. setSchedule supplies the BlockSchedule. onDraw paints the grid, the blocks,
 * the handles of the selected block and any pending insertion marker. While drawing, each block's
 * rectangles are stored in its path field, and the handle hit areas are refreshed. onTouchEvent
 * and the drag listener read that stored geometry and edit the schedule, so touches only find
 * blocks once a frame has been drawn. Every change is reported to the delegate. Selection, resize
 * and deletion animate frame by frame through each point's percent and the drawAgain flag.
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
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.javatuples.Quartet;

public class VBlockScheduleView extends View implements VBlockScheduleViewDelegate {

    /**
     * Given as 24-bit RGB with no alpha byte; they reach a paint only through UIColor.create.
     */
    private static final int HANDLE_COLOR = 0x5d6784;
    private static final int INNER_HANDLE_COLOR = 0x444b60;

    // configure how big you want the margins to be
    private float MARGIN_TOP = 30f;
    /**
     * These sizes start out in dp and the constructor multiplies them by px exactly once, so
     * everything after the constructor reads them as pixels.
     */
    private float MARGIN_BOT = 64f;
    private float MARGIN_RIGHT = 12f;
    private float MARGIN_LEFT = 42f;
    private float HANDLE_HEIGHT = 26f;
    /**
     * Change in point.percent per frame, clamped at the target. Going from 1 to 2 takes 7 frames,
     * because 1 / 0.15 is about 6.7.
     */
    final float ANIMATION_STEP = 0.15f;
    /**
     * How far the selected block's handle frame sticks out past the schedule frame on each side,
     * scaled by how far percent is above 1.
     */
    float SELECTED_BULGE = 6f;

    // touch, insert and delete state
    private State mCurrentState = State.IDLE;
    /**
     * While null, touches are not consumed, drag events change nothing and no blocks are drawn.
     */
    private BlockSchedule mSchedule;
    /**
     * Index into the schedule's points where a dropped or dragged block would land; onDraw places
     * the insertion marker from it. Null means no insertion is pending.
     */
    private Integer mInsertIndex = null;
    private M.PumpMode mInsertMode = null;
    /**
     * Only recorded when the schedule holds exactly one point; the marker then follows the drag
     * time instead of that point's start.
     */
    private Integer mInsertTime = null;
    /**
     * Block under the finger at ACTION_DOWN, found through the rectangles drawPoint cached in
     * point.path.
     */
    private Point mDownPoint;
    /**
     * Block being animated out; each onDraw narrows it until it is short enough to delete.
     */
    private Point mPointToDelete = null;
    /**
     * Minute the deleted block collapses toward, snapped to INTERVAL_SM in deleteSelectedBlock.
     */
    private int mDeleteMidTime = 0;

    // our drawing attributes
    private final RectF mScheduleFrame = new RectF(0,0,0,0);
    private final Paint mPercentFont;
    private final Paint mLabelFont;
    private final Paint mFillPaint;
    private final Paint mStrokePaint;
    /**
     * Tiles the hash bitmap over the shape of slave-mode blocks.
     */
    private final Paint mHash;
    private final Path mPath;
    private final Path mTextPath;
    private final RectF mRectF;
    private final RectF mTextRect;
    /**
     * The two Rect fields are the touch targets just above the selected block's start and just
     * below its end. The two Frame fields are the rounded backgrounds drawn behind them.
     */
    private final RectF mHandle1Rect;
    private final RectF mHandle2Rect;
    private final RectF mHandle1Frame;
    private final RectF mHandle2Frame;
    /**
     * Mode given to a block created by a drop; callers set it before a drag starts.
     */
    public M.PumpMode dragMode = M.PumpMode.ConstantSpeed;
    /**
     * Set during onDraw while any animation has frames left, so that the end of onDraw can request
     * another frame.
     */
    boolean drawAgain = false;
    private float mDownY = 0;
    /**
     * Distance from the finger to the grabbed handle edge, added to later move positions so the
     * edge does not jump to the finger.
     */
    private float mDownOffset = 0;
    /**
     * Starts as this view, whose callbacks do nothing, so calls never meet a null delegate before
     * setDelegate.
     */
    private VBlockScheduleViewDelegate mDelegate;
    /**
     * Pixels per dp; every size in the view is a multiple of it.
     */
    private final float px;

    public VBlockScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPercentFont = new Paint();
        mLabelFont = new Paint();
        mFillPaint = new Paint();
        mStrokePaint = new Paint();
        mHash = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPath = new Path();
        mTextPath = new Path();
        mRectF = new RectF();
        mTextRect = new RectF();
        mHandle1Rect = new RectF();
        mHandle2Rect = new RectF();
        mHandle1Frame = new RectF();
        mHandle2Frame = new RectF();
        mDelegate = this;
        // Converts 1 dp to pixels for this display.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        Bitmap hashbmp = BitmapFactory.decodeResource(getResources(), R.drawable.hash);
        // REPEAT in both directions lets the small hash bitmap cover a block of any size.
        mHash.setShader(new BitmapShader(hashbmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // define our font for block percents
        mPercentFont.setColor(Color.WHITE);
        mPercentFont.setStyle(Paint.Style.FILL);
        mPercentFont.setTextAlign(Paint.Align.CENTER);
        mPercentFont.setAntiAlias(true);
        mPercentFont.setTextSize(px * 12);
        mPercentFont.setFakeBoldText(true);

        // set our label font for graph
        mLabelFont.setColor(getResources().getColor(R.color.foreground80, null));
        mLabelFont.setTextAlign(Paint.Align.RIGHT);
        mLabelFont.setAntiAlias(true);
        mLabelFont.setTextSize(12 * px);

        // margin calibration
        MARGIN_RIGHT *= px;
        MARGIN_TOP *= px;
        MARGIN_BOT *= px;
        MARGIN_LEFT *= px;
        HANDLE_HEIGHT *= px;
        SELECTED_BULGE *= px;

        // Returns true for every event, including ACTION_DRAG_STARTED, so the view keeps receiving
        // the rest of the drag even before a schedule is set.
        setOnDragListener((v, event) -> {
            if (mSchedule != null) {
                float y = event.getY();
                // Clamped to 0..1440 minutes by positionToTime.
                int time = positionToTime(y);
                switch(event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                    case DragEvent.ACTION_DRAG_LOCATION:
                    case DragEvent.ACTION_DRAG_ENTERED: {

                        // we check for temporary insert points
                        Integer target = mSchedule.getInsertIndex(null, time);
                        TDevice device = mDelegate.getDevice();
                        // The length of the device's supported Schedule1 indexes caps the number
                        // of blocks. With no device, as with the default delegate, list stays null
                        // and no insertion is offered.
                        short[] list = device != null ? device.supportedIndexes(
                                M.C2Attribute.Schedule1) : null;
                        if (target != null && mScheduleFrame.contains(event.getX(), event.getY()) && list != null
                                && mSchedule.points.size() < list.length) {
                            mInsertIndex = target;
                            mInsertMode = dragMode;
                            // With one block, getInsertIndex alone cannot say where the drop
                            // lands, so the raw time is kept for the marker and the drop.
                            if (mSchedule.points.size() == 1) {
                                mInsertTime = time;
                            }
                        } else {
                            mInsertIndex = null;
                            mInsertMode = null;
                            mInsertTime = null;
                        }
                        invalidate();
                        break;
                    }
                    case DragEvent.ACTION_DRAG_EXITED:
                    case DragEvent.ACTION_DRAG_ENDED: {
                        mInsertIndex = null;
                        mInsertMode = null;
                        mInsertTime = null;
                        invalidate();
                        break;
                    }

                    case DragEvent.ACTION_DROP: {
                        // With a single point, the drop time itself decides where the day is split
                        // between the old block and the new one.
                        if (mInsertTime != null && mInsertMode != null && mSchedule != null
                                && mSchedule.points.size() == 1) {

                            // special case: the schedule holds a single point, place the new one at the drop time
                            Point newPoint = new Point(mSchedule.primitiveType);
                            newPoint.getPumpPrimitive().setMode(mInsertMode);
                            newPoint.getPumpPrimitive().fixParameters(mDelegate.getDevice());
                            // Snaps to the nearest INTERVAL_LG and wraps midnight to 0. With an
                            // interval of 15, time 607 gives round(40.47) = 40, so 600; time 1439
                            // gives 96 * 15 = 1440, which wraps to 0.
                            newPoint.time = (int) (Math.round((float)time / mSchedule.INTERVAL_LG())
                                    * mSchedule.INTERVAL_LG()) % 1440;
                            // The existing point is moved to two hours after the new one, wrapping
                            // past midnight: a new point at 1380 puts the old one at 60.
                            mSchedule.points.get(0).time = (newPoint.time + 120) % 1440;
                            mSchedule.add(newPoint);
                            mSchedule.setSelected(newPoint);
                            // A slave-mode block is added and selected, but selectionChanged is
                            // not fired for it; blockAdded still is.
                            if (!newPoint.getPumpPrimitive().getMode().isSlaveMode()){
                                mDelegate.selectionChanged();
                            }
                            mDelegate.blockAdded(newPoint);
                        } else if (mInsertIndex != null && mInsertMode != null) {
                            // insertNew builds the block of the chosen mode at the slot, and
                            // fixParameters adjusts it for the current device before it is
                            // selected.
                            Point newPoint = mSchedule.insertNew(mInsertMode, mInsertIndex);
                            newPoint.getPumpPrimitive().fixParameters(mDelegate.getDevice());
                            mSchedule.setSelected(newPoint);
                            mDelegate.selectionChanged();
                            mDelegate.blockAdded(newPoint);
                        }
                        // Insertion state is cleared after every drop, whether or not a block was
                        // added.
                        mInsertIndex = null;
                        mInsertMode = null;
                        mInsertTime = null;
                        invalidate();
                        break;
                    }
                    default: break;
                }
            }
            return true;
        });
    }

    /**
     * Steps run in a fixed order: a deletion animation frame, the grid, unselected blocks, the
     * selected block's handles with the block on top, then the insertion marker.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // go thru this process if we have an item to delete
        drawAgain = false;
        if (mPointToDelete != null) {
            // While the doomed block lasts 4 minutes or more, its start moves a third of
            // minuteDifference(mid, start) and the next block's start is set from its end less a
            // third of minuteDifference(end, mid). Adding 1440 before the subtraction keeps the
            // value non-negative for the modulo. Below 4 minutes the block is removed in this
            // frame.
            if (mPointToDelete.getDuration() >= 4) {
                drawAgain = true;
                mPointToDelete.setStart((mPointToDelete.getStart() + Math.round(
                        (float)TimeUtilities.minuteDifference(mDeleteMidTime,
                                mPointToDelete.getStart()) / 3f)) % 1440);
                // deleteSelectedBlock starts this only with more than one block, which the call on
                // next relies on.
                mPointToDelete.next.setStart((mPointToDelete.getEnd() +
                        1440 - Math.round(
                                (float)TimeUtilities.minuteDifference(mPointToDelete.getEnd(),
                                        mDeleteMidTime) / 3f)) % 1440);
            } else {
                // Without a schedule the deletion stays pending and is tried again on the next
                // draw.
                if (mSchedule != null) {
                    mSchedule.delete(mPointToDelete);
                    mDelegate.blockDeleted();
                    mPointToDelete = null;
                }
            }
        }

        // draw grids
        mPath.reset();
        // Reset each frame because the loop below may shrink it.
        mLabelFont.setTextSize(px * 12);
        // 49 rows give 48 half-hour steps over the day, row i standing for i * 30 minutes. Every
        // eighth row (every 4 hours, 7 labels) gets a time label. Other rows on even hours get a 2
        // dp dot, and the rest get 1 dp dots.
        for (int i = 0; i < 49; i++) {
            float y = MARGIN_TOP + ((float)i * (float)(getHeight() - MARGIN_TOP - MARGIN_BOT) / 48f);
            if (i % 8 == 0) {
                String string = TimeUtilities.convertMinuteToSuperShortTime(i * 30,
                        DateFormat.is24HourFormat(getContext()));
                // Shrinks the font 1 dp at a time until the label fits 10 dp inside the left
                // margin. The smaller size carries over to the later labels of the same frame.
                while (mLabelFont.measureText(string) > MARGIN_LEFT - px * 10) {
                    mLabelFont.setTextSize((mLabelFont.getTextSize() / px - 1) * px);
                }
                canvas.drawText(string, MARGIN_LEFT - 10 * px, y + 5 * px, mLabelFont);
            } else {
                float r = i % 4 == 0 ? 2 * px : 1 * px;
                // All dots go into one path and are filled in a single draw call below.
                mPath.addCircle(MARGIN_LEFT - 13 * px, y, r, Path.Direction.CW);
            }
        }
        mFillPaint.setColor(getResources().getColor(R.color.foreground50, null));
        canvas.drawPath(mPath, mFillPaint);

        // draw our blocks
        Point selected = null;
        if (mSchedule != null) {
            // An empty schedule shows one faint full-day block as a placeholder.
            if (mSchedule.points.size() == 0) {
                float start = timeToPosition(0);
                float end = timeToPosition(1440);
                mRectF.set(MARGIN_LEFT, start, MARGIN_LEFT + mScheduleFrame.width(), end);
                mPath.addRoundRect(mRectF, 4 * px, 4 * px, Path.Direction.CW);
                mFillPaint.setColor(getResources().getColor(R.color.foreground10, null));
                canvas.drawPath(mPath, mFillPaint);
            }
            // The selected block is skipped here and drawn later, so it covers its handle
            // backgrounds and the other blocks.
            for (Point point : mSchedule.points) {
                if (!point.selected) drawPoint(canvas, point);
            }
            selected = mSchedule.getSelected();
        }

        // draw how the handles are positioned and animating
        if (selected != null && mSchedule != null) {
            // Handle size and sideways bulge grow as percent goes above 1. At percent 2 the frame
            // is 2 * SELECTED_BULGE wider and each handle is HANDLE_HEIGHT tall; at percent 1 or
            // less both are zero.
            float renderFrame = mScheduleFrame.width() + Math.max(selected.percent - 1,
                    0) * (SELECTED_BULGE * 2);
            float handleSize = Math.max(selected.percent - 1, 0) * HANDLE_HEIGHT;
            float bulgeSize = Math.max(selected.percent - 1, 0) * SELECTED_BULGE;
            // With fewer than two blocks the handles get zero height, and RectF.contains never
            // hits an empty rectangle, so the lone block cannot be resized.
            if (mSchedule.points.size() < 2) {
                handleSize = 0;
            }
            // An end of 0 means midnight at the bottom of the day, not a wrap. A block that wraps
            // past midnight gets two backgrounds: one from its start handle to the bottom and one
            // from the top to its end handle.
            boolean isSplit = selected.getEnd() != 0 && selected.isSplit();
            mHandle1Rect.set(mScheduleFrame.left - bulgeSize, timeToPosition(selected.getStart()) - handleSize,
                    mScheduleFrame.left - bulgeSize + renderFrame, timeToPosition(selected.getStart()));
            float y = timeToPosition(selected.getEnd() == 0 ? 1440 : selected.getEnd());
            mHandle2Rect.set(mScheduleFrame.left - bulgeSize, y, mScheduleFrame.left - bulgeSize +
                    renderFrame, y + handleSize);
            mHandle2Frame.set(mHandle1Rect.left, mScheduleFrame.top - SELECTED_BULGE, mHandle1Rect.right,
                    mHandle2Rect.bottom + SELECTED_BULGE);
            // A block whose start equals its end gets a background stretched by an extra bulge at
            // the bottom.
            if (selected.getEnd() == selected.getStart()) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top - SELECTED_BULGE, mHandle1Rect.right,
                        mHandle2Rect.bottom + SELECTED_BULGE * 2);
            } else if (!isSplit) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top, mHandle1Rect.right, mHandle2Rect.bottom);
            } else {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top, mHandle1Rect.right, mScheduleFrame.bottom +
                        SELECTED_BULGE);
            }

            // The backgrounds are painted before drawPoint so the block sits over them.
            mFillPaint.setColor(UIColor.create(HANDLE_COLOR));
            mPath.reset();
            mPath.addRoundRect(mHandle1Frame, 12 * px, 12 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
            if (isSplit) {
                mPath.reset();
                mPath.addRoundRect(mHandle2Frame, 12 * px, 12 * px, Path.Direction.CW);
                canvas.drawPath(mPath, mFillPaint);
            }
            drawPoint(canvas, selected);
            mFillPaint.setColor(UIColor.create(INNER_HANDLE_COLOR));
            // Grip bars sit in the middle third of each handle's width and are at most 3 dp high,
            // so they stay inside handles that are still animating open.
            float innerH = Math.min(handleSize, 3 * px);
            mRectF.set(mScheduleFrame.left - bulgeSize + renderFrame / 3f,
                    timeToPosition(selected.getStart()) - (handleSize + innerH) / 2f,
                    mScheduleFrame.left - bulgeSize + 2f * renderFrame / 3f,
                    timeToPosition(selected.getStart()) - handleSize / 2f + innerH);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
            mRectF.set(mScheduleFrame.left - bulgeSize + renderFrame / 3f,
                    timeToPosition(selected.getEnd() == 0 ? 1440 : selected.getEnd()) +
                            (handleSize - innerH) / 2f, mScheduleFrame.left - bulgeSize + 2f * renderFrame / 3f,
                    timeToPosition(selected.getEnd() == 0 ? 1440 : selected.getEnd()) +
                            handleSize / 2f + innerH);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
        } else {
            // Emptied so a touch cannot grab the handles of a block that is no longer selected.
            mHandle1Rect.set(0, 0, 0, 0);
            mHandle2Rect.set(0, 0, 0, 0);
        }

        // draw where we are going to place the point
        if (mInsertIndex != null && (mDownPoint != null || mInsertMode != null) && mSchedule != null) {
            if (mSchedule.points.size() > 0) {
                // A 6 dp bar marks the start of the block at the insertion index, or the drag time
                // when there is only one block.
                float y = timeToPosition(mSchedule.points.get(mInsertIndex).getStart());
                if (mInsertTime != null && mSchedule.points.size() == 1) {
                    y = timeToPosition(mInsertTime);
                }
                mPath.reset();
                mRectF.set(mScheduleFrame.left, y - 3 * px, mScheduleFrame.right, y + 3 * px);
                mPath.addRoundRect(mRectF, 3 * px, 3 * px, Path.Direction.CW);
                if (mDownPoint != null) {
                    mFillPaint.setColor(mDownPoint.getPumpPrimitive().getMode().color1());
                } else {
                    mFillPaint.setColor(mInsertMode.color1());
                }
                canvas.drawPath(mPath, mFillPaint);
                mStrokePaint.setColor(0xFFFFFFFF);
                canvas.drawPath(mPath, mStrokePaint);
            } else {
                // With no blocks, a preview block of the insert mode starting at minute 0 is drawn
                // instead of a bar.
                drawPoint(canvas, new Point(0, new PumpPrimitive(mSchedule.primitiveType,
                        mInsertMode)));
            }
        }
        // Asks for another frame while a block is still animating.
        if(drawAgain) invalidate();
    }

    /**
     * Builds the block's rectangles and caches them in point.path for touch hit tests. Then it
     * paints the fill, the slave hatching, the speed and time labels and the mode's graph, and
     * advances the selection animation by one step.
     */
    private void drawPoint(Canvas canvas, Point point) {

        // create the point graphic
        float y1 = timeToPosition(point.getStart() == 0 ? point.getStart() : point.getStart() + 2);
        float y2 = timeToPosition(point.getEnd());
        float renderFrame = mScheduleFrame.width();
        ArrayList<RectF> rects = new ArrayList<>();
        // A block that wraps past midnight becomes two rectangles: start to the bottom of the day,
        // and the top of the day to its end.
        if (point.isSplit()) {
            float start = timeToPosition(0);
            float end = timeToPosition(1440);
            rects.add(new RectF(mScheduleFrame.left, y1, mScheduleFrame.left +
                    renderFrame, end));
            rects.add(new RectF(mScheduleFrame.left, start, mScheduleFrame.left +
                    renderFrame, y2));
        } else {
            rects.add(new RectF(mScheduleFrame.left, y1, mScheduleFrame.left +
                    renderFrame, y2));
        }
        point.path = rects;

        // save the point graphic to path and draw
        mPath.reset();
        for (RectF rectF : rects) {
            mPath.addRoundRect(rectF, 4 * px, 4 * px, Path.Direction.CW);
        }
        mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
        canvas.drawPath(mPath, mFillPaint);

        // draw the hash if its applicable
        TDevice device = mDelegate.getDevice();
        // Slave blocks show their master's schedule clipped to the block's shape, with the hash
        // texture laid over it. Nothing extra is drawn when there is no device.
        if (device != null && point.getPumpPrimitive().getMode().isSlaveMode()) {
            canvas.save();
            canvas.clipPath(mPath);
            ArrayList<TDevice> slaveDevices = PumpPrimitive.validMasters(device);
            TDevice slave = point.getPumpPrimitive().master(device);
            // The master is drawn only if it has a schedule and appears in validMasters for this
            // device.
            if (slave != null && slave.schedule != null &&
                    slaveDevices.contains(slave)) {
                drawSlaveSchedule(canvas, slave.schedule, slave, slaveDevices);
            }
            canvas.restore();
            canvas.drawPath(mPath, mHash);
        }

        // draw rate over point
        int rotate = 0;
        // The speed label is shown only when MaxSpeed holds a Short and slider settings exist. It
        // pushes the time label 18 dp lower through rotate.
        Object objMaxFluidRate = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
        M.PumpSliderSettings sliderSettings = M.PumpParameterEntry.MaxSpeed.sliderSettings();
        if (objMaxFluidRate instanceof Short && sliderSettings != null) {
            short value = (short) objMaxFluidRate;
            String color1 = sliderSettings.formatter.format(getContext(), value);
            for (RectF frame : rects) {
                float percent = Math.min(point.percent, 1);
                // Text fades with a shrinking block: scale runs from 0.5 at percent 0 to 1 at
                // percent 1 or above. For opaque text at percent 0, the alpha passed on is 255 *
                // 0.5 / 255 = 0.5.
                float scale = 0.5f + (percent / 2f);
                int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(),
                        Color.alpha(point.getPumpPrimitive().getMode().textColor()) *
                                scale / 255);
                drawTextInRect(canvas, color1, frame, textColor);
            }
            rotate += 18 * px;
        }

        // draw time over point
        Object objTimeDuration = point.getPumpPrimitive().get(M.PumpParameterEntry.Time);
        Object objBigTimeDuration = point.getPumpPrimitive().get(M.PumpParameterEntry.BigTime);
        // Time is preferred over BigTime; only one duration label is drawn, on a pill in the
        // mode's color.
        if (objTimeDuration instanceof Integer) {
            for (RectF frame : rects) {
                String color2 = TimeUtilities.formatSuperShortDuration(getContext(),
                        (int) objTimeDuration);
                float percent = Math.min(point.percent, 1);
                float scale = 0.5f + (percent / 2f);
                int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(),
                        Color.alpha(point.getPumpPrimitive().getMode().textColor()) *
                                scale / 255);
                drawTextInRect(canvas, color2, frame, point.getPumpPrimitive().getMode().color1(),
                        rotate, textColor);
            }
        } else if (objBigTimeDuration instanceof Integer) {
            for (RectF frame : rects) {
                String color2 = TimeUtilities.formatSuperShortDuration(getContext(),
                        (int) objBigTimeDuration);
                float percent = Math.min(point.percent, 1);
                float scale = 0.5f + (percent / 2f);
                int textColor = UIColor.withAlpha(point.getPumpPrimitive().getMode().textColor(),
                        Color.alpha(point.getPumpPrimitive().getMode().textColor()) *
                                scale / 255);
                drawTextInRect(canvas, color2, frame, point.getPumpPrimitive().getMode().color1(),
                        rotate, textColor);
            }
        }

        // draw the volume graph
        Quartet<PointF[], Float, Boolean, Boolean> graph = point.getPumpPrimitive().getMode().graphSection();
        if (graph != null && graph.getValue0().length > 0) {
            if (!graph.getValue3()) {
                for (RectF frame : rects) {
                    float height = frame.height() * 0.5f;
                    canvas.save();
                    mPath.reset();
                    mPath.addRoundRect(frame, 4 * px, 4 * px, Path.Direction.CW);
                    canvas.clipPath(mPath);
                    mPath.reset();
                    mPath.moveTo(frame.right, frame.bottom);
                    mPath.lineTo(frame.left, frame.bottom);
                    // The shape is anchored at the bottom corners and rises to the first point's
                    // height; y values are fractions of half the block's height, measured from the
                    // bottom.
                    mPath.lineTo(frame.left, frame.bottom - graph.getValue0()[0].y * height);
                    PointF lastP = null;
                    // The point pattern repeats across the block every Value1 dp.
                    for (int j = 0; j < frame.width(); j += (int) (graph.getValue1() * px)) {
                        if (graph.getValue2()) {
                            for (PointF p : graph.getValue0()) {
                                p = new PointF(frame.left + j +
                                        (p.x * graph.getValue1() * px),
                                        frame.bottom - (p.y * height));
                                if (lastP != null) {
                                    // In smooth mode each segment is a quadratic curve ending at
                                    // the midpoint of two neighbours, with the earlier point as
                                    // control.
                                    PointF np1 = new PointF((p.x + lastP.x) / 2f,
                                            (p.y + lastP.y) / 2f);
                                    mPath.quadTo(lastP.x, lastP.y, np1.x, np1.y);
                                }
                                lastP = p;
                            }
                        } else {
                            for (PointF p : graph.getValue0()) {
                                mPath.lineTo(frame.left + j + (p.x * graph.getValue1() * px),
                                        frame.bottom - (p.y * height));
                            }
                        }
                    }
                    // Closing the path back to the bottom corners lets it fill as an area, drawn
                    // half-transparent white inside the block's rounded clip.
                    mPath.close();
                    mFillPaint.setColor(Color.argb(127, 0xff, 0xff, 0xff));
                    canvas.drawPath(mPath, mFillPaint);
                    canvas.restore();
                }
            }
        }

        // animate "selecting" the point
        if (isOpen() && point.selected && point.percent != 2) {
            point.percent += ANIMATION_STEP;
            point.percent = Math.min(point.percent, 2);
            drawAgain = true;
        } else if (isOpen() && !point.selected && point.percent != 0) {
            point.percent -= ANIMATION_STEP;
            point.percent = Math.max(point.percent, 0);
            drawAgain = true;
        } else if (!isOpen() && point.percent != 1) {
            if (point.percent > 1) {
                point.percent -= ANIMATION_STEP;
                point.percent = Math.max(point.percent, 1);
            } else {
                point.percent += ANIMATION_STEP;
                point.percent = Math.min(point.percent, 1);
            }
            drawAgain = true;
        }
    }

    /**
     * Paints a master device's schedule as plain rectangles on this view's time scale. It recurses
     * into that schedule's own slave blocks, each clipped to its block. depth lists the devices
     * still allowed; each level removes the device just drawn, so the recursion ends within the
     * list's length.
     */
    private void drawSlaveSchedule(Canvas canvas, Schedule schedule, TDevice device,
                                   ArrayList<TDevice> depth) {

        // create points from slave block points
        Hashtable<Point, Path> rects = new Hashtable<>();
        // Split blocks become two rectangles, as in drawPoint but without rounding or the 2-minute
        // gap.
        for (Point point : schedule.points) {
            float y1 = timeToPosition(point.getStart());
            float y2 = timeToPosition(point.getEnd());
            Path path = new Path();
            if (point.isSplit()) {
                float start = timeToPosition(0);
                float end = timeToPosition(1440);
                path.addRect(mScheduleFrame.left, start, mScheduleFrame.right, y2, Path.Direction.CW);
                path.addRect(mScheduleFrame.left, y1, mScheduleFrame.right, end, Path.Direction.CW);
            } else {
                path.addRect(mScheduleFrame.left, y1, mScheduleFrame.right, y2, Path.Direction.CW);
            }
            mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
            canvas.drawPath(path, mFillPaint);
            rects.put(point, path);
        }

        // look for slaves
        for (Point p : schedule.points) {
            if (p.getPumpPrimitive().getMode().isSlaveMode()) {
                TDevice slave = p.getPumpPrimitive().master(device);
                if (slave != null && slave.schedule != null &&
                        depth.contains(slave)) {
                    canvas.save();
                    Path rect = rects.get(p);
                    if (rect != null) canvas.clipPath(rect);
                    ArrayList<TDevice> slavesInDepth = new ArrayList<>(depth);
                    // A copy is made so that removing this device does not affect sibling
                    // branches.
                    slavesInDepth.remove(device);
                    drawSlaveSchedule(canvas, slave.schedule, slave, slavesInDepth);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * True when the schedule has a selected block; drives the grow and shrink animation and the
     * handle checks.
     */
    private boolean isOpen() {
        return mSchedule != null && mSchedule.getSelected() != null;
    }

    /**
     * Draws the text centered near the top of the rectangle, only if it fits inside it.
     */
    private void drawTextInRect(Canvas canvas, String text, RectF rect, Integer textColor) {
        drawTextInRect(canvas, text, rect, textColor, 0, null);
    }

    /**
     * The label box spans from 8 dp to 22 dp below the rectangle's top, lowered by rotation and
     * widened by 3 dp on each side. It is drawn only if wholly inside the rectangle, so short
     * blocks show no text. The baseline is at 19 dp.
     */
    private void drawTextInRect(Canvas canvas, String text, RectF rect, Integer textColor,
                                int rotation, Integer backgroundColor) {
        if (textColor == null) textColor = Color.WHITE;
        float measuredWidth = mPercentFont.measureText(text);
        mTextRect.set(rect.centerX() - measuredWidth / 2f, rect.top + 8 * px + rotation,
                rect.centerX() + measuredWidth / 2f, rect.top + 22 * px + rotation);
        mTextRect.inset(-3 * px, 0);
        if (rect.contains(mTextRect)) {
            if (backgroundColor != null) {
                mTextPath.reset();
                mTextPath.addRoundRect(mTextRect, 3 * px, 3 * px, Path.Direction.CW);
                mFillPaint.setColor(backgroundColor);
                canvas.drawPath(mTextPath, mFillPaint);
            }
            mPercentFont.setColor(textColor);
            canvas.drawText(text, rect.centerX(), rect.top + 19 * px + rotation, mPercentFont);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // timeToPosition and positionToTime scale by this frame's height, so all time mapping
        // depends on it.
        mScheduleFrame.set(MARGIN_LEFT, MARGIN_TOP, w - MARGIN_RIGHT, h - MARGIN_BOT);
    }

    /**
     * IDLE covers a fresh touch or a tap, DRAG_MODE a block being moved, and the two handle states
     * a resize of the selected block's start or end.
     */
    enum State {
        IDLE,
        DRAG_MODE,
        DRAG_HANDLE1,
        DRAG_HANDLE2
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning false without a schedule leaves the gesture to other views.
        if (mSchedule == null) return false;
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            float downX = me.getX();
            mDownY = me.getY();
            mDownPoint = null;
            Point selected = mSchedule.getSelected(); // only drag the selected object
            // The start handle is tested first, so it wins where the two touch areas overlap.
            if (selected != null && (isOpen() && mHandle1Rect.contains(downX, mDownY))) {
                mCurrentState = State.DRAG_HANDLE1;
                mDownOffset = timeToPosition(selected.getStart()) - mDownY;
            } else if (selected != null && (isOpen() && mHandle2Rect.contains(downX, mDownY))) {
                mCurrentState = State.DRAG_HANDLE2;
                mDownOffset = timeToPosition(selected.getEnd() == 0 ? 1440 : selected.getEnd()) - mDownY;
            } else {
                // The first block whose cached rectangle contains the finger becomes mDownPoint; a
                // touch on empty space leaves it null.
                for (Point point : mSchedule.points) {
                    if (point.path instanceof ArrayList) {
                        for (Object element : (ArrayList) point.path) {
                            if (element instanceof RectF) {
                                RectF rectF = (RectF) element;
                                if (rectF.contains(downX, mDownY)) {
                                    mDownPoint = point;
                                    invalidate();
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            // The grab offset keeps a handle under the point where it was first touched.
            int time = positionToTime(me.getY() + mDownOffset);
            // A still touch becomes a drag once it moves more than 20 dp within 300 ms, or on any
            // move after 300 ms. A move of 2 dp at 350 ms, for example, starts a drag.
            if (mCurrentState == State.IDLE) {
                float distance = Math.abs(me.getY() - mDownY);
                if (me.getEventTime() - me.getDownTime() < 300) {
                    if (distance > px * 20) {
                        mCurrentState = State.DRAG_MODE;
                    }
                } else {
                    mCurrentState = State.DRAG_MODE;
                }
            }
            Point selected = mSchedule.getSelected();
            if (selected != null) {
                switch (mCurrentState) {
                    case DRAG_MODE: {
                        // Starting a block drag drops the selection first.
                        mSchedule.setSelected(null);
                        mDelegate.selectionChanged();
                        break;
                    }
                    case DRAG_HANDLE1: {
                        // Each move reports selectedBlockTimeChanging; selectedBlockTimeChanged
                        // follows once the gesture ends.
                        mSchedule.updateStart(selected, time, mSchedule.INTERVAL_LG());
                        mDelegate.selectedBlockTimeChanging();
                        break;
                    }
                    case DRAG_HANDLE2:
                        mSchedule.updateEnd(selected, time, mSchedule.INTERVAL_LG());
                        mDelegate.selectedBlockTimeChanging();
                        break;
                    default:
                        break;
                }
            }
            if (mDownPoint != null && mCurrentState == State.DRAG_MODE) {
                // Recomputed on every move so the marker in onDraw follows the finger.
                mInsertIndex = mSchedule.getInsertIndex(mDownPoint, time);
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            if (mCurrentState == State.IDLE) {
                // A tap selects the touched block, or clears the selection when mDownPoint is
                // null.
                mSchedule.setSelected(mDownPoint);
                mDelegate.selectionChanged();
            } else if (mDownPoint != null && mInsertIndex != null &&
                    mCurrentState == State.DRAG_MODE) {
                mSchedule.move(mDownPoint, mInsertIndex);
                mDelegate.blockMoved();
            } else if (mCurrentState == State.DRAG_HANDLE1 ||
                    mCurrentState == State.DRAG_HANDLE2) {
                mDelegate.selectedBlockTimeChanged();
            }
            // All gesture state is reset so the next ACTION_DOWN starts clean.
            mCurrentState = State.IDLE;
            mInsertIndex = null;
            mDownPoint = null;
        } else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture moves no block, but a handle drag has already changed the time.
            if (mCurrentState == State.DRAG_HANDLE1 || mCurrentState == State.DRAG_HANDLE2) {
                mDelegate.selectedBlockTimeChanged();
            }
            mCurrentState = State.IDLE;
            mInsertIndex = null;
            mDownPoint = null;
        }
        // Redraws after every event and consumes the whole gesture while a schedule is set.
        invalidate();
        return true;
    }

    private float timeToPosition(int time) {
        // Maps 0..1440 minutes linearly onto the frame's height. With a frame 1000 px high, minute
        // 720 lands 500 px below MARGIN_TOP.
        return MARGIN_TOP + (float) time * mScheduleFrame.height() / 1440f;
    }

    private int positionToTime(float y) {
        // Inverse of timeToPosition, rounded to a whole minute. Positions above the frame give 0
        // and positions below it give 1440.
        return Math.max(Math.min(Math.round((y - MARGIN_TOP) * 1440f / mScheduleFrame.height()),
                1440), 0);
    }

    public void deleteSelectedBlock() {
        if (mSchedule != null) {
            Point selected = mSchedule.getSelected();
            if (selected != null) {
                if (mSchedule.points.size() > 1) {
                    // The collapse target is the block's middle, snapped to INTERVAL_SM and
                    // wrapped. With an interval of 5, a block starting at 1400 lasting 80 gives
                    // 1440, which becomes 0.
                    mDeleteMidTime = (int) (Math.round((float) (selected.getStart() +
                            selected.getDuration() / 2) / mSchedule.INTERVAL_SM()) *
                            mSchedule.INTERVAL_SM()) % 1440;
                    // Only the deletion starts here; onDraw animates the collapse and then deletes
                    // the block and calls blockDeleted.
                    mPointToDelete = selected;
                    mSchedule.setSelected(null);
                    mDelegate.selectionChanged();
                    invalidate();
                } else if (selected.getPumpPrimitive().getMode().isSlaveMode() &&
                        selected.getPumpPrimitive().master(mDelegate.getDevice()) == null) {
                    selected.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
                    mDelegate.selectionChanged();
                    invalidate();
                }
            }
        }
    }

    /**
     * Clears no insertion or deletion state; only a redraw is requested.
     */
    public void setSchedule(BlockSchedule schedule) {
        mSchedule = schedule;
        invalidate();
    }

    /**
     * The delegate receives every edit callback and supplies the device used for insert limits,
     * parameter fixes and slave drawing.
     */
    public void setDelegate(VBlockScheduleViewDelegate delegate) {
        mDelegate = delegate;
        invalidate();
    }

    /**
     * These default implementations ignore every callback.
     */
    @Override
    public void selectionChanged() {

    }

    @Override
    public void blockAdded(Point newPoint) { }

    @Override
    public void blockDeleted() { }

    @Override
    public void blockMoved() { }

    @Override
    public void selectedBlockTimeChanging() { }

    @Override
    public void selectedBlockTimeChanged() { }

    /**
     * A null device disables drop insertion and the master-schedule drawing of slave blocks.
     */
    @Override
    public TDevice getDevice() { return null; }
}
