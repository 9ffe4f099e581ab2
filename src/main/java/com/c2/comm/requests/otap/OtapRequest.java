/*
 * Sends a caller-supplied payload with a no-op listener and waitForResponse cleared, and keeps a
 * response flag readable through isResponse.
 */
package com.c2.comm.requests.otap;

import com.c2.comm.model.CommDevice;

public class OtapRequest extends BleRequest {
    private final boolean response;
    public OtapRequest(CommDevice commDevice, byte[] data, boolean response) {
        super(commDevice, (resp) -> {});
        this.response = response;
        this.dataObject = data;
        this.waitForResponse = false;
    }

    public boolean isResponse() {
        return this.response;
    }
}
