/*
 * Carries requests for one cloud-reached device over a binary WebSocket and reports its connect
 * and disconnect as app broadcasts. The constructor opens the socket asynchronously and attaches
 * the stored cookies that match the cloud host. A binary message that parses as an MCP connected
 * reply either starts getDeviceInfo or closes the connection. getDeviceInfo queues an attribute
 * request and lets one send pass the isConnected gate, and its reply fills cloudDevice, sets
 * isConnected and restarts sending. After that, each sent frame drives the next send through
 * onFrameSent, and other binary messages go to the inherited response buffer. The connect,
 * general, send and unexpected error callbacks end the connection.
 */
package com.c2.comm.http;

import android.content.Intent;

import com.c2.comm.BaseConnection;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.mcp.McpDeviceRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.mcp.McpConnectedResponse;
import com.c2.comm.responses.mcp.McpNewDeviceConnectedResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CloudConnection extends BaseConnection implements WebSocketListener {
    /**
     * Stays null until the attribute reply in getDeviceInfo is parsed. device() returns it, so
     * CloudManager lookups by device cannot match this connection before then.
     */
    private CommDevice cloudDevice = null;
    private final WebSocket ws;
    /**
     * Set for the whole of one send. A nested call to sendRequest on the same thread, which the
     * reentrant synchronized lock would let through, therefore returns without doing anything.
     */
    private boolean sendRequestFunctionExecuting = false;
    /**
     * One-shot pass that lets sendRequest run before isConnected is true. getDeviceInfo sets it so
     * the device-info query can go out, and sendRequest clears it whenever it enters its send
     * block.
     */
    private boolean ignoreConnected = false;
    
    /**
     * Package-private, so connections are made by CloudManager, which passes an sn= or panid=
     * query. The 5000 given to createSocket is the connect timeout in milliseconds. An IOException
     * from socket creation propagates to the caller.
     */
    CloudConnection(WebSocketFactory factory, String query) throws IOException {
        // The same host string is used in the wss URI, as the Host header and as the cookie-domain
        // filter, so all three agree.
        String website = Http.CLOUD_LOCATION(Comm.context());
        System.out.println("Open Web Socket: " + website);
        ws = factory.createSocket("wss://" + website + "/api/websocket/shell?" + query, 5000);
        ws.addHeader("Host", website);
        ws.addHeader("User-Agent", Http.USER_AGENT);
        
        // Cookies are attached only when a default CookieHandler is installed, and that handler
        // must be a CookieManager for the cast to succeed.
        if (CookieHandler.getDefault() != null) {
            CookieManager cm = (CookieManager) CookieHandler.getDefault();
            CookieStore cookie_store = cm.getCookieStore();
            
            StringBuilder cookies = new StringBuilder();
            for (HttpCookie cookie : cookie_store.getCookies()) {
                // A cookie is sent only if its domain contains the host, its comment equals
                // Http.USER_AGENT and it has not expired. Each kept cookie adds name=value; so
                // cookies a=1 and b=2 give the header a=1;b=2;.
                if (cookie.getDomain().contains(website)
                    && cookie.getComment() != null
                    && cookie.getComment().equals(Http.USER_AGENT)
                    && !cookie.hasExpired()) {
                    cookies.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
                }
            }
            // The Cookie header is added even when no cookie matched.
            ws.addHeader("Cookie", cookies.toString());
        }
        
        // The listener is registered before connecting so no early callback is missed.
        // connectAsynchronously returns at once, and the outcome arrives through onConnected,
        // onConnectError and the message callbacks.
        ws.addListener(this);
        ws.connectAsynchronously();
    }
    
    @Override
    protected synchronized void sendRequest() {
        if (!sendRequestFunctionExecuting && (isConnected || ignoreConnected)) {
            ignoreConnected = false;
            sendRequestFunctionExecuting = true;
            Request request = getSendableRequest();
            if (request != null) {
                // When the request targets a group and a device is known, the device's group is
                // overwritten with that group.
                if (request.getTarget().group != null && device() != null) {
                    device().group = request.getTarget().group;
                }
                final byte[] data = request.getData(true);
                
                System.out.println("-> " + ByteUtilities.prettyPrint(data));
                ws.sendBinary(data);
                
                request.sentCount += data.length;
                if (!request.isWaitForResponse()) {
                    requestQueue.remove(0);
                } else {
                    // Each waiting request gets its own java.util.Timer, whose background thread
                    // calls requestTimeout once after the delay. When getTimeout() is null the
                    // delay is 5000 ms.
                    request.timeoutTimer = new Timer();
                    request.timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            requestTimeout(request);
                        }
                    }, request.getTimeout() == null ? 5000 : request.getTimeout());
                }
            }
            // Cleared only after the whole send, so a nested sendRequest during it does nothing.
            sendRequestFunctionExecuting = false;
        }
    }
    
    @Override
    public CommDevice device() {
        return cloudDevice;
    }
    
    /**
     * Asks the device behind the socket for serial number, PAN ID and model, wrapped in an MCP
     * device request. The inner GetC2AttrFsciRequest only supplies target, payload and listener;
     * it is addressed to a placeholder device with model Unknown. Its bytes are re-wrapped in
     * McpDeviceRequest with a 0 short argument. Because isConnected is still false,
     * ignoreConnected is set so the following sendRequest is allowed to send it.
     */
    private void getDeviceInfo() {
        GetC2AttrFsciRequest deviceRequest =
                new GetC2AttrFsciRequest(new CommDevice("", M.Model.Unknown), response -> {
                    GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);
                    if (attrResponse.response_code == Response.ResponseCode.NO_ERROR) {
                        List<byte[]> snValue = attrResponse.getAttributeValue(M.C2Attribute.SerialNumber);
                        List<byte[]> modelValue = attrResponse.getAttributeValue(M.C2Attribute.Model);
                        List<byte[]> panIdValue = attrResponse.getAttributeValue(M.C2Attribute.PanID);
                        // All three attributes must be present. If any is missing, failedToConnect
                        // closes and removes the connection and cloudDevice stays null.
                        if (snValue == null || modelValue == null || panIdValue == null) {
                            failedToConnect();
                            return;
                        }
                        
                        // Only the first value of each attribute is used. The serial bytes are
                        // decoded with the platform default charset, and model and PAN ID are read
                        // as shorts.
                        final String sn = new String(snValue.get(0));
                        final M.Model model = M.Model.getModel(ByteUtilities.getShort(modelValue.get(0)));
                        final short panId = ByteUtilities.getShort(panIdValue.get(0));
                        CommDevice newDevice = new CommDevice(sn, model);
                        newDevice.panId = panId;
                        
                        // cloudDevice is assigned before isConnected becomes true, so code that
                        // checks the flag and then calls device() gets the new device.
                        cloudDevice = newDevice;
                        isConnected = true;
                        
                        Gson gson = new Gson();
                        // The broadcast is restricted to this app's package by setPackage. The
                        // device travels as Gson JSON.
                        Intent intent = new Intent("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED");
                        intent.putExtra("com.c2.comm.Comm.DEVICE", gson.toJson(newDevice));
                        intent.putExtra("com.c2.comm.Comm.CONNECTION", M.Connection.CLOUD.toString());
                        intent.setPackage(Comm.context().getPackageName());
                        Comm.context().sendBroadcast(intent);
                        
                        // With isConnected now true, this restarts sending for requests queued
                        // while the device info was pending. Later ones follow through
                        // onFrameSent.
                        sendRequest();
                    } else {
                        failedToConnect();
                    }
                });
        deviceRequest.addAttribute(M.C2Attribute.SerialNumber);
        deviceRequest.addAttribute(M.C2Attribute.PanID);
        deviceRequest.addAttribute(M.C2Attribute.Model);
        McpDeviceRequest request = new McpDeviceRequest(deviceRequest.getTarget(), (short) 0, deviceRequest.getData(true),
                                                        deviceRequest.getListener());
        requestQueue.add(request);
        ignoreConnected = true;
        sendRequest();
    }
    
    /**
     * Ends a connection that never reached the connected state. It closes the socket and removes
     * the connection from CloudManager's list, sends no disconnect broadcast and leaves queued
     * requests untouched.
     */
    private void failedToConnect() {
        ws.sendClose();
        Comm.cloudManager.connections.remove(this);
    }
    
    /**
     * Closes the socket, clears isConnected and removes this connection from CloudManager's list.
     * If a device was identified, it also broadcasts a disconnect with the device JSON and the
     * expected flag. It does not touch the request queue; CloudManager.disconnect fails the queued
     * requests after calling it.
     */
    public void stop(boolean expected) {
        ws.sendClose();
        isConnected = false;
        Comm.cloudManager.connections.remove(this);
        
        CommDevice device = device();
        if (device != null) {
            Gson gson = new Gson();
            Intent intent = new Intent("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED");
            intent.putExtra("com.c2.comm.Comm.DEVICE", gson.toJson(device));
            intent.putExtra("com.c2.comm.Comm.CONNECTION", M.Connection.CLOUD.toString());
            intent.putExtra("com.c2.comm.Comm.EXPECTED", expected);
            intent.setPackage(Comm.context().getPackageName());
            Comm.context().sendBroadcast(intent);
        }
    }
    
    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
    }
    
    /**
     * Only logs. The connection counts as connected only after the MCP connected message and the
     * device-info reply.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, java.util.List<String>> headers) {
        System.out.println("Web Socket Connected");
    }
    
    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        System.out.println("Web Socket Connect Error: " + exception.getMessage());
        // A session that was connected is torn down with a disconnect broadcast marked unexpected.
        // One still setting up is dropped silently through failedToConnect.
        if (isConnected) {
            stop(false);
        } else {
            failedToConnect();
        }
    }
    
    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                               boolean closedByServer) {
    }
    
    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) {
    }
    
    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onTextMessage(WebSocket websocket, String text) {
    }
    
    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) {
    }
    
    /**
     * Classifies each message by trying parsers in order, using a thrown exception as the failed
     * test: first MCP connected reply, then new-device notice, otherwise device data. A connected
     * reply while already connected ends the session with stop(false). Before that, a positive
     * reply starts getDeviceInfo and a negative one abandons the connection.
     */
    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] data) {
        try {
            McpConnectedResponse connected = new McpConnectedResponse(null, data);
            if (isConnected) {
                this.stop(false);
            } else {
                if (connected.connected) {
                    getDeviceInfo();
                } else {
                    failedToConnect();
                }
            }
        } catch (Exception e) {
            // not a connected response
            try {
                // A new-device notice is only logged.
                McpNewDeviceConnectedResponse device = new McpNewDeviceConnectedResponse(null, data);
                System.out.println("Web Socket New Device " + device.serial);
            } catch (Exception e2) {
                // not a new device message, treat as device data
                if (data.length > 10) {
                    response.addAll(ByteUtilities.classify(data));
                    handleBytes();
                }
            }
        }
    }
    
    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
    }
    
    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
        // Every frame reported as sent, control frames included, triggers another sendRequest.
        // This chains the queue one request per sent frame.
        sendRequest();
    }
    
    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        // Same connected-versus-setup split as for a connect error.
        System.out.println("Web Socket Error: " + cause.getMessage());
        if (isConnected) {
            stop(false);
        } else {
            failedToConnect();
        }
    }
    
    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
    
    }
    
    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, java.util.List<WebSocketFrame> frames) {
    
    }
    
    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) {
    
    }
    
    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
    
    }
    
    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
        // A failed send ends the connection in the same way as a socket error.
        System.out.println("Send Error: " + cause.getMessage());
        if (isConnected) {
            stop(false);
        } else {
            failedToConnect();
        }
    }
    
    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        // Unexpected library errors also end the connection, by the same rule.
        System.out.println("Unexpected Error: " + cause.getMessage());
        if (isConnected) {
            stop(false);
        } else {
            failedToConnect();
        }
    }
    
    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) {
    
    }
    
    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, java.util.List<String[]> headers) {
    
    }
    
    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {
    
    }
    
    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {
    
    }
    
    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {
    
    }
}
