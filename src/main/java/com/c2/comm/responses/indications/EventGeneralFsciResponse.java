/*
 * Checks that a general event frame holds its 4-byte header after byte 0 and the full declared
 * data. The status and data are then decoded on demand. Byte 0 is never read here, and each getter
 * re-parses the stored bytes on every call.
 */
package com.c2.comm.responses.indications;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

/**
 * Parser for general event indication {@link Response Responses}.
 * <pre>
 *     [  Status]  uint16 (offset 1)
 *     [DataSize]  uint16
 *     [    Data]  DataSize bytes
 * </pre>
 *
 * @see Response
 */
public class EventGeneralFsciResponse extends Response {

    public EventGeneralFsciResponse(Response other) {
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
        // Codes outside the table come back as Unknown, just as 0x00 does.
        return Status.getStatus(ByteUtilities.getShort(Arrays.copyOfRange(getData(), 1, 3)));
    }

    private int getEventDataSize() {
        // Masking keeps the size unsigned, so 0xFFFF reads as 65535 rather than -1.
        return ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5)) & 0xFFFF;
    }

    public byte[] getEventData() {
        // The end is clamped to the data length, so bytes past the frame are never zero-filled
        // into the result.
        return Arrays.copyOfRange(getData(), 5, Math.min(5 + getEventDataSize(), getData().length));
    }

    /**
     * Wire values are the explicit codes, not ordinals, and getStatus() finds them by a linear
     * scan.
     */
    enum Status {
        Unknown(0x00),
        Disconnected(0x01),
        Connected(0x02),
        ResetToFactoryDefault(0x03),
        InstanceRestoreStarted(0x04),
        RouterSynced(0x05),
        EndDeviceSynced(0x06),
        ConnectingStarted(0x07),
        ConnectingFailed(0x08),
        ConnectingDeffered(0x09),
        DeviceIsLeader(0x0A),
        DeviceIsRouter(0x0B),
        DeviceIsREED(0x0C),
        DeviceIsEndDevice(0x0D),
        DeviceIsSleepyEndDevice(0x0E),
        RequestingGlobalAddress(0x0F),
        GlobalAddressAssigned(0x10),
        RequestingRouterId(0x11),
        RouterIdAssigned(0x12),
        RouterIdAssignFailed(0x13),
        AllowDeviceToSleep(0x14),
        DisallowDeviceToSleep(0x15),
        ChildIdAssigned(0x16);

        final short s;

        Status(int s) {
            this.s = (short) s;
        }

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
