/*
 * Builds a cloud POST that deletes the account, sending the email as "user" and the password in
 * the JSON body.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class DeleteAccountRequest extends CloudRequest {
	public DeleteAccountRequest(String email, String password, ResponseListener responseListener) {
		super(Request.Method.POST, "/api/deleteaccount", responseListener);

		// A JSONException is only printed, so the request is still built with whatever fields were
		// set.
		try {
			jsonObject.put("user", email);
			jsonObject.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
