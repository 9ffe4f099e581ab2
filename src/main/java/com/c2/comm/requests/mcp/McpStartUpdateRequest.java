/*
 * Builds an MCP frame with command -32760 (0x8008 read as an unsigned 16-bit value) that lists
 * entries, each an integer paired with a string. getData appends the message id, the entry count
 * and then each entry after the magic-and-command prefix.
 */
package com.c2.comm.requests.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

public class McpStartUpdateRequest extends McpRequest {
	/**
	 * Entries are written in list order; the size is cast to a 16-bit count.
	 */
	private final List<Pair<Integer, String>> devices;

	public McpStartUpdateRequest(CommDevice target, List<Pair<Integer, String>> devices, ResponseListener responseListener) {
		super(target, (short) -32760, responseListener);
		this.devices = devices;
	}

	/**
	 * Each entry is a 4-byte integer, a one-byte length and the string's bytes; for example, (5,
	 * "abc") adds the bytes of 5, then 3, then 'a', 'b', 'c'.
	 */
	@Override
	public byte[] getData(boolean encode) {
		List<Byte> out = ByteUtilities.classify(super.getData(encode));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(getMessageId())));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes((short) devices.size())));

		for (Pair<Integer, String> pair : devices) {
			out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(pair.getValue0().intValue())));
			// The length byte is the character count cast to byte, while the bytes that follow
			// come from getBytes.
			out.add((byte) pair.getValue1().length());
			out.addAll(ByteUtilities.classify(pair.getValue1().getBytes()));
		}

		return ByteUtilities.declassify(out);
	}
}
