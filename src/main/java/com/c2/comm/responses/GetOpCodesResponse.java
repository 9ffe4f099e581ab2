/*
 * Parses a reply laid out as a three-byte opcode version, a two-byte length, and that many opcode
 * bytes.
 */
package com.c2.comm.responses;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.NumberUtilities;

import java.util.Arrays;

public class GetOpCodesResponse extends Response {
	public GetOpCodesResponse(Response response) {
		super(response);
	}

	@Override
	protected void validate() {
		// Needs the five header bytes plus exactly length more: a length of 4 requires 9 bytes in
		// total, and anything else sets GENERAL_ERROR.
		if(getData().length > 4) {
			short opCodesLength = ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5));

			if(NumberUtilities.getUnsignedShort(opCodesLength) + 5 != getData().length)
				response_code = ResponseCode.GENERAL_ERROR;
		}
		else
			response_code = ResponseCode.GENERAL_ERROR;
	}

	public byte[] getOpCodeVersion() {
		return Arrays.copyOfRange(getData(), 0, 3);
	}

	/**
	 * Reads the length field again and returns the opcode bytes that follow the header.
	 */
	public byte[] getOpCodes() {
		short opCodesLength = ByteUtilities.getShort(Arrays.copyOfRange(getData(), 3, 5));

		return Arrays.copyOfRange(getData(), 5, opCodesLength + 5);
	}
}
