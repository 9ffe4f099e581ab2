/*
 * Shows a time-of-day scale in two layers: a full-size back layer and a front layer inside a
 * clipped zoom window at the centre, with a bold time label over the window. Dragging either layer
 * picks a time snapped to snap minutes. All layout and touch math uses portrait coordinates with
 * the scrolling axis vertical; translate, untranslate and frontTranslate rotate values to and from
 * view coordinates when the view is wider than tall. A drag moves both layers and reports
 * timeChanging to the parent. On lift a decelerating animation runs to a velocity-adjusted target,
 * which is pulled to minTime or maxTime when TimeUtilities.timeContains rejects it.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;

import org.javatuples.Pair;

public class TimeSlider extends FrameLayout {

    /**
     * Found on the direct parent only; timeChanging is sent on every move and animation frame, and
     * timeChanged whenever the fling animation's hasEnded is queried.
     */
    interface TimeSliderDelegate {
        public void timeChanging(int time);
        public void timeChanged(int time);

    }

    /**
     * DRAG_FRONT when the touch starts level with the zoom window, DRAG_BACK otherwise; set back
     * to IDLE on lift.
     */
    enum STATE {
        IDLE,
        DRAG_BACK,
        DRAG_FRONT
    }

    private final Vibrator vibe;

    final Rect r = new Rect();
    final RectF rect = new RectF();

    /**
     * ZOOM_WIDTH and ZOOM_HEIGHT are given in dp and scaled by px in the constructor; the window
     * is ZOOM_WIDTH across and ZOOM_HEIGHT along the scrolling axis.
     */
    float ZOOM_WIDTH = 140;
    float ZOOM_HEIGHT = 300;
    float MINUTE_SIZE = 2;

    /**
     * Front-layer drags move at 0.3 of the finger travel for finer control: a 100px drag shifts
     * the front layer 30px.
     */
    final float INNER_MOVE_SCALE = 0.3f;

    STATE currentState = STATE.IDLE;

    /**
     * Times are minutes of the day, wrapped modulo 24*60 in the fling code; the default minTime is
     * larger than maxTime.
     */
    int minTime = 1080;
    int maxTime = 480;
    int currentTime = 0;
    int snap = 5;
    VelocityTracker tracker;
    Pair<Float, Float> downLocation = new Pair<>(0.0f, 0.0f);

    /**
     * The animation lasts kDecelerationDuration seconds; kDamping divides the release velocity in
     * px/s to give minutes of extra travel.
     */
    final float kDecelerationDuration = 1;
    final float kDamping = 50;

    /**
     * These hold each layer's logical top-left at touch-down; moves offset these stored positions
     * instead of adding up deltas.
     */
    Pair<Float, Float> downBack = new Pair<>(0.0f, 0.0f);
    Pair<Float, Float> downFront = new Pair<>(0.0f, 0.0f);

    /**
     * Holds the time shown at lift; the animation runs from here across minDiff minutes.
     */
    int startTime = 0;

    final float px;

    final FrameLayout zoomLayer;
    final TimeSliderLayer backLayer;
    final TimeSliderLayer frontLayer;
    final TextView labelView;

    final TimeSliderOverlay timeSliderOverlay;
    int minDiff = 0;
    /**
     * The last time that triggered a vibration, so each distinct snapped time vibrates once.
     */
    int lastSent = 0;

    public TimeSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // The framework also needs a view id before it saves this state.
        setSaveEnabled(true);

        vibe = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);



        Resources res = getResources();
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());


        ZOOM_WIDTH *= px;
        ZOOM_HEIGHT *= px;
        MINUTE_SIZE *= 2;


        zoomLayer = new FrameLayout(context);
        backLayer = new TimeSliderLayer(context, 1);
        frontLayer = new TimeSliderLayer(context, 5);

        labelView = new TextView(context);
        timeSliderOverlay = new TimeSliderOverlay(context);


        // Child order sets drawing order: back layer, then the zoom window holding the front
        // layer, then the overlay, then the label on top.
        backLayer.parent = this;
        addView(backLayer);

        zoomLayer.setBackgroundColor(getResources().getColor(R.color.colorBackground,null));
        zoomLayer.setClipChildren(true);
        addView(zoomLayer);

        frontLayer.parent = this;
        zoomLayer.addView(frontLayer);

        timeSliderOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(timeSliderOverlay);

        labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        // The single-argument setTextSize takes scaled pixels.
        labelView.setTextSize(24);
        addView(labelView);


        // The size is still zero here, so this returns at once; the first real layout comes from
        // onSizeChanged.
        updateFrames();
    }

    /**
     * WIDTH and HEIGHT return the short and long sides, so layout math treats the scrolling axis
     * as vertical in both orientations.
     */
    boolean isLandscape() {
        return getWidth()>getHeight();
    }
    float WIDTH() {
        return isLandscape()  ? getHeight() : getWidth();
    }
    float HEIGHT() {
        return isLandscape() ? getWidth() : getHeight();
    }


    /**
     * Fields are written and read in the same order (minTime, maxTime, currentTime, snap);
     * changing only one side breaks restore.
     */
    private static class SavedState extends BaseSavedState {
        int minTime;
        int maxTime;
        int currentTime;
        int snap;



        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            minTime = in.readInt();
            maxTime = in.readInt();
            currentTime = in.readInt();
            snap = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out,flags);
            out.writeInt(minTime);
            out.writeInt(maxTime);
            out.writeInt(currentTime);
            out.writeInt(snap);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild the state through the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.minTime = minTime;
        state.maxTime = maxTime;
        state.currentTime = currentTime;
        state.snap = snap;

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        SavedState state = (SavedState)parcelable;
        super.onRestoreInstanceState(state.getSuperState());

        maxTime = state.maxTime;
        minTime = state.minTime;
        currentTime = state.currentTime;
        snap = state.snap;

        // Repositions layers and label for the restored time; this does nothing until the view has
        // a size.
        updateFrames();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrames();
    }

    /**
     * Rebuilds the layer, zoom window and label frames from currentTime in logical coordinates and
     * rotates them with translate. It then measures each child at its exact size.
     */
    void updateFrames() {

        if (getWidth()==0 || getHeight()==0) return;

        // Clearing lastSent lets the next differing time vibrate again.
        lastSent = 0;

        updateMainLayers(currentTime);

        rect.set(
                WIDTH()/2 - ZOOM_WIDTH /2,
                HEIGHT()/2 - ZOOM_HEIGHT /2,
                WIDTH()/2 + ZOOM_WIDTH /2,
                HEIGHT()/2 + ZOOM_HEIGHT /2
        );
        translate(rect);
        LayoutParams lp = new LayoutParams((int)rect.width(),(int)rect.height());
        lp.setMargins((int)rect.left,(int)rect.top,0,0);
        zoomLayer.setLayoutParams(lp);

        labelView.setText(TimeUtilities.convertMinuteToTime(currentTime,true, DateFormat.is24HourFormat(getContext())));

        // In landscape the label is a thin logical column along the window's long side, so after
        // rotation it becomes a horizontal 30dp strip; in portrait it is horizontal already. Both
        // are inset 3dp from the window edges.
        if (isLandscape()) {
            rect.set(
                    WIDTH() / 2 - px * 15,
                    HEIGHT() / 2 - ZOOM_HEIGHT / 2 + px * 3,
                    WIDTH() / 2 + px * 15,
                    HEIGHT() / 2 + ZOOM_HEIGHT / 2 - px * 3
            );
        } else {
            rect.set(
                    WIDTH() / 2 - ZOOM_WIDTH / 2 + px * 3,
                    HEIGHT() / 2 - px * 15,
                    WIDTH() / 2 + ZOOM_WIDTH / 2 - px * 3,
                    HEIGHT() / 2 + px * 15
            );
        }
        translate(rect);
        lp = new LayoutParams((int)rect.width(),(int)rect.height());
        lp.setMargins((int)rect.left,(int)rect.top,0,0);
        labelView.setLayoutParams(lp);

        // The overlay is skipped because its params hold MATCH_PARENT rather than a pixel size,
        // which an EXACTLY measure spec needs.
        for (int i = 0; i < getChildCount(); ++i) {
            if (!(getChildAt(i) instanceof TimeSliderOverlay)) {
                LayoutParams params = (LayoutParams)getChildAt(i).getLayoutParams();
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
                getChildAt(i).invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are converted to logical portrait space first, so only the y component drives
        // time.
        Pair<Float, Float> loc = untranslate(event.getX(),event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (tracker==null) {
                tracker = VelocityTracker.obtain();
            } else {
                tracker.clear();
            }
            tracker.addMovement(event);
            // Stops any running fling so the new drag starts from where the layers now are.
            clearAnimation();
            downLocation = untranslate(event.getX(),event.getY());

            // Only the window's logical top and bottom are compared, so a touch beside the window
            // but level with it still drags the front layer.
            zoomLayer.getHitRect(r);
            untranslate(r);
            if (downLocation.getValue1()>=r.top && downLocation.getValue1()<=r.bottom) {
                currentState = STATE.DRAG_FRONT;
            } else {
                currentState = TimeSlider.STATE.DRAG_BACK;
            }
            // Layer origins are stored in logical coordinates; the x part passes back through
            // translate unchanged during moves, so only y shifts.
            downBack = untranslate(backLayer.getLeft(),backLayer.getTop());
            downFront = untranslate(frontLayer.getLeft(),frontLayer.getTop());
            return true;
        } else
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            tracker.addMovement(event);

            switch (currentState) {
                case DRAG_BACK: {
                    // In a back drag the back layer follows the finger one to one, and the front
                    // layer moves frontLayer.ZOOM times as far.
                    Pair<Float,Float> newOffset = translate(downBack.getValue0(), loc.getValue1()-downLocation.getValue1()+downBack.getValue1());
                    LayoutParams p = (LayoutParams)backLayer.getLayoutParams();
                    p.topMargin = newOffset.getValue1().intValue();
                    p.leftMargin = newOffset.getValue0().intValue();
                    backLayer.setLayoutParams(p);

                    newOffset = translate(downFront.getValue0(), (loc.getValue1()-downLocation.getValue1())*frontLayer.ZOOM +downFront.getValue1());
                    p = (LayoutParams)frontLayer.getLayoutParams();
                    p.topMargin = newOffset.getValue1().intValue();
                    p.leftMargin = newOffset.getValue0().intValue();
                    frontLayer.setLayoutParams(p);

                }
                    break;
                case DRAG_FRONT: {
                    // In a front drag the front layer moves at INNER_MOVE_SCALE, and the back
                    // layer moves by that amount divided by frontLayer.ZOOM.
                    Pair<Float,Float> newOffset = translate(downFront.getValue0(), (loc.getValue1()-downLocation.getValue1())*INNER_MOVE_SCALE +downFront.getValue1());
                    LayoutParams p = (LayoutParams)frontLayer.getLayoutParams();
                    p.topMargin = newOffset.getValue1().intValue();
                    p.leftMargin = newOffset.getValue0().intValue();
                    frontLayer.setLayoutParams(p);

                    newOffset = translate(downBack.getValue0(), (loc.getValue1()-downLocation.getValue1())*INNER_MOVE_SCALE/frontLayer.ZOOM +downBack.getValue1());
                    p = (LayoutParams)backLayer.getLayoutParams();
                    p.topMargin = newOffset.getValue1().intValue();
                    p.leftMargin = newOffset.getValue0().intValue();
                    backLayer.setLayoutParams(p);
                }
                    break;

            }

            // pos is minus the front layer's current logical top, which is how far it has
            // scrolled; adding half the window height gives the layer point under the window
            // centre.
            float pos = (downLocation.getValue1()-loc.getValue1())*INNER_MOVE_SCALE - downFront.getValue1();
            float time = frontLayer.timeForPosition(pos + ZOOM_HEIGHT / 2);

            // In a back drag the front layer moved by ZOOM rather than INNER_MOVE_SCALE, so the
            // time is read from the back layer at the view centre instead.
            if (currentState==STATE.DRAG_BACK) {
                pos = downLocation.getValue1()-loc.getValue1() - downBack.getValue1();
                time = backLayer.timeForPosition(pos + HEIGHT() / 2);
            }

            // Snaps to the nearest multiple: time 62.4 with snap 5 gives round(12.48)*5 = 60.
            currentTime = Math.round((time/snap))*snap;
            labelView.setText(TimeUtilities.convertMinuteToTime(currentTime,true,DateFormat.is24HourFormat(getContext())));
            if (getParent() instanceof TimeSliderDelegate) {
                ((TimeSliderDelegate) getParent()).timeChanging(currentTime);
            }

            generateHapticIfAvailable(currentTime);

            return true;
        } else
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tracker.addMovement(event);
            tracker.computeCurrentVelocity(1000);

            // Logical y is view x in landscape, so velocity is taken along that axis.
            float velocity = isLandscape() ? tracker.getXVelocity() : tracker.getYVelocity();

            // Scales a front fling down to match the slower front-layer movement.
            velocity *= currentState==STATE.DRAG_FRONT ? INNER_MOVE_SCALE : 1.0f;

            float pos = (downLocation.getValue1()-loc.getValue1())*INNER_MOVE_SCALE - downFront.getValue1();
            float time = frontLayer.timeForPosition(pos + ZOOM_HEIGHT / 2);

            if (currentState==STATE.DRAG_BACK) {
                pos = downLocation.getValue1()-loc.getValue1() - downBack.getValue1();
                time = backLayer.timeForPosition(pos + HEIGHT() / 2);
            }

            // Velocity in px/s becomes minutes of overshoot: -1000 px/s adds 20 minutes and 1000
            // px/s subtracts 20.
            time -= (1.0f*velocity/kDamping);
            // Wraps into one day: -20 becomes 1420 and 1450 becomes 10.
            time = (time+24*60)%(24*60);

            // startTime keeps the time shown during the drag, so the animation begins where the
            // user let go.
            startTime = currentTime;

            currentTime = Math.round((time/snap))*snap;
            // An out-of-range target goes to whichever bound TimeUtilities.minuteDifference
            // reports as nearer.
            if (!TimeUtilities.timeContains(currentTime,minTime,maxTime)) {
                currentTime = TimeUtilities.minuteDifference(minTime,currentTime) < TimeUtilities.minuteDifference(currentTime,maxTime) ? minTime : maxTime;
            }

            // Signed minutes the animation covers: positive when velocity is negative, negative
            // otherwise.
            minDiff = velocity<0 ? TimeUtilities.minuteDifference(currentTime,startTime) : -TimeUtilities.minuteDifference(startTime,currentTime);
            startTimer();

            currentState = STATE.IDLE;
        }

        // DOWN and MOVE return true above; every other action, including UP, falls through to the
        // default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Uses a one-second decelerating Animation on this view as a frame clock. It applies no
     * transformation and instead repositions the layers on each frame.
     */
    private void startTimer() {
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Interpolates from startTime toward startTime + minDiff, then wraps to a day and
                // snaps: startTime 600, minDiff 20 and fraction 0.5 give 610.
                int newTime = Math.round((startTime+(int)(minDiff*interpolatedTime)+24*60)%(24*60) / (float)snap)*snap;
                updateMainLayers(newTime);
                generateHapticIfAvailable(newTime);

                if (getParent() instanceof TimeSliderDelegate) {
                    ((TimeSliderDelegate) getParent()).timeChanging(newTime);
                }
                labelView.setText(TimeUtilities.convertMinuteToTime(newTime,true,DateFormat.is24HourFormat(getContext())));
            }

            // Each time the framework queries it, this pushes currentTime to the layers, label and
            // the delegate's timeChanged, then returns the base result.
            @Override
            public boolean hasEnded() {
                if (getParent() instanceof TimeSliderDelegate) {
                    ((TimeSliderDelegate) getParent()).timeChanged(currentTime);
                }

                updateMainLayers(currentTime);
                generateHapticIfAvailable(currentTime);

                labelView.setText(TimeUtilities.convertMinuteToTime(currentTime,true,DateFormat.is24HourFormat(getContext())));

                return super.hasEnded();
            }
        };

        a.setDuration((long)(kDecelerationDuration * 1000)); // in ms
        a.setInterpolator(new DecelerateInterpolator());

        this.startAnimation(a);
    }

    /**
     * Places each layer so its offset for newTime sits at a centre: the view's centre for the back
     * layer and the zoom window's centre for the front layer. Layer length is the minute span
     * between maxTime and minTime, times MINUTE_SIZE and the layer's ZOOM, plus MARGIN at each
     * end.
     */
    private void updateMainLayers(int newTime) {

        rect.set(0,-backLayer.offsetForTime(newTime) + HEIGHT()/2,WIDTH(),-backLayer.offsetForTime(newTime) + HEIGHT()/2 + MINUTE_SIZE*backLayer.ZOOM*TimeUtilities.minuteDifference(maxTime,minTime)+backLayer.MARGIN*2);
        translate(rect);
        LayoutParams lp = new LayoutParams((int)rect.width(),(int)rect.height());
        lp.setMargins((int)rect.left,(int)rect.top,0,0);
        backLayer.setLayoutParams(lp);

        rect.set(0,-frontLayer.offsetForTime(newTime) + ZOOM_HEIGHT /2,ZOOM_WIDTH,-frontLayer.offsetForTime(newTime) + ZOOM_HEIGHT /2 + MINUTE_SIZE*frontLayer.ZOOM*TimeUtilities.minuteDifference(maxTime,minTime)+frontLayer.MARGIN*2);
        // Front layer coordinates are relative to zoomLayer, whose view height in landscape is
        // ZOOM_WIDTH, so the flip uses that instead of getHeight.
        frontTranslate(rect);
        lp = new LayoutParams((int)rect.width(),(int)rect.height());
        lp.setMargins((int)rect.left,(int)rect.top,0,0);
        frontLayer.setLayoutParams(lp);

    }

    /**
     * Vibrates for 5 ms only when time differs from the last time that vibrated.
     */
    void generateHapticIfAvailable(int time) {
        if (time!=lastSent) {
            lastSent = time;
            vibe.vibrate(5);
        }
    }

    /**
     * In landscape, logical (x, y) becomes view (y, height - x), a quarter turn; portrait passes
     * through. untranslate inverts it: with height 400, translate(10, 50) gives (50, 390) and
     * untranslate(50, 390) gives (10, 50).
     */
    private Pair<Float, Float> translate(float x, float y) {
        return isLandscape() ? new Pair<>(y, getHeight()-x) : new Pair<>(x, y);
    }

    private Pair<Float, Float> untranslate(float x, float y) {
        return isLandscape() ? new Pair<>(-y+getHeight(), x) : new Pair<>(x, y);
    }

    /**
     * The same quarter turn for rects: logical (l, t, r, b) becomes (t, H - r, b, H - l), which
     * keeps left below right.
     */
    private void translate(RectF r) {
        if (isLandscape()) {
            r.set(
                    r.top,
                    getHeight() - r.right,
                    r.bottom,
                    getHeight() - r.left
            );
        }
    }
    /**
     * Inverse turn for integer rects, used to bring the zoom window's hit rect back into logical
     * space.
     */
    private void untranslate(Rect r) {
        if (isLandscape()) {
            r.set(
                    -r.bottom + getHeight(),
                    r.left,
                    -r.top + getHeight(),
                    r.right
            );
        }
    }
    private void frontTranslate(RectF r) {
        if (isLandscape()) {
            r.set(
                    r.top,
                    ZOOM_WIDTH - r.right,
                    r.bottom,
                    ZOOM_WIDTH - r.left
            );
        }
    }



}
