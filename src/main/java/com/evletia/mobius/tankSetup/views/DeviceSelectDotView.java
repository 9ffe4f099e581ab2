/*
 * Draws a centered row of dots, one per device group held by the DeviceSelectView found three
 * levels up the view hierarchy. On each draw it reads that ancestor's groups, configured flags and
 * selected index. The selected dot is drawn at full opacity and the rest at 35%, and each
 * configured group also gets an outline ring. When no such ancestor is attached, it falls back to
 * empty lists and index 0, so nothing is drawn.
 */
package com.evletia.mobius.tankSetup.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;

public class DeviceSelectDotView extends View {
    private DeviceSelectView parent() {
        // The ancestor is the great-grandparent; checking each level for null lets a detached or
        // shallowly nested view return null instead of throwing.
        ViewParent ancestor = (getParent() == null || getParent().getParent() == null) ? null : getParent().getParent().getParent();
        return (ancestor instanceof DeviceSelectView) ? (DeviceSelectView) ancestor : null;
    }
    public List<List<TDevice>> devices() { return parent() != null ?  parent().devices : new List<>(); }
    public List<Boolean> configured() { return parent() != null ?  parent().configured : new List<>(); }
    public int selectedIndex() { return parent() != null ? parent().selectedIndex : 0; }

    public DeviceSelectDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(UIColor.create(0x76FF));
        strokePaint.setStrokeWidth(px);
    }

    /**
     * Field initializers run after super() but before the constructor body, so px and both Paints
     * already exist when the constructor configures them.
     */
    final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    /**
     * Spacing is capped at 16dp but shrinks to fit the width: at px 2, width 100 and 4 groups,
     * min(32, 25) gives 25. With no groups the division gives infinity, but onDraw's loop then
     * never runs.
     */
    private float circleSpacing() { return Math.min(16 * px, getWidth() / (float)devices().size()); }
    private float innerCircleSize() { return circleSpacing() * 0.5f; }
    private float outerCircleSize() { return circleSpacing() * 0.75f; }
    /**
     * Distance from the first dot's center to the last one's, used to center the row.
     */
    private float circleBarWidth() { return circleSpacing() * (devices().size() - 1); }

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(int i = 0; i < devices().size(); i++) {
            // Example: width 200, spacing 32 and 3 groups give a bar of 64, so the centers fall at
            // 68, 100 and 132.
            final float xPos = (getWidth() / 2f) - (circleBarWidth() / 2f) + (i * circleSpacing());
            final float yPos = getHeight() / 2f;

            fillPaint.setColor(UIColor.withAlpha( UIColor.create(0x76FF), (i == selectedIndex()) ? 1.0f : 0.35f));
            canvas.drawCircle(xPos, yPos, innerCircleSize() / 2f, fillPaint);

            // configured is indexed in step with devices, so it needs an entry for every group.
            if(configured().get(i)) {
                canvas.drawCircle(xPos, yPos, outerCircleSize() / 2f, strokePaint);
            }
        }
    }
}
