/*
 * Sends the join opcode pair with the two-byte payload 0, 1 and hands the reply to the caller's
 * listener.
 */
package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class JoinThreadNetworkFsciRequest extends Request {
	public JoinThreadNetworkFsciRequest(CommDevice commDevice, ResponseListener responseListener) {
		super(commDevice, responseListener);
		setOpCodes((byte)0xCE, (byte)0x1C, (byte)0xCF, (byte)0x1C);
		dataObject = new byte[] { 0, 0x01 };
	}
}
