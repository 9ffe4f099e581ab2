/*
 * Draws a ring gauge for value out of max, with the value text and a label in the middle. When
 * both bounds are set and upperBound > lowerBound, the ring is split into three parts: a thin
 * faint arc outside the calibrated range, a full-width faint calibrated arc, and a solid part that
 * maps value across that range. A curved "calibrated range" caption runs along the ring in that
 * case. Otherwise a plain progress ring grows clockwise from 12 o'clock. A value of exactly zero
 * shows the "off" string instead of the number.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

@SuppressWarnings("WeakerAccess")
public class MiniPumpSpeedView
	extends View
{
	/**
	 * All four sizes are in dp and are converted to pixels in the constructor.
	 */
	private float MARGIN_LR     = 3.0f;
	private float MARGIN_TOP    = 3.0f;
	private float MARGIN_BOT    = 6.0f;
	private float CIRCLE_STROKE = 12.0f;

	/**
	 * value and max use the same units; value is capped at max whenever it becomes an angle.
	 */
	public       float value  = 60;
	public       float max    = 300;
	public       int   color  = 0xFF0000FF;
	public       String label  = "";
	/**
	 * String.format pattern applied to value; the default shows no decimals.
	 */
	public       String format = "%.0f";
	/**
	 * Bounds in value units; if either one is null, the plain progress ring is drawn instead.
	 */
	public Short lowerBound = null;
	public Short upperBound = null;

	private final Paint labelFont   = new Paint();
	private final Paint valueFont   = new Paint();
	private final Paint smallFont   = new Paint();
	private final Paint strokePaint = new Paint();

	private final RectF circleFrame = new RectF();
	private final Path  path        = new Path();

	final private float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());

	public MiniPumpSpeedView(Context context)
	{
		super(context);

		MARGIN_TOP *= px;
		MARGIN_LR *= px;
		MARGIN_BOT *= px;

		CIRCLE_STROKE *= px;

		strokePaint.setStyle(Paint.Style.STROKE);

		valueFont.setColor(Color.WHITE);
		valueFont.setStyle(Paint.Style.FILL);
		valueFont.setAntiAlias(true);
		valueFont.setTextSize(15.0f * px);
		valueFont.setTextAlign(Paint.Align.CENTER);

		labelFont.setColor(0x88FFFFFF);
		labelFont.setStyle(Paint.Style.FILL);
		labelFont.setAntiAlias(true);
		labelFont.setTextSize(11.0f * px);
		labelFont.setTextAlign(Paint.Align.CENTER);

		smallFont.setColor(0xB3FFFFFF);
		smallFont.setStyle(Paint.Style.FILL);
		smallFont.setAntiAlias(true);
		smallFont.setTextSize(9.0f * px);
		smallFont.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Largest circle that fits inside the margins; a 100×80 px view at density 1 gives min(94,
		// 71) = 71.
		float diameter = Math.min(getWidth() - MARGIN_LR * 2, (getHeight() - (MARGIN_TOP + MARGIN_BOT)));

		// Centres the circle horizontally, and vertically within the space between the top and
		// bottom margins.
		circleFrame.set((getWidth() - diameter) / 2, MARGIN_TOP + ((getHeight() - diameter) - (MARGIN_TOP + MARGIN_BOT)) / 2, (getWidth() - diameter) / 2 + diameter, MARGIN_TOP + ((getHeight() - diameter) - (MARGIN_TOP + MARGIN_BOT)) / 2 + diameter);

		if (lowerBound != null && upperBound != null && upperBound > lowerBound)
		{
			float rotationOffset = 0.5f * (float) Math.PI;  // rotate so that zero degrees is at 12 o'clock instead of 3 o'clock

			// Angles are fractions of a full turn relative to max; maxAngle is the span from
			// upperBound up to max, capped at max.
			float maxAngle    = (Math.min(max - upperBound, max) * (float) Math.PI * 2) / max;
			// For example, max 300 and lowerBound 60 give 0.4π, which is 72°.
			float minAngleRad = (Math.min(lowerBound, max) * (float) Math.PI * 2) / max;
			// value maps linearly into the range: value 0 lands at lowerBound and value max at
			// upperBound. With bounds 60 to 240, max 300 and value 150, the angle is (90 + 60) /
			// 300 × 2π = π.
			float angleRad    = ((upperBound - lowerBound) * Math.min(value, max) / max + lowerBound) * (float) Math.PI * 2 / max;

			// Insets by half the stroke so the thick arcs stay inside the frame.
			circleFrame.inset(CIRCLE_STROKE / 2, CIRCLE_STROKE / 2);

			// Draw the part outside the calibrated range
			strokePaint.setColor(UIColor.withAlpha(color, 0.1f));
			strokePaint.setStrokeWidth(CIRCLE_STROKE / 3.0f);
			// Starts maxAngle before 12 o'clock and sweeps through the top to minAngleRad,
			// covering the span from upperBound to max and from 0 to lowerBound.
			canvas.drawArc(circleFrame, (float) Math.toDegrees(-rotationOffset - maxAngle), (float) Math.toDegrees(maxAngle + minAngleRad), false, strokePaint);

			strokePaint.setStrokeWidth(CIRCLE_STROKE);

			// Draw the calibrated range
			canvas.drawArc(circleFrame, (float) Math.toDegrees(-rotationOffset + minAngleRad), (float) Math.toDegrees((Math.PI * 2) - minAngleRad - maxAngle), false, strokePaint);

			// Draw the filled part of the calibrated range
			strokePaint.setColor(color);
			// Sweeps from the lowerBound angle to the value angle.
			canvas.drawArc(circleFrame, (float) Math.toDegrees(-rotationOffset + minAngleRad), (float) Math.toDegrees(angleRad - minAngleRad), false, strokePaint);

			// Grows the frame back by a third of the stroke, so the caption path ends up a sixth
			// of the stroke inside the original frame.
			circleFrame.inset(-CIRCLE_STROKE / 3, -CIRCLE_STROKE / 3);

			path.reset();

			// Draw the calibrated range text
			float sweep = -(float) ((Math.PI * 2) - minAngleRad - maxAngle);

			// The path starts at the upperBound end of the calibrated arc and runs
			// counter-clockwise, because its sweep is negative.
			double startAngle = -rotationOffset + (Math.PI * 2) - maxAngle;
			// When the calibrated arc is shorter than half a turn, the start moves a quarter turn
			// and the sweep grows by half a turn.
			startAngle += (sweep > -(float) Math.PI) ? Math.PI / 2 : 0;

			sweep += (sweep > -(float) Math.PI) ? -(float) Math.PI : 0;

			path.addArc(circleFrame, (float) Math.toDegrees(startAngle), (float) Math.toDegrees(sweep));
			// smallFont is centre-aligned, so the caption is centred along the path.
			canvas.drawTextOnPath(getContext().getString(R.string.calibrated_range).toUpperCase(), path, 0, 0, smallFont);
		}
		else
		{
			// Draw progress base
			strokePaint.setColor(UIColor.withAlpha(color, 0.1f));
			strokePaint.setStrokeWidth(CIRCLE_STROKE);
			// A radius of half the width minus half the stroke keeps the ring inside the uninset
			// frame.
			canvas.drawCircle(circleFrame.centerX(), circleFrame.centerY(), circleFrame.width() / 2 - CIRCLE_STROKE / 2, strokePaint);

			float angleRad = (Math.min(value, max) * (float) Math.PI * 2) / max;

			// Draw progress amount
			strokePaint.setColor(color);
			// After this inset the arc's radius matches the base circle drawn above.
			circleFrame.inset(CIRCLE_STROKE / 2, CIRCLE_STROKE / 2);
			canvas.drawArc(circleFrame, (float) Math.toDegrees(-0.5f * (float) Math.PI), (float) Math.toDegrees(angleRad), false, strokePaint);
		}

		// Draw actual value text
		if (value == 0)
		{
			// The insets do not move the frame's centre, so the text is centred in either layout.
			canvas.drawText(getContext().getString(R.string.off).toUpperCase(), circleFrame.centerX(), circleFrame.centerY() + (5.0f * px), valueFont);
		}
		else
		{
			// Without a label the value moves down 5 dp to look centred; with a label, the label
			// sits 14 dp below the centre.
			canvas.drawText(String.format(format, value), circleFrame.centerX(), circleFrame.centerY() + (label.isEmpty() ? 5 * px : 0), valueFont);
			canvas.drawText(label, circleFrame.centerX(), circleFrame.centerY() + (14.0f * px), labelFont);
		}
	}
}
