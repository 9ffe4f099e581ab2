/*
 * Draws and edits a daily lighting schedule as a vertical 24-hour bar beside an intensity graph,
 * rotating the canvas in landscape so one portrait-space layout serves both orientations. Callers
 * supply data through the setters. Each onDraw rebuilds the frames and point positions and caches
 * every point's drawn outline, and onTouchEvent hit-tests those cached shapes to move between the
 * STATE values. setCurrentState shows or hides child controls, slides the side view and time
 * slider, and notifies the delegate, while onDraw eases _stateValue toward 0, 1 or 2. Playback
 * moves playLine with two linear animators, mapping 30 seconds onto 1440 minutes.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Palette;
import com.c2.comm.model.schedule.PaletteSwatch;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.Conicolor;

import java.util.Date;

import org.javatuples.Pair;

public class VPointScheduleView extends RelativeLayout implements VPSideViewDelegate, TimeSlider.TimeSliderDelegate
{
    // properties

    final Paint fillPaint = new Paint ();
    final Paint strokePaint = new Paint ();
    final Paint labelFont = new Paint ();
    final Paint timeFont = new Paint ();
    final float[] colorParts = new float[3];
    /**
     * Shared scratch path: onDraw resets it before the bar loop, drawPoint appends each segment
     * outline to it, and onDraw then clips to the union; drawGraphPoint also reuses it for the
     * scrub connector and glow, so its content never survives a helper call.
     */
    final Path path = new Path ();
    final RectF rect = new RectF ();
    final RectF rect1 = new RectF ();
    final RectF rect2 = new RectF ();
    final RectF pointRect = new RectF ();
    final Path pointPath = new Path ();
    final Path whitePath = new Path ();
    final Paint whitePathPaint = new Paint ();
    final Paint shaderPaint = new Paint ();
    final Path pointsLine = new Path ();
    final Path reduceLine = new Path ();
    final Path effectPath = new Path ();
    final Paint effectOverlayPaint = new Paint (Paint.FILTER_BITMAP_FLAG);
    final Paint effectOverlayPaint90 = new Paint (Paint.FILTER_BITMAP_FLAG);
    /**
     * Upper bound on schedule points, set through setMaxPoints and passed to setIntensitiesAtTime
     * when adding; while it is 0 the new button stays hidden because points.size () < 0 never
     * holds.
     */
    int maxPoints = 0;
    /**
     * Portrait-space frames rebuilt at the start of every onDraw; onTouchEvent and the playback
     * methods read them, so they always reflect the last drawn layout.
     */
    final RectF BAR_FRAME = new RectF ();
    final RectF GRAPH_FRAME = new RectF ();
    final RectF SIDE_FRAME = new RectF ();

    public enum STATE
    {
        IDLE,
        ADDING,
        SCRUBBING,
        PLAYING,
        PLAYING_DRAG,
        PLAYING_PAUSE,
        EDITING_POINT,
        DRAGGING_POINT,
        EDITING_TIME,
    }
    /**
     * Assigned directly only on restore; every other change goes through setCurrentState so button
     * visibility, slide animations and the delegate stay in step with it.
     */
    public STATE currentState = STATE.IDLE;
    /**
     * Raw animation progress, read through stateValue (): 0 is the plain graph, 1 the point editor
     * and 2 the time editor. onDraw steps it by ANIMATION_STEP per frame toward the target of the
     * current state.
     */
    float _stateValue = 0;
    /**
     * Minute where a new point would go while ADDING; null when the finger is outside the bar or
     * getTimeWithoutPoint returns null.
     */
    Integer addTime;
    ImageButton nextButton;
    ImageButton prevButton;
    ImageButton deleteButton;
    ImageButton newButton;
    ImageButton exitButton;
    Button timeDoneButton;
    Button timeCancelButton;
    Button schedulePercentButton;
    ImageButton shareButton;
    ImageButton playButton;
    ImageButton stopButton;
    ImageButton pauseButton;
    ImageButton heartButton;
    TextView timeLabel;
    TextView messageLabel;
    View toolbar;
    /**
     * Per-frame step for _stateValue, so a move from 0 to 1 takes 15 frames (1 / 0.07 ≈ 14.3,
     * rounded up); a point's highlight percent moves twice as fast, in about 8 frames.
     */
    final float ANIMATION_STEP = 0.07f;
    ObjectAnimator animation1;
    ObjectAnimator animation2;
    /**
     * Wall-clock time in ms at which the current playback run ends; it is saved with the instance
     * state so the remaining time can be recomputed after a restore.
     */
    long playEndTime = 0;
    /**
     * Remaining playback in ms while paused, where the full 30000 ms stands for minute 0 and 0 ms
     * for minute 1440.
     */
    long playLeft = 30000;
    final long playDuration = 30000;
    VPointPlayLine playLine;
    /**
     * Set by any drawing step that has not reached its animation target; onDraw invalidates again
     * at the end while it is true, which forms the frame-by-frame animation loop.
     */
    boolean drawAgain = false;
    /**
     * Nearest point from the previous scrub frame, compared each frame so the haptic pulse fires
     * only when the nearest point changes.
     */
    Point previousScrubPoint = null;
    Pair<Float, Float> downLocation = new Pair<> (0f, 0f);
    Point downPoint = null;
    long downTime = 0;
    /**
     * Vertical gap between a grabbed point's center and the finger at touch-down, added to later
     * finger positions so the point does not jump. Example: center at 300 and finger at 310 give
     * -10.
     */
    float downOffset = 0;
    final Rect outRect = new Rect ();
    final RectF outRectF = new RectF ();

    private PointSchedule schedule;
    private MaxPower power;
    private DateTime time;
    private AcclimationInfo acclimation;
    private LunarInfo lunar;
    private Insolation insolation;
    private final Vibrator vibe;

    public VPSideView sideView;
    public VPointScheduleViewDelegate delegate;

    /**
     * One density-independent pixel expressed in device pixels; every layout constant below is a
     * multiple of it.
     */
    final float px = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 1, getResources ().getDisplayMetrics ());
    final float BAR_POS_X = 18 * px;
    final float BAR_POS_Y = 40 * px;
    final float BAR_WIDTH = 48 * px;
    final float BAR_RADIUS = 4 * px;
    final float EFFECT_WIDTH = 7 * px;
    final float POINT_MAX_RADIUS = 12 * px;
    final float POINT_MIN_RADIUS = 3 * px;
    final DashPathEffect dashPath = new DashPathEffect (new float[]{3 * px, 3 * px}, 0);
    /**
     * Scratch objects for the static drawHandle, shared by all instances and reset on each call.
     */
    private static final Path spath = new Path ();
    private static final RectF srect = new RectF ();
    private static final Paint spaint = new Paint ();
    private static final Paint handleShadow = new Paint ();
    static final int HANDLE_STROKE_DAY = UIColor.create (0xFEE29C);
    static final int HANDLE_STROKE_NIGHT = UIColor.create (0x868FFC);
    static final int HANDLE_FILL_DAY = UIColor.create (0xFEB72B);
    static final int HANDLE_FILL_NIGHT = UIColor.create (0x4F04F7);
    /**
     * Marker drawn on both sides of the bar segment that contains the current time; drawPoint
     * rotates a copy by 180 degrees for the right side.
     */
    private final Bitmap triangle = ImageUtilities.getBitmapFromVectorDrawable (getContext (), R.drawable.icon_triangle_orange);
    TimeSlider timeSlider;

    // constructor

    public VPointScheduleView (Context context, AttributeSet attrs)
    {
        // setSaveEnabled lets onSaveInstanceState and onRestoreInstanceState below take part in
        // the framework's state saving.
        super (context, attrs);
        setSaveEnabled (true);
        vibe = (Vibrator) context.getSystemService (Context.VIBRATOR_SERVICE);
        fillPaint.setStyle (Paint.Style.FILL);
        fillPaint.setAntiAlias (true);
        strokePaint.setStyle (Paint.Style.STROKE);
        strokePaint.setAntiAlias (true);
        whitePathPaint.setStyle (Paint.Style.FILL);
        whitePathPaint.setAntiAlias (true);
        labelFont.setTextSize (12 * px);
        labelFont.setAntiAlias (true);
        labelFont.setColor (getResources ().getColor (R.color.foreground60, null));
        labelFont.setTextAlign (Paint.Align.CENTER);
        labelFont.setStyle (Paint.Style.FILL);
        timeFont.setTextSize (14 * px);
        timeFont.setAntiAlias (true);
        timeFont.setColor (getResources ().getColor (R.color.foreground70, null));
        timeFont.setTextAlign (Paint.Align.CENTER);
        timeFont.setStyle (Paint.Style.FILL);
        Bitmap bmOverlay = BitmapFactory.decodeResource (getResources (), R.drawable.effect_overlay);
        Bitmap bmOverlay90 = BitmapFactory.decodeResource (getResources (), R.drawable.effect_overlay_90);
        // Both overlay bitmaps tile with REPEAT so the pattern fills effect strips of any length;
        // the 90 variant is used in landscape, where the canvas is rotated.
        effectOverlayPaint.setShader (new BitmapShader (bmOverlay, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        effectOverlayPaint90.setShader (new BitmapShader (bmOverlay90, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // A RelativeLayout, like other ViewGroups, skips onDraw unless will-not-draw is cleared.
        setWillNotDraw (false);
    }

    // data methods

    public void setSchedule (PointSchedule schedule)
    {
        // sideView must already be bound by onFinishInflate, because this setter and the next
        // forward to it without a null check.
        this.schedule = schedule;
        sideView.setSchedule (schedule);
        updateFavoriteButton ();
        invalidate ();
    }

    public void setPower (MaxPower power)
    {
        // The power value feeds averageValue and Conicolor.getColor on every frame, so it changes
        // both the graph positions and the bar colors.
        this.power = power;
        sideView.setPower (power);
        invalidate ();
    }
    
    public void setTime (DateTime time)
    {
        this.time = time;
        invalidate ();
    }
    
    public void setAcclimation (AcclimationInfo acclimation)
    {
        this.acclimation = acclimation;
        invalidate ();
    }
    
    public void setLunar (LunarInfo lunar)
    {
        this.lunar = lunar;
        invalidate ();
    }

    public void setInsolation (Insolation insolation)
    {
        // When insolation is enabled, the graph ignores schedule intensity, acclimation and lunar
        // reduction, and the new-point search in onTouchEvent passes false as its last argument.
        this.insolation = insolation;
        sideView.setInsolation (insolation);

        invalidate ();
    }

    // computed

    boolean isLandscape ()
    {
        // Landscape just means wider than tall; onDraw then rotates the canvas, and WIDTH and
        // HEIGHT swap so all layout arithmetic stays in portrait terms.
        return getWidth () > getHeight ();
    }

    float WIDTH ()
    {
        return isLandscape () ? getHeight () : getWidth ();
    }

    float HEIGHT ()
    {
        return isLandscape () ? getWidth () : getHeight ();
    }

    float BAR_HEIGHT ()
    {
        // The bar leaves 40 dp above it and 90 dp below it. Example at 1 px per dp with a portrait
        // height of 800: 800 - 40 - 90 = 670.
        return HEIGHT () - BAR_POS_Y - 90 * px;
    }

    float GRAPH_WIDTH ()
    {
        // The graph runs from GRAPH_POS_X (75 dp) to 15 dp before the edge; a 360 px wide portrait
        // view at 1 px per dp gives 360 - 75 - 15 = 270.
        return WIDTH () - GRAPH_POS_X () - 15 * px;
    }

    float GRAPH_HEIGHT ()
    {
        // The graph shares the bar's top and height, so timeToPosition and timeToGraphPosition
        // return the same y for any minute.
        return BAR_HEIGHT ();
    }

    // state

    public void setCurrentState (STATE state)
    {
        currentState = state;
        updateSchedulePercentButton ();

        if (delegate != null)
            delegate.graphStateChanged ();

        // Editing buttons appear in the two point states and playback controls in the playing
        // states; the new button appears only when the schedule has fewer than maxPoints points.
        timeLabel.setVisibility (currentState != STATE.DRAGGING_POINT ? View.INVISIBLE : View.VISIBLE);
        prevButton.setVisibility (currentState != STATE.EDITING_POINT && currentState != STATE.DRAGGING_POINT ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility (currentState != STATE.EDITING_POINT && currentState != STATE.DRAGGING_POINT ? View.INVISIBLE : View.VISIBLE);
        deleteButton.setVisibility (currentState != STATE.EDITING_POINT && currentState != STATE.DRAGGING_POINT ? View.INVISIBLE : View.VISIBLE);
        newButton.setVisibility ((currentState == STATE.IDLE || currentState == STATE.SCRUBBING || currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT) && schedule != null && schedule.points.size () < maxPoints ? View.VISIBLE : View.INVISIBLE);
        exitButton.setVisibility (currentState != STATE.ADDING ? View.INVISIBLE : View.VISIBLE);
        timeDoneButton.setVisibility (currentState != STATE.EDITING_TIME ? View.INVISIBLE : View.VISIBLE);
        timeCancelButton.setVisibility (currentState != STATE.EDITING_TIME ? View.INVISIBLE : View.VISIBLE);
        schedulePercentButton.setVisibility (currentState != STATE.IDLE && currentState != STATE.SCRUBBING ? View.INVISIBLE : View.VISIBLE);
        shareButton.setVisibility (currentState != STATE.IDLE && currentState != STATE.SCRUBBING ? View.INVISIBLE : View.VISIBLE);
        playButton.setVisibility (currentState != STATE.IDLE && currentState != STATE.SCRUBBING && currentState != STATE.PLAYING_PAUSE ? View.INVISIBLE : View.VISIBLE);
        stopButton.setVisibility (currentState != STATE.PLAYING && currentState != STATE.PLAYING_DRAG && currentState != STATE.PLAYING_PAUSE ? View.INVISIBLE : View.VISIBLE);
        pauseButton.setVisibility (currentState != STATE.PLAYING && currentState != STATE.PLAYING_DRAG ? View.INVISIBLE : View.VISIBLE);
        heartButton.setVisibility (currentState != STATE.EDITING_POINT && currentState != STATE.DRAGGING_POINT ? View.INVISIBLE : View.VISIBLE);
        playLine.setVisibility (currentState != STATE.PLAYING && currentState != STATE.PLAYING_DRAG && currentState != STATE.PLAYING_PAUSE ? View.INVISIBLE : View.VISIBLE);
        messageLabel.setVisibility (currentState == STATE.ADDING ? View.VISIBLE : View.INVISIBLE);
        toolbar.setVisibility (currentState != STATE.EDITING_TIME ? View.VISIBLE : View.INVISIBLE);

        // A selected point's time slider is bounded to stay INTERVAL_SM minutes from its
        // neighbours, wrapping at 1440. Example with an interval of 15: a previous point at 1430
        // gives minTime (1430 + 15) % 1440 = 5, and a next point at 10 gives maxTime (10 - 15 +
        // 1440) % 1440 = 1435. A point that is its own neighbour is alone and gets the full range.
        final Point selected = schedule != null ? schedule.getSelected () : null;
        if (selected != null)
        {
            timeSlider.snap = 1;
            timeSlider.minTime = selected.prev == selected ? 0 : (selected.prev.time + (int)schedule.INTERVAL_SM ()) % 1440;
            timeSlider.maxTime = selected.next == selected ? 1440 : (selected.next.time - (int)schedule.INTERVAL_SM () + 1440) % 1440;
            timeSlider.currentTime = selected.time;
            timeSlider.updateFrames ();
        }

        if (currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT)
            sideView.setVisibility (View.VISIBLE);
        else
            sideView.setVisibility (View.INVISIBLE);
        if (currentState == STATE.EDITING_TIME)
            timeSlider.setVisibility (View.VISIBLE);
        else
            timeSlider.setVisibility (View.INVISIBLE);

        // The side view slides to zero offset for point editing and otherwise parks WIDTH -
        // GRAPH_POS_X away: to the right in portrait and upward in landscape, because the rotation
        // maps portrait x to screen height minus y. The 200 ms animators start on every call, even
        // when the state is unchanged.
        if (currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT)
        {
            final PropertyValuesHolder rtl = PropertyValuesHolder.ofFloat (TRANSLATION_X, 0);
            final PropertyValuesHolder ttb = PropertyValuesHolder.ofFloat (TRANSLATION_Y, 0);
            final ObjectAnimator xy = ObjectAnimator.ofPropertyValuesHolder (sideView, rtl, ttb);
            xy.setDuration (200);
            xy.start ();
        }
        else
        {
            final PropertyValuesHolder rtl = PropertyValuesHolder.ofFloat (TRANSLATION_X, isLandscape () ? 0 : WIDTH () - GRAPH_POS_X ());
            final PropertyValuesHolder ttb = PropertyValuesHolder.ofFloat (TRANSLATION_Y, isLandscape () ? -(WIDTH () - GRAPH_POS_X ()) : 0);
            final ObjectAnimator xy = ObjectAnimator.ofPropertyValuesHolder (sideView, rtl, ttb);
            xy.setDuration (200);
            xy.start ();
        }
        // The time slider uses the same slide-in target and parking offsets as the side view, but
        // keyed on EDITING_TIME.
        if (currentState == STATE.EDITING_TIME)
        {
            final PropertyValuesHolder rtl = PropertyValuesHolder.ofFloat (TRANSLATION_X, 0);
            final PropertyValuesHolder ttb = PropertyValuesHolder.ofFloat (TRANSLATION_Y, 0);
            final ObjectAnimator xy = ObjectAnimator.ofPropertyValuesHolder (timeSlider, rtl, ttb);
            xy.setDuration (200);
            xy.start ();
        }
        else
        {
            final PropertyValuesHolder rtl = PropertyValuesHolder.ofFloat (TRANSLATION_X, isLandscape () ? 0 : WIDTH () - GRAPH_POS_X ());
            final PropertyValuesHolder ttb = PropertyValuesHolder.ofFloat (TRANSLATION_Y, isLandscape () ? -(WIDTH () - GRAPH_POS_X ()) : 0);
            final ObjectAnimator xy = ObjectAnimator.ofPropertyValuesHolder (timeSlider, rtl, ttb);
            xy.setDuration (200);
            xy.start ();
        }
    }

    public void setSideViewPanelId (int panelId)
    {
        sideView.setPanelId (panelId);
    }

    /**
     * Cosine easing applied separately to each half, so 0, 1 and 2 map to themselves and the
     * motion starts and stops slowly. Example: 0.25 gives 0.5 - cos(π/4)/2 ≈ 0.146, and 1.5 gives
     * 1.5.
     */
    double stateValue ()
    {
        return _stateValue >= 1 ? 1.5 - Math.cos (Math.PI * (_stateValue - 1)) / 2 : 0.5 - Math.cos (Math.PI * _stateValue) / 2;
    }

    // lifecycle

    @Override
    protected void onFinishInflate ()
    {
        super.onFinishInflate ();

        // Every child listed here must exist in the inflated layout; the setters, setCurrentState
        // and the actions use these fields without null checks.
        timeSlider = findViewById (R.id.timeSlider);
        sideView = findViewById (R.id.sideView);
        nextButton = findViewById (R.id.nextButton);
        prevButton = findViewById (R.id.prevButton);
        deleteButton = findViewById (R.id.deleteButton);
        newButton = findViewById (R.id.newButton);
        exitButton = findViewById (R.id.exitButton);
        timeDoneButton = findViewById (R.id.timeDoneButton);
        timeCancelButton = findViewById (R.id.timeCancelButton);
        schedulePercentButton = findViewById (R.id.schedulePercentButton);
        shareButton = findViewById (R.id.shareButton);
        playButton = findViewById (R.id.playButton);
        stopButton = findViewById (R.id.stopButton);
        pauseButton = findViewById (R.id.pauseButton);
        heartButton = findViewById (R.id.favoriteButton);
        playLine = findViewById (R.id.playLine);
        timeLabel = findViewById (R.id.timeLabel);
        messageLabel = findViewById (R.id.messageLabel);
        toolbar = findViewById (R.id.toolbar);

        nextButton.setOnClickListener (view -> nextPressed ());
        prevButton.setOnClickListener (view -> prevPressed ());
        deleteButton.setOnClickListener (view -> deletePressed ());
        exitButton.setOnClickListener (view -> exitPressed ());
        timeDoneButton.setOnClickListener (view -> backPressed ());
        timeCancelButton.setOnClickListener (view -> cancelTimePressed ());
        schedulePercentButton.setOnClickListener (view -> schedulePercentPressed ());
        shareButton.setOnClickListener (view -> sharePressed ());
        playButton.setOnClickListener (view -> playPressed ());
        stopButton.setOnClickListener (view -> stopPressed ());
        pauseButton.setOnClickListener (view -> pausePressed ());
        heartButton.setOnClickListener (view -> favoritePressed ());

        // The new button is made non-clickable so it does not consume touches; they reach
        // onTouchEvent here, which tests the button's bounds itself to enter ADDING.
        newButton.setEnabled (false);
        newButton.setFocusable (false);
        newButton.setClickable (false);

        // Applies the visibility table and slide positions for the initial or restored state.
        setCurrentState (currentState);
    }
    
    @Override
    public Parcelable onSaveInstanceState ()
    {
        // Playback is stored as a wall-clock end time plus remaining ms, so after a restore onDraw
        // can either restart for playEndTime minus now or re-pose the paused line.
        final Parcelable superState = super.onSaveInstanceState ();
        final SavedState savedState = new SavedState (superState);
        savedState.state = currentState;
        savedState.stateValue = _stateValue;
        savedState.panelId = sideView.panelId;
        savedState.playEndTime = playEndTime;
        savedState.playLeft = playLeft;
        return savedState;
    }
    
    @Override
    public void onRestoreInstanceState (Parcelable state)
    {
        // Only fields are assigned here; no animators exist afterward, and that null state is what
        // makes the next onDraw resume PLAYING or re-pose PLAYING_PAUSE.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState (savedState.getSuperState ());

        currentState = savedState.state;
        _stateValue = savedState.stateValue;
        sideView.panelId = savedState.panelId;
        playEndTime = savedState.playEndTime;
        playLeft = savedState.playLeft;
    }
    
    private static class SavedState extends BaseSavedState
    {
        STATE state;
        float stateValue;
        int panelId;
        long playEndTime;
        long playLeft;
        
        SavedState (Parcelable superState)
        {
            super (superState);
        }
        
        /**
         * Reads must follow the exact order writeToParcel uses: state name, stateValue, panelId,
         * playEndTime, playLeft.
         */
        private SavedState (Parcel in)
        {
            super (in);
            // The state is stored by enum name, so renaming a constant makes valueOf throw when an
            // older parcel is read.
            state = STATE.valueOf (in.readString ());
            stateValue = in.readFloat ();
            panelId = in.readInt ();
            playEndTime = in.readLong ();
            playLeft = in.readLong ();
        }
        
        @Override
        public void writeToParcel (Parcel out, int flags)
        {
            super.writeToParcel (out, flags);
            out.writeString (state.name ());
            out.writeFloat (stateValue);
            out.writeInt (panelId);
            out.writeLong (playEndTime);
            out.writeLong (playLeft);
        }
        
        /**
         * Parcelable requires this creator so the framework can rebuild the saved state from a
         * parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState> ()
        {
            @Override
            public SavedState createFromParcel (Parcel in)
            {
                return new SavedState (in);
            }
            
            @Override
            public SavedState[] newArray (int size)
            {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged (w, h, oldw, oldh);
        // Re-run on resize because the parked offsets of the side view and time slider depend on
        // WIDTH and on orientation.
        setCurrentState (currentState);
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw (canvas);
        // Cleared first; any later step that is still animating sets it again.
        drawAgain = false;

        if (isLandscape ())
        {
            // In landscape the canvas is rotated by -90 and shifted by the view height, so a
            // portrait point (x, y) lands on screen at (y, height - x); untranslate and translate
            // apply the same mapping to touches and child frames.
            canvas.rotate (-90);
            canvas.translate (-getHeight (), 0);
        }

        BAR_FRAME.set (BAR_POS_X, BAR_POS_Y, BAR_POS_X + BAR_WIDTH, BAR_POS_Y + BAR_HEIGHT ());
        final RectF barFrame = BAR_FRAME;
        GRAPH_FRAME.set (GRAPH_POS_X (), GRAPH_POS_Y (), GRAPH_POS_X () + GRAPH_WIDTH (), GRAPH_POS_Y () + GRAPH_HEIGHT ());
        final RectF graphFrame = GRAPH_FRAME;
        SIDE_FRAME.set (currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT ? GRAPH_POS_X () : WIDTH (), GRAPH_POS_Y (), (currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT ? GRAPH_POS_X () : WIDTH ()) + GRAPH_WIDTH () + 15 * px, GRAPH_POS_Y () + GRAPH_HEIGHT ());
        // ADDING dims the view: the 0.25 factor scales the saturation of the grid and labels and
        // the alpha of the graph line and fill.
        final float dim = currentState == STATE.ADDING ? 0.25f : 1;

        // The frames are set before this return, so touch handling has valid frames even before a
        // schedule is loaded.
        if (schedule == null) return;

        // compute cached values
        for (Point point : schedule.points)
        {
            point.xPos = intensityToGraphPosition (point.getLightPrimitive ().averageValue (power));
            point.yPos = timeToGraphPosition (point.time);
        }

        // resume playback animation after a restore
        if (animation1 == null || animation2 == null)
        {
            if (currentState == STATE.PLAYING && playEndTime > new Date ().getTime ())
                play (playEndTime - new Date ().getTime (), false);
            else if (currentState == STATE.PLAYING_PAUSE)
                pausePressed (false, false);
        }
        
        // compute scheduled intensities
        final Pair<LightPrimitive, Boolean> beginIntensities = schedule.getIntensitiesAtTime (0);

        // SCX slides the graph right as the editor opens; at stp 1 it shifts by WIDTH + 50 dp -
        // left, which puts the graph's left edge 50 dp past the right edge. Example: WIDTH 360 and
        // left 75 give 335 px.
        float stp = (float)Math.min (1, stateValue ());
        final float SCX = stp * (WIDTH () + 50 * px - graphFrame.left);

        // grid lines

        if (stateValue () <= 1)
        {
            // The outer rectangle plus 11 inner lines split the day into 12 bands of two hours
            // each (1440 / 12 = 120 minutes).
            path.reset ();
            rect.set (graphFrame);
            rect.offset (SCX, 0);
            path.addRect (rect, Path.Direction.CW);
            for (int i = 1; i < 12; i++)
            {
                path.moveTo (graphFrame.left + SCX, graphFrame.top + graphFrame.height () * i / 12);
                path.lineTo (graphFrame.right + SCX, graphFrame.top + i * graphFrame.height () / 12);
            }

            // Saturation is scaled by dim before the color is rebuilt; the label color below
            // follows the same pattern.
            Color.colorToHSV (getResources ().getColor (R.color.foreground10, null), colorParts);
            colorParts[1] = colorParts[1] * dim;
            strokePaint.setColor (UIColor.withAlpha (Color.HSVToColor (colorParts), 0.1f));
            strokePaint.setStrokeWidth (px * 0.5f);
            canvas.drawPath (path, strokePaint);


            // current time

            if (time != null)
            {
                path.reset ();
                path.moveTo (graphFrame.left + SCX, timeToPosition (time.minuteOfDay ()));
                path.lineTo (graphFrame.right + SCX, timeToPosition (time.minuteOfDay ()));
                strokePaint.setColor (UIColor.create (0xFF7A46));
                canvas.drawPath (path, strokePaint);
            }
        }

        // grid labels
        labelFont.setTextAlign (isLandscape () ? Paint.Align.RIGHT : Paint.Align.CENTER);
        Color.colorToHSV (getResources ().getColor (R.color.foreground60, null), colorParts);
        colorParts[1] = colorParts[1] * dim;
        labelFont.setColor (UIColor.withAlpha (Color.HSVToColor (colorParts), 0.6f));
        // Six labels at intensities 0, 200 … 1000, where 1000 is the graph's right edge. In
        // portrait the first label is left-aligned and the last right-aligned so both stay inside
        // the graph; in landscape each label is rotated 90 degrees about its anchor so it reads
        // upright after the canvas rotation.
        for (int i = 0; i < 6; i++)
        {
            final int gridIntensity = i * 200;
            final float x = intensityToGraphPosition (gridIntensity) + SCX;
            final float y = GRAPH_POS_Y () - px * 2;
            if (!isLandscape ())
            {
                if (i == 0)
                    labelFont.setTextAlign (Paint.Align.LEFT);
                else if (i == 5)
                    labelFont.setTextAlign (Paint.Align.RIGHT);
                else
                    labelFont.setTextAlign (Paint.Align.CENTER);
            }
            final String label = NumberUtilities.asPercent ((short)gridIntensity);
            canvas.save ();
            canvas.rotate (isLandscape () ? 90 : 0, x, y);
            canvas.drawText (label, x, y, labelFont);
            canvas.restore ();
        }

        // background
        double BACKGROUND_BOUNCE = 0;
        // Above stateValue 1 the white backing shifts left by up to the bar's left plus 20% of its
        // width (18 + 9.6 = 27.6 px at 1 px per dp), the same distance drawPoint slides the
        // selected segment.
        if (stateValue () > 1)
        {
            BACKGROUND_BOUNCE = -(barFrame.left + barFrame.width () * 0.2) * Math.max (0, Math.min (1, stateValue () - 1));
        }
        rect.set (barFrame.left - 3 * px + (float)BACKGROUND_BOUNCE, barFrame.top - 3 * px, barFrame.right + 3 * px + (float)BACKGROUND_BOUNCE, barFrame.bottom + 3 * px);
        fillPaint.setColor (UIColor.withAlpha (Color.WHITE, 0.5f));
        canvas.drawRoundRect (rect, 6 *px, 6 * px, fillPaint);

        // bar

        final int[] shaderColors = new int[schedule.points.size () + 2];
        // Gradient stops: the first and last slots hold the color at minute 0 so the bar wraps
        // cleanly at midnight, and each point adds a stop at time / 1440. Example: points at 360
        // and 1080 give stops 0, 0.25, 0.75 and 1. Points must be in ascending time order for the
        // stops to increase; schedule.sort () keeps them so after time edits. Each point's color
        // is also cached here for drawGraphPoint.
        final float[] shaderPositions = new float[schedule.points.size () + 2];
        shaderColors[0] = Conicolor.getColor (schedule.getIntensitiesAtTime (0).getValue0 (), power);
        shaderPositions[0] = 0;
        for (int i = 0; i < schedule.points.size (); i++)
        {
            final Point point = schedule.points.get (i);
            shaderColors[i + 1] = Conicolor.getColor (point.getLightPrimitive (), power);
            point.color = shaderColors[i + 1];
            shaderPositions[i + 1] = (float) point.time / (float) 1440;
        }
        shaderColors[shaderColors.length - 1] = Conicolor.getColor (schedule.getIntensitiesAtTime (0).getValue0 (), power);
        shaderPositions[shaderPositions.length - 1] = 1;
        final LinearGradient shader = new LinearGradient (0, barFrame.top, 0, barFrame.bottom, shaderColors, shaderPositions, Shader.TileMode.CLAMP);
        shaderPaint.setShader (shader);
        canvas.save ();
        // path is reset here, drawPoint appends each segment's outline, and the canvas is clipped
        // to the union, so a single gradient rect paints every segment at once.
        path.reset ();
        for (Point point : schedule.points)
            drawPoint (canvas, point, barFrame);
        canvas.clipPath (path);
        rect.set (0, barFrame.top, WIDTH (), barFrame.bottom);
        shaderPaint.setStyle (Paint.Style.FILL);
        shaderPaint.setAlpha (255);
        canvas.drawRect (rect, shaderPaint);
        canvas.restore ();

        Point scrubPoint = null;
        Point selectedPoint = schedule.getSelected ();
        Point scrubbedPoint = schedule.getClosestPoint (schedule.currentTime);
        // Scrubbing highlights the point nearest to the scrubbed minute and pulses the vibrator
        // only when that point changes.
        if (currentState == STATE.SCRUBBING && scrubbedPoint != null)
        {
            scrubPoint = scrubbedPoint;
            if (!scrubPoint.equals (previousScrubPoint))
            {
                previousScrubPoint = scrubPoint;
                generateHapticIfAvailable ();
            }
        }

        // graph
        if (_stateValue < 1)
        {
            // The schedule-wide intensity applies only when it is set and insolation is off;
            // otherwise the graph uses full scale, 1000.
            final short graphIntensity = schedule.intensity != null && (insolation == null || !insolation.enabled) ? schedule.intensity : 1000;
            double graphPercent = graphIntensity / 1000.0f;
            // Acclimation and lunar reductions also apply only without insolation. Example: a
            // schedule intensity of 800 and an acclimation currentIntensity of 500 give
            // graphPercent 0.8 × 0.5 = 0.4, so a point averaging 600 is drawn at 240.
            if (acclimation != null && time != null && acclimation.enabled && !acclimation.isComplete (time.date ()) && (insolation == null || !insolation.enabled))
                graphPercent *= acclimation.currentIntensity (time.date ()) / 1000D;
            double lunarPercent = 1;
            if (lunar != null && time != null && lunar.enabled && (insolation == null || !insolation.enabled))
                lunarPercent = lunar.percentReduction (time.date ());
            // When any reduction is active, the reduced line is drawn solid and the scheduled line
            // dashed; otherwise only the scheduled line is drawn.
            final boolean didSetDemoPercent = graphPercent < 1 || lunarPercent < 1;

            // define the graph lines
            pointsLine.reset ();
            reduceLine.reset ();
            // Both lines start at minute 0 and end at minute 1440 at the intensity for midnight,
            // so they span the whole day. The ends use lunarPercent when getIntensitiesAtTime
            // returns true as its second value, and each point uses it when has((byte) 2) holds,
            // the same flag the new-point code in onTouchEvent sets.
            pointsLine.moveTo (intensityToGraphPosition (beginIntensities.getValue0 ().averageValue (power)) + SCX, timeToGraphPosition (0));
            if (didSetDemoPercent)
                reduceLine.moveTo (intensityToGraphPosition ((int)Math.round (beginIntensities.getValue0 ().averageValue (power) * (beginIntensities.getValue1 () ? lunarPercent : graphPercent))) + SCX, timeToGraphPosition (0));

            for (Point point : schedule.points)
            {
                final short intensity = point.getLightPrimitive().averageValue(power);
                final float x = point.xPos + SCX;
                final float y = point.yPos;
                pointsLine.lineTo(x, y);

                if (didSetDemoPercent)
                {
                    final float xr = intensityToGraphPosition((int) Math.round(intensity * (point.has((byte) 2) ? lunarPercent : graphPercent))) + SCX;
                    reduceLine.lineTo(xr, y);
                }
            }
            pointsLine.lineTo (intensityToGraphPosition (beginIntensities.getValue0 ().averageValue (power)) + SCX, timeToGraphPosition (1440));
            if (didSetDemoPercent)
                reduceLine.lineTo (intensityToGraphPosition ((int)Math.round (beginIntensities.getValue0 ().averageValue (power) * (beginIntensities.getValue1 () ? lunarPercent : graphPercent))) + SCX, timeToGraphPosition (1440));

            // graph stroke
            strokePaint.setColor (UIColor.withAlpha (Color.WHITE, 0.3f));
            // A wide translucent white stroke drawn under the colored line acts as a halo.
            strokePaint.setStrokeWidth (px * 3);
            if (didSetDemoPercent)
                canvas.drawPath (reduceLine, strokePaint);
            else
                canvas.drawPath (pointsLine, strokePaint);
            strokePaint.setStrokeWidth (px);

            // graph line
            shaderPaint.setStyle (Paint.Style.STROKE);
            shaderPaint.setAlpha ((int)(dim * 255));
            if (didSetDemoPercent)
            {
                shaderPaint.setStrokeWidth (px);
                shaderPaint.setPathEffect (dashPath);
                shaderPaint.setStrokeCap (Paint.Cap.BUTT);
                canvas.drawPath (pointsLine, shaderPaint);
                shaderPaint.setStrokeWidth (px * 2);
                shaderPaint.setPathEffect (new PathEffect ());
                shaderPaint.setStrokeCap (Paint.Cap.ROUND);
                canvas.drawPath (reduceLine, shaderPaint);
            }
            else
            {
                shaderPaint.setStrokeWidth (px * 2);
                shaderPaint.setPathEffect (null);
                shaderPaint.setStrokeCap (Paint.Cap.BUTT);
                canvas.drawPath (pointsLine, shaderPaint);
            }

            // graph fill

            final Path fillPath = didSetDemoPercent ? reduceLine : pointsLine;
            // The fill closes whichever line was drawn onto the graph's zero edge. These lineTo
            // and close calls modify pointsLine or reduceLine, so they have to come after the
            // strokes above.
            fillPath.lineTo (intensityToGraphPosition (0) + SCX, timeToGraphPosition (1440));
            fillPath.lineTo (intensityToGraphPosition (0) + SCX, timeToGraphPosition (0));
            fillPath.close ();
            canvas.save ();
            canvas.clipPath (fillPath);
            rect.set (0, barFrame.top, WIDTH (), barFrame.bottom);
            shaderPaint.setStyle (Paint.Style.FILL);
            shaderPaint.setAlpha ((int)(dim * 0.2 * 255));
            canvas.drawRect (rect, shaderPaint);
            canvas.restore ();

            // update time label

            if (currentState == STATE.DRAGGING_POINT && selectedPoint != null)
                timeLabel.setText (TimeUtilities.convertMinuteToTime (selectedPoint.time, false, DateFormat.is24HourFormat (getContext ())));

            // compute point sizes

            schedule.points.each (point -> point.radius = POINT_MAX_RADIUS);
            // Radii start at POINT_MAX_RADIUS, then every ordered pair limits both radii to half
            // the center distance minus 4 pixels, but never below POINT_MIN_RADIUS. Example at 1
            // px per dp: points 20 px apart get (20 - 4) / 2 = 8; points 6 px apart give 1, which
            // is raised to the 3 px floor.
            for (Point point : schedule.points)
                for (Point otherPoint : schedule.points)
                    if (otherPoint != point)
                    {
                        // neither point may grow past half the gap between them
                        final float maxRadius = (float) Math.min ((Math.sqrt (Math.pow (point.xPos - otherPoint.xPos, 2) + Math.pow (point.yPos - otherPoint.yPos, 2)) - 4) / 2, POINT_MAX_RADIUS);
                        point.radius = Math.max (Math.min (maxRadius, point.radius instanceof Float ? (Float) point.radius : POINT_MAX_RADIUS), POINT_MIN_RADIUS);
                        otherPoint.radius = Math.max (Math.min (maxRadius, otherPoint.radius instanceof Float ? (Float) otherPoint.radius : POINT_MAX_RADIUS), POINT_MIN_RADIUS);
                    }

            // graph points

            for (Point point : schedule.points)
                if (!point.equals (scrubPoint) && !point.equals (selectedPoint)) drawGraphPoint (canvas, point, barFrame, graphFrame, false, dim);
            // The scrub point is drawn after the ordinary points, and the selected point after
            // both, so highlighted points sit on top.
            if (scrubPoint != null) drawGraphPoint (canvas, scrubPoint, barFrame, graphFrame, true, dim);
        }
        // The selected point is drawn even when _stateValue is 1 or more, because drawGraphPoint
        // animates it into the bar and then into the time editor's frame.
        if (selectedPoint != null)
            drawGraphPoint (canvas, selectedPoint, barFrame, graphFrame, selectedPoint.equals (scrubPoint), dim);

        // Preview of the point that would be added: built from the intensities at addTime and
        // drawn fully expanded at percent 1 without dimming, but not inserted into the schedule.
        if (currentState == STATE.ADDING && addTime != null)
        {
            final LightPrimitive sub = schedule.getIntensitiesAtTime (addTime).getValue0 ();
            final Point point = new Point (addTime, sub);
            point.xPos = intensityToGraphPosition (point.getLightPrimitive ().averageValue (power));
            point.yPos = timeToGraphPosition (point.time);
            point.color = Conicolor.getColor (sub, power);
            point.percent = 1;
            drawGraphPoint (canvas, point, barFrame, graphFrame, true, 1);
        }

        // IDLE and ADDING ease toward 0 and clear the selection on arrival; the point states ease
        // toward 1 from either side; EDITING_TIME eases toward 2. SCRUBBING and the playing states
        // leave _stateValue where it is.
        if (currentState == STATE.IDLE || currentState == STATE.ADDING)
        {
            if (_stateValue != 0)
            {
                _stateValue = Math.max (_stateValue - ANIMATION_STEP, 0);
                if (_stateValue == 0)
                    schedule.setSelected (null);
                drawAgain = true;
            }
        }
        else if (currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT)
        {
            if (_stateValue != 1)
            {
                if (_stateValue < 1)
                    _stateValue = Math.min (_stateValue + ANIMATION_STEP, 1);
                else if (_stateValue > 1)
                    _stateValue = Math.max (_stateValue - ANIMATION_STEP, 1);
                drawAgain = true;
            }
        }
        else if (currentState == STATE.EDITING_TIME)
        {
            if (_stateValue != 2)
            {
                _stateValue = Math.min (_stateValue + ANIMATION_STEP, 2);
                drawAgain = true;
            }
        }

        // Undoes the landscape rotation applied at the top of onDraw.
        if (isLandscape ())
        {
            canvas.translate (getHeight (), 0);
            canvas.rotate (90);
        }

        // While anything is still animating, another frame is requested.
        if (drawAgain)
        {
            redraw ();
        }
    }

    // drawing helpers

    private void drawGraphPoint (Canvas canvas, Point point, RectF barFrame, RectF graphFrame, boolean isScrub, float dim)
    {
        // Positions come from the cache filled in onDraw; the radius comes from the spacing pass,
        // falling back to the maximum when unset.
        final float x = point.xPos;
        final float y = point.yPos;
        float radius = point.radius instanceof Float ? (float)point.radius : POINT_MAX_RADIUS;
        // percent animates the highlight: it rises toward 1 while the point is the scrub target
        // and falls toward 0 otherwise, by 0.14 per frame.
        if (isScrub && point.percent < 1)
        {
            point.percent += ANIMATION_STEP * 2;
            point.percent = Math.min (point.percent, 1);
            drawAgain = true;
        }
        else if (!isScrub && point.percent > 0)
        {
            point.percent -= ANIMATION_STEP * 2;
            point.percent = Math.max (point.percent, 0);
            drawAgain = true;
        }

        // stp covers the first half of the state easing (graph to point editor) and stp2 the
        // second (point editor to time editor); stateValue2 peaks at 1 in the point editor and is
        // 0 at 0 and at 2.
        final float stp = (float)Math.max (0, Math.min (stateValue (), 1));
        final float stp2 = (float)Math.max (1, Math.min (stateValue (), 2)) - 1;
        final double clampedState = Math.max (0, Math.min (stateValue (), 1));
        final double stateValue2 = 1 - Math.abs (-stateValue () + 1);

        // graph point frame, grown while scrubbing

        float left = x - radius;
        // A highlighted point's frame blends from its circle to a 76 × 36 dp pill, with the sides
        // swapped in landscape so the pill still lies along the screen after rotation.
        float top = y - radius;
        float width = radius * 2;
        float height;
        if (point.percent > 0)
        {
            if (isLandscape ())
            {
                left = left * (1 - point.percent) + (x - 18 * px) * point.percent;
                top = top * (1 - point.percent) + (y - 38 * px) * point.percent;
                height = width * (1 - point.percent) + 76 * px * point.percent;
                width = (1 - point.percent) * width + 36 * px * point.percent;
            }
            else
            {
                left = left * (1 - point.percent) + (x - 38 * px) * point.percent;
                top = top * (1 - point.percent) + (y - 18 * px) * point.percent;
                height = width * (1 - point.percent) + 36 * px * point.percent;
                width = (1 - point.percent) * width + 76 * px * point.percent;
            }
        }
        else
            height = width;

        // frame of the selected point on the bar

        float selectedX = barFrame.left - 12 * px;
        // Target frame once a point is selected: a band 12 dp wider than the bar on each side and
        // 44 dp tall, centered on the point's time, or a taller, bar-wide band in landscape.
        float selectedY = y - 22 * px;
        float selectedWidth = barFrame.width () + 24 * px;
        float selectedHeight = 44 * px;
        if (isLandscape ())
        {
            selectedX = barFrame.left - px;
            selectedY = y - 40 * px;
            selectedWidth = barFrame.width () + 2 * px;
            selectedHeight = 80 * px;
        }

        // frame of the point while editing its time

        final float centerX = barFrame.width () * 0.8f - 8 * px;
        // Final target in the time editor: a 16 dp square near the bar.
        final float centerY = y - 8 * px;
        final float centerWidth = 16 * px;
        final float centerHeight = 16 * px;

        // Three cases: an unselected point follows the graph slide SCX; a selected point blends
        // from its graph circle to the bar band while stp is below 1; after that it blends from
        // the band to the small square by stp2, with its corner radius going from 12 to 8 dp.
        if (!point.selected)
        {
            pointRect.set ((float)Math.min (1, stateValue ()) * (WIDTH () + 50 * px - graphFrame.left) + left, top, left + (float)Math.min (1, stateValue ()) * (WIDTH () + 50 * px - graphFrame.left) + width, height + top);
        }
        else if (stp < 1)
        {
            radius = radius * (1 - stp) + 12 * px * stp;
            final float rectLeft = left * (1 - stp) + selectedX * stp;
            final float rectTop = selectedY * stp + top * (1 - stp);
            pointRect.set (rectLeft, rectTop, rectLeft + selectedWidth * stp + width * (1 - stp), selectedHeight * stp + rectTop + height * (1 - stp));
        }
        else
        {
            radius = 12 * px * (1 - stp2) + 8 * px * stp2;
            final float rectLeft = selectedX * (1 - stp2) + centerX * stp2;
            final float rectTop = selectedY * (1 - stp2) + centerY * stp2;
            pointRect.set (rectLeft, rectTop, rectLeft + selectedWidth * (1 - stp2) + centerWidth * stp2, selectedHeight * (1 - stp2) + rectTop + centerHeight * stp2);
        }

        // The scrub target gets a white connector from the bar to the point, outlined in the
        // point's color once a color is cached.
        if (isScrub)
        {
            rect.set (barFrame.bottom - 8 * px, y - 8 * px, barFrame.bottom + 8 * px, y + 8 * px);
            path.reset ();
            path.addRoundRect (rect, 8 * px, 8 * px, Path.Direction.CW);
            path.moveTo (barFrame.right + 8 * px, y);
            path.lineTo (x, y);
            fillPaint.setColor (Color.WHITE);
            canvas.drawPath (path, fillPaint);

            if (point.color instanceof Integer)
            {
                strokePaint.setColor (UIColor.create ((int)point.color));
                strokePaint.setStrokeWidth (px);
                canvas.drawPath (path, strokePaint);
            }
        }

        // Soft glow around a highlighted point, growing 4 dp outward at full percent, in the
        // point's color at up to 20% alpha.
        if (point.percent > 0 && point.color instanceof Integer)
        {
            final float rint = Math.min (pointRect.width (), pointRect.height ()) / 2;
            radius = 3 * px + rint;
            rect.set (pointRect);
            rect.inset (-(point.percent * (4 * px)), -(point.percent * (4 * px)));
            path.reset ();
            path.addRoundRect (rect, point.percent * (4 * px) + radius, point.percent * (4 * px) + radius, Path.Direction.CW);
            fillPaint.setColor (Color.argb ((int) (point.percent * 0.2 * 255), Color.red ((int)point.color), Color.green ((int)point.color), Color.blue ((int)point.color)));
            canvas.drawPath (path, fillPaint);
        }

        pointPath.reset ();
        pointPath.addRoundRect (pointRect, radius, radius, Path.Direction.CW);

        // White halo padding: 1 dp for unselected points; for the selected point it shrinks to 0
        // as the editor opens, unless the highlight percent keeps it larger.
        final float whitePadding = (float)Math.max (point.percent, point.selected ? 1 - Math.min (stateValue (), 1) : 1) * px;
        whitePath.reset ();
        rect.set (pointRect);
        rect.inset (-whitePadding, -whitePadding);
        whitePath.addRoundRect (rect, whitePadding + radius, whitePadding + radius, Path.Direction.CW);
        whitePathPaint.setStrokeWidth (px * 0.5f);
        // The halo is dark grey in night mode and white otherwise; it fades by up to 20% and gains
        // a shadow as stateValue2 rises toward the point editor.
        final int backColor = (getResources ().getConfiguration ().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? UIColor.create (0x333333) : Color.WHITE;
        whitePathPaint.setColor (UIColor.withSaturation (UIColor.withAlpha (backColor, 1 - 0.2f * (float)stateValue2), dim));
        strokePaint.setColor (Color.HSVToColor ((int) ((1 - Math.abs (1 - stateValue ())) * 0.4 * 255), new float[]{210, dim * 0.9f, 0.76f}));

        // shadow

        whitePathPaint.setShadowLayer (4 * px, 0, 0, UIColor.withSaturation (UIColor.withAlpha (Color.BLACK, (float)stateValue2 * 0.1f), dim));
        canvas.drawPath (whitePath, whitePathPaint);
        canvas.drawPath (whitePath, strokePaint);
        if (point.color instanceof Integer)
            fillPaint.setColor (UIColor.withAlpha ((int) point.color, (float) ((point.selected ? 1 - clampedState : 1) * dim)));
        canvas.drawPath (pointPath, fillPaint);
        // The drawn outline is copied into point.path; onTouchEvent hit-tests those cached bounds,
        // so taps match the last frame drawn.
        if (!(point.path instanceof Path))
            point.path = new Path ();
        ((Path) point.path).reset ();
        ((Path) point.path).set (pointPath);

        // sun/moon

        if (stateValue () < 1 && point.percent == 0)
        {
            // Handle marks appear only on the resting graph and unhighlighted points: sun style
            // for has((byte) 6), moon style for has((byte) 10), at 90% of the radius and fading as
            // a selected point's editor opens.
            if (point.has ((byte) 6))
            {
                final float radius1 = radius * 0.9f;
                final float x1 = pointRect.centerX ();
                final float y1 = pointRect.centerY ();
                final float a1 = (float)(point.selected ? 1 - clampedState : 1);
                drawHandle (canvas, radius1, x1, y1, true, a1, false, dim, isLandscape ());
            }
            else if (point.has ((byte) 10))
            {
                final float radius1 = radius * 0.9f;
                final float x1 = pointRect.centerX ();
                final float y1 = pointRect.centerY ();
                final float a1 = (float)(point.selected ? 1 - clampedState : 1);
                drawHandle (canvas, radius1, x1, y1, false, a1, false, dim, isLandscape ());
            }
        }

        // time label

        if (point.selected || point.percent > 0)
        {
            // The time text is shown for the selected or highlighted point, and only when it fits
            // the frame's width or height. Its grey level blends from 255 toward 32 as stp rises,
            // or stays 255 in night mode.
            final float c = ((getResources ().getConfiguration ().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 255 : 32) * stp + (1 - stp) * 255;
            final int alpha = (int)(Math.max (stateValue2, point.percent) * 255);
            final int color = Color.argb (alpha, (int)c, (int)c, (int)c);
            timeFont.setColor (color);
            final String time = TimeUtilities.convertMinuteToTime (point.time, false, DateFormat.is24HourFormat (getContext ()));
            final float timeWidth = timeFont.measureText (time);
            if (timeWidth < pointRect.width () || timeWidth < pointRect.height ())
            {
                canvas.save ();
                canvas.rotate (isLandscape () ? 90 : 0, pointRect.centerX (), pointRect.centerY ());
                canvas.drawText (time, pointRect.centerX (), pointRect.centerY () + 5 * px, timeFont);
                canvas.restore ();
            }
        }

        // edit border

        if (stp2 > 0 && point.color instanceof Integer)
        {
            // The colored border fades in with stp2, that is, while the view moves into the time
            // editor.
            strokePaint.setColor (Color.argb ((int)(stp2 * 255), Color.red ((int)point.color), Color.green ((int)point.color), Color.blue ((int)point.color)));
            strokePaint.setStrokeWidth (px);
            canvas.drawPath (pointPath, strokePaint);
        }
    }

    private void drawPoint (Canvas canvas, Point point, RectF barFrame)
    {
        if (schedule == null) return;

        rect1.set (0, 0, 0, 0);
        rect2.set (0, 0, 0, 0);

        final Point selectedPoint = schedule.getSelected ();
        // The point just before the selected one counts as selected too, but only for the slide
        // distance: while stateValue goes from 1 to 2, these two segments move left by the bar's
        // left plus 20% of its width, and the others by plus 70%, so the others move further away.
        final boolean selected = point.selected || (selectedPoint != null && point.equals (selectedPoint.prev));

        // rect

        final float SCX = -(barFrame.left + barFrame.width () * (selected ? 0.2f : 0.7f)) * (float)Math.max (0, Math.min (1, stateValue () - 1));
        // Segments start 2 minutes after their start time, except at minute 0, which leaves a thin
        // gap between neighbours; with a 670 px bar that is about 0.93 px.
        final float topY = timeToPosition (point.getStart () == 0 ? point.getStart () : point.getStart () + 2);
        final float bottomY = timeToPosition (point.getEnd ());

        // effect rect

        final List<M.VisualID> colors = point.getLightPrimitive ().effects ().filter (color -> point.getLightPrimitive().get (color) > 0);
        
        // time

        if (time != null && TimeUtilities.timeContains (time.minuteOfDay (), point.getStart (), point.getEnd ()) && time.minuteOfDay () != point.getEnd ())
        {
            // The current-time markers go on both sides of the segment that contains the minute,
            // but not at its exact end minute, so a boundary minute belongs to one segment only.
            final float timeTop = timeToPosition (time.minuteOfDay ());
            fillPaint.setColor (0xFF000000);
            canvas.drawBitmap (triangle, barFrame.left + SCX - 5 * px - triangle.getWidth () / 2f, timeTop - triangle.getHeight () / 2f, fillPaint);
            final Bitmap flip = ImageUtilities.rotateImage (triangle, 180, false);
            canvas.drawBitmap (flip, barFrame.right + SCX + 5 * px - triangle.getWidth () / 2f, timeTop - triangle.getHeight () / 2f, fillPaint);
        }
        
        // split
        
        if (point.isSplit ())
        {
            // A split segment wraps midnight, so it is drawn as two pieces: from minute 0 to its
            // end and from its start to minute 1440.
            final float splitTop = timeToPosition (0);
            final float splitBottom = timeToPosition (1440);
            
            if (colors.size () > 0)
            {
                final M.VisualID effect = colors.get (0);
                // When any effect channel is above zero, the main pieces start EFFECT_WIDTH + 1 dp
                // in, leaving room for a strip on the left that is rounded on its left corners
                // only.
                rect1.set (barFrame.left + SCX + EFFECT_WIDTH + px, splitTop, barFrame.left + SCX + barFrame.width (), bottomY);
                rect2.set (barFrame.left + SCX + EFFECT_WIDTH + px, topY, barFrame.left + SCX + barFrame.width (), splitBottom);
                float left = barFrame.left + SCX;
                effectPath.reset ();
                rect.set (left, splitTop, left + EFFECT_WIDTH, bottomY);
                effectPath.addRoundRect (rect, new float[]{BAR_RADIUS,BAR_RADIUS,0,0,0,0,BAR_RADIUS,BAR_RADIUS}, Path.Direction.CW);
                rect.set (left, topY, left + EFFECT_WIDTH, splitBottom);
                effectPath.addRoundRect (rect, new float[]{BAR_RADIUS,BAR_RADIUS,0,0,0,0,BAR_RADIUS,BAR_RADIUS}, Path.Direction.CW);
                fillPaint.setColor (UIColor.create (effect.getColor ()));
                canvas.drawPath (effectPath, fillPaint);

                // Several active effects fill the strip with the tiled overlay pattern instead of
                // a single effect color.
                if (colors.size() > 1)
                {
                    canvas.drawPath(effectPath, isLandscape () ? effectOverlayPaint90 : effectOverlayPaint);
                }
                else
                {
                    fillPaint.setColor (UIColor.create (effect.getColor ()));
                    canvas.drawPath (effectPath, fillPaint);
                }
            }
            else
            {
                rect1.set (barFrame.left + SCX, splitTop, barFrame.left + SCX + barFrame.width (), bottomY);
                rect2.set (barFrame.left + SCX, topY, barFrame.left + SCX + barFrame.width (), splitBottom);
            }
        }
        else if (colors.size () > 0)
        {
            final M.VisualID effect = colors.get (0);
            rect1.set (barFrame.left + SCX + EFFECT_WIDTH + px, topY, barFrame.left + SCX + barFrame.width (), bottomY);
            float left = barFrame.left + SCX;
            effectPath.reset ();
            rect.set (left, topY, left + EFFECT_WIDTH, bottomY);
            effectPath.addRoundRect (rect, new float[]{BAR_RADIUS,BAR_RADIUS,0,0,0,0,BAR_RADIUS,BAR_RADIUS}, Path.Direction.CW);

            if (colors.size() > 1)
            {
                canvas.drawPath(effectPath, isLandscape () ? effectOverlayPaint90 : effectOverlayPaint);
            }
            else
            {
                fillPaint.setColor (UIColor.create (effect.getColor ()));
                canvas.drawPath (effectPath, fillPaint);
            }
        }
        else
            rect1.set (barFrame.left + SCX, topY, barFrame.left + SCX + barFrame.width (), bottomY);
        // A piece narrowed by the strip is rounded on its right corners only, so it meets the
        // strip squarely; full-width pieces are rounded on all corners. The 1 px margin absorbs
        // float error.
        if (rect1.width () < barFrame.width () -1)
        {
            path.addRoundRect (rect1, new float[]{0, 0, BAR_RADIUS, BAR_RADIUS, BAR_RADIUS, BAR_RADIUS, 0, 0}, Path.Direction.CW);
        }
        else
            path.addRoundRect (rect1, BAR_RADIUS, BAR_RADIUS, Path.Direction.CW);
        
        // rect2 stays empty unless the segment is split.
        if (rect2.width () > 0)
        {
            if (rect2.width () < barFrame.width () -1)
            {
                path.addRoundRect (rect2, new float[]{0, 0, BAR_RADIUS, BAR_RADIUS, BAR_RADIUS, BAR_RADIUS, 0, 0}, Path.Direction.CW);
            }
            else
                path.addRoundRect (rect2, BAR_RADIUS, BAR_RADIUS, Path.Direction.CW);
        }
    }

    // interaction

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // Without a schedule or delegate the view returns false, so it does not take part in the
        // gesture.
        if (schedule == null || delegate == null) return false;

        // Touch coordinates are mapped into the portrait space used for drawing.
        final Pair<Float, Float> currentLocation = untranslate (event.getX (), event.getY ());
        if (event.getAction () == MotionEvent.ACTION_DOWN)
        {
            downLocation = currentLocation;
            downPoint = null;
            downTime = event.getEventTime ();
            addTime = null;
            downOffset = 0;
            // Picks the first point whose cached drawn bounds contain the touch; a point has no
            // path until it has been drawn once.
            for (Point point : schedule.points)
            {
                if (!(point.path instanceof Path)) continue;
                ((Path) point.path).computeBounds (rect, false);
                if (rect.contains (downLocation.getValue0 (), downLocation.getValue1 ()))
                {
                    downPoint = point;
                    break;
                }
            }

            // Branches are tested in order and the first match wins. The new button is tested with
            // raw coordinates because bounds () returns layout positions in screen space, while
            // the bar test uses portrait coordinates. Scrubbing starts only from IDLE once the
            // state easing has fully returned to 0.
            if (bounds (newButton).contains (event.getX (), event.getY ()) && newButton.getVisibility () == View.VISIBLE)
            {
                setCurrentState (STATE.ADDING);
                invalidate ();
            }
            else if (BAR_FRAME.contains (downLocation.getValue0 (), downLocation.getValue1 ()) && currentState == STATE.IDLE && stateValue () == 0)
            {
                schedule.currentTime = positionToTime (downLocation.getValue1 ());
                setCurrentState (STATE.SCRUBBING);
                invalidate ();
            }
            else if ((currentState == STATE.PLAYING || currentState == STATE.PLAYING_PAUSE) && untranslate (bounds (playLine)).contains (downLocation.getValue0 (), downLocation.getValue1 ()))
            {
                // playLine's bounds are in screen space, so they are untranslated before testing.
                // Touching the line sends a PauseUpdate at the touched minute, and a running
                // playback switches to PLAYING_DRAG.
                final short time = (short) positionToTime (downLocation.getValue1 ());
                delegate.play (time, M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.PauseUpdate);
                if (currentState == STATE.PLAYING)
                    setCurrentState (STATE.PLAYING_DRAG);
            }
            else if (currentState == STATE.EDITING_POINT && downPoint != null && downPoint.selected && downPoint.path instanceof Path)
            {
                ((Path) downPoint.path).computeBounds (rect, false);
                // Grabbing the selected point records downOffset and moves the point once with the
                // second argument true, then switches to DRAGGING_POINT with the time label's
                // alpha set to 0.
                if (rect.contains (downLocation.getValue0 (), downLocation.getValue1 ()))
                {
                    downOffset += rect.centerY () - downLocation.getValue1 ();
                    schedule.updateSelectedPoint (positionToTime (downLocation.getValue1 () + downOffset), true, schedule.INTERVAL_LG ());
                    timeLabel.setAlpha (0);
                    setCurrentState (STATE.DRAGGING_POINT);
                    invalidate ();
                }
            }
            // Claiming the down event keeps the MOVE and UP events of this gesture coming to this
            // view.
            return true;
        }
        else if (event.getAction () == MotionEvent.ACTION_MOVE)
        {
            if (currentState == STATE.SCRUBBING)
            {
                schedule.currentTime = positionToTime (currentLocation.getValue1 ());
                invalidate ();
            }
            else if (currentState == STATE.PLAYING_DRAG || currentState == STATE.PLAYING_PAUSE)
            {
                // Dragging the play line maps the finger's minute to remaining ms; minute 720
                // gives (1440 - 720) × 30000 / 1440 = 15000. The animators are cancelled and the
                // line is placed at the finger, clamped to the bar, as a band one bar-width tall
                // centered on it.
                final short time = (short) positionToTime (currentLocation.getValue1 ());
                playLeft = (1440 - time) * playDuration / 1440;
                delegate.play (time, M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.PauseUpdate);
                if (animation1 != null) animation1.cancel ();
                if (animation2 != null) animation2.cancel ();
                playLine.setTranslationX (0);
                playLine.setTranslationY (0);
                rect.set (BAR_FRAME.left, Math.max (Math.min (currentLocation.getValue1 (), BAR_FRAME.bottom), BAR_FRAME.top) - BAR_FRAME.width () / 2, GRAPH_FRAME.right, Math.max (Math.min (currentLocation.getValue1 (), BAR_FRAME.bottom), BAR_FRAME.top) - BAR_FRAME.width () / 2 + BAR_FRAME.width ());
                translate (rect);
                final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ((int) rect.width (), (int) rect.height ());
                p.setMargins ((int) rect.left, (int) rect.top, 0, 0);
                playLine.setLayoutParams (p);
                playLine.invalidate ();
            }
            else if (currentState == STATE.DRAGGING_POINT)
            {
                schedule.updateSelectedPoint (positionToTime (currentLocation.getValue1 () + downOffset), false, schedule.INTERVAL_LG ());
                invalidate ();
            }
            else if (currentState == STATE.ADDING)
            {
                // The candidate minute comes from getTimeWithoutPoint with INTERVAL_LG spacing and
                // is kept only while the finger is inside the bar.
                final int posTime = positionToTime (currentLocation.getValue1 ());
                final Integer time = schedule.getTimeWithoutPoint(posTime, schedule.INTERVAL_LG(), insolation == null || !insolation.enabled);
                if (time != null && BAR_FRAME.contains (currentLocation.getValue0 (), currentLocation.getValue1 ()))
                    addTime = time;
                else
                    addTime = null;
                invalidate ();
            }
            return true;
        }
        else if (event.getAction () == MotionEvent.ACTION_UP)
        {
            // A press shorter than 300 ms counts as a click.
            final boolean isClick = event.getEventTime () - downTime < 300;
            if (currentState == STATE.IDLE && downPoint != null && isClick)
            {
                schedule.setSelected (downPoint);
                pointSelectionChanged ();
                setCurrentState (STATE.EDITING_POINT);
            }
            else if ((currentState == STATE.EDITING_POINT || currentState == STATE.DRAGGING_POINT) && downPoint != null && downPoint.selected && isClick)
            {
                // Clicking the already selected point opens the time editor and saves its time so
                // cancelTimePressed can restore it.
                setCurrentState (STATE.EDITING_TIME);
                downPoint.prevTime = downPoint.time;
            }
            else if (currentState == STATE.EDITING_POINT && BAR_FRAME.contains (downLocation.getValue0 (), downLocation.getValue1 ()) && isClick)
            {
                // A click on the bar in the point editor selects the nearest point if it is under
                // 30 minutes away; otherwise it leaves the editor.
                final int time = positionToTime (downLocation.getValue1 ());
                final Point selectPoint = schedule.getClosestPoint (time);
                if (selectPoint != null && Math.abs (time - selectPoint.time) < 30)
                {
                    schedule.setSelected (selectPoint);
                    pointSelectionChanged ();
                }
                else
                    backPressed ();
            }
            else if (currentState == STATE.SCRUBBING)
            {
                // Releasing a scrub opens the nearest point in the editor, or returns to IDLE when
                // there is none.
                final Point currentPoint = schedule.getClosestPoint (schedule.currentTime);
                if (currentPoint != null)
                {
                    schedule.setSelected (currentPoint);
                    pointSelectionChanged ();
                    setCurrentState (STATE.EDITING_POINT);
                }
                else
                    setCurrentState (STATE.IDLE);
            }
            else if (currentState == STATE.DRAGGING_POINT)
            {
                delegate.scheduleChanged ();
                setCurrentState (STATE.EDITING_POINT);
                invalidate ();
            }
            else if (currentState == STATE.PLAYING_DRAG)
            {
                // Playback resumes from the release position: the remaining ms is the share of the
                // bar below the finger. Example: top 40, height 670 and finger at 375 give (670 -
                // 375 + 40) × 30000 / 670 = 15000.
                play ((long) ((BAR_FRAME.height () - Math.max (Math.min (currentLocation.getValue1 (), BAR_FRAME.bottom), BAR_FRAME.top) + BAR_FRAME.top) * (float) playDuration / (float) BAR_FRAME.height ()));
            }
            else if (currentState == STATE.ADDING)
            {
                // A final candidate is computed only inside the bar; a release outside it keeps
                // the last addTime from MOVE.
                final Pair<Float, Float> untrans = currentLocation;
                if (BAR_FRAME.contains (untrans.getValue0 (), untrans.getValue1 ()))
                {
                    final int posTime = positionToTime (untrans.getValue1 ());
                    addTime = schedule.getTimeWithoutPoint(posTime, schedule.INTERVAL_LG(), insolation == null || !insolation.enabled);
                }
                if (addTime != null)
                {
                    final Pair<LightPrimitive, Boolean> atTime = schedule.getIntensitiesAtTime (addTime);
                    // setIntensitiesAtTime is given maxPoints and may return null, in which case
                    // nothing is selected and the view stays in ADDING.
                    final Point newPoint = schedule.setIntensitiesAtTime (addTime, atTime.getValue0 (), maxPoints);
                    if (newPoint != null)
                    {
                        // A new point copies the intensities at its minute but has every effect
                        // channel set to 0.
                        for (M.VisualID color : newPoint.getLightPrimitive().visuals ())
                            if (color.isEffect ())
                                newPoint.getLightPrimitive().set (color, (short) 0);

                        Point sunrise = schedule.getSunrisePoint ();
                        Point sunset = schedule.getSunsetPoint ();
                        // Points added between the sunset and sunrise points get flag (byte) 2,
                        // which makes the graph apply lunarPercent to them.
                        if (sunrise != null && sunset != null && TimeUtilities.timeContains (newPoint.time, sunset.time, sunrise.time))
                        {
                            newPoint.set ((byte) 2);
                        }
                        newPoint.percent = 1;
                        schedule.setSelected (newPoint);
                        pointSelectionChanged ();
                        setCurrentState (STATE.EDITING_POINT);
                        delegate.scheduleChanged ();
                    }
                }
            }
            invalidate ();
        }

        // ACTION_UP and any other action fall through to the base class result.
        return super.onTouchEvent (event);
    }

    // side view delegate

    @Override
    public void pointChanging ()
    {
        if (delegate == null) return;
        delegate.pointChanging ();
        invalidate ();
    }

    @Override
    public void pointChanged ()
    {
        if (delegate == null) return;
        // The changed intensities may now match a saved swatch, so the heart button is refreshed
        // before the delegate hears of the change.
        updateFavoriteButton ();
        delegate.pointChanging ();
        delegate.scheduleChanged ();
        invalidate ();
    }

    @Override
    public void editIntensity (M.VisualID color)
    {
        if (delegate == null) return;
        delegate.editIntensity (color);
    }

    @Override
    public void editKelvin ()
    {
        if (delegate == null) return;
        delegate.editKelvin ();
    }

    // time slider delegate

    @Override
    public void timeChanging (int minute)
    {
        if (schedule == null) return;
        final Point selected = schedule.getSelected ();
        if (currentState == STATE.EDITING_TIME && selected != null)
        {
            // Each slider step writes the time and re-sorts at once, keeping point order and the
            // gradient stops valid while dragging; timeChanged does the same for the final value.
            // The limits set in setCurrentState keep the point between its neighbours.
            selected.time = minute;
            schedule.sort ();
            invalidate ();
        }
    }

    @Override
    public void timeChanged (int minute)
    {
        if (schedule == null) return;

        final Point selected = schedule.getSelected ();
        if (currentState == STATE.EDITING_TIME && selected != null)
        {
            selected.time = minute;
            schedule.sort ();
            invalidate ();
        }
    }

    // actions

    public void backPressed ()
    {
        if (delegate == null) return;
        // Leaving the time editor commits the change through scheduleChanged; from any other state
        // this returns to IDLE, after which onDraw eases back to 0 and clears the selection.
        if (currentState == STATE.EDITING_TIME)
        {
            delegate.scheduleChanged ();
            setCurrentState (STATE.EDITING_POINT);
        }
        else
            setCurrentState (STATE.IDLE);
        invalidate ();
    }

    public void cancelTimePressed ()
    {
        if (schedule == null) return;
        final Point selectedPoint = schedule.getSelected ();
        if (selectedPoint != null)
        {
            // prevTime was saved when EDITING_TIME was entered by clicking the selected point.
            selectedPoint.time = selectedPoint.prevTime;
            schedule.sort ();
        }
        setCurrentState (STATE.EDITING_POINT);
        invalidate ();
    }

    private void nextPressed ()
    {
        if (schedule == null) return;
        schedule.selectNext ();
        pointSelectionChanged ();
        invalidate ();
    }

    private void prevPressed ()
    {
        if (schedule == null) return;
        schedule.selectPrev ();
        pointSelectionChanged ();
        invalidate ();
    }

    private void exitPressed ()
    {
        setCurrentState (STATE.IDLE);
        addTime = null;
        invalidate ();
    }

    private void deletePressed ()
    {
        if (schedule == null || delegate == null) return;
        final Point point = schedule.getSelected ();
        if (point != null && point.canDelete ())
        {
            // When other points remain, the next point is selected before the deletion so the
            // editor stays open, and the new button is shown because the count has just dropped. A
            // point that is its own neighbour is deleted and the view returns to IDLE. Points
            // whose canDelete is false are left alone.
            if (!point.next.equals (point))
            {
                schedule.setSelected (point.next);
                schedule.delete (point);
                pointSelectionChanged ();
                newButton.setVisibility (View.VISIBLE);
            }
            else
            {
                schedule.delete (point);
                setCurrentState (STATE.IDLE);
            }
            invalidate ();
            delegate.scheduleChanged ();
        }
    }

    private void sharePressed ()
    {
        if (delegate != null)
            delegate.sharePressed ();
    }

    private void playPressed ()
    {
        // A paused run resumes with the saved remaining ms; otherwise a full 30-second run starts
        // from minute 0.
        if (currentState == STATE.PLAYING_PAUSE)
            play (playLeft);
        else
            play (playDuration);
    }

    private void play (long duration)
    {
        play (duration, true);
    }

    private void play (long duration, boolean sendDelegate)
    {
        // Runs shorter than 100 ms are raised to 100 ms so the animators always get a real
        // duration.
        duration = Math.max (duration, 100);
        if (sendDelegate)
        {
            // The start minute sent to the delegate is the elapsed share of 30 s times 1440.
            // Example: 15000 ms left gives (30000 - 15000) × 1440 / 30000 = 720.
            final short time = (short) ((playDuration - duration) * 1440 / playDuration);
            if (delegate != null)
                delegate.play (time, M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.StartResume);
        }
        if (animation1 != null) animation1.cancel ();
        if (animation2 != null) animation2.cancel ();
        playLine.setVisibility (View.VISIBLE);
        playLine.setTranslationX (0);
        playLine.setTranslationY (0);
        // The line is laid out as a band one bar-width tall, centered on the start minute and
        // spanning from the bar to the graph's right edge, then mapped to screen space.
        rect.set (BAR_FRAME.left, BAR_FRAME.top - BAR_FRAME.width () / 2 + (playDuration - duration) * BAR_FRAME.height () / playDuration, GRAPH_FRAME.right, 0 + BAR_FRAME.top - BAR_FRAME.width () / 2 + (playDuration - duration) * BAR_FRAME.height () / playDuration + BAR_FRAME.width ());
        translate (rect);
        final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ((int)rect.width (), (int)rect.height ());
        p.setMargins ((int)rect.left, (int)rect.top, 0, 0);
        playLine.setLayoutParams (p);
        playLine.invalidate ();

        setCurrentState (STATE.PLAYING);
        playEndTime = new Date ().getTime () + duration;

        final float x = rect.left;
        final float y = rect.top;

        // The target band sits at the bar's end; the animators move the line by the difference
        // from its start, linearly over the remaining ms, so its speed matches a full day in 30 s.
        rect.set (BAR_FRAME.left, BAR_FRAME.top - BAR_FRAME.width () / 2 + BAR_FRAME.height (), GRAPH_FRAME.right, BAR_FRAME.top - BAR_FRAME.width () / 2 + BAR_FRAME.height () + BAR_FRAME.width ());
        translate (rect);
        animation1 = ObjectAnimator.ofFloat (playLine, "translationX", rect.left - x);
        animation2 = ObjectAnimator.ofFloat (playLine, "translationY", rect.top - y);
        animation1.setDuration (duration);
        animation2.setDuration (duration);
        animation1.addListener (new Animator.AnimatorListener ()
        {
            @Override
            public void onAnimationStart (Animator animation)
            {
            }

            @Override
            public void onAnimationEnd (Animator animation)
            {
                // The run ends in IDLE only while the state is still PLAYING; any other state set
                // in the meantime is kept.
                if (currentState == STATE.PLAYING)
                    setCurrentState (STATE.IDLE);
            }

            @Override
            public void onAnimationCancel (Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat (Animator animation)
            {
            }
        });
        animation1.setInterpolator (new LinearInterpolator ());
        animation2.setInterpolator (new LinearInterpolator ());
        animation1.start ();
        animation2.start ();
    }

    public void stopPressed ()
    {
        if (delegate == null) return;
        // The delegate is told to stop first; the animators are cancelled but stay non-null, so
        // onDraw does not try to resume them.
        delegate.play ((short) 0, M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.Stop);
        setCurrentState (STATE.IDLE);
        if (animation1 != null) animation1.cancel ();
        if (animation2 != null) animation2.cancel ();
    }

    private void pausePressed ()
    {
        pausePressed (true, true);
    }

    private void pausePressed (boolean updateTime, boolean sendDelegate)
    {
        // Remaining ms is derived from the wall-clock end time and clamped to 0..30000.
        if (updateTime)
            playLeft = Math.max (Math.min (playEndTime - new Date ().getTime (), playDuration), 0);
        if (sendDelegate && delegate != null)
            delegate.play ((short) ((playDuration - playLeft) * 1440.0 / playDuration), M.SchedulePlaybackDuration.ThirtySeconds, M.SchedulePlaybackAction.PauseUpdate);
        if (animation1 != null) animation1.cancel ();
        if (animation2 != null) animation2.cancel ();
        // Empty placeholder animators keep onDraw's resume check from firing again after a pause
        // that came from a restore.
        animation1 = new ObjectAnimator ();
        animation2 = new ObjectAnimator ();
        playLine.setTranslationX (0);
        playLine.setTranslationY (0);

        // The line is parked at the paused minute with the same band layout that play uses.
        rect.set (BAR_FRAME.left, BAR_FRAME.top - BAR_FRAME.width () / 2 + (playDuration - playLeft) * BAR_FRAME.height () / playDuration, GRAPH_FRAME.right, 0 + BAR_FRAME.top - BAR_FRAME.width () / 2 + (playDuration - playLeft) * BAR_FRAME.height () / playDuration + BAR_FRAME.width ());
        translate (rect);
        final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ((int) rect.width (), (int) rect.height ());
        p.setMargins ((int) rect.left, (int) rect.top, 0, 0);
        playLine.setLayoutParams (p);
        playLine.invalidate ();

        setCurrentState (STATE.PLAYING_PAUSE);
    }

    private void favoritePressed ()
    {
        if (schedule == null) return;
        final Point selected = schedule.getSelected ();
        // A swatch name is requested only when the selected point's intensities do not already
        // match a saved swatch.
        if (sideView.swatchesView.swatchMatch == null && selected != null && delegate != null)
            delegate.getSwatchName ();
    }

    public void favoriteNameSet (String name)
    {
        if (schedule == null) return;
        final Point selected = schedule.getSelected ();
        if (selected != null)
        {
            // The swatch stores a copy of the selected primitive's data under the given name; the
            // heart button and side view are refreshed so the new match shows.
            final PaletteSwatch swatch = new PaletteSwatch (name, selected.getLightPrimitive ().copy().data);
            Palette.list (getContext ()).addSwatch (getContext (), swatch);
            updateFavoriteButton ();
            sideView.update ();
        }
    }

    private void schedulePercentPressed ()
    {
        if (delegate == null) return;
        delegate.getIntensity ();
    }

    public void valueChanged (float value)
    {
        if (schedule == null || delegate == null) return;
        // The float is truncated to a short and stored as the schedule-wide intensity, on the same
        // 0..1000 scale the graph divides by.
        schedule.intensity = (short)value;
        updateSchedulePercentButton ();
        invalidate ();
        delegate.scheduleChanged ();
    }

    private void updateFavoriteButton ()
    {
        if (schedule == null) return;

        final Point selected = schedule.getSelected ();
        if (selected != null)
        {
            // The heart button's background is a rounded rect in the selected point's color.
            final GradientDrawable shape = new GradientDrawable ();
            shape.setShape (GradientDrawable.RECTANGLE);
            shape.setCornerRadius (6 * px);

            final LightPrimitive selectedPrimitive = selected.getLightPrimitive ();
            final int selectedColor = Conicolor.getColor (selectedPrimitive, power);
            shape.setColor (selectedColor);

            // A swatch matches when it has the same set of visuals and equal values on every LED
            // channel; other channels are not compared. The first match disables the heart button
            // and adds a border; with no match the heart is enabled and the side view's match is
            // cleared.
            for (PaletteSwatch swatch : Palette.list (getContext ()).swatches)
            {
                if (selectedPrimitive.visuals ().size () != swatch.lightPrimitive.visuals ().size ()) continue;
                if (!selectedPrimitive.visuals ().containsAll (swatch.lightPrimitive.visuals ())) continue;

                boolean different = false;
                for (M.VisualID color : swatch.lightPrimitive.visuals ())
                {
                    if (color.isLed () && selectedPrimitive.visuals ().contains (color))
                        if (selectedPrimitive.get (color) != swatch.lightPrimitive.get (color))
                        {
                            different = true;
                            break;
                        }
                }
                if (different) continue;

                sideView.swatchesView.setSwatchMatch (swatch);
                heartButton.setEnabled (false);
                shape.setStroke ((int)(2 * px), getResources ().getColor (R.color.textColorPrimary, null));
                heartButton.setBackground (shape);
                return;
            }
            sideView.swatchesView.setSwatchMatch (null);
            heartButton.setEnabled (true);
            heartButton.setBackground (shape);
        }
    }

    private void updateSchedulePercentButton ()
    {
        if (schedule == null) return;
        // The label shows the schedule-wide intensity as a percent; the button is hidden and
        // disabled when no intensity is set or insolation is on.
        if (schedule.intensity != null && (insolation == null || !insolation.enabled))
        {
            schedulePercentButton.setVisibility (View.VISIBLE);
            schedulePercentButton.setEnabled (true);
            schedulePercentButton.setText (getContext ().getString (R.string.schedule) + "\n" + NumberUtilities.asPercent (schedule.intensity.shortValue ()));
        }
        else
        {
            schedulePercentButton.setVisibility (View.INVISIBLE);
            schedulePercentButton.setEnabled (false);
        }
    }

    private void pointSelectionChanged ()
    {
        // Refreshes the controls that depend on the selected point; nothing happens without a
        // delegate or a selection.
        if (schedule == null || delegate == null) return;
        final Point selectedPoint = schedule.getSelected ();
        if (selectedPoint != null)
        {
            deleteButton.setEnabled (selectedPoint.canDelete ());
            updateFavoriteButton ();
            sideView.update ();
            delegate.pointChanging ();
        }
    }

    // coordinate conversion

    private float timeToPosition (int time)
    {
        // Converts a minute to a y position on the bar. Example: with BAR_HEIGHT 670 at 1 px per
        // dp, minute 720 maps to 40 + 335 = 375.
        return BAR_POS_Y + ((float) time * BAR_HEIGHT () / (float) 1440);
    }
    
    private int positionToTime (float position)
    {
        // Inverse of timeToPosition, rounded and clamped to 0..1440: y 375 gives 720, and any y
        // above the bar gives 0.
        return Math.max (Math.min (Math.round ((position - BAR_POS_Y) * 1440 / BAR_HEIGHT ()), 1440), 0);
    }
    
    private float timeToGraphPosition (int time)
    {
        return GRAPH_POS_Y () + ((float) time * GRAPH_HEIGHT () / (float) 1440);
    }
    
    private float intensityToGraphPosition (int intensity)
    {
        // Converts an intensity from 0 to 1000 into an x position across the graph.
        return GRAPH_POS_X () + ((float) intensity * GRAPH_WIDTH () / (float) 1000);
    }

    private Pair<Float, Float> untranslate (float x, float y)
    {
        // Maps a screen point to portrait space as (height - y, x), the inverse of onDraw's
        // landscape rotation.
        return isLandscape () ? new Pair<> (-y + getHeight (), x) : new Pair<> (x, y);
    }

    private RectF translate (RectF rect)
    {
        // Maps a portrait rect to a screen rect for laying out children: portrait top becomes
        // screen left, and height minus portrait right becomes screen top.
        if (isLandscape ())
            rect.set (rect.top, getHeight () - rect.right, rect.bottom, getHeight () - rect.left);
        return rect;
    }

    private RectF untranslate (RectF rect)
    {
        // Maps a screen rect to portrait space, the inverse of translate.
        if (isLandscape ())
            rect.set (-rect.bottom + getHeight (), rect.left, -rect.top + getHeight (), rect.right);
        return rect;
    }

    private void generateHapticIfAvailable ()
    {
        // A 5 ms pulse marking each new nearest point while scrubbing.
        vibe.vibrate(5);
    }

    private void redraw ()
    {
        invalidate ();
    }

    // static

    public static void drawHandle (Canvas canvas, float radius, float x, float y, boolean sun, float a, boolean alpha, float dim, boolean landscape)
    {
        // Draws a white disc, then an inner circle at 9/15 of the radius, filled and outlined in
        // the day or night colors; a scales alpha, dim scales saturation, and a shadow is set only
        // when alpha is true.
        spath.reset ();
        spath.addCircle (x, y, radius, Path.Direction.CW);
        handleShadow.setStyle (Paint.Style.FILL);
        handleShadow.setAntiAlias (true);
        if (alpha)
        {
            final int clr = (int)(dim * 255);
            handleShadow.setShadowLayer (7, 0, 2, Color.argb ((int)(a * 0.5 * 255), clr, clr, clr));
        }
        handleShadow.setColor (Color.argb ((int)(a * 255), 255, 255, 255));
        canvas.drawPath (spath, handleShadow);

        float innerRadius = 9 * radius / 15;
        spath.reset ();
        spath.addCircle (x, y, innerRadius, Path.Direction.CW);
        spaint.setStyle (Paint.Style.FILL);
        spaint.setColor (sun ? UIColor.withSaturation (UIColor.withAlpha (HANDLE_FILL_DAY, a), dim) : UIColor.withSaturation (UIColor.withAlpha (HANDLE_FILL_NIGHT, a), dim));
        canvas.drawPath (spath, spaint);
        spaint.setStyle (Paint.Style.STROKE);
        spaint.setColor (sun ? UIColor.withSaturation (UIColor.withAlpha (HANDLE_STROKE_DAY, a), dim) : UIColor.withSaturation (UIColor.withAlpha (HANDLE_STROKE_NIGHT, a), dim));
        spaint.setStrokeWidth (radius / 4);
        canvas.drawPath (spath, spaint);

        // The moon style adds a white shape made of two arcs on the disc, with the arc starts
        // shifted by 90 degrees in landscape.
        if (!sun)
        {
            float start = landscape ? 90 : 0;
            spath.reset ();
            final float d = 0.9f;
            srect.set (x - radius * d, y - radius * d, x + radius * d, y + radius * d);
            spath.arcTo (srect, 180 + start, 90);
            float s = 0.6f;
            float o = 0.35f;
            srect.set (x - radius * o * (landscape ? -1 : 1) - radius * s, y - radius * o - radius * s, x - radius * o * (landscape ? -1 : 1) + radius * s, y - radius * o + radius * s);
            spath.arcTo (srect, -45 + start, 180);
            spath.close ();
            spaint.setStyle (Paint.Style.FILL);
            spaint.setColor (UIColor.withAlpha (Color.WHITE, a));
            canvas.drawPath (spath, spaint);
        }

        srect.set (x - radius, y-radius, x + radius, y + radius);
    }

    private RectF bounds (View view)
    {
        // Offsetting the drawing rect by the child's position gives its frame in this view's
        // screen coordinates; the returned RectF is a shared field, so each call overwrites the
        // previous result.
        view.getDrawingRect (outRect);
        outRect.offset ((int)view.getX (), (int)view.getY ());
        outRectF.set (outRect);
        return outRectF;
    }

    float GRAPH_POS_X ()
    {
        // The graph starts 9 dp to the right of the bar: 18 + 48 + 9 = 75 dp.
        final float GRAPH_POS_X = BAR_POS_X + BAR_WIDTH + 9 * px;
        return GRAPH_POS_X;
    }

    float GRAPH_POS_Y ()
    {
        // The graph's top equals the bar's top.
        final float GRAPH_POS_Y = BAR_POS_Y;
        return GRAPH_POS_Y;
    }

    public void setMaxPoints (int maxPoints)
    {
        // The new limit reaches the new button's visibility only at the next setCurrentState call.
        this.maxPoints = maxPoints;
    }
}
