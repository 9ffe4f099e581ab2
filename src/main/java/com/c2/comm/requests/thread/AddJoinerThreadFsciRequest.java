/*
 * Builds the payload that adds a Thread joiner: three fixed lead bytes, the joiner id, a one-byte
 * pskd length, then the pskd.
 */
package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class AddJoinerThreadFsciRequest extends Request {
	public AddJoinerThreadFsciRequest(CommDevice commDevice, byte[] joinerId, byte[] pskd, ResponseListener responseListener) {
		super(commDevice, responseListener);
		setOpCodes((byte)0xCE, (byte)0x42, (byte)0xCF, (byte)0x42);
		// Example: an 8-byte id and a 6-byte pskd give 18 bytes, with the length byte at index 11
		// and the pskd at 12-17.
		dataObject = new byte[4 + joinerId.length + pskd.length];
		dataObject[0] = 0;
		dataObject[1] = 1;
		dataObject[2] = 1;
		System.arraycopy(joinerId, 0, dataObject, 3, joinerId.length);
		dataObject[3 + joinerId.length] = (byte)pskd.length;
		System.arraycopy(pskd, 0, dataObject, 4 + joinerId.length, pskd.length);
	}
}
