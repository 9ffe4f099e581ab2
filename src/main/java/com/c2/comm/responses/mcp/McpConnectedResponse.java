/*
 * Accepts only a seven-byte raw MCP frame with command -32765, reading byte 6 as the connected
 * flag: 1 is true, anything else false.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.model.CommDevice;

public class McpConnectedResponse extends McpResponse
{
    public boolean connected;

    public McpConnectedResponse(CommDevice device, byte[] data) throws IllegalArgumentException
    {
        super(device, data);

        if ((command != -32765) || (data.length != 7)) throw new IllegalArgumentException("Invalid MCP Response");

        connected = (data[6] == 1);
    }
}
