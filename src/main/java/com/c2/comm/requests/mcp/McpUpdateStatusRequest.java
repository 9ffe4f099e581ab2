/*
 * Builds an MCP frame with command -32759 (0x8009 read as an unsigned 16-bit value) that lists
 * strings after the message id and a 16-bit count.
 */
package com.c2.comm.requests.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

public class McpUpdateStatusRequest extends McpRequest {
	private final List<String> devices;

	public McpUpdateStatusRequest(CommDevice target, List<String> devices, ResponseListener responseListener) {
		super(target, (short) -32759, responseListener);
		this.devices = devices;
	}

	/**
	 * Layout: magic, command, message id, count, then for each string a one-byte length and its
	 * bytes; for example, ["ab"] adds a count of 1, then 2, 'a', 'b'.
	 */
	@Override
	public byte[] getData(boolean encode) {
		List<Byte> out = ByteUtilities.classify(super.getData(encode));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(getMessageId())));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes((short) devices.size())));

		for (String s : devices) {
			out.add((byte) s.length());
			out.addAll(ByteUtilities.classify(s.getBytes()));
		}

		return ByteUtilities.declassify(out);
	}
}
