/*
 * Queues outgoing requests and turns received bytes into responses, matching each reply to the
 * request it answers and broadcasting replies that nothing claims as indications. enqueueRequest
 * adds a request to requestQueue and calls sendRequest, which can use getSendableRequest to choose
 * what goes out next. Incoming bytes collect in the response buffer, and handleBytes parses them,
 * finds the waiting request with a getSentRequest overload, removes it from the queue and calls
 * sendRequest again. requestTimeout retries a request once before failing it. Here sendRequest,
 * sendOtapRequest, MTU and device do nothing or return null, so sending only happens where a
 * subclass overrides them.
 */
package com.c2.comm;

import android.content.Intent;
import android.os.Handler;

import com.c2.comm.bluetooth.BleDiagnostics;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.coap.CoapRequest;
import com.c2.comm.requests.mcp.McpDeviceRequest;
import com.c2.comm.requests.mcp.McpStartUpdateRequest;
import com.c2.comm.requests.mcp.McpUpdateStatusRequest;
import com.c2.comm.requests.otap.OtapRequest;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.coap.CoapResponse;
import com.c2.comm.responses.indications.EventGeneralFsciResponse;
import com.c2.comm.responses.indications.EventNwkCommissioningFsciResponse;
import com.c2.comm.responses.indications.EventNwkCreateFsciResponse;
import com.c2.comm.responses.indications.EventNwkJoinFsciResponse;
import com.c2.comm.responses.indications.EventNwkJoinSelectParentsFsciResponse;
import com.c2.comm.responses.indications.EventNwkScanFsciResponse;
import com.c2.comm.responses.indications.QcaMissedChunkResponse;
import com.c2.comm.responses.indications.QcaOtapFileResponse;
import com.c2.comm.responses.indications.QcaOtapStatusResponse;
import com.c2.comm.responses.indications.WifiScanResultResponse;
import com.c2.comm.responses.mcp.McpDeviceResponse;
import com.c2.comm.responses.mcp.McpResponse;
import com.c2.comm.responses.mcp.McpStartUpdateResponse;
import com.c2.comm.responses.mcp.McpUpdateStatusResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

public class BaseConnection {
	/**
	 * Broadcast action for replies that no queued request claims; handleIndication puts the reply
	 * under KEY_RESPONSE as Gson JSON.
	 */
	public static final String RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION = "com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION";
	public static final String KEY_RESPONSE = "com.aquaillumination.comm.bluetooth.KEY_RESPONSE";
	public static final String KEY_RESPONSE_DATA = "com.aquaillumination.comm.bluetooth.KEY_RESPONSE_DATA";
	/**
	 * Action and extra for the broadcast that log() sends for every logged line.
	 */
	public static final String BLE_PRINT_NOTIFICATION = "sprout.BLE_PRINT_NOTIFICATION";
	public final static String BLE_PRINT_NOTIFICATION_DATA = "sprout.BLE_PRINT_NOTIFICATION.data";

	/**
	 * Limit on in-flight requests, enforced in getSendableRequest.
	 */
	public static final int MAX_OUTSTANDING_REQUESTS = 4;
	/**
	 * Appends the upper-cased command, so "status" gives
	 * "sprout.BLE_OTAP_COMMAND_NOTIFICATION_STATUS"; a null command throws.
	 */
	public static String getOtapCommandNotificationName(String commandName) {return "sprout.BLE_OTAP_COMMAND_NOTIFICATION_" + commandName.toUpperCase();}

	/**
	 * Address given to requests that carry no CoAP address, so every such request counts against
	 * the same device key.
	 */
	private static final IPv6 DIRECT = new IPv6(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01});
	/**
	 * Requests in arrival order; a request stays here while being sent and until it is answered or
	 * finally times out, and sentCount > 0 marks it as in flight.
	 */
	public final List<Request> requestQueue = new List<>();

	/**
	 * Raw receive buffer that handleBytes parses whole; it is cleared only after one of the two
	 * parsers accepts it.
	 */
	protected List<Byte> response = new List<>();

	public boolean isConnected = false;
	/**
	 * Bound to the main looper, so handleResponse callbacks and indication broadcasts run on the
	 * main thread.
	 */
	protected final Handler handler = new Handler(Comm.context().getMainLooper());

	/**
	 * OTAP requests skip the queue and its limit entirely.
	 */
	public void enqueueRequest(Request request) {
		if (request instanceof OtapRequest)
			sendOtapRequest((OtapRequest) request);
		else {
			requestQueue.add(request);
			sendRequest();
		}
	}

	/**
	 * The first timeout resets sentCount to 0, so getSendableRequest sees the request as unsent
	 * and resends it from the start. A second timeout reports BLE_REQUEST_TIMEOUT and drops the
	 * request. Either way, sendRequest runs again so the queue keeps moving.
	 */
	protected void requestTimeout(Request request) {
		if (request.retried) {
			IPv6 source = DIRECT;
			if (request instanceof CoapRequest)
				source = ((CoapRequest) request).address;
			System.out.println("Request Timed Out: " + source.prettyPrint());
			// Records the payload length together with MTU(), which is null in this class.
			BleDiagnostics.incrementRequestTimeoutCount(Comm.context(), request.getData(true).length,MTU());
			this.handler.post(() -> request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_REQUEST_TIMEOUT)));
			// Removes every copy, in case the same request was enqueued more than once.
			int i = this.requestQueue.indexOf(request);
			while (i != -1) {
				this.requestQueue.remove(i);
				i = this.requestQueue.indexOf(request);
			}
		} else {
			IPv6 source = DIRECT;
			if (request instanceof CoapRequest)
				source = ((CoapRequest) request).address;
			System.out.println("Retry Request: " + source.prettyPrint() + " Handled: " + request.handled);
			request.retried = true;
			request.sentCount = 0;
		}
		this.sendRequest();
	}
	protected void sendOtapRequest(OtapRequest request) {}
	protected void sendRequest() {}

	/**
	 * A request that is only partly sent (0 < sentCount < data length) always comes first, so the
	 * chunks of two requests never interleave. Otherwise the first unsent request whose address
	 * has nothing in flight is chosen, but only while fewer than four requests are in flight.
	 * Example: with requests in flight to A, B and C, an unsent request to B is skipped and one to
	 * D is returned. With four in flight, null is returned.
	 */
	protected Request getSendableRequest() {
		try {
			Request sendable =
					this.requestQueue.find(request -> request.sentCount > 0 && request.sentCount < request.getData(true).length);
			if (sendable != null)
				return sendable;
			List<IPv6> sentRequestDevices =
					this.requestQueue.filter(request -> request.sentCount > 0).map(request -> {
						if (request instanceof CoapRequest)
							return ((CoapRequest) request).address;
						else if (request instanceof McpDeviceRequest)
							return IPv6.fromShort(((McpDeviceRequest) request).address);
						else
							// place holder for FSCI request
							return DIRECT;
					});
			Request sendableRequest = this.requestQueue.first(request -> {
				if (request.sentCount == 0) {
					IPv6 source = DIRECT;
					if (request instanceof CoapRequest)
						source = ((CoapRequest) request).address;
					// Unsent requests that are not CoAP are checked against DIRECT.
					return !sentRequestDevices.contains(source);
				} else
					return false;
			});
			if (sentRequestDevices.size() < MAX_OUTSTANDING_REQUESTS
					&& sendableRequest != null) {
				return sendableRequest;
			}
		} catch (Exception e) {
			// Any exception during the scan ends in null, the same result as having nothing to
			// send.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first in-flight request that is not CoAP; handleBytes uses it to match FSCI
	 * replies.
	 */
	protected Request getSentRequest() {
		return this.requestQueue.first(request -> !(request instanceof CoapRequest)
				&& request.sentCount > 0);
	}

	/**
	 * CoAP replies are matched by token, not by position in the queue.
	 */
	protected Request getSentRequest(CoapResponse response) {
		return this.requestQueue.first(request -> request instanceof CoapRequest
				&& ((CoapRequest) request).getToken() == response.getToken()
				&& request.sentCount > 0);
	}

	/**
	 * MCP replies are matched by message id, whatever the request type.
	 */
	protected Request getSentRequest(McpResponse response) {
		return this.requestQueue.first(request -> request.getMessageId() == response.getMessageId()
				&& request.sentCount > 0);
	}

	public Integer MTU() {return null;}
	public CommDevice device() {return null;}

	/**
	 * Writes to stdout, broadcasts inside the app's own package, and, when a device is known,
	 * appends the line to CommLogger prefixed with its serial number.
	 */
	protected void log(String data) {
		System.out.println(data);
		Intent notificationIntent = new Intent(BLE_PRINT_NOTIFICATION);
		notificationIntent.putExtra(BLE_PRINT_NOTIFICATION_DATA, data);
		notificationIntent.setPackage(Comm.context().getPackageName());
		Comm.context().sendBroadcast(notificationIntent);

		CommDevice dev = this.device();
		if (dev != null) {
			CommLogger.log().append("(" + dev.serialNumber + ") " + data);
		}
	}

	protected void handleBytes() {
		// The same bytes go to both parsers; the FSCI parse wins whenever it succeeds.
		Response response = Response.create(this.device(),ByteUtilities.declassify(this.response));
		McpResponse mcpResponse = McpResponse.create(this.device(),ByteUtilities.declassify(this.response));
		Request request = getSentRequest();
		if (response != null) {
			// Op groups 0xDE and 0xCE go to respond instead of being matched against a request.
			if (response.getOpGroup() == (byte) 0xDE || response.getOpGroup() == (byte) 0xCE) {
				this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
				this.respond(response);
			} else if (response.getOpGroup() == (byte) 0xDF && response.getOpCode() == 0x19) {
				// only logged, not dispatched
				this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
			} else if (request != null && request.getCopGroup() == response.getOpGroup() && request.getCopCode() == response.getOpCode()
					&& (request.getMessageId() == response.getMessageId() || response.getOpGroup() == (byte) 0xCF)) {
				this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
				response.response_code = Response.ResponseCode.NO_ERROR;
				// Cancelling the timer before completing stops requestTimeout from retrying a
				// request that has already been answered.
				request.timeoutTimer.cancel();
				this.handler.post(() -> request.handleResponse(response));
				int i = this.requestQueue.indexOf(request);
				if (i != -1)
					this.requestQueue.remove(i);
				this.sendRequest();
			} else {
				this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
				this.handleIndication(response);
			}
			// Clears the buffer only on this branch and the MCP branch.
			this.response.clear();
		} else if (mcpResponse != null) {
			this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
			Request sentRequest = this.getSentRequest(mcpResponse);
			if (sentRequest != null) {
				// For device requests the MCP payload is parsed again as a Response from the
				// source device. If that parse fails, the request stays queued until it times out.
				if (sentRequest instanceof McpDeviceRequest) {
					McpDeviceResponse deviceResponse = new McpDeviceResponse(mcpResponse);
					if (sentRequest.getMessageId() == deviceResponse.getMessageId()) {
						Response resp = Response.create(deviceResponse.source,deviceResponse.payload);
						if (resp != null) {
							resp.response_code = Response.ResponseCode.NO_ERROR;
							sentRequest.timeoutTimer.cancel();
							this.handler.post(() -> sentRequest.handleResponse(resp));
							int i = this.requestQueue.indexOf(sentRequest);
							if (i != -1)
								this.requestQueue.remove(i);
							this.sendRequest();
						}
					}
				} else if (sentRequest instanceof McpStartUpdateRequest) {
					McpStartUpdateResponse resp = new McpStartUpdateResponse(mcpResponse);
					if (sentRequest.getMessageId() == resp.getMessageId()) {
						sentRequest.timeoutTimer.cancel();
						this.handler.post(() -> sentRequest.handleResponse(resp));
						int i = this.requestQueue.indexOf(sentRequest);
						if (i != -1)
							this.requestQueue.remove(i);
						this.sendRequest();
					}
				} else if (sentRequest instanceof McpUpdateStatusRequest) {
					McpUpdateStatusResponse resp = new McpUpdateStatusResponse(mcpResponse);
					if (sentRequest.getMessageId() == resp.getMessageId()) {
						sentRequest.timeoutTimer.cancel();
						this.handler.post(() -> sentRequest.handleResponse(resp));
						int i = this.requestQueue.indexOf(sentRequest);
						if (i != -1)
							this.requestQueue.remove(i);
						this.sendRequest();
					}
				}
			} else {
				// No in-flight request matched, so the payload is treated as an unsolicited
				// message from that device.
				McpDeviceResponse deviceResponse = new McpDeviceResponse(mcpResponse);
				Response resp = Response.create(deviceResponse.source, deviceResponse.payload);
				if (resp != null)
					handleIndication(resp);
			}
			this.response.clear();
		} else {
			// Neither parser accepted the bytes; they are logged and the buffer is left as it is.
			this.log("<- " + ByteUtilities.prettyPrint(ByteUtilities.declassify(this.response)));
			System.out.println("INVALID FSCI REQUEST");
		}
	}

	/**
	 * Wraps a reply in a specific type chosen by group and op code, then broadcasts it. The cases
	 * fall through, so a 0xCF reply is also checked against the 0xDF and 0xBF tables, and a later
	 * match replaces an earlier one. Example: group 0xCF with code 0x02 misses the first two
	 * tables and becomes a QcaOtapFileResponse.
	 */
	private void handleIndication(Response resp) {
		Response indication = resp;
		switch (resp.getOpGroup()) {
		case (byte) 0xCF:
			switch (resp.getOpCode()) {
			case 0x50:
				indication = new EventNwkScanFsciResponse(resp);
				break;
			case 0x51:
				indication = new EventNwkCreateFsciResponse(resp);
				break;
			case 0x52:
				indication = new EventNwkJoinFsciResponse(resp);
				break;
			case 0x53:
				indication = new EventNwkJoinSelectParentsFsciResponse(resp);
				break;
			case 0x54:
				indication = new EventGeneralFsciResponse(resp);
				break;
			case 0x55:
				indication = new EventNwkCommissioningFsciResponse(resp);
				break;
			default:
				break;
			}
			// falls through to the 0xDF op codes
		case (byte) 0xDF:
			switch (resp.getOpCode()) {
			// The CoAP payload is decoded as an inner Response. If its token matches an in-flight
			// CoAP request, that request completes and nothing is broadcast. Otherwise the inner
			// response is broadcast through the recursive call, and the CoapResponse wrapper is
			// broadcast afterwards as well.
			case 0x1a:// coap
				CoapResponse coap = new CoapResponse(resp);
				indication = coap;
				Response cop = Response.create(coap.source, coap.getPayload());
				Request request = this.getSentRequest(coap);
				if (request instanceof CoapRequest && cop != null) {
					CoapRequest coapRequest = (CoapRequest) request;
					cop.setResponseCode(Response.ResponseCode.NO_ERROR);
					coapRequest.timeoutTimer.cancel();
					this.handler.post(() -> coapRequest.handleResponse(cop));
					this.requestQueue.remove(coapRequest);
					this.sendRequest();
					return;
				}
				if (cop != null)
					this.handleIndication(cop);
				break;
			case 0x2a:
				indication = new WifiScanResultResponse(resp);
				break;
			default:
				break;
			}
			// falls through to the 0xBF op codes
		case (byte) 0xBF:
			switch (resp.getOpCode()) {
			case 0x02:
				indication = new QcaOtapFileResponse(resp);
				break;
			case 0x04:
				indication = new QcaOtapStatusResponse(resp);
				break;
			case 0x05:
				indication = new QcaMissedChunkResponse(resp);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Effectively final copy so the lambda can capture it.
		Response finalResp = indication;
		this.handler.post(() -> {
			Intent notificationIntent = new Intent(RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION);
			notificationIntent.putExtra(KEY_RESPONSE, new Gson().toJson(finalResp));
			notificationIntent.setPackage(Comm.context().getPackageName());
			Comm.context().sendBroadcast(notificationIntent);
		});
	}

	private void respond(Response response) {
		this.device();
	}


}
