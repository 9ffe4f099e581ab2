/*
 * Packs a CoAP message into a little-endian byte frame and stores it as the request's dataObject.
 * One constructor builds a request frame from a method; the other builds a response frame from a
 * response code. Every frame carries the reversed IPv6 address, a 32-bit token, a 16-bit payload
 * length and the payload, but the two constructors put these fields in different orders. When no
 * token is given, the shared counter Coap.currentToken is incremented and its new value is used.
 */
package com.c2.comm.requests.coap;

import com.c2.comm.Coap;
import com.c2.comm.IPv6;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CoapRequest extends Request {
	public final IPv6 address;
	private final int token;

	public CoapRequest(CommDevice target, IPv6 address, Coap.RequestType requestType, Method method, byte[] data, Integer token, ResponseListener responseListener) {
		super(target, method, responseListener);
		setOpCodes((byte) 0xDE, (byte) 0x19, (byte) 0xDF, (byte) 0x19);

		this.address = address;

		// The 25-byte header is 16 bytes of address, 4 of token, 2 of method, 2 of length and 1 of
		// type, so the buffer is exactly full after the payload.
		ByteBuffer buffer = ByteBuffer.allocate(25 + data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(ByteUtilities.reverse(address.bytes));

		// A null token takes a fresh value from the shared counter; for example, a currentToken of
		// 41 becomes 42, and 42 is both stored and written.
		if (token != null) {
			this.token = token;
			buffer.putInt(this.token);
		} else {
			Coap.currentToken++;
			this.token = Coap.currentToken;
			buffer.putInt(this.token);
		}

		buffer.putShort(method.getValue());
		// The length field is data.length cast to a 16-bit short.
		buffer.putShort((short) data.length);
		buffer.put(requestType.getValue());
		buffer.put(data);
		dataObject = buffer.array();
	}

	/**
	 * Builds a response frame: a zero byte, the type, the 16-bit response code, the token, the
	 * address, the length and the payload, for a 26-byte header.
	 */
	CoapRequest(CommDevice target, IPv6 address, Coap.RequestType requestType, Coap.ResponseCode responseCode, byte[] data, Integer token, ResponseListener responseListener) {
		super(target, responseListener);
		setOpCodes((byte) 0xDE, (byte) 0x19, (byte) 0xDF, (byte) 0x19);

		this.address = address;

		ByteBuffer buffer = ByteBuffer.allocate(26 + data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) 0x00);
		buffer.put(requestType.getValue());
		buffer.putShort(responseCode.getValue());

		if (token != null) {
			this.token = token;
			buffer.putInt(this.token);
		} else {
			Coap.currentToken++;
			this.token = Coap.currentToken;
			buffer.putInt(this.token);
		}

		buffer.put(ByteUtilities.reverse(address.bytes));
		buffer.putShort((short) data.length);
		buffer.put(data);
		dataObject = buffer.array();
	}

	/**
	 * Returns the token written into the frame, whether it was supplied or drawn from the counter.
	 */
	public int getToken() {
		return this.token;
	}
}
