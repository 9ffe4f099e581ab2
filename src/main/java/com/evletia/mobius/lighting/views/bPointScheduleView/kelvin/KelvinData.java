package com.evletia.mobius.lighting.views.bPointScheduleView.kelvin;

import com.c2.comm.M.VisualID;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.List;

import java.util.Collections;
import java.util.Hashtable;

import org.javatuples.Pair;

/**
 * Data for applying Kelvin color temperature values to a LightPrimitive
 */
public class KelvinData {
    /**
     * Fix the kelvin gradient percentage value into an increment of 100K
     * @param value value from kelvin gradient (0 - 1000)
     * @return kelvin temperature rounded to 100K increment
     */
    public static int fixKelvin(double value) {
        // Slider 0..1000 maps linearly onto 5000..20000K, in steps of 15K per unit, and is then
        // rounded to 100K. For example, 333 gives 9995, which rounds to 10000.
        return (int)Math.round(((value * 15.0) + 5000.0) / 100.0) * 100;
    }

    /**
     * Get the Kelvin value and intensity from the colors of a light primitive
     * @param lightPrimitive the light primitive to check
     * @return the pair of kelvin, percentage (0 - 1000)
     */
    public static Pair<Double, Double> getKelvinForColors(LightPrimitive lightPrimitive) {
        double maxValue = 0.0;
        for (VisualID visual : lightPrimitive.visuals()) {
            // The brightest LED channel, capped at 1000, sets the scale that each candidate blend
            // is compared against.
            if (visual.isLed() && Math.min(1000.0, lightPrimitive.get(visual)) > maxValue) {
                maxValue = Math.min(1000.0, lightPrimitive.get(visual));
            }
        }

        double minDiff = 1000000;
        int minKelvin = 5000;

        // This is a brute-force search over every 100K step. The first smallest difference wins,
        // so ties favour the lower temperature.
        for (int kelvin = 5000; kelvin <= 20000; kelvin += 100)
        {
            LightPrimitive lp = createEntry(kelvin);

            double diff = 0;
            for (VisualID visualID : lp.visuals()) {
                // Make sure compare apples to apples
                if (lightPrimitive.visuals().contains(visualID)) {
                    // Get difference between actual and test primitive
                    diff += Math.abs(lightPrimitive.get(visualID) - (lp.get(visualID) * maxValue / 1000));
                }
            }

            // Keep the closest match
            if (diff < minDiff) {
                minDiff = diff;
                minKelvin = kelvin;
            }
        }

        // This converts Kelvin back to the slider scale, the inverse of fixKelvin.
        Double kelvin = (double)(minKelvin - 5000) / 15.0;
        Double intensity = maxValue;
        return new Pair<>(kelvin, intensity);
    }

    /**
     * Get the exact kelvin value for the given light primitive
     * @param lightPrimitive the light primitive to check
     * @return Kelvin slider percentage, or null if custom values used
     */
    public static Double getExactKelvinForColors(LightPrimitive lightPrimitive) {
        List<Pair<Double, Double>> pairs = new List<>();
        for (VisualID visual : lightPrimitive.visuals()) {
            Pair<Double, Double> info = lookupKelvin(visual, lightPrimitive.get(visual));
            if (info != null) {
                pairs.add(info);
            }
        }

        // First check if the values are within a 150K range. If so, use that Kelvin
        List<Double> values0 = pairs.map(p -> p.getValue0());
        Double min0 = values0.min();
        Double max0 = values0.max();
        // An empty list gives null bounds and skips this check. The first estimates must agree
        // within 150K.
        if (min0 != null && max0 != null && Math.abs(min0 - max0) < 150) {
            double average0 = 0;
            for (Double d: values0) { average0 += d; }
            // This divides by pairs.size(), which equals the count of values0.
            average0 = average0 / pairs.size();
            average0 = Math.round(average0 / 100) * 100; // Nearest 100K value
            average0 = Math.min(Math.max(average0, 5000), 20000); // Constrained

            return (average0 - 5000.0) / 15.0;
        }

        // Otherwise try the second values
        List<Double> values1 = pairs.map(p -> p.getValue1());
        Double min1 = values1.min();
        Double max1 = values1.max();
        if (min1 != null && max1 != null && Math.abs(min1 - max1) < 150) {
            double average1 = 0;
            for (Double d: values1) { average1 += d; }
            average1 = average1 / pairs.size();
            average1 = Math.round(average1 / 100) * 100; // Nearest 100K value
            average1 = Math.min(Math.max(average1, 5000), 20000); // Constrained

            return (average1 - 5000.0) / 15.0;
        }

        // If not, assume custom colors
        return null;
    }

    /**
     * Set the Kelvin temperature for the given light primitive
     * @param lightPrimitive the light primitive to set kelvin for
     * @param kelvin the kelvin slider value (0 - 1000)
     * @param setValue the percentage value to set the Kelvin intensity to, or null to just change kelvin temp
     */
    public static void setIntensityForKelvin(LightPrimitive lightPrimitive, double kelvin, Double setValue) {
        // The temperature is snapped to 100K before the blend is built.
        LightPrimitive lp = createEntry(fixKelvin(kelvin));

        if (setValue != null) {
            // Find the ratio
            double maxValue = Collections.max(lp.visuals().map(visual -> lp.get(visual)));
            for (VisualID visual : lp.visuals().filter(v -> v.isLed())) {
                lightPrimitive.set(visual, (short) (lp.get(visual) * setValue / maxValue));
            }
        } else {
            for (VisualID visual : lp.visuals().filter(v -> v.isLed())) {
                lightPrimitive.set(visual, lp.get(visual));
            }
        }
    }

    /**
     * Create a light primitive blend for the given kelvin temperature
     * @param kelvin the kelvin temperature (5000 - 20000)
     * @return the light primitive
     */
    public static LightPrimitive createEntry(double kelvin) {
        // Every channel family uses a linear function of Kelvin. Results can be negative or above
        // 1000 and are cast to short without clamping.
        LightPrimitive temp = new LightPrimitive(new Hashtable<VisualID, Short>());
        temp.add(VisualID.UV, (short)blueData(kelvin));
        temp.add(VisualID.UV_PLUS, (short)blueData(kelvin));
        temp.add(VisualID.Violet, (short)blueData(kelvin));
        temp.add(VisualID.RoyalBlue, (short)blueData(kelvin));
        temp.add(VisualID.DeepBlue, (short)blueData(kelvin));
        temp.add(VisualID.Blue, (short)blueData(kelvin));
        temp.add(VisualID.Cyan, (short)blueData(kelvin));
        temp.add(VisualID.BlueAndWhite, (short)blueData(kelvin));
        temp.add(VisualID.CoolWhite, (short)coolWhiteData(kelvin));
        temp.add(VisualID.NeutralWhite, (short)coolWhiteData(kelvin));
        temp.add(VisualID.White, (short)coolWhiteData(kelvin));
        temp.add(VisualID.WarmWhite, (short)warmWhiteData(kelvin));
        temp.add(VisualID.Yellow, (short)warmWhiteData(kelvin));
        temp.add(VisualID.Amber, (short)warmWhiteData(kelvin));
        temp.add(VisualID.Green, (short)warmWhiteData(kelvin));
        temp.add(VisualID.Lime, (short)warmWhiteData(kelvin));
        temp.add(VisualID.DeepRed, (short)warmWhiteData(kelvin));
        temp.add(VisualID.Red, (short)warmWhiteData(kelvin));
        temp.add(VisualID.FarRed, (short)warmWhiteData(kelvin));
        temp.add(VisualID.RedAndWhite, (short)warmWhiteData(kelvin));

        return temp;
    }

    static Pair<Double, Double> lookupKelvin(VisualID visual, double value) {
        value = Math.min(Math.max(value, 0.0), 1000.0);

        switch (visual) {
            case Violet:
            case RoyalBlue:
            case Blue:
            case BlueAndWhite:
            case Cyan:
            case DeepBlue:
            case UV:
            case UV_PLUS:
                return blueKelvin(value);
            case CoolWhite:
            case NeutralWhite:
            case White:
                return coolWhiteKelvin(value);
            case Yellow:
            case Amber:
            case WarmWhite:
            case DeepRed:
            case Red:
            case FarRed:
            case RedAndWhite:
            case Green:
            case Lime:
                return warmWhiteKelvin(value);
            default:
                break;
        }

        return null;
    }

    /**
     * Get the pair of kelvin values for the given cool white intensity
     * @param value the intensity value of the channel
     * @return the two kelvin estimates
     */
    static Pair<Double, Double> coolWhiteKelvin(double value) {
        // These invert the two branches of coolWhiteData. The first applies below 6500K and the
        // second at 6500K and above.
        return new Pair<>((value + 2900) * 15.0 / 9.0, (value - 1481.4814814814815) * -13.5);
    }

    /**
     * Get the pair of kelvin values for the given warm white intensity
     * @param value the intensity value of the channel
     * @return the kelvin estimate, twice
     */
    static Pair<Double, Double> warmWhiteKelvin(double value) {
        double percent = (value - 1333.3333333333333) * -15.0;
        return new Pair<>(percent, percent);
    }

    /**
     * Get the pair of kelvin values for the given blue intensity
     * @param value the intensity value of the channel
     * @return the kelvin estimate, twice
     */
    static Pair<Double, Double> blueKelvin(double value) {
        double percent = (value + 333.3333333333333) * 15.0;
        return new Pair<>(percent, percent);
    }

    static double blueData(double kelvin) {
        // This gives 0 at 5000K and 1000 at 20000K.
        return ((kelvin * 0.06666666666666667) - 333.3333333333333);
    }
    static double coolWhiteData(double kelvin) {
        // At 6500K the two branches meet at 1000. The value rises below that point and falls above
        // it.
        if (kelvin < 6500)
        {
            return (kelvin * 0.6) - 2900;
        }
        else
        {
            return (kelvin * -0.07407407407407407) + 1481.4814814814815;
        }
    }
    static double warmWhiteData(double kelvin) {
        // This gives 1000 at 5000K and 0 at 20000K.
        return (kelvin * -0.06666666666666667) + 1333.3333333333333;
    }
}
