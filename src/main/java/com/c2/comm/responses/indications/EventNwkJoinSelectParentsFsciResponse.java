/*
 * Parses the parent-selection event of a join. The frame follows the same header as the other
 * event indications: a status at bytes 1 and 2, a data size at 3 and 4, and then the data.
 * validate() checks that the declared data fits inside the frame.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class EventNwkJoinSelectParentsFsciResponse extends Response {
    public EventNwkJoinSelectParentsFsciResponse(Response other) {
        super(other);
    }

    @Override
    protected void validate() {
        // Response packet size
        if (getData().length < 5) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
            return;
        }

        // Make sure that the data length matches the packet length
        if (getData().length < getEventDataSize() + 5) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
            return;
        }
    }

    public Status getStatus() {
        return Status.getStatus(ByteUtilities.getShort(Arrays.copyOfRange(getData(), 1, 3)));
    }

    private int getEventDataSize() {
        // Masked to an unsigned value from 0 to 65535.
        return ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5)) & 0xFFFF;
    }

    public byte[] getEventData() {
        // Copies from index 5 and stops at the declared size or at the end of the frame, whichever
        // comes first.
        return Arrays.copyOfRange(getData(), 5, Math.min(5 + getEventDataSize(), getData().length));
    }

    enum Status {
        Unknown(0x00),
        ScanStarted(0x01),
        ReceivedBeacon(0x02),
        ScanEnded(0x03);

        final short s;

        Status(int s) {
            this.s = (short) s;
        }

        /**
         * Unmatched values, including anything above 0x03, return Unknown.
         */
        public static Status getStatus(short value) {
            for (Status status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return Unknown;
        }

        public short getValue() {
            return s;
        }
    }

}
