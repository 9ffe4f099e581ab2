/*
 * Checks that a byte frame starting with 0x02 is complete and that its CRC-16 matches.
 */
package com.c2.comm;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;

import java.util.Arrays;

public class FsciHelper {
    public static boolean isValidMessage(byte[] data) {
        if (data.length <= 8 || data[0] != 0x02) {
            return false;
        }

        // The length sits in bytes 7-8. A length of 4 needs 15 bytes, with the CRC taken over
        // bytes 1-12 and the checksum stored in bytes 13-14.
        int length = ByteUtilities.getShort(Arrays.copyOfRange(data, 7, 9)) & 0xFFFF;
        if (data.length < length + 11) {
            return false;
        }

        byte[] payload = Arrays.copyOfRange(data, 1, length + 9);
        short crc = ByteUtilities.getShort(Arrays.copyOfRange(data, length + 9, length + 11));

        return Crc.crc16(payload) == crc;
    }
}
