// Stand-in for the android-simple-tooltip library (io.github.douglasjunior), not served here: called members only.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup with the builder's text beside the anchor view, on the side the gravity names, and an
 * arrow pointing at the anchor. It is shown once the anchor is on screen.
 */
public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder b;
    private final PopupWindow popup;

    private SimpleTooltip(Builder b) {
        this.b = b;
        popup = new PopupWindow(b.context);
        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        popup.setTouchInterceptor((v, e) -> {
            if (b.dismissOnInsideTouch && e.getAction() == MotionEvent.ACTION_DOWN) dismiss();
            return false;
        });
        popup.setOnDismissListener(() -> {
            if (b.onDismissListener != null) b.onDismissListener.onDismiss(this);
        });
    }

    public void show() {
        b.anchor.post(() -> {
            if (b.anchor.isShown()) showNow();
        });
    }

    private void showNow() {
        final int g = Gravity.getAbsoluteGravity(b.gravity, b.anchor.getLayoutDirection());
        final boolean vertical = g != Gravity.LEFT && g != Gravity.RIGHT;
        final boolean arrowFirst = g == Gravity.BOTTOM || g == Gravity.RIGHT;
        View content = LayoutInflater.from(b.context).inflate(b.layoutId, null, false);
        ((TextView) content.findViewById(b.textId)).setText(b.text);
        // A triangle pointing at the anchor, in a unit square scaled to the arrow's size.
        float[] t = g == Gravity.BOTTOM ? new float[] {0, 1, 1, 1, .5f, 0} : g == Gravity.RIGHT ? new float[] {1, 0, 1, 1, 0, .5f}
                : g == Gravity.LEFT ? new float[] {0, 0, 0, 1, 1, .5f} : new float[] {0, 0, 1, 0, .5f, 1};
        Path p = new Path();
        p.moveTo(t[0], t[1]);
        p.lineTo(t[2], t[3]);
        p.lineTo(t[4], t[5]);
        p.close();
        ShapeDrawable shape = new ShapeDrawable(new PathShape(p, 1, 1));
        shape.getPaint().setColor(b.arrowColor);
        View arrow = new View(b.context);
        arrow.setBackground(shape);
        LinearLayout box = new LinearLayout(b.context);
        box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = vertical
                ? new LinearLayout.LayoutParams((int) b.arrowWidth, (int) b.arrowHeight)
                : new LinearLayout.LayoutParams((int) b.arrowHeight, (int) b.arrowWidth);
        if (arrowFirst) box.addView(arrow, ap);
        box.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!arrowFirst) box.addView(arrow, ap);
        int screenWidth = b.context.getResources().getDisplayMetrics().widthPixels;
        box.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        int w = box.getMeasuredWidth(), h = box.getMeasuredHeight();
        int[] at = new int[2];
        b.anchor.getLocationOnScreen(at);
        int aw = b.anchor.getWidth(), ah = b.anchor.getHeight();
        int x = vertical ? at[0] + (aw - w) / 2 : (g == Gravity.LEFT ? at[0] - w : at[0] + aw);
        int y = !vertical ? at[1] + (ah - h) / 2 : (g == Gravity.BOTTOM ? at[1] + ah : at[1] - h);
        popup.setContentView(box);
        popup.setWidth(w);
        popup.setHeight(h);
        popup.showAtLocation(b.anchor, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private float arrowHeight;
        private float arrowWidth;
        private int arrowColor;
        private int layoutId;
        private int textId;
        private OnDismissListener onDismissListener;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        // Never animated.
        public Builder animated(boolean animated) {
            return this;
        }

        public Builder arrowHeight(float arrowHeight) {
            this.arrowHeight = arrowHeight;
            return this;
        }

        public Builder arrowWidth(float arrowWidth) {
            this.arrowWidth = arrowWidth;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder contentView(int layoutId, int textId) {
            this.layoutId = layoutId;
            this.textId = textId;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        // The popup takes no touches outside itself: they reach the activity, whose
        // dispatchTouchEvent (BaseActivity) keeps them from the views below.
        public Builder modal(boolean modal) {
            return this;
        }

        /**
         * No defaults are filled in and nothing is checked here: an unset arrow color stays 0
         * (transparent) and unset arrow sizes stay 0. The library's build() takes these from its
         * resources and throws when the context or anchor is missing.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
