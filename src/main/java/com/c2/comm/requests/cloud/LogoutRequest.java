/*
 * Logs out of the cloud with a GET to /api/logout that carries no body.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class LogoutRequest extends CloudRequest {
	public LogoutRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/api/logout", responseListener);
	}
}
