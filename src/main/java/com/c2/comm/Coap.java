package com.c2.comm;

public class Coap {

	/**
	 * Shared, unsynchronized starting value for CoAP tokens, which are used to match responses to
	 * requests.
	 */
	public static int currentToken = 100;

	/** CoAP message types */
	public enum RequestType {
		/** Confirmable request. */
		Con((byte)0x00),
		/** Non confirmable request. */
		Non((byte)0x01),
		/** Ack response. */
		Ack((byte)0x02),
		/** Reset response. */
		Rst((byte)0x03);

		/** Internal value. */
		final byte value;
		/**
		 * Takes an int so the constants can be written as literals, then narrows it to a byte.
		 */
		RequestType(int value) {this.value = (byte)value;}
		/** Accessor method. */
		public byte getValue() {return this.value;}
		/** Returns the RequestType from the given value. */
		public static RequestType getRequestType(byte value) {
			for (RequestType t : RequestType.values())
				if (t.getValue() == value)
					return t;
			// Unknown values fall back to Con instead of failing.
			return Con;
		}
	}

	/** CoAP response codes. */
	public enum ResponseCode {
		coap_Empty(0),
		coap_Created(201),
		coap_Deleted(202),
		coap_Valid(203),
		coap_Changed(204),
		coap_Content(205),
		coap_BadRequest(400),
		coap_Unauthorized(401),
		coap_BadOption(402),
		coap_Forbidden(403),
		coap_NotFound(404),
		coap_MethodNotAllowed(405),
		coap_NotAcceptable(406),
		coap_PreconditionFailed(412),
		coap_RequestEntityTooLarge(413),
		coap_UnsupportedContentFormat(415),
		coap_InternalServerError(500),
		coap_NotImplemented(501),
		coap_BadGateway(502),
		coap_ServiceUnavailable(503),
		coap_GatewayTimeout(504),
		coap_ProxyingNotSupported(505);

		/** Internal value. */
		final short value;
		/**
		 * Codes above 255 need a short. For example, 404 does not fit in a byte.
		 */
		ResponseCode(int value) {this.value = (short)value;}
		/** Accessor method. */
		public short getValue() {return this.value;}
		/** Returns the ResponseCode from the given value. */
		public static ResponseCode getResponseCode(short value) {
			for (ResponseCode t : ResponseCode.values())
				if (t.getValue() == value)
					return t;
			// Unknown codes map to coap_Empty, so an unrecognized code cannot be told apart from a
			// real empty (0) code.
			return coap_Empty;
		}
	}
}
