/*
 * Draws an orange line through the middle of the view along its long side, with a filled dot
 * centred at the start of the line. When the view is at least as tall as it is wide, the canvas is
 * rotated so the same drawing code serves both orientations.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.utilities.UIColor;

public class VPointPlayLine extends View {
	final Paint strokePaint = new Paint();
	final Paint fillPaint = new Paint();
	/**
	 * One dp in pixels. The stroke width and the dot's inset are scaled by it.
	 */
	final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	/**
	 * True when width is less than or equal to height. A square view therefore also takes the
	 * rotated path.
	 */
	boolean isLandscape() {
		return getWidth() <= getHeight();
	}
	/**
	 * WIDTH and HEIGHT swap the real dimensions when rotated, so the drawing always works along
	 * the long axis.
	 */
	float WIDTH() {
		return isLandscape() ? getHeight() : getWidth();
	}
	float HEIGHT() {
		return isLandscape() ? getWidth() : getHeight();
	}
	public VPointPlayLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(UIColor.create(0xFF9C00));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(UIColor.create(0xFF9C00));
		strokePaint.setStrokeWidth(2 * px);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// After rotating by -90 degrees, shifting by the view height brings the drawing back into
		// view. The line then runs vertically through the horizontal centre, and the dot sits at
		// the bottom.
		if (isLandscape()) {
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		}

		canvas.drawLine(0, HEIGHT()/2, WIDTH(), HEIGHT()/2, strokePaint);
		// The dot's radius is half the short side minus 6dp. For a view 20dp wide and 200dp tall,
		// that gives a 4dp radius centred 10dp from the start.
		canvas.drawCircle(HEIGHT()/2, HEIGHT()/2, (HEIGHT()/2 - 6 * px), fillPaint);
	}
}
