package com.evletia.mobius.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * Custom ScrollView with the ability to disable scrolling.
 */
public class LockableNestedScrollView extends NestedScrollView {

    private boolean mScrollable = true;

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the scrolling enabled status
     * @param enabled whether scrolling is allowed
     */
    public void setScrollingEnabled(boolean enabled)
    {
        mScrollable = enabled;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                return mScrollable && super.onTouchEvent(ev);
            default:
                // allow other events like Click to be processed
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // While locked, children always get the gesture.
        if (!mScrollable) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Round the width down to a multiple of 5
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)/5*5, MeasureSpec.EXACTLY);
        // Width is forced to EXACTLY the rounded size, whatever the parent's mode was. Example:
        // 1083 becomes 1080.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isScrollable() {
        return mScrollable;
    }
}
