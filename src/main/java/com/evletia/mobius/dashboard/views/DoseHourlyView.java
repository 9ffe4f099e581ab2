/*
 * Draws a 24-bar chart of a device's dose for each hour, taken from its sparse schedule. On each
 * draw the 1440-minute day is split into 24 slots, the schedule reports the dose in each slot, and
 * every bar is scaled against the largest slot. Each bar is a faint full-height track with the
 * solid dose bar drawn over it. Midnight and noon labels sit under the first and twelfth bars.
 * Nothing is drawn unless device is set and its schedule is a SparseSchedule.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.settings.SettingsFragment;

import java.util.Arrays;
import java.util.Collections;

public class DoseHourlyView
	extends View
{
	public TDevice device;

	/**
	 * Given in dp and converted to pixels once in the constructor.
	 */
	private float MARGIN_TOP    = 4.0f;
	private float MARGIN_BOTTOM = 21.0f;

	private final Paint labelFont   = new Paint();
	private final Path  path        = new Path();
	private final Paint strokePaint = new Paint();

	/**
	 * Per-hour dose buffer, refilled on every draw.
	 */
	private final Integer[] hourValues = new Integer[24];

	final private float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());

	public DoseHourlyView(Context context)
	{
		super(context);

		MARGIN_TOP *= px;
		MARGIN_BOTTOM *= px;

		labelFont.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
		labelFont.setStyle(Paint.Style.FILL);
		labelFont.setAntiAlias(true);
		labelFont.setTextSize(11.0f * px);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (device == null || !(device.schedule instanceof SparseSchedule))
			return;

		SparseSchedule schedule = (SparseSchedule) device.schedule;
		int            barColor = -1;

		// A device with no doseInfo is drawn in white.
		if (device.doseInfo == null)
			barColor = 0xFFFFFFFF;
		else
			barColor = device.doseInfo.uicolor();

		for (int i = 0; i < hourValues.length; i++)
		{
			// 1440 / 24 = 60, so slot i covers minutes 60i to 60(i+1); slot 3 is minutes 180 to
			// 240.
			int startAt = 1440 / hourValues.length * i;
			int endAt   = 1440 / hourValues.length * (i + 1);
			hourValues[i] = schedule.doseBetween(startAt, endAt);
		}

		// width / 72; a 360 px view gives barWidth 5 and a 10 px stroke.
		float barWidth = getWidth() / (hourValues.length * 3.0f);
		// The floor of 1 prevents a division by zero when every slot is 0; all bars then have zero
		// height.
		int   maxValue = Math.max(Collections.max(Arrays.asList(hourValues)), 1);

		for (int i = 0; i < hourValues.length; i++)
		{
			// Splits the width into 25 equal gaps, so the bars sit at 1/25 to 24/25 of the width
			// and never at the edges.
			float x = (float) getWidth() * (i + 1) / (hourValues.length + 1);

			path.reset();
			// Starting one barWidth below the margin keeps the round cap, which extends half the
			// stroke width, inside the top margin.
			path.moveTo(x, MARGIN_TOP + barWidth);
			path.lineTo(x, (getHeight() - MARGIN_BOTTOM) - barWidth * 2);

			strokePaint.setStrokeWidth(barWidth * 2.0f);
			strokePaint.setColor(UIColor.withAlpha(barColor, 0.23f));

			canvas.drawPath(path, strokePaint);

			float range  = ((getHeight() - MARGIN_BOTTOM) - MARGIN_TOP) - barWidth * 2;
			// For example, range 100 and a slot holding 3 when the maximum is 6 gives a height of
			// 50.
			float height = range * hourValues[i] / maxValue;

			// An empty slot shows only its faint track.
			if (height > 0)
			{
				path.reset();
				path.moveTo(x, MARGIN_TOP + barWidth + (range - height));
				path.lineTo(x, (getHeight() - MARGIN_BOTTOM) - barWidth * 2);

				strokePaint.setColor(barColor);

				canvas.drawPath(path, strokePaint);
			}

			// Bars 0 and 11 get the labels for minute 0 and minute 720, started one barWidth left
			// of the bar centre.
			if (i == 0)
			{
				canvas.drawText(TimeUtilities.convertMinuteToSuperShortTime(0, SettingsFragment.is24HourClock(getContext())), x - barWidth, (getHeight() - MARGIN_BOTTOM) + (9.0f * px), labelFont);
			}
			else if (i == 11)
			{
				canvas.drawText(TimeUtilities.convertMinuteToSuperShortTime(12 * 60, SettingsFragment.is24HourClock(getContext())), x - barWidth, (getHeight() - MARGIN_BOTTOM) + (9.0f * px), labelFont);
			}
		}
	}
}
