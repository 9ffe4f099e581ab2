/*
 * Draws a pump primitive's editable parameters as vertical fill sliders beside a grid of
 * selectable option tiles, and edits that primitive in place from touch. The tiles are slave modes
 * when the first device is an ETM and the mode is a slave mode; otherwise they are ramp types.
 * optionParams and sliderParams rebuild their item lists from mPrimitive and devices on every
 * call. draw lays the items out and records one hit rectangle per item, and onTouchEvent looks up
 * touches by the same index, so touches are matched against the last drawn frame. Slider drags map
 * vertical movement to a stepped value with haptic ticks, and a timed countdown can switch a
 * special-zero parameter off. Changes go out through OnValueChanged: valueChanging during drags
 * and option taps, valueChanged on press and release.
 */
package com.evletia.mobius.flow.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Triplet;

/**
 * Layout sizes are recomputed from getWidth/getHeight on each call instead of being cached in
 * onSizeChanged, so they always follow the current view size.
 */
public class BlockInfoSliderView extends View {

    /**
     * Default primitive so drawing and touch have something to work on before setPrimitive
     * replaces it.
     */
    private PumpPrimitive mPrimitive = new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed);
    /**
     * Only the first device's model is checked for the ETM cases; the whole list is passed to
     * sliderSettings.
     */
    private List<TDevice> devices = new List<>();

    /**
     * Layout constants are declared in dp and multiplied by px once in the constructor, so they
     * hold pixels afterwards.
     */
    private float SLIDER_MARGIN_TOP = 48;
    private float SLIDER_MARGIN_BOT = 16;
    private float SLIDER_MARGIN_LR = 16;
    private float SLIDER_DIVIDER = 30;

    /**
     * Vertical span of a slider track between the top label area and the bottom margin.
     */
    private float SLIDER_HEIGHT() { return getHeight() - SLIDER_MARGIN_TOP - SLIDER_MARGIN_BOT; }
    /**
     * Each slider gets an equal share of the width left after margins, the options block and the
     * dividers, capped at 70dp; e.g. with px 2, width 1000, no options and two sliders: (1000 - 64
     * - 60) / 2 = 438, capped to 140.
     */
    private float SLIDER_WIDTH() { return Math.min(70 * px, (getWidth() - SLIDER_MARGIN_LR * 2 - OPTIONS_WIDTH() - (sliderParams().size() - 1) * SLIDER_DIVIDER) / sliderParams().size()); }
    private float SLIDERS_WIDTH() { return SLIDER_WIDTH() * sliderParams().size() + Math.max(0, sliderParams().size() - 1) * SLIDER_DIVIDER; }
    /**
     * Sliders are right-aligned inside the centred combined block, so they sit after the options
     * and the gap.
     */
    private float SLIDERS_X_ORIGIN() { return OPTIONS_X_ORIGIN() + TOTAL_WIDTH() - SLIDERS_WIDTH(); }

    private float OPTION_WIDTH = 112;
    private float OPTION_DIVIDER = 8;
    /**
     * Three rows must fit the view height with two dividers between them, each row capped at
     * 100dp.
     */
    private float OPTION_HEIGHT()   { return Math.min(100 * px, ((float) (getHeight() - OPTION_DIVIDER * 2) / OPTION_ROWS)); }
    private float OPTIONS_X_ORIGIN(){ return (float) (getWidth() - TOTAL_WIDTH()) / 2; }
    /**
     * The 24-unit gap between options and sliders is added only when both groups are present.
     */
    private float TOTAL_WIDTH()     { return OPTIONS_WIDTH() + (OPTION_COLS() > 0 && sliderParams().size() > 0 ? 24 : 0) + SLIDERS_WIDTH(); }
    private final int OPTION_ROWS = 3;
    private int OPTION_COLS()       {
        if (optionParams().size() == 0)
            return 0;
        // Ceiling division of the option count by three rows: 1 to 3 options give one column, 4 to
        // 6 give two, e.g. (4 - 1) / 3 + 1 = 2.
        return (Math.max(optionParams().size(), 1) - 1)/ OPTION_ROWS + 1;
    }
    private float OPTIONS_WIDTH()   { return OPTION_COLS() * OPTION_WIDTH + Math.max(0, OPTION_COLS() - 1) * OPTION_DIVIDER; }
    /**
     * Returns the option tiles as (item, selected flag, extra value); for mode tiles the extra
     * value is a phase shift in a boxed Short, for ramp tiles it is null.
     */
    private List<Triplet<M.Optionable, Boolean, Object>> optionParams() {
        List<Triplet<M.Optionable, Boolean, Object>> ret = new List<>();
        // ETM slave case: offers every supported slave mode, with Sync shown twice, at phase shift
        // 0 and at 180.
        if (mPrimitive.getMode().isSlaveMode() && devices.size() > 0 && devices.get(0).model.isEtm()) {
            Object phaseShiftValue = mPrimitive.get(M.PumpParameterEntry.PhaseShift);
            short curPhaseShift = phaseShiftValue instanceof Short ? (short) phaseShiftValue : 0;
            int counter = 0;
            for (M.PumpMode mode : M.PumpMode.supportedModes(mPrimitive.primitiveType())) {
                if (mode.isSlaveMode()) {
                    // Only a slave mode that comes first in supportedModes is flagged selected at
                    // this point; the search below may move the flag.
                    ret.add(new Triplet<>(mode, counter == 0, (short) 0));
                }
                counter += 1;
            }
            // The second Sync tile is inserted right after the first one, carrying a 180 phase
            // shift.
            Integer syncIndex = ret.firstIndex(triplet -> triplet.getValue0() == M.PumpMode.Sync);
            if (syncIndex != null)
                ret.add(syncIndex + 1, new Triplet<>(M.PumpMode.Sync, false, (short) 180));
            // Moves the selected flag to the tile that matches the primitive's current mode; Sync
            // tiles must also match the stored phase shift, e.g. mode Sync with phase shift 180
            // selects the second Sync tile.
            for (int i = 0; i < ret.size(); i++) {
                M.PumpMode mode = (M.PumpMode) ret.get(i).getValue0();
                short phaseShift = (short) ret.get(i).getValue2();
                if (mode == M.PumpMode.Sync) {
                    if (phaseShift == curPhaseShift && mode == mPrimitive.getMode()) {
                        // The flag is cleared on index 0 only, since that is the only tile that
                        // could have been flagged above.
                        ret.set(0, new Triplet<>(ret.get(0).getValue0(), false, ret.get(0).getValue2()));
                        ret.set(i, new Triplet<>(ret.get(i).getValue0(), true, ret.get(i).getValue2()));
                        return ret;
                    }
                } else if (mode == mPrimitive.getMode()) {
                    ret.set(0, new Triplet<>(ret.get(0).getValue0(), false, ret.get(0).getValue2()));
                    ret.set(i, new Triplet<>(ret.get(i).getValue0(), true, ret.get(i).getValue2()));
                    return ret;
                }
            }
        } else if (mPrimitive.get(M.PumpParameterEntry.RampType) != null) {
            ret.add(new Triplet<>(M.RampType.Linear, true, null));
            ret.add(new Triplet<>(M.RampType.Logarithmic, false, null));
            ret.add(new Triplet<>(M.RampType.Sinusoidal, false, null));
            Object value = mPrimitive.get(M.PumpParameterEntry.RampType);
            // The stored ramp type takes the selection from Linear; a non-RampType value keeps the
            // Linear default.
            if (value instanceof M.RampType) {
                M.RampType rampType = (M.RampType) value;
                for (int i = 0; i < ret.size(); i++) {
                    if (ret.get(i).getValue0() == rampType) {
                        ret.set(0, new Triplet<>(ret.get(0).getValue0(), false, null));
                        ret.set(i, new Triplet<>(ret.get(i).getValue0(), true, null));
                        return ret;
                    }
                }
            }
        }
        // Reached with no match, so the default flags stand; the list is empty when neither case
        // applies.
        return ret;
    }
    /**
     * Callbacks to the owner: valueChanging during drags and option taps, valueChanged on commits,
     * plus requests to open intensity or time editors.
     */
    public interface OnValueChanged {
        void valueChanged();
        void valueChanging();
        void editIntensity(M.PumpParameterEntry type);
        void chooseTime(M.PumpParameterEntry type, Integer time);
    }

    /**
     * Builds the visible sliders as (parameter, current value widened to int), in the order given
     * by mPrimitive.params().
     */
    private ArrayList<Pair<M.PumpParameterEntry, Integer>> sliderParams() {
        ArrayList<Pair<M.PumpParameterEntry, Integer>> ret = new ArrayList<>();
        for (M.PumpParameterEntry entry : mPrimitive.params()) {
            // on ETM devices the phase shift is not shown as a slider
            if ((devices.size() <= 0 || !devices.get(0).model.isEtm() || entry != M.PumpParameterEntry.PhaseShift)
                    && entry.sliderSettings(mPrimitive.getMode(), devices) != null) {
                // Parameters whose value is neither Short nor Integer get no slider, so indexes
                // here count only the kept entries.
                Object value = mPrimitive.get(entry);
                if (value instanceof Short)
                    ret.add(new Pair<>(entry, (int) (short) value));
                else if (value instanceof Integer)
                    ret.add(new Pair<>(entry, (int) value));
            }
        }
        return ret;
    }

    /**
     * Used for the short haptic ticks while dragging.
     */
    private final Vibrator vibe;
    /**
     * Pixels per dp, used to scale every size in the view.
     */
    private final float px;
    private final int mSliderColor;
    private final Paint mLabel1Font = new Paint();
    private final Paint mLabel2Font = new Paint();
    private final Paint mOptionFont = new Paint();
    private final Paint mButtonFont = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    private final Path mPath = new Path();

    /**
     * Hit rectangles rebuilt by draw in the same order as sliderParams and optionParams;
     * onTouchEvent depends on that matching order.
     */
    final ArrayList<RectF> mSliderBackgrounds = new ArrayList<>();
    final ArrayList<RectF> mOptionBackgrounds = new ArrayList<>();

    /**
     * Fields declared below the constructor are still initialised before this body runs, which is
     * why they can be scaled here.
     */
    public BlockInfoSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        Resources resources = getResources();
        // Converts one dp to pixels for the current display density.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        mSliderColor = resources.getColor(R.color.foreground10, null);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mLabel1Font.setColor(resources.getColor(R.color.foreground50, null));
        mLabel1Font.setStyle(Paint.Style.FILL);
        mLabel1Font.setTextAlign(Paint.Align.CENTER);
        mLabel1Font.setAntiAlias(true);
        mLabel1Font.setTextSize(12 * px);

        mLabel2Font.setColor(resources.getColor(R.color.foreground80, null));
        mLabel2Font.setStyle(Paint.Style.FILL);
        mLabel2Font.setTextAlign(Paint.Align.CENTER);
        mLabel2Font.setAntiAlias(true);
        mLabel2Font.setTextSize(14 * px);
        mLabel2Font.setFakeBoldText(true);

        mOptionFont.setColor(resources.getColor(R.color.textColorPrimary, null));
        mOptionFont.setStyle(Paint.Style.FILL);
        mOptionFont.setTextAlign(Paint.Align.CENTER);
        mOptionFont.setAntiAlias(true);
        mOptionFont.setTextSize(10 * px);
        mOptionFont.setFakeBoldText(true);

        mButtonFont.setColor(resources.getColor(R.color.textColorPrimary, null));
        mButtonFont.setStyle(Paint.Style.FILL);
        mButtonFont.setTextAlign(Paint.Align.CENTER);
        mButtonFont.setAntiAlias(true);
        mButtonFont.setTextSize(17 * px);
        mButtonFont.setFakeBoldText(true);

        // Scales each dp constant once; calling this twice would scale them twice, so this is the
        // only place.
        SLIDER_MARGIN_TOP *= px;
        SLIDER_MARGIN_BOT *= px;
        SLIDER_MARGIN_LR *= px;
        SLIDER_DIVIDER *= px;
        OPTION_WIDTH *= px;
        OPTION_DIVIDER *= px;
        OPTION_SELECTED_OUTER_STROKE *= px;
        OPTION_SELECTED_INNER_STROKE *= px;
        OPTION_SELECTED_INNER_OFFSET *= px;
        OPTION_INNER_STROKE *= px;
        OPTION_INNER_OFFSET *= px;
    }

    // option outline strokes and colors
    private float OPTION_SELECTED_OUTER_STROKE = 3;
    private float OPTION_SELECTED_INNER_STROKE = 1;
    private final int OPTION_SELECTED_OUTER_COLOR = UIColor.create(0xE0E3E8);
    private final int OPTION_SELECTED_INNER_COLOR = UIColor.create(0x4E5D6F);
    private float OPTION_SELECTED_INNER_OFFSET = 2;
    private float OPTION_INNER_STROKE = 1;
    private final int OPTION_INNER_COLOR = UIColor.create(0xE5E5E5);
    /**
     * Unselected tiles draw a thin outline pulled 11dp inside the cell, so their touch area is
     * smaller than a selected tile's.
     */
    private float OPTION_INNER_OFFSET = 11;


    /**
     * Last value step reported by haptics; a vibration fires only when the step changes.
     */
    int lastSent = 0;
    /**
     * Takes a step index (value divided by interval), so a vibration fires once per crossed step
     * and not for every move event.
     */
    void generateHapticIfAvailable(int value) {
        if (value != lastSent) {
            lastSent = value;
            vibe.vibrate(2);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Hit rectangles start empty each frame, so they always match the lists drawn in this
        // pass.
        mSliderBackgrounds.clear();
        mOptionBackgrounds.clear();

        // optionParams is rebuilt on each access, so the list is recomputed on every loop pass.
        for (int i = 0; i < optionParams().size(); i++) {
            Triplet<M.Optionable, Boolean, Object> triplet = optionParams().get(i);

            // Fills columns top to bottom: index 4 lands in column 1, row 1.
            int col = i / OPTION_ROWS;
            int row = i % OPTION_ROWS;
            float x = OPTIONS_X_ORIGIN() + col * (OPTION_WIDTH + OPTION_DIVIDER);
            // Rows start at the top edge with no margin, stepping one row height plus one divider
            // each.
            float y = row * (OPTION_HEIGHT() + OPTION_DIVIDER);

            RectF optionBackground = new RectF(x, y, x + OPTION_WIDTH, y + OPTION_HEIGHT());

            // Selected tile: a thick outer outline inset by half its stroke so it stays inside the
            // cell, plus a thin inner outline further in.
            if (triplet.getValue1()) {
                RectF optionBackgroundInset1 = new RectF(optionBackground);
                optionBackgroundInset1.inset(OPTION_SELECTED_OUTER_STROKE / 2, OPTION_SELECTED_OUTER_STROKE / 2);
                mStrokePaint.setStrokeWidth(OPTION_SELECTED_OUTER_STROKE);
                mStrokePaint.setColor(OPTION_SELECTED_OUTER_COLOR);
                canvas.drawRoundRect(optionBackgroundInset1, 12 * px, 12 * px, mStrokePaint);

                RectF optionBackgroundInset2 = new RectF(optionBackground);
                optionBackgroundInset2.inset(OPTION_SELECTED_INNER_OFFSET + OPTION_SELECTED_OUTER_STROKE, OPTION_SELECTED_INNER_OFFSET + OPTION_SELECTED_OUTER_STROKE);
                mStrokePaint.setStrokeWidth(OPTION_SELECTED_INNER_STROKE);
                mStrokePaint.setColor(OPTION_SELECTED_INNER_COLOR);
                // The inner corner radius shrinks by the inset so the inner outline stays parallel
                // to the outer one.
                canvas.drawRoundRect(optionBackgroundInset2, 12 * px - OPTION_SELECTED_INNER_OFFSET - OPTION_SELECTED_OUTER_STROKE / 2, 12 * px - OPTION_SELECTED_INNER_OFFSET - OPTION_SELECTED_OUTER_STROKE / 2, mStrokePaint);

                // The selected tile's hit area is the outer outline rectangle.
                mOptionBackgrounds.add(optionBackgroundInset1);
            } else {
                RectF optionBackgroundInset = new RectF(optionBackground);
                optionBackgroundInset.inset(OPTION_INNER_OFFSET, OPTION_INNER_OFFSET);
                mStrokePaint.setStrokeWidth(OPTION_INNER_STROKE);
                mStrokePaint.setColor(OPTION_INNER_COLOR);
                canvas.drawRoundRect(optionBackgroundInset, 12 * px, 12 * px, mStrokePaint);

                mOptionBackgrounds.add(optionBackgroundInset);
            }

            // Tall tiles (above 75dp) show an icon above the middle with the label 26dp below the
            // centre; short tiles show only the centred label.
            if (OPTION_HEIGHT() / px > 75) {
                canvas.drawText(getContext().getString(triplet.getValue0().text(new org.javatuples.Pair<>(true, triplet.getValue2()))), mOptionBackgrounds.get(i).centerX(), y + optionBackground.height() / 2 + 26 * px, mOptionFont);

                Bitmap icon = triplet.getValue0().getIcon(getResources(), new org.javatuples.Pair<>(true, triplet.getValue2()));
                if (icon != null)
                    canvas.drawBitmap(icon, x + optionBackground.width() / 2 - icon.getWidth() / 2, y + optionBackground.height() / 2 - 4 * px - icon.getHeight() / 2, mFillPaint);
            } else {
                canvas.drawText(getContext().getString(triplet.getValue0().text(new org.javatuples.Pair<>(true, triplet.getValue2()))), mOptionBackgrounds.get(i).centerX(), y + OPTION_HEIGHT() / 2, mOptionFont);
            }
        }

        // Each slider with settings adds exactly one hit rectangle, and the settings test here
        // matches the one in sliderParams, so indexes stay aligned.
        for (int i = 0; i < sliderParams().size(); i++) {
            Pair<M.PumpParameterEntry, Integer> pair = sliderParams().get(i);
            M.PumpSliderSettings settings = pair.first.sliderSettings(mPrimitive.getMode(), devices);

            if (settings != null) {
                // A special-zero parameter at 0 shows a Turn On button, but not while a countdown
                // is running, so the slider stays visible during a drag below the minimum.
                if (settings.specialZero && pair.second == 0 && !isInCountdown) {
                    // The button is 24dp wider than the slider on each side and 52dp tall, centred
                    // on the track.
                    float l = SLIDERS_X_ORIGIN() + (SLIDER_WIDTH() + SLIDER_DIVIDER) * i - 24 * px;
                    float r = SLIDERS_X_ORIGIN() + (SLIDER_WIDTH() + SLIDER_DIVIDER) * i + SLIDER_WIDTH() + 24 * px;
                    RectF toggleOnScreen = new RectF(l, SLIDER_MARGIN_TOP + ((getHeight() - SLIDER_MARGIN_TOP - SLIDER_MARGIN_BOT) / 2) - 26 * px, r, SLIDER_MARGIN_TOP + ((getHeight() - SLIDER_MARGIN_TOP - SLIDER_MARGIN_BOT) / 2) + 26 * px);

                    mFillPaint.setColor(mSliderColor);
                    mPath.reset();
                    mPath.addRoundRect(toggleOnScreen, 12 * px, 12 * px, Path.Direction.CW);
                    canvas.drawPath(mPath, mFillPaint);
                    // The wider button rectangle is what touch tests use for this index.
                    mSliderBackgrounds.add(toggleOnScreen);

                    canvas.drawText(getContext().getString(R.string.turn_on), toggleOnScreen.centerX(), toggleOnScreen.centerY() + 6 * px, mButtonFont);
                } else {
                    canvas.save();

                    // Y coordinate of the fill top; larger values sit higher on the track.
                    float sliderNormalized = valueToPosition(pair.second, settings.min, settings.max);
                    float l = SLIDERS_X_ORIGIN() + (SLIDER_WIDTH() + SLIDER_DIVIDER) * i;
                    float r = SLIDERS_X_ORIGIN() + (SLIDER_WIDTH() + SLIDER_DIVIDER) * i + SLIDER_WIDTH();
                    RectF slider = new RectF(l, SLIDER_MARGIN_TOP, r, getHeight() - SLIDER_MARGIN_BOT);

                    // The name label sits at y 10dp and the formatted value at 30dp, inside the
                    // top margin.
                    canvas.drawText(getContext().getString(settings.label).toUpperCase(), slider.centerX(), 10 * px, mLabel1Font);
                    canvas.drawText(settings.formatter.format(getContext(), pair.second), slider.centerX(), 30 * px, mLabel2Font);

                    mFillPaint.setColor(mSliderColor);
                    mPath.reset();
                    mPath.addRoundRect(slider, 22 * px, 22 * px, Path.Direction.CW);
                    canvas.drawPath(mPath, mFillPaint);

                    // Clipping to the rounded track keeps the square fill rectangle inside the
                    // rounded corners.
                    canvas.clipPath(mPath);

                    mFillPaint.setColor(mPrimitive.getMode().color1());
                    // The fill runs from the value position down to the track bottom, in the
                    // mode's colour.
                    canvas.drawRect(l, sliderNormalized, r, getHeight() - SLIDER_MARGIN_BOT, mFillPaint);
                    canvas.restore();

                    mSliderBackgrounds.add(slider);
                }
            }
        }

    }

    /**
     * Parameter being dragged; set on press over a slider, cleared on release or when the
     * countdown completes.
     */
    M.PumpParameterEntry mDownParam = null;
    /**
     * Touch y at the press, used so a drag moves the value by the finger's offset rather than
     * jumping to the finger.
     */
    float downLocation = 0;
    /**
     * Fill position of the value at the press.
     */
    float valueLocation = 0;

    /**
     * The countdown timer fires on its own thread; posting through this main-thread handler keeps
     * view updates on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled means the view gets no further events from this gesture.
        if (mPrimitive == null || !isEnabled())
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            downLocation = y;

            // Remembers the reverse setting so it can be put back if a countdown is cancelled.
            isReverse = Boolean.TRUE.equals(mPrimitive.getReverse());

            // Hit tests use the rectangles from the last draw.
            for (int i = 0; i < mSliderBackgrounds.size(); i++) {
                if (mSliderBackgrounds.get(i).contains(x, y)) {

                    mDownParam = sliderParams().get(i).first;
                    M.PumpSliderSettings settings = mDownParam.sliderSettings(mPrimitive.getMode(), devices);

                    if (settings != null) {
                        Object obj = mPrimitive.get(mDownParam);
                        // Pressing the Turn On button sets the minimum usable value and returns
                        // false, so the rest of the gesture is not delivered here and mDownParam
                        // stays null.
                        if (sliderParams().get(i).second == 0 && settings.specialZero) {
                            mPrimitive.set(mDownParam, (short) (int) settings.specialMin);
                            mListener.valueChanged();
                            invalidate();
                            mDownParam = null;
                            return false;
                        }

                        if (obj instanceof Short) {
                            // Seeds the haptic step with the current value so the first move
                            // inside the same step does not vibrate.
                            lastSent = (short) obj / settings.interval; //initialize value
                            Short value = (Short) obj;
                            valueLocation = valueToPosition((Integer) (int) (short) value, settings.min, settings.max);
                        } else if (obj instanceof Integer) {
                            lastSent = (Integer) obj / settings.interval; //initialize value
                            Integer value = (Integer) obj;
                            valueLocation = valueToPosition(value, settings.min, settings.max);
                        }
                        // valueChanged is reported at the start of a slider drag.
                        mListener.valueChanged();
                        invalidate();
                    }
                    return true;
                }
            }
            // Option tiles are tested only when no slider was hit.
            for (int i = 0; i < mOptionBackgrounds.size(); i++) {
                if (mOptionBackgrounds.get(i).contains(x, y)) {
                    Triplet<M.Optionable, Boolean, Object> triplet = optionParams().get(i);
                    if (triplet.getValue0() instanceof M.PumpMode) {
                        M.PumpMode newMode = (M.PumpMode) triplet.getValue0();
                        Object master = mPrimitive.get(M.PumpParameterEntry.Master);
                        Object maxSpeed = mPrimitive.get(M.PumpParameterEntry.MaxSpeed);
                        // Master and MaxSpeed are read before the mode switch and written back
                        // after it, so those values carry over to the new mode.
                        mPrimitive.setMode(newMode);
                        mPrimitive.set(M.PumpParameterEntry.Master, master);
                        mPrimitive.set(M.PumpParameterEntry.MaxSpeed, maxSpeed);
                        // Only a Sync tile carries a phase shift; choosing the 180 tile writes 180
                        // into PhaseShift.
                        if (newMode == M.PumpMode.Sync && triplet.getValue2() instanceof Short)
                            mPrimitive.set(M.PumpParameterEntry.PhaseShift, triplet.getValue2());
                    } else if (triplet.getValue0() instanceof M.RampType) {
                        mPrimitive.set(M.PumpParameterEntry.RampType, triplet.getValue0());
                    }
                    // Option taps report valueChanging rather than valueChanged.
                    mListener.valueChanging();

                    invalidate();
                }
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves apply only after a press that landed on a slider.
            if (mDownParam != null) {
                M.PumpSliderSettings settings = mDownParam.sliderSettings(mPrimitive.getMode(), devices);

                if (settings != null) {
                    // Drag delta plus the starting fill position; e.g. pressing at y 300 on a fill
                    // at 198 and moving to 320 gives 218.
                    float value = event.getY() - downLocation + valueLocation;
                    Integer intValue = positionToValue(value, settings.min, settings.max, settings.interval);
                    // size() picks the stored width: size 2 is written as short, size 4 as int,
                    // and other sizes are left unchanged.
                    if (mDownParam.size() == 2)
                        mPrimitive.set(mDownParam, intValue.shortValue());
                    else if (mDownParam.size() == 4)
                        mPrimitive.set(mDownParam, intValue);

                    // Haptics use the value read back after the write, or the computed int for
                    // Integer parameters.
                    Object obj = mPrimitive.get(mDownParam);
                    if (obj instanceof Short) {
                        int interval = settings.interval;
                        generateHapticIfAvailable((short) obj / interval);
                    } else if (obj instanceof Integer) {
                        int interval = settings.interval;
                        generateHapticIfAvailable(intValue / interval);
                    }

                    // dragging below the minimum starts the turn-off countdown
                    if (intValue < settings.specialMin && !isInCountdown && settings.specialZero) {
                        // The countdown starts once per drop below the minimum, not on every move.
                        startCountdown();
                    } else if (intValue >= settings.specialMin && isInCountdown) {
                        // Moving back to the minimum or above cancels the countdown and restores
                        // the reverse setting captured at the press.
                        mPrimitive.setReverse(isReverse);
                        stopCountdown();
                    }

                    mListener.valueChanging();

                    invalidate();
                }
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A release with no dragged parameter can be a tap on a slider's label area.
            if (mDownParam == null) {
                // Only presses shorter than 400 ms count as taps.
                if (event.getEventTime() - event.getDownTime() < 400) {
                    for (int i = 0; i < mSliderBackgrounds.size(); i++) {
                        // The tap must be within the slider's horizontal bounds and above its top
                        // edge, in the label and value text.
                        if (mSliderBackgrounds.get(i).left < event.getX() && mSliderBackgrounds.get(i).right > event.getX() && mSliderBackgrounds.get(i).top > event.getY()) {
                            if (mPrimitive != null) {
                                M.PumpParameterEntry type = sliderParams().get(i).first;
                                Object value = mPrimitive.get(type);
                                // Uses the settings overload with no arguments, unlike the
                                // mode-aware lookups elsewhere.
                                M.PumpSliderSettings settings = type.sliderSettings();
                                if (value instanceof Integer && settings != null && settings.isTime)
                                    mListener.chooseTime(type, (int) value);
                                else if (type == M.PumpParameterEntry.MaxSpeed || type == M.PumpParameterEntry.MinSpeed)
                                    mListener.editIntensity(type);
                            }
                        }
                    }
                }
            } else if (mPrimitive != null) {
                // Release after a drag commits the value.
                Object obj = mPrimitive.get(mDownParam);
                M.PumpSliderSettings settings = mDownParam.sliderSettings(mPrimitive.getMode(), devices);
                // Released below the minimum on a special-zero slider: the value snaps either to 0
                // or back to the minimum.
                if (settings != null && settings.specialZero && obj instanceof Short && (int) (short) obj < settings.specialMin) {
                    // Zero is kept only when the countdown has run out while still counting; in
                    // every other case the value returns to the minimum and reverse is restored.
                    if (isInCountdown && countdown == 0) {
                        mPrimitive.set(mDownParam, (short) 0);
                    } else {
                        mPrimitive.set(mDownParam, (short) (int) settings.specialMin);
                        mPrimitive.setReverse(isReverse);
                    }
                    mListener.valueChanged();
                    invalidate();
                } else {
                    mListener.valueChanged();
                }
            } else {
                mListener.valueChanged();
            }
            // Any running countdown ends with the gesture.
            stopCountdown();
            mDownParam = null;
        }
        invalidate();
        return true;
    }

    /**
     * Seconds left; startCountdown sets 4 and the first tick shows 3.
     */
    private int countdown = 0;
    /**
     * While set, draw shows the slider instead of the Turn On button, and release logic treats the
     * value as turning off.
     */
    private boolean isInCountdown = false;
    /**
     * Replaced on every tick, since a cancelled java.util.Timer cannot schedule again.
     */
    Timer countdownTimer = new Timer();
    /**
     * Optional label supplied by the owner; without it no number is shown and the countdown never
     * completes.
     */
    public TextView countdownLabel;

    boolean isReverse = false;

    /**
     * Ticks show 3, 2 and 1 at 800 ms intervals, then complete on the fourth tick, about 2.4
     * seconds after the start.
     */
    private void startCountdown() {
        isInCountdown = true;
        countdown = 4;
        decrementCountdown();
    }

    /**
     * Each tick runs on the main thread and schedules the next one, so it forms a chain rather
     * than a repeating timer.
     */
    private void decrementCountdown() {
        handler.post(() -> {
            // A tick posted before stopCountdown does nothing once the countdown has been stopped.
            if (!isInCountdown)
                return;
            countdown -= 1;
            if (countdown > 0 && countdownLabel != null) {
                countdownLabel.setText(String.valueOf(countdown));
                countdownLabel.setVisibility(VISIBLE);
                // Shrinks the number about the label's centre for 600 ms, then hides it before the
                // next tick at 800 ms.
                ScaleAnimation sca = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, countdownLabel.getWidth() / 2f, countdownLabel.getHeight() / 2f);
                sca.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        countdownLabel.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                sca.setDuration(600);
                countdownLabel.setAnimation(sca);
                sca.start();

                countdownTimer.cancel();
                countdownTimer = new Timer();
                countdownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        decrementCountdown();
                    }
                }, 800);
            } else if (countdownLabel != null) {
                // Reaching zero turns the parameter off and asks for confirmation.
                countdownComplete();
            }
        });
    }

    private void stopCountdown() {
        isInCountdown = false;
        if (countdownLabel != null) {
            countdownLabel.clearAnimation();
            countdownLabel.setVisibility(INVISIBLE);
        }
        // Cancels any pending tick; a later startCountdown replaces the cancelled timer on its
        // first tick.
        countdownTimer.cancel();
    }

    /**
     * Sets the dragged parameter to 0 and shows a warning; Cancel puts back the minimum and the
     * reverse setting, and Okay keeps 0.
     */
    private void countdownComplete() {
        // Copied into a local so the dialog's Cancel handler still has the parameter after
        // mDownParam is cleared below.
        M.PumpParameterEntry key = mDownParam;
        if (mPrimitive != null && key != null && mListener != null) {
            M.PumpSliderSettings settings = key.sliderSettings(mPrimitive.getMode(), devices);
            if (settings != null && settings.specialZero) {
                mPrimitive.set(mDownParam, (short) 0);
                mListener.valueChanged();

                invalidate();

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.turning_off_your_pump_may_create_conditions_that_are_unsafe_for_your_livestock_proceed_with_caution)
                        .setNeutralButton(R.string.cancel, (dialog, which) -> {
                            mPrimitive.set(key, (short) (int) settings.specialMin);
                            mPrimitive.setReverse(isReverse);
                            mListener.valueChanged();
                            invalidate();
                        })
                        .setPositiveButton(R.string.okay, (dialogInterface, i) -> {

                        })
                        .create().show();

                // Clearing the countdown and mDownParam here means the later release takes the tap
                // branch and does not snap the value back.
                stopCountdown();
                mDownParam = null;
            }
        }
    }

    /**
     * Maps a value to a y coordinate: min is at the track bottom and max at the top, e.g. min 0,
     * max 100, value 25, top 48, height 200 gives 48 + 200 - 50 = 198.
     */
    private float valueToPosition(Integer value, Integer min, Integer max) {
        int clamped = Math.min(Math.max(value, min), max);
        return SLIDER_MARGIN_TOP  + SLIDER_HEIGHT() - SLIDER_HEIGHT() * (clamped - min) / (max - min);
    }

    /**
     * Inverse of valueToPosition, clamped to [min, max] and rounded to the nearest interval; e.g.
     * y 198 gives 25, and with interval 10 round(2.5) = 3 gives 30.
     */
    private int positionToValue(float position, Integer min, Integer max, Integer interval) {
        return Math.round(Math.max(Math.min(max, -(position - SLIDER_MARGIN_TOP - SLIDER_HEIGHT()) * (max - min) /
                SLIDER_HEIGHT() + min), min) / interval) * interval;
    }

    /**
     * Devices change which tiles and sliders appear, so the view redraws.
     */
    public void setDevices(List<TDevice> list) {
        devices = list;
        invalidate();
    }

    /**
     * The view edits the given primitive object directly rather than a copy of it.
     */
    public void setPrimitive(PumpPrimitive primitive) {
        mPrimitive = primitive;
        invalidate();
    }

    /**
     * A no-op listener so callbacks can run before setListener is called.
     */
    private OnValueChanged mListener = new OnValueChanged() {
        @Override
        public void valueChanged() { }
        @Override
        public void valueChanging() { }
        @Override
        public void editIntensity(M.PumpParameterEntry type) { }
        @Override
        public void chooseTime(M.PumpParameterEntry type, Integer time) { }
    };

    public void setListener(OnValueChanged listener) {
        mListener = listener;
    }
}
