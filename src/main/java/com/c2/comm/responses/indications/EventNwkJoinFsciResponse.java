/*
 * Parses a join event frame. validate() requires the 4-byte header after byte 0 plus the declared
 * data. getStatus() decodes the 16-bit code at bytes 1 and 2, and getEventData() returns the
 * declared data clipped to the frame.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class EventNwkJoinFsciResponse extends Response {
    public EventNwkJoinFsciResponse(Response other) {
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
        // Read unsigned, so large sizes never turn negative in the comparison above.
        return ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5)) & 0xFFFF;
    }

    public byte[] getEventData() {
        return Arrays.copyOfRange(getData(), 5, Math.min(5 + getEventDataSize(), getData().length));
    }

    public enum Status {
        Unknown(0x00),
        Attaching(0x01),
        JoinSuccess(0x02),
        JoinFailed(0x03);

        final short s;

        Status(int s) {
            this.s = (short) s;
        }

        /**
         * Values other than 0x01 to 0x03 return Unknown.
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
