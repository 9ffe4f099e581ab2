/*
 * Builds a plain GET to any host and path the caller supplies, unlike the cloud requests, which
 * fix the host.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class GetDataRequest extends Request {
	public GetDataRequest(String host, String path, ResponseListener responseListener) {
		super(responseListener);
		this.host = host;
		this.method = Request.Method.GET;
		this.path = path;
	}
}
