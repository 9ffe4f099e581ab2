/*
 * Request with opcodes only and no payload, sent with doNotRespond so no reply is expected.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;

public class QcaOtapRestartReadyRequest extends BleRequest {
	public QcaOtapRestartReadyRequest(CommDevice commDevice) {
		super(commDevice, (resp -> {}));

		doNotRespond();
		setOpCodes((byte)0xBE, (byte)0x06, (byte)0xBF, (byte)0x06);
	}
}
