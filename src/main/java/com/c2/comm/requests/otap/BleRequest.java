/*
 * Common base for the OTAP requests here; it adds no behaviour and just forwards device and
 * listener to Request.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class BleRequest extends Request {
    public BleRequest(CommDevice commDevice, ResponseListener responseListener) {
        super(commDevice, responseListener);
    }
}
