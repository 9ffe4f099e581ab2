/*
 * Keeps the list of cloud connections and routes requests to them by device. connect reuses a
 * connection whose identified device matches, by device equality or by group PAN ID. Otherwise it
 * opens a new one with an sn= or panid= query and adds it at once, before it has identified its
 * device. sendRequest answers with GENERAL_ERROR when no matching connection exists or it is not
 * connected. The disconnect methods remove and stop connections and fail their queued requests,
 * and connections also remove themselves when they stop or fail.
 */
package com.c2.comm.http;

import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.neovisionaries.ws.client.WebSocketFactory;

public class CloudManager {
    /**
     * Shared with CloudConnection, which removes itself in stop and failedToConnect. List is the
     * project's own com.c2.comm.utilities.List.
     */
    public final List<CloudConnection> connections = new List<>();
    /**
     * One factory creates every socket, so any settings on it apply to all connections.
     */
    private final WebSocketFactory factory = new WebSocketFactory();
    
    public void sendRequest(Request request) {
        CloudConnection mcpConnection = getConnection(request.getTarget());
        if (mcpConnection != null) {
            // there is a connection, send the request
            if (mcpConnection.isConnected) {
                mcpConnection.enqueueRequest(request);
            } else {
                // the connection is not connected
                System.out.println("Connection is not connected");
                request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.GENERAL_ERROR));
            }
        } else {
            // there is no connection to send the request on, return error
            System.out.println("No Connection available");
            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.GENERAL_ERROR));
        }
    }
    
    public CloudConnection connect(CommDevice device) {
        CloudConnection mcpConnection = getConnection(device);
        if (mcpConnection != null) {
            return mcpConnection;
        } else {
            try {
                // Socket creation may throw. The stack trace is printed and null is returned, so
                // callers must check the result.
                CloudConnection newConnection = new CloudConnection(factory, "sn=" + device.serialNumber);
                connections.add(newConnection);
                return newConnection;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    public CloudConnection connect(CommGroup group) {
        // Only connections that have already identified their device can match, compared by PAN
        // ID.
        CloudConnection mcpConnection = connections.find(connection -> {
            return connection.device() != null && connection.device().panId == group.getPanId();
        });
        if (mcpConnection != null) {
            return mcpConnection;
        } else {
            try {
                // Masking with 0xffff sends a negative PAN ID as its unsigned value, so -2 becomes
                // panid=65534.
                CloudConnection newConnection = new CloudConnection(factory, "panid=" + (group.getPanId() & 0xffff));
                connections.add(newConnection);
                return newConnection;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    public boolean isConnected(CommDevice device) {
        for (CloudConnection mcpConnection : connections) {
            // equals is called on the argument, so device must not be null.
            if (device.equals(mcpConnection.device()) && mcpConnection.isConnected) {
                return true;
            }
        }
        return false;
    }
    
    public void disconnect(CommDevice device) {
        disconnect(device, true);
    }
    
    /**
     * Loops until no connection with an equal device remains, since more than one may match. Each
     * match is taken off the list, then stopped, and every request still queued on it gets a
     * GENERAL_ERROR response before the queue is cleared.
     */
    public void disconnect(CommDevice device, boolean expected) {
        Integer index;
        do {
            index = connections.firstIndex(connection -> {
                return connection.device() != null && connection.device().equals(device);
            });
            
            if (index != null) {
                CloudConnection mcpConnection = connections.remove(index.intValue());
                mcpConnection.stop(expected);
                for (Request request : mcpConnection.requestQueue) {
                    request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.GENERAL_ERROR));
                }
                mcpConnection.requestQueue.clear();
            }
        } while (index != null);
    }


    
    public void disconnect(CloudConnection connection) {
        disconnect(connection, true);
    }
    
    /**
     * Same teardown for a given connection. It also works for one that has not identified a
     * device, which the device overload cannot find.
     */
    public void disconnect(CloudConnection connection, boolean expected) {
        connections.remove(connection);
        connection.stop(expected);
        for (Request request : connection.requestQueue) {
            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.GENERAL_ERROR));
        }
        connection.requestQueue.clear();
    }
    
    public void disconnectAll() {
        // This stops every connection as expected and fails their queued requests, like
        // disconnect.
        for (CloudConnection connection : new java.util.ArrayList<>(connections)) {
            disconnect(connection, true);
        }
        connections.clear();
    }
    
    /**
     * Returns the first connection whose identified device equals the given one. A null device, or
     * a connection with no device yet, never matches.
     */
    private CloudConnection getConnection(CommDevice device) {
        for (CloudConnection connection : connections) {
            if (device != null && connection.device() != null && device.equals(connection.device())) {
                return connection;
            }
        }
        return null;
    }
}
