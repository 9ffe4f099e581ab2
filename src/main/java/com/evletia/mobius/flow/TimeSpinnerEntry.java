package com.evletia.mobius.flow;

import androidx.annotation.NonNull;

import com.c2.comm.utilities.TimeUtilities;

/**
 * Class to represent a time entry in a Spinner
 */
public class TimeSpinnerEntry {
    /**
     * Minutes value; may exceed one day, since toString wraps it with modulo 1440 (e.g. 1500 shows
     * as 60, i.e. one hour past midnight).
     */
    private final int mTime;
    private final boolean mIs24Hour;

    public TimeSpinnerEntry(int time, boolean is24h) {
        mTime = time;
        mIs24Hour = is24h;
    }

    @NonNull
    @Override
    public String toString() {
        // wrap to minutes within a single day
        return TimeUtilities.convertMinuteToTime(getTime() % 1440, true, mIs24Hour);
    }

    public int getTime() {
        return mTime;
    }
}
