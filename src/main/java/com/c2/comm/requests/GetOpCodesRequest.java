/*
 * Fixed request with op group 0xDE, op code 0x29 and response pair 0xDF/0x29, carrying an empty
 * payload.
 */
package com.c2.comm.requests;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

public class GetOpCodesRequest extends Request {
    // Constructors
    public GetOpCodesRequest(CommDevice target, ResponseListener listener) {
        super(target, listener);
        setOpCodes((byte)0xDE, (byte)0x29, (byte)0xDF, (byte)0x29);
    }
}
