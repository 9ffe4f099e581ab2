/*
 * Creates a cloud account by POSTing the email as "user" and the password to /api/register.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class RegisterRequest extends CloudRequest {
	public RegisterRequest(String email, String password, ResponseListener responseListener) {
		super(Request.Method.POST, "/api/register", responseListener);

		try {
			jsonObject.put("user", email);
			jsonObject.put("password", password);
			// The password is sent a second time as "verify", so the two fields always hold the
			// same value.
			jsonObject.put("verify", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
