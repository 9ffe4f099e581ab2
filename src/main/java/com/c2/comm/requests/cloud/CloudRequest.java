/*
 * Base for requests to the cloud server: it fixes the host and stores the method and path that
 * each subclass passes in.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.Comm;
import com.c2.comm.http.Http;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class CloudRequest extends Request {
	public CloudRequest(Method get, String s, ResponseListener responseListener) {
		super(responseListener);

		// The host is read from the app context at construction, so every subclass targets the
		// same cloud location.
		this.host = Http.CLOUD_LOCATION(Comm.context());

		this.method = get;
		this.path = s;
	}
}
