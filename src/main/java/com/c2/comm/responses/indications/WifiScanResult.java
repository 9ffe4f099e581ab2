/*
 * Immutable record of one access point from a scan indication: name, six-byte hardware address as
 * a string, channel, signal strength and security byte, kept exactly as read.
 */
package com.c2.comm.responses.indications;

public class WifiScanResult
{
    public final String ssid;
    public final String bssid;
    public final byte channel;
    public final byte rssi;
    public final byte security;

    public WifiScanResult(String mSsid, String mBssid, byte mChannel, byte mRssi, byte mSecurity)
    {
        ssid = mSsid;
        bssid = mBssid;
        channel = mChannel;
        rssi = mRssi;
        security = mSecurity;
    }
}
