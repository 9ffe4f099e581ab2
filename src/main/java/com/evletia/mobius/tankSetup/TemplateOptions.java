/*
 * Holds the choices made while setting up a tank from a template: flow speed preset, sunrise and
 * sunset, maximum light intensities and curve type, and dose settings. Only the light-related
 * fields are persisted, in a private SharedPreferences file. restoreLightScheduleSettings overlays
 * stored values onto this object. saveLightScheduleSettings starts from the stored intensities,
 * adds any visual they lack, overlays the current ones and writes the result back. FlowSpeed maps
 * each preset to a pair of raw speed values and turns a speed range into display text, either as
 * percents or as flow rates converted for each device.
 */
package com.evletia.mobius.tankSetup;

import android.content.Context;
import android.content.SharedPreferences;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.evletia.mobius.settings.SettingsFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;

import org.javatuples.Pair;

public class TemplateOptions {
    private static final String TEMPLATE_OPTIONS_KEY = "TEMPLATE_OPTIONS_KEY";
    private static final String TEMPLATE_MAX_INTENSITIES_KEY = "TEMPLATE_MAX_INTENSITIES_KEY";
    private static final String TEMPLATE_SUNRISE_KEY = "TEMPLATE_SUNRISE_KEY";
    private static final String TEMPLATE_SUNSET_KEY = "TEMPLATE_SUNSET_KEY";
    private static final String TEMPLATE_CURVE_KEY = "TEMPLATE_CURVE_KEY";
    
    Integer templateId = null;
    FlowSpeed flowSpeed = FlowSpeed.Default;
    /**
     * Null means no time is set; save skips null times, so a previously stored time is kept.
     */
    Short sunrise = null;
    Short sunset = null;

    boolean lightCustom = false;
    /**
     * Final and filled in place; restore overlays stored intensities into it rather than replacing
     * the object.
     */
    final LightPrimitive lightMaxIntensity = new LightPrimitive(new List<>());
    PointSchedule.CurveType lightCurveType = PointSchedule.CurveType.Sinusoidal;
    public M.DoseApplication doseApplication = null;
    public int doseVolume = 0;
    public short doseStart = 0;

    public void restoreLightScheduleSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TEMPLATE_OPTIONS_KEY, Context.MODE_PRIVATE);
        Gson gson = TankList.getGson();
        if (prefs.contains(TEMPLATE_MAX_INTENSITIES_KEY)) {
            // Intensities are stored as a JSON list of bytes and read back with the Gson from
            // TankList.
            List<Byte> inflated = gson.fromJson(prefs.getString(TEMPLATE_MAX_INTENSITIES_KEY, ""), new TypeToken<List<Byte>>(){}.getType());
            LightPrimitive pt = new LightPrimitive(inflated);
            // The stored values are overlaid onto the current intensities, not assigned over them.
            lightMaxIntensity.overlay(pt);
        }
        if (prefs.contains(TEMPLATE_SUNRISE_KEY)) {
            sunrise = (short) prefs.getInt(TEMPLATE_SUNRISE_KEY, 8 * 60);
        }
        if (prefs.contains(TEMPLATE_SUNSET_KEY)) {
            sunset = (short) prefs.getInt(TEMPLATE_SUNSET_KEY, 17 * 60);
        }
        if (prefs.contains(TEMPLATE_CURVE_KEY)) {
            // The curve is stored as an enum ordinal, so reordering CurveType changes what saved
            // values mean. An ordinal outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            lightCurveType = PointSchedule.CurveType.values()[prefs.getInt(TEMPLATE_CURVE_KEY, 0)];
        }
    }

    public void saveLightScheduleSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TEMPLATE_OPTIONS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        Gson gson = TankList.getGson();

        // Starts from an empty set when nothing is stored yet, so the first save writes just the
        // current intensities.
        LightPrimitive old = new LightPrimitive(new List<>());
        if (prefs.contains(TEMPLATE_MAX_INTENSITIES_KEY)) {
            List<Byte> inflated = gson.fromJson(prefs.getString(TEMPLATE_MAX_INTENSITIES_KEY, ""), new TypeToken<List<Byte>>(){}.getType());
            old = new LightPrimitive(inflated);
        }
        // Visuals missing from the stored set are added first, so the overlay below has an entry
        // to write each current value into.
        for (M.VisualID visualID : lightMaxIntensity.visuals() ) {
            if (! old.unorderedVisuals().contains(visualID)) {
                old.add(visualID, lightMaxIntensity.get(visualID));
            }
        }
        old.overlay(lightMaxIntensity);

        // old.data is written as the same JSON byte list that restore reads.
        String str = gson.toJson(old.data);
        prefsEditor.putString(TEMPLATE_MAX_INTENSITIES_KEY, str);

        if (sunrise != null) {
            prefsEditor.putInt(TEMPLATE_SUNRISE_KEY, sunrise);
        }
        if (sunset != null) {
            prefsEditor.putInt(TEMPLATE_SUNSET_KEY, sunset);
        }
        // The curve is always written, unlike the times, which are written only when set.
        prefsEditor.putInt(TEMPLATE_CURVE_KEY, lightCurveType.ordinal());

        // apply queues the write in the background and does not report failure.
        prefsEditor.apply();
    }

    /**
     * Speeds are in tenths of a percent: Low runs 450–500, shown as 45%-50%. Default has no
     * speeds, so both methods return null and its range text is null.
     */
    enum FlowSpeed {
        Default,
        Low,
        Medium,
        High;

        public Short lowSpeed() {
            switch (this) {
                case Low:
                    return (short) 450;
                case Medium:
                    return (short) 700;
                case High:
                    return (short) 900;
                default:
                    return null;
            }
        }

        public Short highSpeed() {
            switch(this) {
                case Low:
                    return (short) 500;
                case Medium:
                    return (short) 750;
                case High:
                    return (short) 1000;
                default:
                    return null;
            }
        }

        public String speedRangeText(Context context, List<TDevice> tDevices) {
            // Starts at (MAX_VALUE, 0.0) so the first device that converts replaces both ends.
            Pair<Double, Double> range = new Pair<>(Double.MAX_VALUE, 0.0);

            Short lowSpeed = lowSpeed();
            Short highSpeed = highSpeed();
            if (lowSpeed != null && highSpeed != null) {
                // If any device model shows only percent, the whole text is in percent. For Medium
                // that gives 700/10 and 750/10, shown as "70%-75%". Locale.ENGLISH keeps the
                // digits fixed.
                if (tDevices.contains(x -> x.model.onlyShowFlowPercent())) {
                    return String.format(Locale.ENGLISH, "%.0f%%-%.0f%%", lowSpeed / 10.0, highSpeed / 10.0);
                }
                boolean isMetric = SettingsFragment.isMetric(context);
                boolean anyValues = false;
                for (TDevice device: tDevices) {
                    // Each device converts both speeds in the user's unit system. A device that
                    // returns null for either speed is skipped.
                    Double lowSpeedRate = BlockSchedule.intensityToRate(device, lowSpeed, isMetric);
                    Double highSpeedRate = BlockSchedule.intensityToRate(device, highSpeed, isMetric);
                    if (lowSpeedRate == null || highSpeedRate == null) {
                        continue;
                    }
                    anyValues = true;
                    // Keeps the widest span across devices: if two devices convert to 10–20 and
                    // 15–30, the text is "10-30".
                    if (lowSpeedRate < range.getValue0()) {
                        range = new Pair<>(lowSpeedRate, range.getValue1());
                    }
                    if (highSpeedRate > range.getValue1()) {
                        range = new Pair<>(range.getValue0(), highSpeedRate);
                    }
                }
                // Null when no device could convert the speeds.
                if (!anyValues) {
                    return null;
                }

                return String.format(Locale.getDefault(), "%.0f-%.0f", range.getValue0(), range.getValue1());
            }
            return null;
        }

        /**
         * Takes the speed range from the schedule's points instead of from this preset's values.
         */
        public String speedRangeText(Context context, List<TDevice> tDevices, BlockSchedule blockSchedule) {
            Pair<Double, Double> range = new Pair<>(Double.MAX_VALUE, 0.0);
            Short low = null;
            Short high = null;
            // MaxSpeed counts toward both ends, while MinSpeed can only lower the low end, and
            // values that are not Short are ignored. For example, points (max 800, min 500) and
            // (max 600) give low 500 and high 800.
            for (Point point : blockSchedule.points) {
                Object pmax = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                if (pmax instanceof Short) {
                    if (high == null || high < (short)pmax) {
                        high = (short)pmax;
                    }
                    if (low == null || low > (short)pmax) {
                        low = (short)pmax;
                    }
                }
                Object pmin = point.getPumpPrimitive().get(M.PumpParameterEntry.MinSpeed);
                if (pmin instanceof Short) {
                    if (low == null || low > (short)pmin) {
                        low = (short)pmin;
                    }
                }
            }
            if (low == null) {
                low = high;
            }

            // Null when no point carries a Short speed.
            if (low == null || high == null) {
                return null;
            }

            if (tDevices.contains(x -> x.model.onlyShowFlowPercent())) {
                // Equal ends collapse to one value, so 800 and 800 show as "80%".
                if (low.equals(high)) {
                    return String.format(Locale.ENGLISH, "%.0f%%", high / 10.0);
                }
                else {
                    return String.format(Locale.ENGLISH, "%.0f%%-%.0f%%", low / 10.0, high / 10.0);
                }
            }
            boolean isMetric = SettingsFragment.isMetric(context);
            boolean anyValues = false;
            // Converts the point-derived low and high for each device and keeps the widest span,
            // skipping devices that return null.
            for (TDevice device: tDevices) {
                Double lowSpeedRate = BlockSchedule.intensityToRate(device, low, isMetric);
                Double highSpeedRate = BlockSchedule.intensityToRate(device, high, isMetric);
                if (lowSpeedRate == null || highSpeedRate == null) {
                    continue;
                }
                anyValues = true;
                if (lowSpeedRate < range.getValue0()) {
                    range = new Pair<>(lowSpeedRate, range.getValue1());
                }
                if (highSpeedRate > range.getValue1()) {
                    range = new Pair<>(range.getValue0(), highSpeedRate);
                }
            }
            if (!anyValues) {
                return null;
            }

            // Equal converted ends are shown as a single number instead of a range.
            if (range.getValue0().equals(range.getValue1())) {
                return String.format(Locale.getDefault(), "%.0f", range.getValue0());
            }
            else {
                return String.format(Locale.getDefault(), "%.0f-%.0f", range.getValue0(), range.getValue1());
            }
        }
    }
}
