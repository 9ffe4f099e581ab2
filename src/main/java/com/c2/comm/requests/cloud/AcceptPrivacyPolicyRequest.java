/*
 * Sends a body-less GET to the cloud policy-acceptance path; the base class supplies the cloud
 * host.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class AcceptPrivacyPolicyRequest extends CloudRequest {
	public AcceptPrivacyPolicyRequest(ResponseListener responseListener) {
		super(Request.Method.GET, "/api/policyaccept", responseListener);
	}
}
