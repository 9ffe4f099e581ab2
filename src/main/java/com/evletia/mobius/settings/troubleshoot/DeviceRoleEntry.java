/*
 * Per-device state for a role lookup: in-flight flag, load result (null until answered) and role,
 * Disconnected until known.
 */
package com.evletia.mobius.settings.troubleshoot;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;

public class DeviceRoleEntry {
	final TDevice device;
	boolean busy;
	Boolean loaded;
	M.DeviceRole role;

	public DeviceRoleEntry(TDevice device) {
		this.device = device;
		busy = false;
		loaded = null;
		role = M.DeviceRole.Disconnected;
	}
}
