/*
 * Builds an MCP command 2 frame whose only payload is a single on/off byte.
 */
package com.c2.comm.requests.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

public class McpShellRequest extends McpRequest {
	private final boolean enable;

	McpShellRequest(CommDevice target, boolean enable, ResponseListener responseListener) {
		super(target, (short) 2, responseListener);
		this.enable = enable;
	}

	/**
	 * No message id is written, unlike the other MCP frames; the flag byte follows the command
	 * directly, 0x01 when enable is true and 0x00 otherwise.
	 */
	@Override
	public byte[] getData(boolean encode) {
		List<Byte> out = ByteUtilities.classify(super.getData(encode));
		out.add(enable ? (byte) 0x01 : (byte) 0x00);
		return ByteUtilities.declassify(out);
	}

}
