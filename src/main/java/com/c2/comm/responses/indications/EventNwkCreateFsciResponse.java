/*
 * Validates a network-create event frame against its declared data size. The status code and data
 * bytes are decoded from the stored frame each time they are requested.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

/**
 * Parser for network create event indication {@link Response Responses}.
 * <pre>
 *     [  Status]  uint16 (offset 1)
 *     [DataSize]  uint16
 *     [    Data]  DataSize bytes
 * </pre>
 *
 * @see Response
 */
public class EventNwkCreateFsciResponse extends Response {


    public EventNwkCreateFsciResponse(Response other) {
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
        // Codes 0 to 4 map to the table entries; any other code yields Unknown.
        Status s = Status.getStatus(ByteUtilities.getShort(Arrays.copyOfRange(getData(), 1, 3)));
        if (s != null) {
            return s;
        } else {
            return Status.Unknown;
        }
    }

    public int getEventDataSize() {
        // Masking reads the size unsigned, so 0x8000 gives 32768 and never a negative count.
        return ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5)) & 0xFFFF;
    }

    public byte[] getEventData() {
        // Returns at most the declared size, cut short if the frame holds fewer bytes after index
        // 5.
        return Arrays.copyOfRange(getData(), 5, Math.min(5 + getEventDataSize(), getData().length));
    }

    public enum Status {
        Unknown(0),
        Success(1),
        Failed(2),
        SelectBestChannel(3),
        GeneratePSKc(4);

        final short s;

        Status(int s) {
            this.s = (short) s;
        }

        /**
         * Linear scan over the five constants; unmatched values fall back to Unknown.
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
