/*
 * Paints a fixed frame over the time slider: a central rounded window ZOOM_WIDTH by ZOOM_HEIGHT,
 * background-coloured fades above, inside and below it, and two small blue ticks marking its
 * centre line. All geometry is worked out as if the strip were vertical, using WIDTH and HEIGHT,
 * and translate() turns each rectangle into landscape coordinates when the view is wider than
 * tall. The single rect field is reused for every region, so each set-and-translate step must come
 * directly before the shader or draw call that reads it.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

public class TimeSliderOverlay extends View
{
	final Paint strokePaint = new Paint();
	final Paint fillPaint = new Paint();
	final Paint gradient = new Paint();
	
	final RectF rect = new RectF();
    
    /**
     * Given in dp and turned into pixels once in the constructor; scaling them again would double
     * the size.
     */
    float ZOOM_WIDTH = 140, ZOOM_HEIGHT = 300, TICK_WIDTH = 12, TICK_HEIGHT = 2;
    final float px;
	
	LinearGradient topGradient, middleGradient, botGradient;
	
	public TimeSliderOverlay(Context context)
	{
		super(context);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		gradient.setStyle(Paint.Style.FILL);

		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        ZOOM_WIDTH *= px;
        ZOOM_HEIGHT *= px;
        TICK_WIDTH *= px;
        TICK_HEIGHT *= px;
    }
    
    boolean isLandscape()
    {
        // Orientation is decided by this view's own aspect ratio, not by asking a parent.
        return getWidth() > getHeight();
    }
    
    float WIDTH()
    {
        return isLandscape() ? getHeight() : getWidth();
    }
    
    float HEIGHT()
    {
        return isLandscape() ? getWidth() : getHeight();
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Top region: from the edge of the view to the top of the zoom window.
		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, 0, WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 - ZOOM_HEIGHT/2);
        translate(rect);

		// The fade runs along the long axis: across x in landscape, down y in portrait. It goes
		// from opaque background at the outer edge to transparent at the window.
		topGradient = new LinearGradient(isLandscape() ? rect.left : 0, isLandscape() ? 0 : rect.top,
                isLandscape() ? rect.right : 0, isLandscape() ? 0 : rect.bottom,
				new int[]{getResources().getColor(R.color.colorBackground, null), UIColor.withAlpha(getResources().getColor(R.color.colorBackground, null), 0)},
				new float[]{ 0, 1 },
				Shader.TileMode.CLAMP);

		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 - ZOOM_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 + ZOOM_HEIGHT/2);
        translate(rect);

		// Opaque at both ends and across a central band, transparent at the stops between them. In
		// portrait the content stays visible near 20% and 80% of the window. In landscape the
		// clear stops sit at 10% and 90%, and the opaque band spans 30% to 70%.
		middleGradient = new LinearGradient(isLandscape() ? rect.left : 0, isLandscape() ? 0 : rect.top,
                isLandscape() ? rect.right : 0, isLandscape() ? 0 : rect.bottom,
				new int[]{
						getResources().getColor(R.color.colorBackground, null),
						UIColor.withAlpha(getResources().getColor(R.color.colorBackground, null), 0),
                        getResources().getColor(R.color.colorBackground, null),
                        getResources().getColor(R.color.colorBackground, null),
						UIColor.withAlpha(getResources().getColor(R.color.colorBackground, null), 0),
                        getResources().getColor(R.color.colorBackground, null)
				},
				isLandscape() ? new float[]{ 0, 0.1f, 0.3f, 0.7f, 0.9f, 1 } : new float[]{ 0, 0.2f, 0.4f, 0.6f, 0.8f, 1 },
				Shader.TileMode.CLAMP);

		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 + ZOOM_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT());
        translate(rect);

		// Bottom region fades the other way: transparent at the window, opaque at the far edge.
		botGradient = new LinearGradient(isLandscape() ? rect.left : 0, isLandscape() ? 0 : rect.top,
                isLandscape() ? rect.right : 0, isLandscape() ? 0 : rect.bottom,
				new int[]{UIColor.withAlpha( getResources().getColor(R.color.colorBackground, null) , 0), getResources().getColor(R.color.colorBackground, null) },
				new float[]{ 0, 1 }, Shader.TileMode.CLAMP);
		
		// Each region is set again to the same rectangle its gradient was built from, so the
		// shader lines up with the area it fills.
		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, 0, WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 - ZOOM_HEIGHT/2);
        translate(rect);
		gradient.setShader(topGradient);
		canvas.drawRect(rect, gradient);
		
		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 - ZOOM_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 + ZOOM_HEIGHT/2);
        translate(rect);
		gradient.setShader(middleGradient);
		canvas.drawRect(rect, gradient);
		
		rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 + ZOOM_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT());
        translate(rect);
		gradient.setShader(botGradient);
		canvas.drawRect(rect, gradient);
		
        rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 - ZOOM_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 + ZOOM_HEIGHT/2);
        translate(rect);

		strokePaint.setColor( getResources().getColor(R.color.foreground40, null) );
		strokePaint.setStrokeWidth(px/2);
		// Outline of the zoom window with 8dp corners and a half-dp stroke.
		canvas.drawRoundRect(rect, px*8, px*8, strokePaint);

		//Right Tick
		fillPaint.setColor(UIColor.create(0x5DCAFD));
        // Right tick: TICK_WIDTH long, reaching in from the window's right edge and centred on
        // HEIGHT()/2; the left tick mirrors it.
        rect.set(WIDTH()/2 + ZOOM_WIDTH/2 - TICK_WIDTH, HEIGHT()/2 - TICK_HEIGHT/2,
                WIDTH()/2 + ZOOM_WIDTH/2, HEIGHT()/2 + TICK_HEIGHT/2);
        translate(rect);
		canvas.drawRect(rect, fillPaint);

		//Left Tick
        rect.set(WIDTH()/2 - ZOOM_WIDTH/2, HEIGHT()/2 - TICK_HEIGHT/2,
                WIDTH()/2 - ZOOM_WIDTH/2 + TICK_WIDTH, HEIGHT()/2 + TICK_HEIGHT/2);
        translate(rect);
		canvas.drawRect(rect, fillPaint);

	}

	private RectF translate(RectF rect)
    {
        // Swaps the axes to match a -90 degree rotation. With getHeight() 400, (10, 20, 30, 40)
        // becomes left 20, top 390, right 40, bottom 370.
        if(isLandscape()) rect.set(rect.top, getHeight() - rect.left, rect.bottom, getHeight() - rect.right);
        return rect;
    }

}
