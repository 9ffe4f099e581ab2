/*
 * Base type for MCP frames, built either from raw bytes or from another Response. The raw path
 * needs at least six bytes and a leading int equal to Mcp.magic, then takes the command from bytes
 * 4 to 5 and the message id from bytes 6 to 7 when there are eight or more. Subclasses built from
 * a Response check the command and response_code set here before parsing further.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.mcp.Mcp;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class McpResponse extends Response
{
    short command;

    /**
     * Any exception from the constructor, such as a short frame or wrong magic, yields null
     * instead.
     */
    public static McpResponse create(CommDevice device, byte[] data)
    {
        try
        {
            return new McpResponse(device, data);
        } catch (Exception e)
        {
            return null;
        }
    }

    public McpResponse(CommDevice device, byte[] data) throws IllegalArgumentException
    {
        super(device);

        if (data.length < 6) throw new IllegalArgumentException("Invalid MCP Response");

        if (ByteUtilities.getInt(data) == Mcp.magic)
        {
            command = ByteUtilities.getShort(Arrays.copyOfRange(data, 4, 6));
            mData = data;

            if (data.length >= 8) setMessageId(ByteUtilities.getShort(Arrays.copyOfRange(data, 6, 8)));

        } else
        {
            throw new IllegalArgumentException("Invalid MCP Response");
        }
    }

    /**
     * Only another McpResponse is accepted and its command carried over; anything else gets
     * command 0 and GENERAL_ERROR.
     */
    public McpResponse(Response response)
    {
        super(response);

        if (response instanceof McpResponse)
        {
            command = ((McpResponse) response).command;
            response_code = ResponseCode.NO_ERROR;
        } else
        {
            command = 0;
            response_code = ResponseCode.GENERAL_ERROR;
        }
    }

}
