/*
 * Draws a 24-hour timeline for a device's SparseSchedule inside its tank, mapping minutes 0 to
 * 1440 linearly across the width. On the first draw with both device and tank set, index is taken
 * as the device's position among the tank's devices that have a SparseSchedule. The view becomes
 * clickable only when there is more than one such device, and each click advances index and
 * redraws. Each draw fills the background and paints the selected device's points as full-height
 * bars. When index points at another device, that device's points follow as a thin labelled strip,
 * then a current-time marker and five hour labels.
 */
package com.evletia.mobius.power.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.SettingsFragment;

public class HDoseScheduleView extends View {

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint timeFont = new Paint();
    private final Paint labelFont = new Paint();

    private final Path path = new Path();
    private final RectF rect = new RectF();

    public TDevice device;
    public Tank tank;

    /**
     * Position, among the tank's SparseSchedule devices, of the one overlaid on the selected
     * device. It stays null until the first draw that has both device and tank.
     */
    private Integer index = null;

    /**
     * px and the margin fields are initialised after super returns and before the rest of this
     * body, so px is ready for the text sizes set here.
     */
    public HDoseScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        timeFont.setColor(getResources().getColor(R.color.foreground45, null));
        timeFont.setStyle(Paint.Style.FILL);
        timeFont.setAntiAlias(true);
        timeFont.setTextSize(px * 12F);

        labelFont.setColor(getResources().getColor(R.color.textColorPrimary, null));
        labelFont.setStyle(Paint.Style.FILL);
        labelFont.setAntiAlias(true);
        labelFont.setTextAlign(Paint.Align.RIGHT);
        labelFont.setTextSize(px * 10F);
    }

    /**
     * One density-independent pixel in screen pixels; every size below is a multiple of it.
     */
    final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    final float MARGIN_TOP = 6F * px;
    final float MARGIN_LEFT = 0F;
    final float MARGIN_RIGHT = 0F;
    /**
     * The bottom margin holds the hour labels drawn under the plot area.
     */
    final float MARGIN_BOTTOM = 16F * px;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // figure out the indexed device
        if (index == null && device != null && tank != null) {
            List<TDevice> devices = tank.devices.filter(device1 -> device1.schedule instanceof SparseSchedule);
            // At first, index equals the selected device's own position, so no second device is
            // drawn until the first click.
            index = devices.indexOf(device);

            // Clearing the listener first means it is attached only when there is more than one
            // device to cycle through.
            setOnClickListener(null);
            setClickable(devices.size() > 1);
            setFocusable(devices.size() > 1);
            setEnabled(devices.size() > 1);
            if (devices.size() > 1) setOnClickListener(listener);
        }

        rect.set(0F, 0F, getWidth(), getHeight());
        path.reset();
        path.addRect(MARGIN_LEFT, MARGIN_TOP, getWidth() - MARGIN_RIGHT, getHeight() - MARGIN_BOTTOM, Path.Direction.CW);
        fillPaint.setColor(getResources().getColor(R.color.schedule_background, null));
        canvas.drawPath(path, fillPaint);

        if (tank != null && device != null) {
            List<TDevice> devices = new List<TDevice>() {{
                add(device);
            }};
            if (index != null) {
                List<TDevice> filtered = tank.devices.filter(device1 -> device1.schedule instanceof SparseSchedule);
                // Taking the modulo keeps index within the list if the list has shrunk since index
                // was set.
                TDevice newDevice = filtered.get(index % filtered.size());
                if (!newDevice.equals(device)) devices.add(newDevice);
            }

            for (TDevice device : devices) {
                SparseSchedule schedule = (SparseSchedule) device.schedule;

                // schedule points
                path.reset();

                // The selected device fills the plot height, and any other device is drawn as a 6
                // dp strip along the bottom of the plot area.
                final boolean isSelected = this.device.equals(device);
                for (Point point : schedule.points) {
                    float start = timeToPosition(point.getStart());
                    float end = timeToPosition(point.getEnd());
                    float height = isSelected ? getHeight() - MARGIN_BOTTOM - MARGIN_TOP : 6F * px;
                    float top = getHeight() - MARGIN_BOTTOM - height;

                    // A split point that wraps past midnight, for example start 1320 and end 120,
                    // is drawn as two bars: 1320 to 1440 and 0 to 120.
                    if (point.isSplit() && point.getDuration() < 1440) {// split point, start to end of day and then beginning of day to end
                        float a = timeToPosition(0);
                        float b = timeToPosition(1440);

                        rect.set(start, top, b, getHeight() - MARGIN_BOTTOM);
                        path.addRoundRect(rect, 3F * px, 3F * px, Path.Direction.CW);

                        rect.set(a, top, end, getHeight() - MARGIN_BOTTOM);
                        path.addRoundRect(rect, 3F * px, 3F * px, Path.Direction.CW);

                    } else if (point.getDuration() == 1440) {
                        // A full-day duration covers the whole width, whatever its start and end.
                        float a = timeToPosition(0);
                        float b = timeToPosition(1440);
                        rect.set(a, top, b, getHeight() - MARGIN_BOTTOM);
                        path.addRoundRect(rect, 3F * px, 3F * px, Path.Direction.CW);
                    } else {
                        rect.set(start, top, end, getHeight() - MARGIN_BOTTOM);
                        path.addRoundRect(rect, 3F * px, 3F * px, Path.Direction.CW);
                    }
                }

                fillPaint.setColor(device.doseInfo.uicolor());
                canvas.drawPath(path, fillPaint);

                if (!isSelected) {
                    // For the Other application the device's own name is shown, falling back to
                    // the Other label when the name is empty. Any other application shows its own
                    // label.
                    String label = (device.doseInfo.application == M.DoseApplication.Other ? (device.name.isEmpty() ? getContext().getString(M.DoseApplication.Other.label()) : device.name) : getContext().getString(device.doseInfo.application.label()));
                    canvas.drawText(label, getWidth() - MARGIN_RIGHT - 4F * px, getHeight() - MARGIN_BOTTOM - 10F * px, labelFont);
                }
            }
        }

        // current time
        if (tank != null && tank.getDateTime() != null) {
            path.reset();
            // The marker is a small triangle in the top margin pointing down at the plot, followed
            // by a vertical line through the plot area.
            float x = timeToPosition(tank.getDateTime().minuteOfDay());
            path.moveTo(x, MARGIN_TOP);
            path.lineTo(x - 5F * px, 0);
            path.lineTo(x + 5F * px, 0);
            path.close();

            fillPaint.setColor(getResources().getColor(R.color.foreground30, null));
            canvas.drawPath(path, fillPaint);

            path.reset();
            path.moveTo(x, MARGIN_TOP);
            path.lineTo(x, MARGIN_TOP + (getHeight() - MARGIN_BOTTOM - MARGIN_TOP));

            strokePaint.setColor(UIColor.withAlpha(getResources().getColor(R.color.colorBackground, null), 0.3F));
            canvas.drawPath(path, strokePaint);
        }

        for (int i = 0; i < 5; i++) {
            // Ticks fall at minutes 0, 360, 720, 1080 and 1440, one every six hours.
            int minute = 6 * 60 * i;
            float x = timeToPosition(minute);
            String label = TimeUtilities.convertMinuteToSuperShortTime(minute, SettingsFragment.is24HourClock(getContext()));

            // The first and last labels sit at the view's edges, so they are aligned inward to
            // stay fully visible.
            if (i == 0)
                timeFont.setTextAlign(Paint.Align.LEFT);
            else if (i == 4)
                timeFont.setTextAlign(Paint.Align.RIGHT);
            else
                timeFont.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(label, x, getHeight() - 3F * px, timeFont);
        }
    }

    private float timeToPosition(int time) {
        // Linear map of minutes onto the width: with width 720 and zero side margins, minute 360
        // lands at x = 180.
        return MARGIN_LEFT + time * (getWidth() - MARGIN_RIGHT - MARGIN_LEFT) / 1440F;
    }


    final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (index == null) return;
            List<TDevice> devices = tank.devices.filter(device -> device.schedule instanceof SparseSchedule);
            // Cycles through the list: with three devices and index 2, the next click gives 0.
            // invalidate then triggers draw to overlay the newly chosen device.
            index = (index + 1) % devices.size();
            invalidate();
        }
    };
}
