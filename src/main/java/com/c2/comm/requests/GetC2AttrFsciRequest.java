/*
 * Builds a request that reads device attributes. The constructor picks op code 0x1C when the
 * target lists it, else 0x17, and that choice sets the field widths of each entry. Each
 * addAttribute call appends one entry to dataObject, which Request.getData later frames.
 */
package com.c2.comm.requests;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetC2AttrFsciRequest extends Request {


    // Constructors
    public GetC2AttrFsciRequest(CommDevice target, ResponseListener listener) {
        super(target, listener);
        if(ByteUtilities.contains(target.supportedOpCodes, (byte)0x1C)) {
            setOpCodes((byte)0xDE, (byte)0x1C, (byte)0xDF, (byte)0x1C);
        } else {
            setOpCodes((byte)0xDE, (byte)0x17, (byte)0xDF, (byte)0x17);
        }
    }

    public void addAttribute(M.C2Attribute attr) {
        addAttribute(attr, (short)0, (short)1);
    }

    public void addAttribute(M.C2Attribute attr, short offset, short count) {
        addAttribute(attr.getValue(), offset, count);
    }

    public void addAttribute(short attr, short offset, short count) {
        // The old payload is copied first so entries pile up in call order. Each entry is a 2-byte
        // little-endian attribute id, then 4 bytes for offset and count under 0x1C, or 2 bytes
        // otherwise.
        ByteBuffer buffer = ByteBuffer.allocate(dataObject.length + 2 + (opCode == (byte) 0x1C ? 4 : 2));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(dataObject);
        buffer.putShort(attr);
        if(opCode == (byte)0x1C) {
            buffer.put(ByteUtilities.getBytes(offset));
            buffer.put(ByteUtilities.getBytes(count));
        } else {
            // These casts keep only the low byte, so an offset of 300 is sent as 44.
            buffer.put((byte)offset);
            buffer.put((byte)count);
        }
        dataObject = buffer.array();
    }
}
