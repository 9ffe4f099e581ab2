/*
 * Parses the payload into one list of IPv6 addresses per interface. Byte 0 is the interface count;
 * each interface has a two-byte header whose second byte is its address count, followed by that
 * many 16-byte addresses.
 */
package com.c2.comm.responses.thread;

import com.c2.comm.IPv6;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class IfConfigFsciResponse extends Response {

    public IfConfigFsciResponse(Response other) {
        super(other);
    }

    public ArrayList<ArrayList<IPv6>> getAddresses() {
        ArrayList<ArrayList<IPv6>> groups = new ArrayList<>();

        if(getData().length > 2) {
            int pos = 0;
            byte if_count = getData()[pos++];
            for(int i = 0; i < if_count; i++) {
                // Counts are signed bytes, so a count above 127 reads as negative and its loop is
                // skipped. Example: payload [1, x, 2, 32 address bytes] gives one group of two
                // addresses.
                byte address_count = getData()[pos+1];
                pos += 2;

                groups.add(new ArrayList<>());

                for(int ii = 0; ii < address_count; ii++) {
                    byte[] addr = Arrays.copyOfRange(getData(), pos, pos + 16);
                    pos += 16;

                    groups.get(i).add(new IPv6(ByteUtilities.reverse(addr)));
                }
            }
        }

        return groups;
    }

}
