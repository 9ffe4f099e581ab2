/*
 * Wraps an existing request inside a CoAP request to a given IPv6 address, reusing the inner
 * request's target, encoded payload and listener.
 */
package com.c2.comm.requests.coap;

import com.c2.comm.Coap;
import com.c2.comm.IPv6;
import com.c2.comm.requests.Request;

public class CoapFsciRequest extends CoapRequest {
	public CoapFsciRequest(IPv6 address, Request fsciRequest, Method get) {
		// The short form defaults to a confirmable message.
		this(address, fsciRequest, Coap.RequestType.Con, get);
	}

	public CoapFsciRequest(IPv6 address, Request request, Coap.RequestType requestType, Method method) {
		super (
				request.getTarget(),
				address,
				requestType,
				method,
				request.getData(true),
				null,
				request.getListener()
		);
		// Sets a timeout of 20000 and copies the inner request's wait-for-response flag, so the
		// wrapper waits only when the original would.
		setTimeout(20000L);
		waitForResponse = request.isWaitForResponse();
	}
}
