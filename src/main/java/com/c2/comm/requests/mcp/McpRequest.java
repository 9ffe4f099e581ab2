/*
 * Base for MCP frames: getData writes the magic number and then the 16-bit command code, and each
 * subclass appends its own fields to that prefix.
 */
package com.c2.comm.requests.mcp;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

public class McpRequest extends Request {
	/**
	 * The command code is chosen by each subclass; for example, 2 for the shell request and 3 for
	 * the device request.
	 */
	private final short command;

	McpRequest(CommDevice target, short command, ResponseListener responseListener) {
		super(target, responseListener);
		this.command = command;
	}

	/**
	 * The encode flag is not used here, though subclasses pass it through to this call.
	 */
	@Override
	public byte[] getData(boolean encode) {
		List<Byte> out = new List<>();
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(Mcp.magic)));
		out.addAll(ByteUtilities.classify(ByteUtilities.getBytes(command)));
		return ByteUtilities.declassify(out);
	}
}
