/*
 * Turns animation progress into a triangle wave: 1 at both ends, 0 at the midpoint.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator
{
    public ReverseInterpolator() { }

    @Override
    public float getInterpolation(float input)
    {
        // Input 0.25 gives |0.5−1| = 0.5, and input 0.5 gives 0, so the motion plays forward and
        // then back within one cycle.
        return Math.abs(input*2.0f-1.0f);
    }
}
