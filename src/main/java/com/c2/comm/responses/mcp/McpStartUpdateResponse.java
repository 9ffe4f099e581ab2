/*
 * Parses the reply to command -32760: after a ten-byte header whose bytes 6 to 7 are the message
 * id, entries follow, each a four-byte id, a serial length byte L, L serial bytes and one status
 * byte. Entries with an unknown status are skipped, and a truncated or negative-length entry sets
 * GENERAL_ERROR and stops parsing while keeping earlier entries.
 */
package com.c2.comm.responses.mcp;

import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

import org.javatuples.Triplet;

public class McpStartUpdateResponse extends McpResponse
{
    final List<Triplet<Integer, String, McpUpdateStatusResponse.InstallStatus>> devices = new List<>();

    public McpStartUpdateResponse(Response response)
    {
        super(response);

        if ((mData.length > 10) && (command == -32760) && (response_code == ResponseCode.NO_ERROR)) {
            setMessageId(ByteUtilities.getShort(Arrays.copyOfRange(mData, 6, 8)));

            int i = 10;
            while (i < mData.length)
            {
                // An entry takes 6 + L bytes, so L = 3 at offset 10 needs an array length of at
                // least 19.
                if (i + 5 > mData.length || mData[i + 4] < 0 || i + 6 + mData[i + 4] > mData.length)
                {
                    response_code = ResponseCode.GENERAL_ERROR;
                    break;
                }

                int id = ByteUtilities.getInt(Arrays.copyOfRange(mData, i, i+=4));
                int t = mData[i++];
                String serial = new String(Arrays.copyOfRange(mData, i, i += t));
                McpUpdateStatusResponse.InstallStatus status = McpUpdateStatusResponse.InstallStatus.get(mData[i++]);
                if (status != null) devices.add(new Triplet<>(id, serial, status));
            }
        } else
        {
            response_code = ResponseCode.GENERAL_ERROR;
        }
    }

}
