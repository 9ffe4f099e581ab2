/*
 * Callback through which a completed Response reaches its consumer.
 */
package com.c2.comm.responses;

public interface ResponseListener {

    void handleResponse(Response response);
}
