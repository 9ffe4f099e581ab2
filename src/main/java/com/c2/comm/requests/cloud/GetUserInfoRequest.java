/*
 * Fetches user data from the cloud with a GET; SetUserInfoRequest POSTs to the same path.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class GetUserInfoRequest extends CloudRequest {
	public GetUserInfoRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/api/userdata", responseListener);
	}
}
