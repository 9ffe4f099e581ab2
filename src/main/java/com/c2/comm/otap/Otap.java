/*
 * Base for a device's firmware update run. Subclasses share the items list, delegate and pause
 * flag, and implement the state queries and lifecycle calls. A static factory picks the subclass
 * from the device's radio type and cloud state.
 */
package com.c2.comm.otap;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;

import java.net.URI;
import java.net.URL;

import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.javatuples.Quintet;
import org.javatuples.Sextet;
import org.javatuples.Triplet;

public abstract class Otap {
    public OtapDelegate delegate;
    public boolean isPaused = false;
    public boolean downgrade = false;
    public List<OtapUpdate> items = new List<>();
    public int retries = 0;
    public List<Pair<M.FirmwareType, URL>> changeLogs = new List<>();

    /**
     * A device whose first RadioType byte matches one of the six listed radio types gets a QCA
     * updater; any other device, including one without RadioType, gets KwOtap. QcaWifiUpdate is
     * chosen only when M.MYAI is false, the group has a cloud connection,
     * AccountSettings.hasPermission(16L) holds and every item carries an id; otherwise QcaOtap is
     * used.
     */
    public static Otap createOtapProcess(Context context, TDevice device, List<Sextet<M.FirmwareType, URI, M.ImageId, byte[], URL, Integer>> items) {
        if(items == null) {
            items = new List<>();
        }
        byte[] radioType = device.hardwareInfo.get(M.HardwareInfo.RadioType);
        if ((radioType != null) &&
            (
                radioType[0] == M.RadioType.QCA4020.getValue() ||
                radioType[0] == M.RadioType.QCA4024.getValue() ||
                radioType[0] == M.RadioType.ESP32C3.getValue() ||
                radioType[0] == M.RadioType.ESP32H2.getValue() ||
                radioType[0] == M.RadioType.ESP32S3.getValue() ||
                radioType[0] == M.RadioType.ESP32C6.getValue()
            )
        ) {
            if (!M.MYAI && Comm.findConnectedDevices(device.group, new List<M.Connection>(){{add(M.Connection.CLOUD);}}).size() > 0 && AccountSettings.hasPermission(16L) &&
                    !items.contains((item) -> item.getValue5() == null)){
                return new QcaWifiUpdate(context,
                        device,
                        items.map((item) -> new Quintet<>(
                                item.getValue0(),
                                item.getValue1(),
                                item.getValue3(),
                                item.getValue4(),
                                item.getValue5()
                        ))
                );
            } else {
                return new QcaOtap(context,
                        device,
                        items.map((item) -> new Quartet<>(
                                item.getValue0(),
                                item.getValue1(),
                                item.getValue3(),
                                item.getValue4()
                        ))
                );
            }
        } else {
            return new KwOtap(context,
                    device,
                    items.map((item) -> new Triplet<>(
                            item.getValue0(),
                            item.getValue1(),
                            item.getValue4()
                    ))
            );
        }
    }

    protected void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Formats with String.format, so a literal percent sign in msg must be doubled.
     */
    protected void log(String msg, Object... args) {
        System.out.println(String.format(msg, args));
    }

    /**
     * busy() through started() answer questions about the items list; start() takes the delegate,
     * and kill(), pause() and resume() control a running update.
     */
    public abstract boolean busy();

    public abstract boolean installing();

    public abstract boolean failed();

    public abstract boolean succeeded();

    public abstract boolean started();

    public abstract OtapUpdate currentUpdate();

    public abstract double getProgress(OtapUpdate cu);

    public abstract void start(OtapDelegate delegate);

    public abstract void kill();

    public abstract void pause();

    public abstract void resume();

}
