/*
 * Uploads raw bytes to a cloud file by POSTing them to /mobius/fs/ plus the filename.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class UpdateFileRequest extends CloudRequest {
	public UpdateFileRequest(String filename, byte[] dataObject, ResponseListener responseListener) {
		super(Request.Method.POST, "/mobius/fs/" + filename, responseListener);
		// The bytes are kept in dataObject rather than in the JSON body.
		this.dataObject = dataObject;
	}
}
