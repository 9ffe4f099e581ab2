/*
 * Pairs a TimeZone with its display name, computed once from the given context at construction and
 * returned by toString, so widgets that render items through toString show that name.
 */
package com.evletia.mobius.settings.time;

import android.content.Context;

import com.c2.comm.model.TimeZone;

public class TimeZoneClassWrapper
{
    private final TimeZone mTimeZone;
    private final String mName;

    public TimeZoneClassWrapper(Context context, TimeZone mTimeZone)
    {
        this.mTimeZone = mTimeZone;
        mName = this.mTimeZone.toString(context);
    }

    public TimeZone getTimeZone()
    {
        return mTimeZone;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
