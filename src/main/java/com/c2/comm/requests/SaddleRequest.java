/*
 * Wraps caller-supplied bytes, which Request.getData sends as they are, with no framing. It
 * expects no response and is marked as already retried.
 */
package com.c2.comm.requests;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.otap.BleRequest;

public class SaddleRequest extends BleRequest {
    public SaddleRequest(CommDevice target, byte[] data) {
        super(target, response -> {});

        dataObject = data;

        waitForResponse = false;
        retried = true;
    }
}
