/*
 * Blends a light primitive's LED channel levels into one display color. Each channel's color
 * becomes a vector in a cone, with hue as the angle around the axis, saturation as the tilt from
 * it and value as the length. Each vector is scaled by the channel's level, the overall brightness
 * and its power share. The vectors are summed as Cartesian points and then turned back into HSV,
 * with the length capped at 1.
 */
package com.evletia.mobius.lighting;

import android.graphics.Color;

import com.c2.comm.M;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.utilities.UIColor;

public class Conicolor {
    /**
     * Full saturation maps to a tilt of 30 degrees from the axis.
     */
    private final static double THETA = Math.PI / 6.0;
    private static final double RADIUS = 1;

    public static int getColor(LightPrimitive primitive, MaxPower power) {
        double global = (primitive.visuals().contains(M.VisualID.Brightness))
                ? ((double) primitive.get(M.VisualID.Brightness)) / 1000.0
                : 1.0;

        PolarVector color = new PolarVector(0, 0, 0);
        for (M.VisualID channel : primitive.visuals()) {
            if (channel.isLed()) {
                // The weight is 5 without power data. With power data it is the channel's power,
                // or the average when the channel has none, times 5 over the total. For channels
                // of 100 and 300 out of 400, the weights are 1.25 and 3.75.
                double maxPower = 5.0;
                if (power != null) {
                    Integer powerValue = power.get((channel));
                    maxPower = (powerValue == null ? power.average() : powerValue) * 5.0 / power.total();

                } else if (channel.isMoonlight()) // In the absence of power numbers make Moonlight less important
                    maxPower = 0.05;

                // At level 1000 and full brightness, a weight of 1.25 gives a vector 1.25 times
                // the channel color's value.
                double channelValue = ((double) primitive.get(channel)) * global * maxPower;

                color = PolarVector.add(color, getColorVector(channel, channelValue));
            }
        }

        if (color.r > 1)
            color.r = Math.min(color.r, 1);

        // Hue goes from radians to degrees, and the tilt is divided by 30 degrees to get
        // saturation.
        return Color.HSVToColor(new float[]{
                (float) (color.p * 360.0 / (2 * Math.PI)),
                (float) (color.t / THETA),
                (float) (color.r / RADIUS)
        });
    }

    private static PolarVector getColorVector(M.VisualID channel, double value) {
        final int color = UIColor.create(channel.getColor());
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        double t = THETA * hsv[1];
        double p = 2 * Math.PI * (hsv[0] / 360.0f);
        double r = (RADIUS * hsv[2]);

        return new PolarVector(t, p, r * (value / 1000.0));
    }

    static class PolarVector {
        double t, p, r;

        PolarVector(double theta, double phi, double radius) {
            t = theta;
            p = phi;
            r = radius;
        }

        static PolarVector add(PolarVector v1, PolarVector v2) {
            double x1 = v1.r * Math.sin(v1.t) * Math.cos(v1.p);
            double y1 = v1.r * Math.sin(v1.t) * Math.sin(v1.p);
            double z1 = v1.r * Math.cos(v1.t);

            double x2 = v2.r * Math.sin(v2.t) * Math.cos(v2.p);
            double y2 = v2.r * Math.sin(v2.t) * Math.sin(v2.p);
            double z2 = v2.r * Math.cos(v2.t);

            double xf = x1 + x2;
            double yf = y1 + y2;
            double zf = z1 + z2;

            double phi = Math.atan2(yf, xf);
            double radius = Math.sqrt(Math.pow(xf, 2) + Math.pow(yf, 2) + Math.pow(zf, 2));
            // When the sum is empty, zf/radius would be 0/0 and give NaN; the small divisor makes
            // it acos(0) instead.
            double theta = Math.acos(zf / (radius == 0 ? 0.0001d : radius));

            // atan2 returns -π to π, so negative angles are shifted to keep hue between 0 and 360
            // degrees.
            if (phi < 0)
                phi += 2 * Math.PI;

            return new PolarVector(theta, phi, radius);
        }
    }
}
