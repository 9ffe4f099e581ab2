/*
 * Pairs a display name with an integer woeid, and toString returns the name so adapters can show
 * it directly.
 */
package com.evletia.mobius.cloud;

public class Location {

    private final String mLocation;
    private final int mWoeid;

    Location(String location, int woeid) {
        mLocation = location;
        mWoeid = woeid;
    }

    public String getLocation() {
        return mLocation;
    }

    int getWoeid() {
        return mWoeid;
    }

    @Override
    public String toString() {
        return mLocation;
    }
}
