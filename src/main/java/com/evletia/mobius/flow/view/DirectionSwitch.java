/*
 * A two-state forward/reverse slider: the knob rests at the right when on (forward) and at the
 * left when off, over a tiled background that scrolls endlessly toward the current direction.
 * update redraws everything from isOn and runs after inflation, resize and state restore.
 * onTouchEvent lets the user flip the state by a short tap on the far side, by dragging, or by
 * flinging. It then notifies the listener and animates through update(true). setOn changes state
 * without notifying.
 */
package com.evletia.mobius.flow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evletia.mobius.R;

public class DirectionSwitch extends RelativeLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean active);
    }

    /**
     * Called only for changes the user makes by touch, never from setOn.
     */
    public OnCheckedChangeListener listener;

    ImageView directionBackground;
    CardView directionKnob;
    View directionBorder;
    TextView directionText;

    /**
     * True means forward, with the knob at the right.
     */
    boolean isOn = true;

    /**
     * Finger x and knob translation captured on ACTION_DOWN, so a drag moves the knob by the
     * finger's offset from where it started.
     */
    float downX = 0.f;
    float downTranslation = 0.f;
    /**
     * Obtained once for the view and cleared on each ACTION_DOWN rather than recycled.
     */
    VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * One dp in pixels; the dp sizes below are multiplied by it.
     */
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    public DirectionSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        directionBackground = findViewById(R.id.direction_background);
        directionKnob = findViewById(R.id.direction_knob);
        directionBorder = findViewById(R.id.direction_border);
        directionText = findViewById(R.id.direction_text);

        update(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int old1, int old2) {
        super.onSizeChanged(width, height, old1, old2);

        update(false);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        update(false);
    }

    /**
     * Rebuilds text, background, scrolling animation, border and knob position from isOn. With
     * animate true the knob slides over 200 ms; otherwise it jumps.
     */
    private void update(boolean animate) {
        directionText.setText(isOn ? R.string.forward : R.string.reverse);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), isOn ? R.drawable.direction_switch_on : R.drawable.direction_switch_off);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        directionBackground.setBackground(bitmapDrawable);

        // The background shifts 45 dp per second, right when on and left when off, restarting each
        // second without easing.
        Animation animation = new TranslateAnimation(0, px * (isOn ? 45 : -45), 0, 0);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        directionBackground.startAnimation(animation);

        directionBorder.setBackgroundResource(isOn ? R.drawable.direction_border_on : R.drawable.direction_border_off);

        // On: the track width minus the knob width (at least 80 px) minus an 8 dp margin. For
        // example width 300 px, knob 100 px, px 2 gives 300 − 100 − 16 = 184; off is 0.
        float newTranslationX = isOn ? (getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px) : 0;

        if (animate) {
            // TranslateAnimation moves relative to the current translation, and fillAfter holds
            // the end frame until onAnimationEnd sets the real translationX and clears the
            // animation, so the offset is not applied twice.
            Animation knobAnimation = new TranslateAnimation(0, newTranslationX - directionKnob.getTranslationX(), 0, 0);
            knobAnimation.setDuration(200);
            knobAnimation.setInterpolator(new LinearInterpolator());
            knobAnimation.setFillAfter(true);
            knobAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    directionKnob.clearAnimation();
                    directionKnob.setTranslationX(newTranslationX);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            directionKnob.startAnimation(knobAnimation);
        }
        else {
            directionKnob.clearAnimation();
            directionKnob.setTranslationX(newTranslationX);
        }

        // Layout not done yet: retry once the knob has a width
        if (directionKnob.getWidth() == 0) {
            // Repeats every 20 ms for as long as the knob width is still 0.
            new Handler(Looper.getMainLooper()). postDelayed(() -> {
                if (directionKnob != null) {
                    update(false);
                }
            } ,20);
        }
    }

    /**
     * Same value returns early; a change redraws without animation and without calling the
     * listener.
     */
    public void setOn(boolean active) {
        if (isOn == active) {
            return;
        }

        isOn = active;

        update(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap is an ACTION_UP within 300 ms of its ACTION_DOWN.
        boolean isClick = ((event.getEventTime() - event.getDownTime() < 300) && (event.getAction() == MotionEvent.ACTION_UP));

        // A tap in the left two fifths turns it off and one in the right two fifths turns it on.
        // For example, at width 500 that is x < 200 or x > 300. Taps on the knob's own side or in
        // the middle fifth fall through to the branches below.
        if ((event.getX() < getWidth() * 2.f / 5.f) && isOn && isClick) {
            isOn = false;

            if (listener != null) {
                listener.onCheckedChanged(isOn);
            }

            update(true);
        }
        else if ((event.getX() > getWidth() * 3.f / 5.f) && !isOn && isClick) {
            isOn = true;

            if (listener != null) {
                listener.onCheckedChanged(isOn);
            }

            update(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downTranslation = directionKnob.getTranslationX();

            velocityTracker.clear();
            velocityTracker.addMovement(event);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The knob follows the finger, clamped between 0 and its on position.
            float maximumTranslation = getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px;

            velocityTracker.addMovement(event);

            directionKnob.setTranslationX(Math.min(Math.max(downTranslation + (event.getX() - downX), 0.f), maximumTranslation));
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP) && ((event.getEventTime() - event.getDownTime()) > 200)) {
            velocityTracker.computeCurrentVelocity(1000);

            float velocityX = velocityTracker.getXVelocity();
            // A fast enough fling picks the state by its direction; a slower release picks on if
            // the knob is past half its travel.
            if (Math.abs(velocityX) >= ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                isOn = velocityX > 0.f;
            }
            else {
                float maximumTranslation = getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px;
                isOn = directionKnob.getTranslationX() > maximumTranslation / 2.f;
            }
            if (listener != null) {
                listener.onCheckedChanged(isOn);
            }

            update(true);
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            float maximumTranslation = isOn ? getWidth() - Math.max(directionKnob.getWidth(), 80) - 8 * px : 0.f;

            directionKnob.clearAnimation();
            directionKnob.setTranslationX(maximumTranslation);
        }

        // Always consuming events keeps the move and up events of a gesture coming to this view.
        return true;
    }
}
