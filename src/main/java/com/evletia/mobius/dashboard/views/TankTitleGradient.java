/*
 * Fills its whole area with a gradient that darkens downward, rebuilt on every draw from the
 * current width and height.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.c2.comm.utilities.UIColor;

public class TankTitleGradient extends View {

    private final float[] mColorPositions = { 0f, 1f };
    private final int[] mColorArray = { Color.TRANSPARENT, UIColor.withAlpha(Color.BLACK, 0.84f) };

    final Paint gradientFill = new Paint();

    LinearGradient gradient;

    // MARK: - Constructors

    public TankTitleGradient(Context context, AttributeSet attrs) {
        super(context, attrs);

        gradientFill.setStyle(Paint.Style.FILL);
        gradientFill.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The gradient runs almost vertically, from transparent at 40% of the height to 84%-opaque
        // black at 80%. CLAMP keeps the area above fully clear and the area below fully dark, so
        // with a height of 100 the shading spans y 40 to 80.
        gradient = new LinearGradient(0.3f * getWidth(), 0.4f * getHeight(), 0.297f * getWidth(), 0.8f * getHeight(), mColorArray, mColorPositions, Shader.TileMode.CLAMP);
        gradientFill.setShader(gradient);

        canvas.drawRect(0, 0, getWidth(), getHeight(), gradientFill);
    }
}
