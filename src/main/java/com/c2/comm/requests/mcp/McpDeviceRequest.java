/*
 * Builds an MCP command 3 frame that targets a 16-bit device address and carries raw bytes.
 */
package com.c2.comm.requests.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

public class McpDeviceRequest extends McpRequest {
	public final short address;
	private final byte[] data;

	public McpDeviceRequest(CommDevice target, short address, byte[] data, ResponseListener responseListener) {
		super(target, (short) 3, responseListener);
		this.address = address;
		this.data = data;
	}

	/**
	 * After the magic and command from McpRequest, it appends the message id, the address and the
	 * data in that order; each part becomes a Byte list, and the joined list is turned back into
	 * an array.
	 */
	@Override
	public byte[] getData(boolean encode) {
		List<Byte> out = ByteUtilities.classify(super.getData(encode));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(getMessageId())));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(address)));
		out.addAll(ByteUtilities.classify(data));
		return ByteUtilities.declassify(out);
	}
}
