/*
 * Re-reads an McpResponse carrying command 4 that is longer than ten bytes: bytes 6 to 7 reset the
 * message id, bytes 8 to 9 give the address, and the rest, at least one byte, becomes the payload.
 * Any other input sets GENERAL_ERROR and leaves address 0 and an empty payload.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class McpDeviceResponse extends McpResponse
{
    public short address = 0;
    public byte[] payload = new byte[0];

    public McpDeviceResponse(Response response)
    {
        super(response);

        if ((mData.length > 10) && (command == 4) && (response_code == ResponseCode.NO_ERROR)) {
            setMessageId(ByteUtilities.getShort(Arrays.copyOfRange(mData, 6, 8)));

            address = ByteUtilities.getShort(Arrays.copyOfRange(mData, 8, 10));
            payload = Arrays.copyOfRange(mData, 10, mData.length);
        } else
        {
            response_code = ResponseCode.GENERAL_ERROR;
        }
    }
}
