/*
 * Sends a cloud DELETE for one file under /mobius/fs/, with the filename appended to the path as
 * given.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class DeleteFileRequest extends CloudRequest {
	public DeleteFileRequest(String filename, ResponseListener responseListener) {
		super(Request.Method.DELETE, "/mobius/fs/" + filename, responseListener);
	}
}
