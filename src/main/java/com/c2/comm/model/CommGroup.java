/*
 * Exposes a group's PAN identifier and its member CommDevices.
 */
package com.c2.comm.model;

import com.c2.comm.utilities.List;

public interface CommGroup {
    short getPanId();
    List<CommDevice> getCommDevices();
}
