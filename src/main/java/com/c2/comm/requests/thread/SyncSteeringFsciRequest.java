/*
 * Sends the steering-sync opcode pair with a two-byte payload: a zero byte, then the byte value of
 * the chosen SteeringEuiMask.
 */
package com.c2.comm.requests.thread;

import com.c2.comm.ThreadEnums;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class SyncSteeringFsciRequest extends Request {
	public SyncSteeringFsciRequest(CommDevice commDevice, ThreadEnums.SteeringEuiMask mask, ResponseListener responseListener) {
		super(commDevice, responseListener);
		setOpCodes((byte)0xCE, (byte)0x46, (byte)0xCF, (byte)0x46);
		dataObject = new byte[] { 0, mask.getValue() };
	}
}
