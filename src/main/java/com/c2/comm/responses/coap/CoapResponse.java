/*
 * Decodes a frame laid out as a 16-byte IPv6 address, a 4-byte token, a 2-byte response code, a
 * 2-byte payload length, a request-type byte at index 24, and the payload from index 25. The
 * constructor pads and clamps every read, so a short frame yields zeros instead of failing the
 * array copies. validate() flags any frame under 25 bytes.
 */
package com.c2.comm.responses.coap;

import com.c2.comm.Coap;
import com.c2.comm.IPv6;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import java.util.Arrays;

public class CoapResponse extends Response {

    byte instanceId = 0;
    Request.Method method = null;
    final IPv6 address;
    final int token;
    final Coap.ResponseCode responseCode;
    final short payloadLength;
    final byte[] payload;
    final Coap.RequestType requestType;

    @Override
    protected void validate() {
        super.validate();
        if (getData().length < 25) {
            setResponseCode(ResponseCode.GENERAL_ERROR);
        }
    }

    public CoapResponse(final Response response) {
        super(response);
        // Frames shorter than 24 bytes are zero-padded so the token, code and length reads stay in
        // range.
        byte[] header = getData().length < 24 ? Arrays.copyOf(getData(), 24) : getData();
        byte[] address_bytes = Arrays.copyOfRange(getData(), 0, 0 + 16);
        this.address = new IPv6(address_bytes);
        this.token = ByteUtilities.getInt(Arrays.copyOfRange(header, 16, 20));
        this.responseCode = Coap.ResponseCode.getResponseCode(ByteUtilities.getShort(Arrays.copyOfRange(header, 20, 22)));
        this.payloadLength = ByteUtilities.getShort(Arrays.copyOfRange(header, 22, 24));
        this.requestType = getData().length > 24 ? Coap.RequestType.getRequestType(getData()[24]) : null;
        // The payload length is read unsigned and cut to the bytes present. With 30 bytes and a
        // declared length of 10, the payload is bytes 25 to 29, five bytes in all.
        int payloadStart = Math.min(25, getData().length);
        this.payload = Arrays.copyOfRange(getData(), payloadStart,
                Math.min(payloadStart + (this.payloadLength & 0xFFFF), getData().length));
    }

    public byte[] getPayload() {
        return payload;
    }

    public Coap.RequestType getRequestType() {
        return requestType;
    }

    public int getToken() {
        return token;
    }
}
