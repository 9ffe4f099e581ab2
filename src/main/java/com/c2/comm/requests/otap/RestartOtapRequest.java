/*
 * OtapRequest with an empty payload and the response flag set.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;

public class RestartOtapRequest extends OtapRequest {
	public RestartOtapRequest(CommDevice commDevice) {
		super(commDevice, new byte[0], true);
	}
}
