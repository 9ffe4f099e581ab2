package com.c2.comm.utilities;

import java.util.Locale;

/**
 * Numbers and how they interact
 */
public class NumberUtilities {


    /**
     * Corrects an int number to a positive number of a higher type
     */
    public static long getUnsignedInt(int x) {
        // Masks to the low 32 bits, so -1 becomes 4294967295.
        return x & 0xffffffffL;
    }

    /**
     * Corrects a short number to a positive number of a higher type
     */
    public static int getUnsignedShort(short x) {
        // -1 becomes 65535.
        return x & 0xffff;
    }

    /**
     * Corrects a byte number to a positive short number of a higher type
     */
    public static short getUnsignedByte(byte x) {
        // -1 becomes 255, which needs a short because byte tops out at 127.
        return (short) (x & 0xff);
    }

    /**
     * Generates a string that represents a percent from a result and its minimum and maximum
     */
    public static String asPercent(short value, short minimum, short maximum) {
        return asPercent(value, minimum, maximum, true);
    }

    /**
     * Generates a string that represents a percent from a result and its minimum and maximum
     */
    public static String asPercent(short value, short minimum, short maximum, boolean showPercentSign) {
        // Clamps value into the range before scaling.
        if (value < minimum) {
            value = minimum;
        } else if (value > maximum) {
            value = maximum;
        }
        // Example: value 5 on 0..1000 gives 0.5, raised to 1 below so a non-zero value never reads
        // as 0%. Equal minimum and maximum divide by zero.
        float returnValue = ((value - (float) minimum) * 100f) / (maximum - (float) minimum);
        // Only values strictly between 0 and 1 are raised; exact 0 stays 0%.
        if (returnValue > 0 && returnValue < 1) {
            returnValue = 1;
        }
        return String.format(Locale.getDefault(), showPercentSign ? "%d%%" : "%d", Math.round(returnValue));
    }

    /**
     * Generates a string that represents a percent from a result and its minimum and maximum where the minimum
     * is assumed 0 and the maximum is assumed 1000
     */
    public static String asPercent(short value) {
        return asPercent(value, (short) 0, (short) 1000, true);
    }
    public static String asPercent(short value, boolean showPercentSign) {
        return asPercent(value, (short) 0, (short) 1000, showPercentSign);
    }

    public static long[] declassify(List<Long> integers) {
        long[] nativeTypes = new long[integers.size()];
        for (int i = 0; i < integers.size(); i++)
            nativeTypes[i] = integers.get(i);
        return nativeTypes;
    }

    public static List<Long> classify(long[] nativeTypes) {
        List<Long> integers = new List<>();
        for (long l : nativeTypes)
            integers.add(l);
        return integers;
    }

    public static short[] declassifyShort(List<Short> integers) {
        short[] nativeTypes = new short[integers.size()];
        for (int i = 0; i < integers.size(); i++)
            nativeTypes[i] = integers.get(i);
        return nativeTypes;
    }

    public static List<Short> classify(short[] nativeTypes) {
        List<Short> integers = new List<>();
        for (short l : nativeTypes)
            integers.add(l);
        return integers;
    }

    public static boolean contains(short[] a, short b) {
        for (short n : a) {
            if (b == n)
                return true;
        }
        return false;
    }
}
