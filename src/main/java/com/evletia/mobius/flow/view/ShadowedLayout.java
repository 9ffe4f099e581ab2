package com.evletia.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Plain View that paints a white rounded rectangle with a soft grey shadow over whatever
 * super.draw renders; nothing here lays out children.
 */
public class ShadowedLayout extends View {

    final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF mRect = new RectF();
    final float SHADOW_INSET;
    final float CORNER_RADIUS;

    public ShadowedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pixels per dp; every size below is multiplied by it so the shadow looks the same on all
        // screens, e.g. 3.0 on a 3x display gives a 15px blur.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 1, getResources().getDisplayMetrics());

        // Create the paint object that will be used to draw the shadow
        mShadowPaint.setAntiAlias(true);
        // Zero offsets centre the shadow, so it spreads equally on all four sides.
        mShadowPaint.setShadowLayer(5f * density, 0f, 0f, 0xFFCCCCCC);
        mShadowPaint.setColor(0xFFFFFFFF);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setAntiAlias(true);
        // For the shadow to be drawn, we have to disable hardware acceleration
        setLayerType(LAYER_TYPE_SOFTWARE, mShadowPaint);

        // Inset and corner radius are scaled by the display density
        SHADOW_INSET = 5f * density;
        // At density 2.0 this is 16px; the inset is 10px, so the rectangle needs the view at least
        // 20px each way to keep positive size.
        CORNER_RADIUS = 8f * density;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Draw the rect that will cast the shadow
        mRect.set(SHADOW_INSET, SHADOW_INSET, getWidth() - SHADOW_INSET, getHeight() - SHADOW_INSET);
        // Painted after super.draw, so the white fill covers anything the base view drew.
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mShadowPaint);
    }
}
