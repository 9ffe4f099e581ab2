package com.evletia.mobius.utilities;

/**
 * Null-tolerant checks for boxed Boolean values; unboxing a null Boolean directly would throw.
 */
public class BooleanUtils {

    /**
     * Check if a boolean value is true without a potential NullPointerException
     * @param toCheck The potentially null boolean to check
     * @return true if provided value is non-null and true. False otherwise
     */
    public static boolean isTrue(Boolean toCheck) {
        // Short-circuit keeps the unboxing from running on null.
        return toCheck != null && toCheck;
    }

    /**
     * Check if a boolean value is not true without a potential NullPointerException
     * @param toCheck The potentially null boolean to check
     * @return false if provided value is non-null and true. True otherwise
     */
    public static boolean notTrue(Boolean toCheck) {
        // Null counts as not true, so this is always the negation of isTrue.
        return toCheck == null || !toCheck;
    }
}
