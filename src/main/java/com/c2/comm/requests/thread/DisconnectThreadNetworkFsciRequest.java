/*
 * Sends the disconnect opcode pair with a one-byte payload of zero and hands the reply to the
 * caller's listener.
 */
package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class DisconnectThreadNetworkFsciRequest extends Request {
	public DisconnectThreadNetworkFsciRequest(CommDevice commDevice, ResponseListener responseListener) {
		super(commDevice, responseListener);

		setOpCodes((byte)0xCE, (byte)0x1D, (byte)0xCF, (byte)0x1D);
		dataObject = new byte[] { 0 };
	}
}
