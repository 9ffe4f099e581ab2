/*
 * Builds an attribute-write request. The constructor picks op code 0x1D if the target lists it,
 * else 0x18, and that choice sets the field widths. Each addAttribute call appends an attribute
 * and its values to dataObject, and the shorter overloads set the offset to 0.
 */
package com.c2.comm.requests;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetC2AttrFsciRequest extends Request {

    public SetC2AttrFsciRequest(CommDevice target, ResponseListener listener) {
        super(target, listener);
        if(ByteUtilities.contains(target.supportedOpCodes, (byte)0x1D)) {
            setOpCodes((byte)0xDE, (byte)0x1D, (byte)0xDF, (byte)0x1D);
        } else {
            setOpCodes((byte)0xDE, (byte)0x18, (byte)0xDF, (byte)0x18);
        }
    }

    public void addAttribute(M.C2Attribute attr, byte[] value) {
        addAttribute(attr, new byte[][]{value});
    }

    public void addAttribute(M.C2Attribute attr, byte[][] values) {
        addAttribute(attr, (short) 0, values);
    }

    public void addAttribute(M.C2Attribute attr, short offset, byte[][] values) {
        addAttribute(attr.getValue(), offset, values);
    }

    public void addAttribute(short attr, short offset, byte[][] values) {
        // Every value gets a slot as wide as the longest one, so values {01} and {02 03} give a
        // slot length of 2.
        int length = 0;
        for(byte[] value : values) {
            if (value.length > length) length = value.length;
        }

        // The header holds attribute id, offset, value count and slot length. Under 0x1D each
        // field takes 2 bytes (8 in all). Otherwise the id takes 2 bytes and the rest keep only
        // their low byte (5 in all).
        ByteBuffer buffer = ByteBuffer.allocate(dataObject.length + (opCode == (byte)0x1D ? 8 : 5) + values.length * length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(dataObject);
        buffer.putShort(attr);
        if(opCode == (byte)0x1D) {
            buffer.putShort(offset);
            buffer.putShort((short) values.length);
            buffer.putShort((short) length);
        } else {
            buffer.put((byte)offset);
            buffer.put((byte) values.length);
            buffer.put((byte) length);
        }
        for(byte[] value : values) {
            buffer.put(value);
            if (value.length < length) {
                // Zero padding fills each short value to the slot length, so the example above
                // writes 01 00 02 03.
                for (int i = 0; i < length - value.length; i++) buffer.put((byte) 0);
            }
        }
        dataObject = buffer.array();
    }
}
