/*
 * Asks the cloud to reset a password by POSTing only the email, as "user"; a JSONException is just
 * printed.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class ResetPasswordRequest extends CloudRequest {
	public ResetPasswordRequest(String email, ResponseListener responseListener) {
		super(Request.Method.POST, "/api/passwordreset", responseListener);

		try {
			jsonObject.put("user", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
