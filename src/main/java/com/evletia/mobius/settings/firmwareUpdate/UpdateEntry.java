/*
 * Holds per-device state for the firmware update list: the device, its firmware types sorted by
 * enum declaration order, an optional OTAP job, and the flags SetTimeFragment uses to schedule
 * time setting. The query methods derive status and ordering from the OTAP job and the device's
 * routes.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.otap.Otap;
import com.c2.comm.utilities.List;

import java.net.URI;
import java.net.URL;

import org.javatuples.Sextet;

@SuppressWarnings("ALL")
public class UpdateEntry {

    Otap otap = null;
    boolean startUpdate = false;
    public final TDevice device;
    public final List<M.FirmwareType> items;
    /**
     * Stays null when built with the one-argument constructor.
     */
    public Boolean loaded = null;
    boolean connecting = false;
    public boolean collapsed = true;
    public boolean shouldSetTime = false;
    public boolean isSettingTime = false;
    List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>> lastFirmware = new List<>();

    public UpdateEntry(TDevice device) {
        this.device = device;
        items = new List<M.FirmwareType>() {{ addAll(device.firmwareVersion.keySet()); }};
        items.sort((x,y) -> Integer.compare(x.ordinal(), y.ordinal()));
    }

    public UpdateEntry(TDevice device, boolean loaded) {
        this.loaded = loaded;
        this.device = device;
        items = new List<M.FirmwareType>() {{ addAll(device.firmwareVersion.keySet()); }};
        items.sort((x,y) -> Integer.compare(x.ordinal(), y.ordinal()));
    }

    boolean hasFailed() {
        return otap != null && otap.failed();
    }

    /**
     * True when the job has items and either has not started or has failed; no job counts as
     * nothing to update.
     */
    public boolean needsUpdate() {
        int itemCount = otap == null ? 0 : otap.items.size();
        boolean started = otap != null && otap.started();
        boolean failed = otap != null && otap.failed();
        return itemCount > 0 && (!started || failed);
    }

    /**
     * Cloud-reachable devices rank 3, jobs containing XMC1402Firmware rank 2, everything else 1;
     * cloud is checked first, so it wins when both apply.
     */
    int priority() {
        if (Comm.hasRoute(device, M.Connection.CLOUD)) {
            return 3;
        } else if (otap != null && otap.items.contains(u -> u.firmware == M.FirmwareType.XMC1402Firmware)) {
            return 2;
        } else {
            return 1;
        }
    }

    public boolean hasChangeLog() {
        return otap != null && otap.changeLogs.size() > 0;
    }
}
