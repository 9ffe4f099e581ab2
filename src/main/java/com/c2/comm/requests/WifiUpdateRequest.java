/*
 * Builds a request with op code 0x35 whose payload is a command byte, an optional length byte,
 * then the caller's data.
 */
package com.c2.comm.requests;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WifiUpdateRequest extends Request {
    // Constructors
    public WifiUpdateRequest(CommDevice target, COMMAND command, byte[] data, ResponseListener listener) {
        super(target, listener);

        setOpCodes((byte)0xDE, (byte)0x35, (byte)0xDF, (byte)0x35);

        ByteBuffer buffer = ByteBuffer.allocate(data.length + 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte)command.ordinal());
        // Only Check and Install send the data length, as a single byte. For the other commands
        // the last allocated byte stays zero.
        if(command == COMMAND.Check || command == COMMAND.Install) buffer.put((byte)data.length);
        buffer.put(data);
        dataObject = buffer.array();
    }

    /**
     * On the wire each constant is its ordinal, so reordering the constants changes the encoding.
     * getCommand returns null for an unknown byte.
     */
    public enum COMMAND {
        Check,
        Install,
        FirmwareStatus,
        InstallStatus;

        public static COMMAND getCommand(byte value) {
            for (COMMAND command : COMMAND.values()) {
                if(command.ordinal() == value) return command;
            }
            return null;
        }
    }
}
