/*
 * Posts user data to /api/userdata on the cloud, using the caller's JSON object as the body.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONObject;

public class SetUserInfoRequest extends CloudRequest {
	public SetUserInfoRequest(JSONObject jsonObject, ResponseListener responseListener) {
		super(Request.Method.POST, "/api/userdata", responseListener);
		// This stores the caller's reference, so later edits to that object change what is sent.
		this.jsonObject = jsonObject;
	}
}
