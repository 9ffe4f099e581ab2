/*
 * Builds one OTAP data packet that is sent without a reply: packet index, data length, then the
 * payload.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;
import com.c2.comm.utilities.ByteUtilities;

public class QcaOtapDataRequest extends BleRequest {
	public QcaOtapDataRequest(CommDevice commDevice, short packetIndex, short dataLen, byte[] data) {
		super(commDevice, (resp) -> {});
		doNotRespond();
		setOpCodes((byte)0xbe, (byte)0x03, (byte)0xbf, (byte)0x03);
		// A 20-byte payload gives a 24-byte dataObject: index at 0-1, length at 2-3, data from
		// offset 4.
		dataObject = new byte[data.length + 4];
		System.arraycopy(ByteUtilities.getBytes(packetIndex), 0, dataObject, 0, 2);
		System.arraycopy(ByteUtilities.getBytes(dataLen), 0, dataObject, 2, 2);
		System.arraycopy(data, 0, dataObject, 4, data.length);
	}
}
