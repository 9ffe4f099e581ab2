/*
 * Builds a request that names attributes whose elements are to be read. It uses op code 0x20 when
 * the target lists it and 0x25 otherwise, and each addAttribute call grows dataObject by one
 * entry.
 */
package com.c2.comm.requests;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetC2AttrsElementsFsciRequest extends Request {
    // Constructors
    public GetC2AttrsElementsFsciRequest(CommDevice target, ResponseListener listener) {
        super(target, listener);
        if(ByteUtilities.contains(target.supportedOpCodes, (byte)0x20)) {
            setOpCodes((byte)0xDE, (byte)0x20, (byte)0xDF, (byte)0x20);
        } else {
            setOpCodes((byte)0xDE, (byte)0x25, (byte)0xDF, (byte)0x25);
        }
    }

    public void addAttribute(M.C2Attribute attr) {
        // Each entry is just the 2-byte little-endian attribute id, so id 0x0102 appends bytes 02
        // 01.
        ByteBuffer buffer = ByteBuffer.allocate(dataObject.length + 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(dataObject);
        buffer.putShort(attr.getValue());
        dataObject = buffer.array();
    }
}
