/*
 * Builds the OTAP start request with a 16-byte payload: the six bytes of the text config, then ten
 * zero bytes from the fill.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;

import java.util.Arrays;

public class QcaOtapStartRequest extends BleRequest {
	public QcaOtapStartRequest(CommDevice commDevice) {
		super(commDevice, (resp) -> {});

		setOpCodes((byte)0xBE, (byte)0x01, (byte)0xBF, (byte)0x01);
		dataObject = new byte[0x10];
		Arrays.fill(dataObject, (byte)0);
		System.arraycopy("config".getBytes(), 0, dataObject, 0, 6);
	}
}
