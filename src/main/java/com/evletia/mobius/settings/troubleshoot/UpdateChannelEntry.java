/*
 * Pairs a device with a busy flag and a connected flag that starts null.
 */
package com.evletia.mobius.settings.troubleshoot;

import com.c2.comm.model.TDevice;

public class UpdateChannelEntry {
    boolean busy = false;
    Boolean connected = null;
    final TDevice device;

    public UpdateChannelEntry(TDevice dev) {
        this.device = dev;
    }
}
