/*
 * Per-device state for the clock error list: in-flight flag, load result (null until answered) and
 * count.
 */
package com.evletia.mobius.settings.troubleshoot;

import com.c2.comm.model.TDevice;

public class ClockErrorEntry {
	final TDevice device;
	boolean busy;
	Boolean loaded;
	byte count;

	public ClockErrorEntry(TDevice device) {
		this.device = device;
		busy = false;
		loaded = null;
		count = 0;
	}
}
