/*
 * Logs in to the cloud by POSTing the email as "user" and the password to /api/login.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class LoginRequest extends CloudRequest {
	public LoginRequest(String email, String password, ResponseListener responseListener) {
		super(Request.Method.POST, "/api/login", responseListener);

		// A failing put is only printed, and the request is still sent with the fields already
		// set.
		try {
			jsonObject.put("user", email);
			jsonObject.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
