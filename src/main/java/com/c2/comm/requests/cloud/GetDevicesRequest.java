/*
 * Requests the device list from the cloud with a GET to /api/devices and no body.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class GetDevicesRequest extends CloudRequest {
	public GetDevicesRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/api/devices", responseListener);
	}
}
