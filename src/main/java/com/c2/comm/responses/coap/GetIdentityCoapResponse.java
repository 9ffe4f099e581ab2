/*
 * Treats a CoAP response whose declared payload length is exactly 16 as an IPv6 address;
 * validate() rejects any other declared length.
 */
package com.c2.comm.responses.coap;

import com.c2.comm.IPv6;
import com.c2.comm.responses.Response;

public class GetIdentityCoapResponse extends CoapResponse {

    public GetIdentityCoapResponse(Response response) {
        super(response);
    }

    @Override
    protected void validate() {
        super.validate();
        if (payloadLength != 16) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
        }
    }

    /**
     * Builds a new IPv6 from the stored payload on every call.
     */
    public IPv6 address() {
        return new IPv6(payload);
    }

}
