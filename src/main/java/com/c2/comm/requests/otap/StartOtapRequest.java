/*
 * OtapRequest with an empty payload and the response flag cleared.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;

public class StartOtapRequest extends OtapRequest {
	public StartOtapRequest(CommDevice commDevice) {
		super(commDevice, new byte[0], false);
		waitForResponse = false;
	}
}
