/*
 * Sends each outgoing request over whichever transport can currently reach its target. Cloud and
 * GetData requests go straight to HTTP. Other requests try, in order: a cloud route, a cloud
 * connection in the same PAN, a direct Bluetooth link, a new Bluetooth connection, and finally a
 * CoAP request relayed through a connected device of the same group. Route checks and group
 * lookups read the live connection lists of BluetoothCentral and the shared cloudManager.
 * `application` must be assigned before context() or anything that calls it is used. Broadcasts
 * fan a SetC2Attr request out to reachable devices and merge their confirmations into one
 * response.
 */
package com.c2.comm;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.PeripheralConnection;
import com.c2.comm.http.CloudConnection;
import com.c2.comm.http.CloudManager;
import com.c2.comm.http.Http;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.cloud.CloudRequest;
import com.c2.comm.requests.cloud.GetDataRequest;
import com.c2.comm.requests.coap.CoapRequest;
import com.c2.comm.requests.mcp.McpDeviceRequest;
import com.c2.comm.requests.mcp.McpRequest;
import com.c2.comm.requests.otap.BleRequest;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import java.util.Arrays;
import java.util.Random;

import org.javatuples.Pair;

public class Comm {

    /**
     * Shared by every routing call; its connection list is searched both by PAN id and by device
     * equality.
     */
    public static final CloudManager cloudManager = new CloudManager();

    public static Application application;

    public static Context context() {
        // Throws NullPointerException if `application` has not been assigned yet.
        return application.getApplicationContext();
    }

    public static void sendRequest(final Context context, Request request) {

        // This path never reads the target, so these requests skip all route lookup.
        if (request instanceof CloudRequest || request instanceof GetDataRequest) {

            Http.send(request);

        } else {

            // Any other request must carry a non-null target, because its group and short address
            // are read here.
            CommGroup network = request.getTarget().group;
            IPv6 address = request.getTarget().address;
            CommDevice networkDevice = null;

            CloudConnection cloudConnection = null;
            CommDevice cloudDevice = null;

            if (network != null) {
                // Only BLE connections are collected, and the first match becomes the relay used
                // by the CoAP branch further down.
                List<CommDevice> devices = findConnectedDevices(network, new List<M.Connection>() {{
                    add(M.Connection.BLE);
                }});

                if (devices.size() > 0) {
                    networkDevice = devices.get(0);
                }

                // The cloud connection is chosen by matching its device's PAN id to the target's
                // group, not by matching the target itself.
                cloudConnection = cloudManager.connections.find(connection -> (connection.device() != null && connection.device().panId == network.getPanId()));
                if (cloudConnection != null) {
                    cloudDevice = cloudConnection.device();
                }
            }

            // A direct cloud route takes priority; BleRequests are kept off both cloud paths. A
            // non-MCP request is wrapped as an McpDeviceRequest with short address 0 and its full
            // payload.
            if (hasRoute(request.getTarget(), M.Connection.CLOUD) && !(request instanceof BleRequest)) {
                if (request instanceof McpRequest) {
                    cloudManager.sendRequest(request);
                } else {
                    McpDeviceRequest deviceRequest = new McpDeviceRequest(request.getTarget(), (short)0, request.getData(true), request.getListener());
                    cloudManager.sendRequest(deviceRequest);
                }
            } else if (cloudDevice != null && address != null && !(request instanceof BleRequest)) {
                // Reached when the target has no cloud route, but some device in the same PAN does
                // and the target has an address.
                if (request instanceof McpRequest) {
                    cloudConnection.enqueueRequest(request);
                } else {
                    // treat as mcp Request
                    McpDeviceRequest deviceRequest = new McpDeviceRequest(cloudDevice, address.getShort(), request.getData(true), request.getListener());
                    // The wrapper is addressed to the cloud-connected device with the target's
                    // short address, and it is sent through cloudManager rather than queued on
                    // cloudConnection.
                    cloudManager.sendRequest(deviceRequest);
                }
            } else if (hasRoute(request.getTarget(), M.Connection.BLE)) {
                BluetoothCentral.sendRequest(context, request);
            } else if (!hasRoute(request.getTarget(), M.Connection.BLE) && request.getTarget().model.bluetoothOnly()) {

                // Total connections minus the idle bluetooth-only ones (connected, empty queue).
                // For example, 8 connections with 3 idle gives 5.
                long idleCount = BluetoothCentral.getConnections().size() - BluetoothCentral.getConnections().filter(c -> c.isConnected &&
                        c.requestQueue.size() == 0 && c.device() != null &&
                        c.device().model.bluetoothOnly()).size();
                        // A new connection is opened only if that count is at most 6, nothing is
                        // waiting in devicesToConnectTo, and every existing connection is
                        // connected. Otherwise the request is retried later.
                        if (idleCount <= 6 && BluetoothCentral.devicesToConnectTo.size() == 0 &&
                        BluetoothCentral.getConnections().count(c -> c.isConnected == false) == 0) {

                    // Candidates for dropping are connected bluetooth-only connections with
                    // nothing queued.
                    PeripheralConnection disconnect = BluetoothCentral.getConnections().find(c -> {
                        return c.isConnected && c.requestQueue.size() == 0 && c.device() != null &&
                        c.device().model.bluetoothOnly();
                    });

                    // Make some room for the incoming device by dropping any that are not in use.
                    while ( BluetoothCentral.getConnections().size() >= 6 && disconnect != null) {
                        System.out.println("DISCONNECT DEVICE IN PREP FOR NEW CONNECTIONS");
                        Comm.disconnect(disconnect.device());

                        // The search is repeated after each disconnect. The loop stops once fewer
                        // than 6 connections remain or no idle candidate is left.
                        disconnect = BluetoothCentral.getConnections().find(c -> {
                            return c.isConnected && c.requestQueue.size() == 0 && c.device() != null &&
                            c.device().model.bluetoothOnly();
                        });
                    }
                    // On success the whole routing is run again, and it should now find the BLE
                    // route. On failure the request gets BLE_NOT_CONNECTED.
                    Connector.create(request.getTarget(), M.Connection.BLE, false, connection -> {
                        if (connection != null) {
                            Comm.sendRequest(context, request);
                        } else {
                            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
                        }
                    });
                } else {
                    //wait for an existing connection to free up, then fire off request again.
                    new Handler(context.getMainLooper()).postDelayed(() -> {
                        // The delay is 100 to 149 ms, since nextInt(50) yields 0 to 49. The
                        // request then re-enters routing from the top.
                        Comm.sendRequest(context, request);
                    }, new Random().nextInt(50) + 100);
                }

            } else if (network != null && (networkDevice != null)) {
                // If the group's connected relay is the target itself, no CoAP wrapping is needed.
                if (networkDevice.equals(request.getTarget())) {
                    System.out.println("Send Direct Request");
                    BluetoothCentral.sendRequest(context, request);
                } else if (address != null) {
                    //map to Coap Request
                    System.out.println("Send Coap Request");
                    // The payload goes out as a confirmable CoAP GET to the target's address,
                    // carried over the relay's Bluetooth link, and the original listener receives
                    // the reply.
                    BluetoothCentral.sendRequest(context, new CoapRequest(networkDevice, address, Coap.RequestType.Con, Request.Method.GET, request.getData(true), null, request.getListener()));
                } else {
                    System.out.println("Didn't find Address");
                    request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
                }
            } else {
                System.out.println("Yikes | Group: " + network);
                // No route and no connected device in the group: the request fails with
                // BLE_NOT_CONNECTED.
                request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
            }

        }

    }

    public static
    List<BaseConnection> allConnections() {
        return allConnections(null);
    }

    /**
     * A null `types` means BLE plus cloud. LOCAL is recognised but adds no connections.
     */
    private static List<BaseConnection> allConnections(/* nullable*/ List<M.Connection> types) {

        List<BaseConnection> connections = new List<>();

        // Specify null types for ALL connections.
        if ((types == null) || (types.contains(M.Connection.BLE))) {
            connections.addAll(BluetoothCentral.getConnections());
        }
        if ((types == null) || (types.contains(M.Connection.CLOUD))) {
            connections.addAll(cloudManager.connections);
        }
        if ((types != null) && (types.contains(M.Connection.LOCAL))) {
        }

        return connections;
    }

    public static List<CommDevice> findConnectedDevices(CommGroup group) {
        return findConnectedDevices(group, null);
    }


    public static List<CommDevice> findConnectedDevices(CommGroup group, /* nullable */ List<M.Connection> types) {
        List<CommDevice> connected = new List<>();

        for (BaseConnection connection : allConnections(types)) {
            CommDevice device = connection.device();
            // Keeps connected devices in the group's PAN. Bluetooth-only devices are excluded
            // whenever the group has any non-bluetooth-only device. For example, in a group with
            // one gateway-type device and two bluetooth-only sensors, only the gateway can be
            // returned.
            if (group != null && device != null && connection.isConnected && device.panId == group.getPanId() && !(group.getCommDevices().contains(e -> !e.model.bluetoothOnly()) && device.model.bluetoothOnly())) {
                connected.add(device);
            }
        }


        return connected;
    }

    public static void disconnectAll() {
        BluetoothCentral.disconnectAll();
        cloudManager.disconnectAll();
    }

    /**
     * Removes the device from both transports; each manager handles a device it does not hold.
     */
    public static void disconnect(CommDevice device) {
        BluetoothCentral.disconnect(device);
        cloudManager.disconnect(device);
    }

    public static final String KEY_DEVICE = "com.c2.comm.Comm.DEVICE";
    public static final String KEY_CONNECTION = "com.c2.comm.Comm.CONNECTION";
    public static final String KEY_EXPECTED = "com.c2.comm.Comm.EXPECTED";

    public static final String NOTIFICATION_DEVICE_CONNECTED = "com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED";
    public static final String NOTIFICATION_DEVICE_DISCONNECTED = "com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED";

    /**
     * Lists BLE first, then cloud, with at most one connected link each whose device equals
     * `device`. The list is empty if neither exists.
     */
    public static List<Pair<M.Connection, BaseConnection>> getRoute(CommDevice device) {

        List<Pair<M.Connection, BaseConnection>> route = new List<>();

        BaseConnection bleConnection = BluetoothCentral.getConnections().find(c -> c.isConnected && c.device() != null && c.device().equals(device));
        if (bleConnection != null) {
            route.add(new Pair<M.Connection, BaseConnection>(M.Connection.BLE, bleConnection));
        }

        BaseConnection cloudConnection = cloudManager.connections.find(c -> c.isConnected && c.device() != null && c.device().equals(device));
        if (cloudConnection != null) {
            route.add(new Pair<M.Connection, BaseConnection>(M.Connection.CLOUD, cloudConnection));
        }

        return route;

    }

    public static boolean hasRoute(CommDevice device, M.Connection connectionType) {
        // True when any route entry uses the given connection type.
        return getRoute(device).contains(pair -> pair.getValue0() == connectionType);
    }

    // Send broadcast SetC2Attr request.
    public static void broadcast(CommGroup target, final SetC2AttrFsciRequest request) {
        broadcast(target.getCommDevices(), request);
    }

    // Can be used an externally or internally by Comm.broadcast(group) to send a SetC2AttrFsciRequest
    // broadcast.
    public static void broadcast(List<CommDevice> targetDevices, final SetC2AttrFsciRequest request) {

        List<CommDevice> directDevices = new List<>();
        List<Response> responses = new List<>();

        // The group is taken from the first target only. One connected non-bluetooth-only device
        // of that group is added as a single recipient.
        if (targetDevices.size() > 0 && targetDevices.get(0).group != null) {
            List<CommDevice> connectedDevices = Comm.findConnectedDevices(targetDevices.get(0).group);
            CommDevice commDevice = connectedDevices.first(device -> device.model.bluetoothOnly() == false);
            if (commDevice != null) {
                directDevices.add(commDevice);
            }
        }

        for (CommDevice targetDevice : targetDevices) {
            // Every bluetooth-only target is also sent its own copy, since it was filtered out of
            // findConnectedDevices above.
            if (targetDevice.model.bluetoothOnly()) {
                directDevices.add(targetDevice);
            }
        }

        for (CommDevice directDevice : directDevices) {
            // Each recipient gets a separate Request that shares one response list. When the count
            // reaches the number of recipients, the first non-NO_ERROR response is reported, or
            // else the last confirmation. For example, with three recipients where the second
            // fails, the error is reported after the third reply.
            Request r = new Request(directDevice, (response) -> {
                FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
                responses.add(fsciResponse);

                if (responses.size() == directDevices.size()) {
                    Response errorResponse = responses.first(r1 -> r1.response_code != Response.ResponseCode.NO_ERROR);
                    request.handleResponse((errorResponse != null) ? errorResponse : fsciResponse);
                }
            });
            r.setOpCodes(request.getOpGroup(), request.getOpCode(), request.getCopGroup(), request.getCopCode());
            // Each copy gets its own data and reserved arrays, so no two requests share a buffer.
            r.setDataObject(Arrays.copyOf(request.getDataObject(),request.getDataObject().length));
            r.setReserved(Arrays.copyOf(request.getReserved(), request.getReserved().length));
            Comm.sendRequest(Comm.context(),r);
        }

        if (directDevices.size() == 0) {
            // With no reachable recipient, the caller still gets exactly one NO_ERROR response
            // right away.
            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.NO_ERROR));
        }
    }

    public static boolean isLocationEnabled() {
        try {
            int status = Settings.Secure.getInt(Comm.context().getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Any mode other than LOCATION_MODE_OFF counts as enabled. If the setting is missing,
            // the method falls through and returns true.
            return (status != Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
