/*
 * Keeps running counts of BLE requests and timed-out requests in the app-private
 * SharedPreferences, and tracks "large" exchanges separately, meaning ones where both the request
 * and the expected response exceed 20. Each increment reads the stored count, adds one and queues
 * the write with `apply()`. The rate methods report success as "successful/total", where
 * successful is total minus timeouts.
 */
package com.c2.comm.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class BleDiagnostics {

    /**
     * Name of the private preferences file that holds every counter below. All methods open the
     * same file.
     */
    private static final String KEY_BLE_DIAGNOSTIC_PREFS = "com.c2.comm.bluetooth.KEY_BLE_DIAGNOSTIC_PREFS";
    private static final String KEY_REQUEST_COUNT = "com.c2.comm.bluetooth.KEY_REQUEST_COUNT";
    private static final String KEY_REQUEST_TIMEOUT_COUNT = "com.c2.comm.bluetooth.KEY_REQUEST_TIMEOUT_COUNT";
    private static final String KEY_LARGE_REQUEST_COUNT = "com.c2.comm.bluetooth.KEY_LARGE_REQUEST_COUNT";
    private static final String KEY_LARGE_REQUEST_TIMEOUT_COUNT = "com.c2.comm.bluetooth.KEY_LARGE_REQUEST_TIMEOUT_COUNT";
    /**
     * Wall-clock time in epoch milliseconds of the most recent large request. It is written but
     * never read in this class.
     */
    private static final String KEY_LARGE_REQUEST_LAST_ATTEMPT = "com.c2.comm.bluetooth.KEY_LARGE_REQUEST_LAST_ATTEMPT";

    public static void incrementRequestCount(Context c, int requestSize, int responseExpectedSize) {

        SharedPreferences sharedPreferences = c.getSharedPreferences(KEY_BLE_DIAGNOSTIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int currentCount = sharedPreferences.getInt(KEY_REQUEST_COUNT, 0);
        editor.putInt(KEY_REQUEST_COUNT, currentCount + 1);

        // Both sizes must exceed 20 to count as large. A 30-byte request expecting 10 bytes back
        // is counted only in the overall total.
        if (requestSize > 20 && responseExpectedSize > 20) {
            int currentLargeCount = sharedPreferences.getInt(KEY_LARGE_REQUEST_COUNT, 0);
            editor.putInt(KEY_LARGE_REQUEST_COUNT, currentLargeCount + 1);
            editor.putLong(KEY_LARGE_REQUEST_LAST_ATTEMPT, new Date().getTime());
        }

        // `apply()` updates the in-memory preferences at once and writes to disk in the
        // background, so the next read already sees the new count.
        editor.apply();
    }

    public static void incrementRequestTimeoutCount(Context c, int requestSize, Integer responseExpectedSize) {
        // A timeout with no expected response size is not counted at all, not even in the overall
        // timeout count.
        if (responseExpectedSize == null)
            return;

        SharedPreferences sharedPreferences = c.getSharedPreferences(KEY_BLE_DIAGNOSTIC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int currentCount = sharedPreferences.getInt(KEY_REQUEST_TIMEOUT_COUNT, 0);
        editor.putInt(KEY_REQUEST_TIMEOUT_COUNT, currentCount + 1);

        // Uses the same threshold as `incrementRequestCount`, so large timeouts are measured
        // against large requests.
        if (requestSize > 20 && responseExpectedSize > 20) {
            int currentLargeCount = sharedPreferences.getInt(KEY_LARGE_REQUEST_TIMEOUT_COUNT, 0);
            editor.putInt(KEY_LARGE_REQUEST_TIMEOUT_COUNT, currentLargeCount + 1);
        }

        editor.apply();
    }

    public static String allRequestRate(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(KEY_BLE_DIAGNOSTIC_PREFS, Context.MODE_PRIVATE);
        int total = sharedPreferences.getInt(KEY_REQUEST_COUNT, 0);
        // Success is derived rather than stored. With 10 requests and 3 timeouts this returns
        // "7/10". With no history it returns "0/0".
        int successful = total - sharedPreferences.getInt(KEY_REQUEST_TIMEOUT_COUNT, 0);
        return successful + "/" + total;
    }

    /**
     * Same arithmetic as `allRequestRate`, applied to the large-request counters only.
     */
    public static String largeRequestRate(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(KEY_BLE_DIAGNOSTIC_PREFS, Context.MODE_PRIVATE);
        int total = sharedPreferences.getInt(KEY_LARGE_REQUEST_COUNT, 0);
        int successful = total - sharedPreferences.getInt(KEY_LARGE_REQUEST_TIMEOUT_COUNT, 0);
        return successful + "/" + total;
    }

    /**
     * Always answers false whatever is stored, so callers never switch to the default MTU.
     */
    public static boolean shouldUseDefaultMtu(Context c) {
        return false;
    }
}
