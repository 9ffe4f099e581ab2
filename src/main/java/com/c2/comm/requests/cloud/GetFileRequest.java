/*
 * Builds a cloud GET for a stored file, either under /mobius/fs/ or under a numbered user's path.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class GetFileRequest extends CloudRequest {
	public GetFileRequest(String filename, ResponseListener responseListener) {
		super(Request.Method.GET, "/mobius/fs/" + filename, responseListener);
	}

	/**
	 * The user id goes into the path; for example, 7 and "a.json" give /mobius/user/7/fs/a.json.
	 */
	public GetFileRequest(int userId, String filename, ResponseListener responseListener) {
		super(Request.Method.GET, "/mobius/user/" + userId + "/fs/" + filename, responseListener);
	}
}
