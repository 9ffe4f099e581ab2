/*
 * Interprets the status at the start of an FSCI confirm payload. The constructor copies a Response
 * and, only if that Response reported NO_ERROR, replaces its code with the ResponseCode mapped
 * from the status byte through the nested Status enum. A first byte of 0x13 marks a long status,
 * where the status sits in the next byte, and getLongStatus splits the bytes after it into
 * seven-byte records of one status and three shorts. The attribute responses that extend this
 * class reuse getStatus and Status in their own validate checks.
 */
package com.c2.comm.responses;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

import org.javatuples.Quartet;

public class FsciConfirmResponse extends Response {
	/**
	 * Status codes carried in the first payload byte, each paired with a ResponseCode by
	 * getMatchingResponseCode.
	 */
	enum Status {
		Success ( 0 ), // Attribute Success Code
		Failed ( 1 ), // Attribute Failure Code
		InvalidInstance ( 2 ),
		InvalidElement ( 3 ),
		NotPermitted ( 4 ),
		InvalidMode ( 5 ),
		NoMem ( 6 ),
		UnsupportedAttribute ( 7 ),
		EmptyEntry ( 8 ), // Indicates that a value was not found
		InvalidValue ( 9 ),
		AlreadyConnected ( 10 ),
		AlreadyCreated ( 11 ),
		NoTimers ( 12 ),
		InvalidRequest ( 13 ),
		InvalidDeviceType ( 14 ),
		InvalidPrimitiveType ( 15 ),
		Timeout ( 16 ),
		Busy ( 17 ),
		InvalidRange ( 20 ),
		InvalidSize ( 21 ), // Invalid Attribute Length
		EntryNotFound ( 255 ); // Indicates that a value was not found

		final byte mValue;

		Status(int value) {
			// Stored as a signed byte so it compares directly with payload bytes: 255 becomes -1
			// and so matches a 0xFF byte.
			mValue = (byte)value;
		}

		/**
		 * Linear scan over all constants; it returns null for a byte no constant holds, such as
		 * 0x13, so callers must handle null.
		 */
		static Status getStatus(byte status) {
			for(Status estatus : Status.values()) {
				if(estatus.getValue() == status)
					return estatus;
			}

			return null;
		}

		public ResponseCode getMatchingResponseCode() {
			switch(this) {
				case Success:
					return ResponseCode.NO_ERROR;
				case Failed:
					return ResponseCode.THR_GET_ATTR_FAILED;
				case InvalidInstance:
					return ResponseCode.THR_GET_ATTR_INVALID_INSTANCE;
				case InvalidElement:
					return ResponseCode.THR_GET_ATTR_INVALID_ELEMENT;
				case NotPermitted:
					return ResponseCode.THR_GET_ATTR_NOT_PERMITTED;
				case InvalidMode:
					return ResponseCode.THR_GET_ATTR_INVALID_MODE;
				case NoMem:
					return ResponseCode.THR_GET_ATTR_NO_MEM;
				case UnsupportedAttribute:
					return ResponseCode.THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE;
				case EmptyEntry:
					return ResponseCode.THR_GET_ATTR_EMPTY_ENTRY;
				case InvalidValue:
					return ResponseCode.THR_GET_ATTR_INVALID_VALUE;
				case AlreadyConnected:
					return ResponseCode.THR_GET_ATTR_ALREADY_CONNECTED;
				case AlreadyCreated:
					return ResponseCode.THR_GET_ATTR_ALREADY_CREATED;
				case NoTimers:
					return ResponseCode.THR_GET_ATTR_NO_TIMERS;
				case InvalidRequest:
					return ResponseCode.THR_GET_ATTR_INVALID_REQUEST;
				case InvalidDeviceType:
					return ResponseCode.THR_GET_ATTR_INVALID_DEVICE_TYPE;
				case InvalidPrimitiveType:
					return ResponseCode.THR_GET_ATTR_INVALID_PRIMITIVE_TYPE;
				case Timeout:
					return ResponseCode.THR_GET_ATTR_TIMEOUT;
				case Busy:
					return ResponseCode.THR_GET_ATTR_BUSY;
				case InvalidRange:
					return ResponseCode.THR_GET_ATTR_INVALID_RANGE;
				case InvalidSize:
					return ResponseCode.THR_GET_ATTR_INVALID_SIZE;
				case EntryNotFound:
					return ResponseCode.THR_GET_ATTR_ENTRY_NOT_FOUND;
				default:
					return ResponseCode.GENERAL_ERROR;
			}
		}

		public byte getValue() {
			return mValue;
		}
	}

	public FsciConfirmResponse(Response response) {
		super(response);

		// Only a successful result is overwritten, so an error already set on the wrapped Response
		// is kept rather than masked by the status byte.
		if(getResponseCode() == ResponseCode.NO_ERROR)
			setResponseCode(getStatus().getMatchingResponseCode()); // Transfer response code from Status value
	}

	/**
	 * Reads byte 0; if it is no known status but equals the long-status marker 0x13, byte 1 is
	 * used instead. Empty data, an unknown byte, or 0x13 with no known follower all yield Failed,
	 * while data {0x13, 0x00} gives Success.
	 */
	Status getStatus() {
		if(getData().length > 0) {
			Status statusEnum = Status.getStatus(getData()[0]);
			if(statusEnum != null)
				return statusEnum;

			if(getData()[0] == 0x13) {
				if(getData().length > 1) {
					statusEnum = Status.getStatus(getData()[1]);
					if(statusEnum != null)
						return statusEnum;
				}
			}
		}

		return Status.Failed;
	}

	/**
	 * Each record after the 0x13 marker holds one status byte and three shorts, read as
	 * processing, confirm and pending times. Returns null when the data is not a long status.
	 */
	public List<Quartet<ResponseCode, Short, Short, Short>> getLongStatus() {
		if(getData().length > 1 && getData()[0] == 0x13) { // Long Status
			List<Quartet<ResponseCode, Short, Short, Short>> longStatus = new List<>();
			int pos = 1;

			// A record is read only if all seven bytes remain; with 15 bytes of data, records
			// start at 1 and 8 and the loop stops at 15, and a trailing piece shorter than a
			// record is ignored.
			while(pos < getData().length && getData().length >= pos + 7) {
				Status statusEnum = Status.getStatus(getData()[pos]);
				// An unknown status byte becomes GENERAL_ERROR instead of stopping the parse.
				ResponseCode code =( statusEnum != null ) ? statusEnum.getMatchingResponseCode() : ResponseCode.GENERAL_ERROR;
				pos++;

				short procTime = ByteUtilities.getShort(Arrays.copyOfRange(getData(), pos, pos + 2));
				pos += 2;

				short confTime = ByteUtilities.getShort(Arrays.copyOfRange(getData(), pos, pos + 2));
				pos += 2;

				short pendTime = ByteUtilities.getShort(Arrays.copyOfRange(getData(), pos, pos + 2));
				pos += 2;

				longStatus.add(new Quartet<>(code, procTime, confTime, pendTime));
			}

			return longStatus;
		}
		else
			return null;
	}
}
