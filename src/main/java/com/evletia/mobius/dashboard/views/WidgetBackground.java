/*
 * Draws a rounded card background whose look is set by public flags. The fill is solid orange when
 * isOrangeFill is set, otherwise a translucent dark fill, or a faint grey one when isLight is set.
 * An optional one-dp orange border is drawn on top.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.utilities.UIColor;

public class WidgetBackground extends View {

    // MARK: - Properties

    private float RADIUS = 16f;
    private float px = 1f;

    private final RectF rect = new RectF();
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    public boolean isLight = false;
    public boolean isOrangeBorder = false;
    public boolean isOrangeFill = false;

    // MARK: - Constructors

    public WidgetBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        // px is one dp in pixels. It scales the 16 dp corner radius and sets the border width, so
        // at a density of 3 the radius is 48 px and the stroke is 3 px.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f ,getResources().getDisplayMetrics());
        RADIUS *= px;

        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(px);
        strokePaint.setColor(UIColor.create(0xFF862E));
    }

    // MARK: - View

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        rect.set(0, 0, getWidth(), getHeight());
        if (isOrangeFill)
            fillPaint.setColor(UIColor.create(0xFF862E));
        else if (!isLight)
            fillPaint.setColor(UIColor.withAlpha(UIColor.create(0x080A12), 0.6f));
        else
            fillPaint.setColor(UIColor.withAlpha(UIColor.create(0x888888), 0.15f));

        canvas.drawRoundRect(rect, RADIUS, RADIUS, fillPaint);

        if(isOrangeBorder) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the view.
            rect.inset(px / 2, px / 2);
            canvas.drawRoundRect(rect, RADIUS, RADIUS, strokePaint);
        }
    }
}
