/*
 * Parses a scan-result indication: byte 0 must be zero, and the rest is a run of records, each a
 * length byte L, L name bytes, six address bytes, then channel, signal and security bytes, so L
 * plus 10 bytes in all. validate() accepts only when the records end exactly at the array's end,
 * and results() repeats the same walk to build WifiScanResult objects.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import java.util.Arrays;

public class WifiScanResultResponse extends Response
{
    public WifiScanResultResponse(Response response)
    {
        super(response);
    }

    @Override protected void validate()
    {
        if (getData().length <= 0 || getData()[0] != 0x00)
        {
            response_code = ResponseCode.GENERAL_ERROR;
            return;
        }

        int i = 1;
        while (i < getData().length)
        {
            // A negative length or a record running past the end stops the walk; with L = 4 at
            // index 1, i moves to 15.
            if (getData()[i] < 0 || getData()[i] + i + 10 > getData().length) break;

            i += getData()[i] + 10;
        }

        if (i != getData().length)
        {
            response_code = ResponseCode.GENERAL_ERROR;
        } else
        {
            response_code = ResponseCode.NO_ERROR;
        }
    }

    public List<WifiScanResult> results()
    {
        return results(true);
    }

    public List<WifiScanResult> results(boolean mAll )
    {
        List<WifiScanResult> results = new List<>();
        int i = 1;

        while (i < getData().length)
        {
            if (getData()[i] < 0 || getData()[i] + i + 10 > getData().length) break;

            int len = getData()[i++];
            String ssid = new String(Arrays.copyOfRange(getData(), i, i += len));
            String bssid = new String(Arrays.copyOfRange(getData(), i, i+=6));
            byte chan = getData()[i++];
            byte rssi = getData()[i++];
            byte sec = getData()[i++];

            // With mAll false, empty names are dropped and only the first record for each name and
            // security pair is kept.
            if (!mAll && ((results.contains(r -> r.ssid.equals(ssid) && r.security == sec)) ||
                    ssid.isEmpty()))
                continue;

            results.add(new WifiScanResult(ssid, bssid, chan, rssi, sec));
        }

        return results;
    }
}
