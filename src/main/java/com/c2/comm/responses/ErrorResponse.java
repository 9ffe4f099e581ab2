/*
 * Response built from just a device and a given response code.
 */
package com.c2.comm.responses;

import com.c2.comm.model.CommDevice;

public class ErrorResponse extends Response {
	public ErrorResponse(CommDevice commDevice, ResponseCode responseCode) {
		super(commDevice);
		setResponseCode(responseCode);
	}
}
