/*
 * Sends its opcode pair without assigning any payload; the reply goes to the caller's listener.
 */
package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class IfConfigFsciRequest extends Request {
	public IfConfigFsciRequest(CommDevice commDevice, ResponseListener responseListener) {
		super(commDevice, responseListener);
		setOpCodes((byte)0xCE, (byte)0x0D, (byte)0xCF, (byte)0x0D);
	}
}
