/*
 * Parses an FSCI attribute-read confirm whose data holds the status byte followed by attribute
 * records. Each record is a two-byte attribute id, then index, count and length fields, then count
 * values of length bytes each. The three fields are two bytes wide when the opcode is 0x1C and one
 * byte otherwise, so every parser here asks the size helpers rather than fixing offsets. validate
 * walks the records to check they end exactly at the data end, getAttributeRawValues splits them
 * into id, index and value lists, and the lookup methods build on that list.
 */
package com.c2.comm.responses;

import com.c2.comm.M.C2Attribute;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;

import java.util.Arrays;

import org.javatuples.Triplet;

public class GetC2AttrFsciResponse extends FsciConfirmResponse {
	/**
	 * The index, count and length widths all follow the same opcode test, so they always change
	 * together.
	 */
	private int indexSize() {
		return getOpCode() == 0x1C ? 2 : 1;
	}

	private int countSize() {
		return getOpCode() == 0x1C ? 2 : 1;
	}

	private int lengthSize() {
		return getOpCode() == 0x1C ? 2 : 1;
	}

	public GetC2AttrFsciResponse(Response response) {
		super(response);
	}

	@Override
	protected void validate() {
		// Only a Success status is checked for layout; other statuses keep the code the
		// constructor already set.
		if(getStatus() == Status.Success) {
			int pos = 1;
			int count;
			int length;

			// Continues while a full record header fits; a trailing fragment shorter than a header
			// stops the walk and then fails the end check.
			while(pos < getData().length && getData().length >= pos + 2 + indexSize() + countSize() + lengthSize()) {
				pos += 2; // attribute id
				pos += indexSize();

				byte[] bytes = Arrays.copyOfRange(getData(), pos, pos + countSize());
				if(countSize() == 2)
					count = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(bytes));
				else
					count = bytes[0] & 0xFF;
				pos += countSize();

				bytes = Arrays.copyOfRange(getData(), pos, pos + lengthSize());
				if(lengthSize() == 2)
					length = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(bytes));
				else
					length = bytes[0] & 0xFF;
				pos += lengthSize();

				// Skips the values without reading them. Example with one-byte fields: {0, id, id,
				// 0, 2, 3, six value bytes} ends at 12, equal to the data length, so the code
				// stays unchanged.
				pos += count * length;
			}

			// Any mismatch, including values running past the end, marks the whole response
			// GENERAL_ERROR.
			if(pos != getData().length)
				setResponseCode(ResponseCode.GENERAL_ERROR);
		}
	}

	/**
	 * Starts after the status byte and relies on the layout validate checked; it does not look at
	 * the status itself.
	 */
	public List<Triplet<Short, Integer, List<byte[]>>> getAttributeRawValues() {
		List<Triplet<Short, Integer, List<byte[]>>> attributes = new List<>();
		int pos = 1;

		while(pos < getData().length) {
			short attribute = ByteUtilities.getShort(Arrays.copyOfRange(getData(), pos, pos + 2));
			pos += 2; // attribute id

			byte[] indexData = Arrays.copyOfRange(getData(), pos, pos + indexSize());
			pos += indexSize();

			byte[] countData = Arrays.copyOfRange(getData(), pos, pos + countSize());
			pos += countSize();

			byte[] lengthData = Arrays.copyOfRange(getData(), pos, pos + lengthSize());
			pos += lengthSize();

			List<byte[]> data = new List<>();
			int index;
			int count;
			int length;

			if(indexSize() == 2)
				index = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(indexData));
			else
				index = indexData[0] & 0xFF;

			if(countSize() == 2)
				count = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(countData));
			else
				count = countData[0] & 0xFF;

			if(lengthSize() == 2)
				length = NumberUtilities.getUnsignedShort(ByteUtilities.getShort(lengthData));
			else
				length = lengthData[0] & 0xFF;

			// Splits the value block into count arrays of length bytes; count 2 and length 3 give
			// slices pos..pos+3 and pos+3..pos+6.
			for(int i = 0; i < count; i++)
				data.add(Arrays.copyOfRange(getData(), pos + i * length, pos + (i + 1) * length));

			pos += count * length;

			attributes.add(new Triplet<>(attribute, index, data));
		}

		return attributes;
	}

	public List<Triplet<C2Attribute, Integer, List<byte[]>>> getAttributeValues() {
		List<Triplet<C2Attribute, Integer, List<byte[]>>> attribs = new List<>();
		List<Triplet<Short, Integer, List<byte[]>>> rawAttribs = getAttributeRawValues();

		for(Triplet<Short, Integer, List<byte[]>> attr : rawAttribs) {
			// Ids with no matching C2Attribute are dropped, so this list can be shorter than the
			// raw one.
			C2Attribute c2Attr = C2Attribute.getAttribute(attr.getValue0());

			if(c2Attr != null)
				attribs.add(new Triplet<>(c2Attr, attr.getValue1(), attr.getValue2()));
		}

		return attribs;
	}

	/**
	 * Returns the values of the first record whose id maps to attr, or null when none does; each
	 * call re-parses the whole payload.
	 */
	public List<byte[]> getAttributeValue(C2Attribute attr) {
		List<Triplet<C2Attribute, Integer, List<byte[]>>> values = getAttributeValues();

		for(Triplet<C2Attribute, Integer, List<byte[]>> value : values) {
			if(value.getValue0() == attr )
				return value.getValue2();
		}

		return null;
	}

	/**
	 * Same lookup on the raw id, so it also finds ids that C2Attribute does not know.
	 */
	public List<byte[]> getAttributeValue(short attr) {
		List<Triplet<Short, Integer, List<byte[]>>> values = getAttributeRawValues();

		for(Triplet<Short, Integer, List<byte[]>> value : values) {
			if(value.getValue0() == attr )
				return value.getValue2();
		}

		return null;
	}
}
