/*
 * Draws one vertical bar for each LED channel of a light primitive, with the rounded percentage
 * printed under each bar. Regular channels are listed first and moonlight channels after them.
 * Each channel's percentage is limited by the maximum that LightPowerInfo derives from powerList,
 * then multiplied by scalar. Values of 100 or more fill the bar completely. The label font shrinks
 * until each number fits its bar.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "DefaultLocale"})
public class IntensityView
	extends View
{
	// Given in dp and converted to pixels once in the constructor.
	private float MARGIN_TOP    = 4.0f;
	private float MARGIN_BOTTOM = 21.0f;

	private final Path  path          = new Path();
	private final Paint strokePaint   = new Paint();
	private final Paint valueFont     = new Paint();
	// Multiplier applied to each channel's percentage before it is drawn and labelled.
	public        double          scalar = 1.0;
	public        List<LightPowerInfo> powerList = new List<>();
	public        LightPrimitive       primitive = new LightPrimitive(new List<>());

	// Reused draw-order list, rebuilt on every draw.
	private final List<M.VisualID> leds = new List<>();

	final private float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());

	public IntensityView(Context context)
	{
		super(context);

		MARGIN_TOP *= px;
		MARGIN_BOTTOM *= px;

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		valueFont.setColor(UIColor.withAlpha(Color.WHITE, 0.6f));
		valueFont.setStyle(Paint.Style.FILL);
		valueFont.setAntiAlias(true);
		valueFont.setTextSize(9.0f * px);
		valueFont.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		leds.clear();
		// Regular LEDs are added first and moonlight LEDs last, so moonlight bars end up on the
		// right.
		leds.addAll(primitive.visuals().filter(led -> led.isLed() && !led.isMoonlight()));
		leds.addAll(primitive.visuals().filter(led -> led.isLed() && led.isMoonlight()));

		// When any moonlight channel is present, one extra barWidth of space is kept in the
		// spacing below.
		boolean allowMoonlight = leds.contains(led -> led.isMoonlight());

		// A third of the per-bar width, capped at 4.5 dp. With no LEDs the division gives
		// infinity, the cap applies, and the loop draws nothing.
		float barWidth = Math.min(getWidth() / (leds.size() * 3.0f), 4.5f * px);

		strokePaint.setStrokeWidth(barWidth * 2.0f);

		HashMap<M.VisualID, Double> maxPower = LightPowerInfo.getMaxPercentage(primitive, powerList);

		for (int i = 0; i < leds.size(); i++)
		{
			M.VisualID led = leds.get(i);

			// A channel missing from the map defaults to a 100% maximum.
			double maxLedPercent = 100;
			if (maxPower.get(led) != null)
			{
				maxLedPercent = maxPower.get(led);
			}

			double value = LightPowerInfo.getPercentValue(primitive.get(led), 2000, maxLedPercent) * scalar;

			float offset = led.isMoonlight() ? barWidth : 0;
			// The spacing uses count − 1 gaps, but never fewer than 7. So 3 LEDs in a 300 px view
			// with barWidth 5 step by (300 − 10) / 7 ≈ 41.4 px and cluster on the left. Moonlight
			// bars move right by an extra barWidth.
			float x      = barWidth + offset + (i * (getWidth() - (allowMoonlight ? 3 : 2) * barWidth)) / ((leds.size() > 4 ? leds.size() : 8) - 1);

			path.reset();
			path.moveTo(x, MARGIN_TOP + barWidth);
			path.lineTo(x, (getHeight() - MARGIN_BOTTOM) - barWidth * 2);

			strokePaint.setColor(UIColor.withAlpha(led.getColor(), 0.23f));
			canvas.drawPath(path, strokePaint);

			float range  = ((getHeight() - MARGIN_BOTTOM) - MARGIN_TOP) - barWidth * 2;
			// Values of 100 or more fill the whole range; 150 gives height = range, and 50 gives
			// half of it.
			float height = (float) value * range / (float) Math.max(100, value);

			if (height > 0)
			{
				// A small nonzero value still gets at least barWidth of height so it stays
				// visible.
				height = Math.max(barWidth, height);

				path.reset();
				path.moveTo(x, MARGIN_TOP + barWidth + (range - height));
				path.lineTo(x, (getHeight() - MARGIN_BOTTOM) - barWidth * 2);

				strokePaint.setColor(UIColor.create(led.getColor()));
				canvas.drawPath(path, strokePaint);
			}

			String update = String.format(Locale.getDefault(), "%d", Math.round(value));

			// Reset before each bar, because the previous bar's label may have shrunk the font.
			valueFont.setTextSize(9.0f * px);

			// Shrinks the font one pixel at a time until the number fits within 2.5 bar widths.
			while (valueFont.measureText(update) > barWidth * 2.5)
			{
				valueFont.setTextSize(valueFont.getTextSize() - 1);
			}

			canvas.drawText(update, x, (getHeight() - MARGIN_BOTTOM) + (6.0f * px), valueFont);
		}
	}
}
