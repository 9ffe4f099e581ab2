/*
 * Computes per-channel light intensity limits from power ratings, where each option pairs a model
 * with per-channel max power and optional normal power. Intensities run from 0 to 2000: 0..1000
 * scales linearly up to the normal power, and 1000..2000 spans the overdrive from normal up to max
 * power, as wattsFromIntensity and intensityFromWatts show. getAvailableMax and adjustIntensities
 * use these conversions with getWattUsage to keep a schedule's summed channel watts within each
 * option's total(). maxPercentage, getMaxPercentage and the percent helpers convert between
 * intensity and percentages that exceed 100 for overdriven channels.
 */
package com.c2.comm.model;

import com.c2.comm.AppConstants;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.List;

import java.util.HashMap;

import org.javatuples.Pair;

public class LightPowerInfo {
    
    public final AppConstants.Model model;
    public final MaxPower maxPower;
    public final NormalPower normalPower;

    public LightPowerInfo(AppConstants.Model model, MaxPower maxPower, NormalPower normalPower) {
        this.model = model;
        this.maxPower = maxPower;
        this.normalPower = normalPower;
    }

    /**
     * Delegates with lookup enabled, so the model table in lookupNormalPower is tried first.
     */
    public double maxPercentage(AppConstants.VisualID channel)
    {
        return maxPercentage(channel, true);
    }

    public double maxPercentage(AppConstants.VisualID channel, boolean attemptLookup) {
        // Returns 100 when this option has no normal power or lacks either rating for the channel.
        // Otherwise the result is 100 × numerator / normal power, where the numerator is the
        // looked-up value or, failing that, the max power; e.g. max 150 and normal 100 give 150.
        if (normalPower == null || normalPower.get(channel) == null || maxPower.get(channel) == null) {
            return 100d;
        } else {
            Integer normalPowerWatts = attemptLookup ? lookupNormalPower(model, channel) : null;

            if (normalPowerWatts == null) {
                normalPowerWatts = maxPower.get(channel);
            }

            return 100d * normalPowerWatts / this.normalPower.get(channel);
        }
    }

    public double total() {
        // Uses the normal-power total when normal ratings exist, else the max-power total; this is
        // the budget the intensity code keeps usage under.
        return normalPower != null ? normalPower.total() : maxPower.total();
    }


    /**
     * Two options are equal when model, max power and normal power all match, with two null normal
     * powers counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LightPowerInfo that = (LightPowerInfo) o;

        if (model != that.model) return false;
        if (!maxPower.equals(that.maxPower)) return false;
        return (normalPower == null && that.normalPower == null) ||
                (normalPower != null && normalPower.equals(that.normalPower));
    }


    /**
     * Each channel starts with a ceiling of 1000, raised to 2000 for any channel with a normal
     * power in any option. Each option then limits each of its channels to the intensity reachable
     * by spending the option's unused watts on that channel, and the lowest ceiling across options
     * wins.
     */
    public static HashMap<AppConstants.VisualID, Double> getAvailableMax(final LightPrimitive schedValue, List<LightPowerInfo> lightPowerOptions) {
        final HashMap<AppConstants.VisualID, Double> maxIntensities = new HashMap<>();
        for (AppConstants.VisualID channel : schedValue.visuals()) {
            maxIntensities.put(channel, 1000d);
        }

        for (LightPowerInfo option : lightPowerOptions) {
            if (option.normalPower != null)
            {
                for (org.javatuples.Pair<AppConstants.VisualID, Integer> maxEntry : option.normalPower.values())
                {
                    maxIntensities.put(maxEntry.getValue0(), 2000d);
                }
            }
        }

        for (LightPowerInfo option : lightPowerOptions) {
            for (org.javatuples.Pair<AppConstants.VisualID, Integer> maxEntry : option.maxPower.values()) {
                final double currentIntensity = schedValue.get(maxEntry.getValue0());
                final double currentMax = maxEntry.getValue1();

                // A channel without a normal rating uses its max power as normal power, which
                // leaves it no overdrive range.
                final double normalPower = (
                    option.normalPower != null &&
                    option.normalPower.get(maxEntry.getValue0()) != null
                ) ? option.normalPower.get(maxEntry.getValue0()) : maxEntry.getValue1();

                final double currentPower = wattsFromIntensity(currentIntensity, normalPower, currentMax);
                final double availableWatts = getWattUsage(schedValue, option);

                final double availableMaxWatts;

                // If the channel's remaining room up to its max fits in the option's spare watts,
                // it may reach full max; otherwise it gets its current watts plus the spare, never
                // less than current. E.g. normal 100, max 150, intensity 1000 (100 W), total 200,
                // usage 180: room 50 exceeds spare 20, so 120 W, which converts to intensity 1400.
                if ((currentMax - currentPower) < (option.total() - availableWatts))
                {
                    availableMaxWatts = currentMax;
                }
                else
                {
                    availableMaxWatts = Math.max(0, (option.total() - availableWatts)) + currentPower;
                }

                final double availableMax = intensityFromWatts(availableMaxWatts, normalPower, currentMax);


                if (maxIntensities.get(maxEntry.getValue0()) != null) {
                    final double prevMax = maxIntensities.get(maxEntry.getValue0());
                    maxIntensities.put(maxEntry.getValue0(), Math.min(availableMax, prevMax));
                } else {
                    maxIntensities.put(maxEntry.getValue0(), availableMax);
                }


            }
        }

        return maxIntensities;
    }


    /**
     * Brings a schedule back within each option's power budget while leaving the channel just
     * changed, triggered, as it is. Compressible channels are those with a normal power in some
     * option; other channels are clamped to 1000 per option, and then the compressible channels
     * above 1000 are lowered.
     */
    public static void adjustIntensities(AppConstants.VisualID triggered, LightPrimitive schedValue, List<LightPowerInfo> lightPowerOptions) {
        //1.) find all the visuals in any option that have a normal power
        List<AppConstants.VisualID> compressableVisuals = new List<>();
        for (LightPowerInfo option : lightPowerOptions)
        {
            for (AppConstants.VisualID visual : schedValue.visuals())
            {
                if (option.maxPower.values().contains( maxEntry -> maxEntry.getValue0() == visual ))
                {
                    if (option.normalPower != null && option.normalPower.get(visual) != null) {
                        compressableVisuals.add(visual);
                    }
                }
            }
        }
        // A channel found in several options is listed once, so it is stepped down only once per
        // pass.
        compressableVisuals = compressableVisuals.removeDuplicates();
        //2.) cap everything without normal power at 1000
        for (LightPowerInfo option : lightPowerOptions)
        {
            for (AppConstants.VisualID visual : schedValue.visuals())
            {
                // Channels this option does not rate but that are compressible elsewhere are left
                // alone, as are channels this option rates with a normal power; every other
                // channel is clamped to 1000.
                if (!option.maxPower.values().contains( maxEntry -> maxEntry.getValue0() == visual ) &&
                    compressableVisuals.contains(visual)) {
                    continue;
                }

                if (option.normalPower != null && option.normalPower.get(visual) != null) {
                    continue;
                }

                schedValue.set(visual, (short)Math.min(1000, schedValue.get(visual)));
            }

            //3.) step the overdriven visuals down until the usage fits the total power
            double currentWattUsage = getWattUsage(schedValue, option);
            int iterations = 0;
            // Each pass lowers every eligible compressible channel by one intensity step and
            // subtracts the watts saved, so usage is tracked without recomputing it. A pass that
            // lowers nothing sets iterations to 1000 and ends the loop; otherwise at most 1000
            // passes run, so usage can stay above total when the triggered or non-compressible
            // channels dominate.
            while (currentWattUsage > option.total() && iterations < 1000)
            {
                boolean removed = false;
                for (AppConstants.VisualID visual : compressableVisuals)
                {
                    final double currentIntensity = schedValue.get(visual);
                    final Integer currentMaxPower = option.maxPower.get(visual);
                    final Integer currentNormalPower = (option.normalPower != null) ? option.normalPower.get(visual) : null;
                    // Only channels above 1000 are lowered, so this step never takes a channel
                    // below the end of its normal-power range.
                    if (currentMaxPower != null && currentNormalPower != null && currentIntensity > 1000d && visual != triggered && currentIntensity > 0)
                    {

                        removed = true;
                        final double prevPower = wattsFromIntensity(currentIntensity, currentNormalPower, currentMaxPower);
                        final double newPower = wattsFromIntensity(currentIntensity - 1, currentNormalPower, currentMaxPower);

                        schedValue.set(visual, (short)(currentIntensity - 1));
                        currentWattUsage -= (prevPower - newPower);
                    }
                }
                iterations = removed ? iterations + 1 : 1000;
            }
        }


    }



    /**
     * Sums wattsFromIntensity over the option's max-power channels, reading each channel's
     * intensity from the schedule; channels the option does not rate add nothing.
     */
    public static Double getWattUsage(LightPrimitive schedValue, LightPowerInfo lightPowerInfo) {
        double wattUsage = 0;

        for (org.javatuples.Pair<AppConstants.VisualID, Integer> maxEntry : lightPowerInfo.maxPower.values()) {
            final double normalPower = (
                    lightPowerInfo.normalPower != null &&
                    lightPowerInfo.normalPower.get(maxEntry.getValue0()) != null
            ) ? lightPowerInfo.normalPower.get(maxEntry.getValue0()) : maxEntry.getValue1();
            final double maxPower = maxEntry.getValue1();

            final double val = wattsFromIntensity(schedValue.get(maxEntry.getValue0()), normalPower, maxPower);
            wattUsage += val;
        }

        return wattUsage;
    }


    public static double wattsFromIntensity(
            final double intensity,
            final double currentNormalPower,
            final double currentMaxPower)
    {
        double powerUsage = 0;

        // The first 1000 steps scale up to the normal power, and the rest adds overdrive watts.
        // E.g. intensity 1500, normal 100, max 150: 100 + 500 × 50 / 1000 = 125.
        powerUsage += Math.min(intensity, 1000) * currentNormalPower / 1000d;

        double intRem = intensity - 1000d;
        intRem = intRem > 0 ? intRem : 0d;
        powerUsage += intRem * (currentMaxPower - currentNormalPower) / 1000d;

        return powerUsage;
    }


    public static double intensityFromWatts(
            double wattUsage,
            final double currentNormalPower,
            final double currentMaxPower)
    {
        double intensity = 0;

        // Inverse of wattsFromIntensity: 125 W with normal 100 and max 150 gives 1000 + 25 × 1000
        // / 50 = 1500. The overdrive part is capped at 1000 so the result never exceeds 2000, and
        // a channel with no overhead stops at 1000.
        if (wattUsage < currentNormalPower)
        {
            intensity = wattUsage * 1000d / currentNormalPower;
        }
        else
        {
            wattUsage -= currentNormalPower;
            double availableOverhead = currentMaxPower - currentNormalPower;

            if (availableOverhead > 0)
            {
                intensity = 1000d + Math.min(wattUsage * 1000 / availableOverhead, 1000);
            }
            else
            {
                intensity = 1000d;
            }
        }

        return intensity;
    }

    public static HashMap<AppConstants.VisualID, Double> getMaxPercentage(final LightPrimitive schedValue, List<LightPowerInfo> lightPowerOptions) {
        return getMaxPercentage(schedValue, lightPowerOptions, true);
    }

    /**
     * Averages maxPercentage over all options for each schedule channel and never reports less
     * than 100; an empty option list gives 0 / 1, so 100.
     */
    public static HashMap<AppConstants.VisualID, Double> getMaxPercentage(final LightPrimitive schedValue, List<LightPowerInfo> lightPowerOptions, boolean attemptLookup) {
        HashMap<AppConstants.VisualID, Double> maxPercentages = new HashMap<>();

        for (AppConstants.VisualID channel : schedValue.visuals())
        {
            double percentTotal = 0;
            int count = 0;
            for (LightPowerInfo option : lightPowerOptions) {
                double power = option.maxPercentage(channel, attemptLookup);
                percentTotal += power;
                count++;
            }

            maxPercentages.put(channel, Math.max(percentTotal / Math.max(count, 1), 100));
        }

        return maxPercentages;
    }


    /**
     * intensityScale is the top of the intensity range (1000, or 2000 with overdrive) and
     * maxPercentage the channel's maximum percent. With a scale of 100, the intensity is returned
     * as it is. With 1000, it is divided by 10. Otherwise 0..1000 maps to 0..100, and the
     * overdrive above 1000 is scaled linearly by maxPercentage - 100.
     */
    public static double getPercentValue(final double intensity, double intensityScale, double maxPercentage)
    {
        if (intensityScale == 100) {
            return intensity;
        } else if (intensityScale == 1000) {
            return intensity / 10.0;
        } else {
            // E.g. intensity 1500 with maxPercentage 150: 100 + 500 × 50 / 1000 = 125.
            return Math.min(100.0, intensity / 10) + Math.max(0.0, intensity - 1000) * (maxPercentage - 100) / 1000;
        }
    }

    /**
     * Reverses the overdrive branch of getPercentValue: 125% with maxPercentage 150 gives 25 ×
     * 1000 / 50 + 1000 = 1500, clamped to 0..2000. Below 100%, or when maxPercentage is 100, the
     * percent is simply multiplied by 10.
     */
    public static double getIntensityFromPercentage(final double intensityPct, double maxPercentage)
    {
        if (maxPercentage == 100 || intensityPct < 100)
        {
            return intensityPct * 10;
        }

        else
        {
            final double overdrivePct = intensityPct - 100d;
            final double overdriveRange = maxPercentage - 100d;

            return Math.max(Math.min(((overdrivePct * 1000) / overdriveRange) + 1000d, 2000), 0);
        }
    }



    /**
     * Math.round returns a long here, so formatString must use an integral conversion such as %d.
     */
    public static String getPercentString(final double intensity, double intensityScale, double maxPercentage, String formatString)
    {
        return String.format(formatString, Math.round(getPercentValue(intensity, intensityScale, maxPercentage)));
    }


    /**
     * Fixed per-model normal-power values for selected channels; any other model or channel yields
     * null, which makes maxPercentage fall back to the channel's max power.
     */
    static Integer lookupNormalPower(AppConstants.Model deviceModel, AppConstants.VisualID channel) {
        switch(deviceModel) {
            case PrimeSixteenHdFw:
                switch (channel) {
                    case DeepRed:
                        return 4320;
                    default:
                        return null;
                }
            case PrimeSixteenHD:
                switch(channel) {
                    case CoolWhite:
                        return 16464;
                    case Blue:
                        return 16848;
                    case DeepRed:
                        return 4584;
                    case Violet:
                        return 5808;
                    case UV:
                        return 5808;
                    case Green:
                        return 5784;
                    case RoyalBlue:
                        return 16800;
                    default:
                        return null;
                }
            case HydraSixtyFourHD:
                switch(channel) {
                    case CoolWhite:
                        return 67356;
                    case Blue:
                        return 68040;
                    case DeepRed:
                        return 12744;
                    case Violet:
                        return 17676;
                    case UV:
                        return 17568;
                    case Green:
                        return 18036;
                    case RoyalBlue:
                        return 66960;
                    default:
                        return null;
                }
            case HydraThirtyTwoHD:
                switch(channel) {
                    case CoolWhite:
                        return 33084;
                    case Blue:
                        return 34524;
                    case DeepRed:
                        return 7992;
                    case Violet:
                        return 9972;
                    case UV:
                        return 10116;
                    case Green:
                        return 10116;
                    case RoyalBlue:
                        return 33012;
                    default:
                        return null;
                }
            default: return null;
        }
    }
}
