/*
 * Downloads the default schedules JSON from the cloud templates path with a body-less GET.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class TemplatesRequest extends CloudRequest {
	public TemplatesRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/templates/default_schedules_v2.json", responseListener);
	}
}
