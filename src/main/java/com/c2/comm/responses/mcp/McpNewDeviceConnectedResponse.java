/*
 * Accepts a raw frame with command -32764 whose byte 6 is the serial length and whose total size
 * is exactly 7 plus that length, such as 12 bytes for length 5; the serial is bytes 7 onward.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.model.CommDevice;

import java.util.Arrays;

public class McpNewDeviceConnectedResponse extends McpResponse
{
    public String serial;

    public McpNewDeviceConnectedResponse(CommDevice device, byte[] data) throws IllegalArgumentException
    {
        super(device, data);

        if ((command != -32764) || data.length <= 7) throw new IllegalArgumentException("Invalid MCP Response");

        if (data.length != (7 + data[6]))
            throw new IllegalArgumentException("Invalid MCP Response");

        serial = new String(Arrays.copyOfRange(data, 7,
                7 + data[6]));
    }
}
