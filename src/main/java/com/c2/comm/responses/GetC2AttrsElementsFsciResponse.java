/*
 * Parses an FSCI confirm listing, per attribute, which element indices it holds. After the status
 * byte each record is a two-byte attribute id, a count, and count indices; count and index are two
 * bytes each when the opcode is 0x20 and one byte otherwise. validate checks that the records fill
 * the data exactly, getRawElements decodes them into id and short-array pairs, and getElements
 * maps the ids to C2Attribute.
 */
package com.c2.comm.responses;

import com.c2.comm.M.C2Attribute;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;

import java.util.Arrays;

import org.javatuples.Pair;

public class GetC2AttrsElementsFsciResponse extends FsciConfirmResponse {
	private int countSize() {
		return getOpCode() == 0x20 ? 2 : 1;
	}

	private int indexSize() {
		return getOpCode() == 0x20 ? 2 : 1;
	}

	public GetC2AttrsElementsFsciResponse(Response response) {
		super(response);
	}

	@Override
	protected void validate() {
		// Only a Success status is checked for layout; any other status keeps its mapped code.
		if(getStatus() == Status.Success) {
			int pos = 1;
			int count;

			// Loops while the id and count fields of another record fit, that is while pos + 2 +
			// countSize is within the data.
			while(pos < getData().length && getData().length > pos + 1 + countSize()) {
				pos += 2; // attribute id

				byte[] bytes = Arrays.copyOfRange(getData(), pos, pos + countSize());
				if(countSize() == 2)
					count = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(bytes));
				else
					count = bytes[0] & 0xFF;
				// Example with one-byte fields: {0, id, id, 3, a, b, c} moves pos from 1 to 3 to
				// 7, matching the length, so validation passes.
				pos += countSize() + count * indexSize();
			}

			if(pos != getData().length)
				setResponseCode(ResponseCode.GENERAL_ERROR);
		}
	}

	public List<Pair<C2Attribute, short[]>> getElements() {
		List<Pair<Short, short[]>> elements = getRawElements();
		List<Pair<C2Attribute, short[]>> retList = new List<>();

		for(Pair<Short, short[]> element : elements) {
			C2Attribute c2Attribute = C2Attribute.getAttribute(element.getValue0());

			// Unknown attribute ids are skipped.
			if(c2Attribute != null)
				retList.add(new Pair<>(c2Attribute, element.getValue1()));
		}

		return retList;
	}

	public List<Pair<Short, short[]>> getRawElements() {
		List<Pair<Short, short[]>> elements = new List<>();
		int pos = 1;

		while(pos < getData().length) {
			short attribute = ByteUtilities.getShort(Arrays.copyOfRange(getData(), pos, pos + 2));
			pos += 2;

			int count;
			byte[] bytes = Arrays.copyOfRange(getData(), pos, pos + countSize());
			if(countSize() == 2)
				count = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(bytes));
			else
				count = bytes[0] & 0xFF;
			pos += countSize();

			bytes = Arrays.copyOfRange(getData(), pos, pos + indexSize() * count);

			short[] values = null;

			// One-byte indices are widened as unsigned, so a 0xFF index reads as 255 rather than
			// -1.
			if(indexSize() == 2)
				values = ByteUtilities.getShorts(bytes);
			else {
				values = new short[bytes.length];

				for(int i = 0; i < bytes.length; i++)
					values[i] = (short)(bytes[i] & 0xFF);
			}

			elements.add(new Pair<>(attribute, values));

			pos += count * indexSize();
		}

		return elements;
	}
}
