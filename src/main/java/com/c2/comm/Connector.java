package com.c2.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.bluetooth.PeripheralConnection;
import com.c2.comm.http.CloudConnection;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.io.InvalidClassException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;

/**
 * A helper class that simplifies connecting to a CommDevice or CommGroup.  Several connections
 * can be in progress at the same time.
 */
public class Connector {

    /**
     * Every connection in progress, keyed by id(). A second request with the same id joins the one
     * already running instead of starting another.
     */
    private static final List<Connector> connectors = new List<>();

    /**
     * Every caller waiting on this connection. Each is called once when it finishes, or is handed
     * to a new attempt when retrying.
     */
    private final List<Callback> callbacks = new List<Callback>();
    private Timer timeoutTimer = new Timer();
    private Timer waitTimer = new Timer();


    private CommGroup group;
    private CommDevice device;
    private final long timeout;
    private final boolean retry;
    private final List<CommDevice> exclude;
    private final List<M.Connection> types;
    /**
     * Starts false and becomes true when waitTimer fires, after at most 2000 ms. Until then K32W
     * devices are skipped by the scan if the group also has a device with another radio type.
     */
    private boolean allowK32W = false;

    /**
     * Takes the first scanned peripheral that belongs to the group and has not been filtered out.
     * It unregisters itself before connecting so that later scan updates cannot start a second
     * connection.
     */
    private final BroadcastReceiver receivedBleScanResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (group == null) {
                return;
            }
            for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                try {
                    TDevice device = new TDevice(peripheral);
                    CommDevice matchingDevice = group.getCommDevices().find(c -> c.serialNumber.equals(device.serialNumber));
                    // Null when the peripheral is not a known group member, or when that member
                    // has no radio type. In either case the K32W check below is skipped.
                    byte[] inGroupBytes = matchingDevice == null ? null : matchingDevice.hardwareInfo.get(M.HardwareInfo.RadioType);

                    if (inGroupBytes != null
                            && inGroupBytes[0] == M.RadioType.K32W.value
                            && !allowK32W
                            && group.getCommDevices().contains(d ->
                            d.hardwareInfo.containsKey(M.HardwareInfo.RadioType) &&
                                    Objects.requireNonNull(d.hardwareInfo.get(M.HardwareInfo.RadioType))[0] != M.RadioType.K32W.value)) {
                        continue;
                    }
                    if (exclude.contains(device)) {
                        continue;
                    }
                    if (group.getPanId() == device.panId) {
                        // A Bluetooth-only device is passed over while the group still has any
                        // device that is not Bluetooth-only.
                        if (device.model.bluetoothOnly() && group.getCommDevices().contains(d -> !d.model.bluetoothOnly())) {
                            continue;
                        }
                        Comm.context().unregisterReceiver(receivedBleScanResult);
                        // Becomes the device for this attempt, so deviceConnected matches it and
                        // finished() tears down its Bluetooth link.
                        Connector.this.device = device;
                        BluetoothCentral.connect(Connector.this.device, timeout);
                        return;
                    }
                } catch (InvalidClassException e) {
                    e.printStackTrace();
                }

            }
        }
    };
    private CloudConnection cloudConnection;


    /**
     * Get notified when a device connects.
     */
    private final BroadcastReceiver deviceConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Gson g = new Gson();
            CommDevice d = g.fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"),CommDevice.class);
            String connectionName = intent.getStringExtra("com.c2.comm.Comm.CONNECTION");

            if (d == null || connectionName == null) {
                return;
            }
            // valueOf throws if the name isn't an M.Connection constant.
            M.Connection t = M.Connection.valueOf(connectionName);

            if (types != null && !types.contains(t)) {
                return;
            }

            // A connection from any device on the group's PAN completes a group request, not only
            // one from the device chosen by the scan.
            if ((device != null && device.equals(d)) || (group != null && group.getPanId() == d.panId)) {
                finished(d, t);
            }
        }
    };



    /**
     * Get notified when a connection has finished or has timed out.
     */
    public interface Callback {
        /**
         * Called when the connection is finished.
         * @param d a connected CommDevice.  This will be null if the connection failed.
         */
        void finished(CommDevice d);
    }

    /**
     * Get the device's Bluetooth connections when a connection has finished; null if it failed.
     */
    public static abstract class ConnectionCallback {
        public abstract void onConnection(List<PeripheralConnection> list);
    }

    public static void create(Object connectable, M.Connection type, boolean retry, ConnectionCallback callback) {
        create(connectable, type, retry, d -> callback.onConnection(d == null ? null : BluetoothCentral.getConnections().filter(c -> d.equals(c.device()))));
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * This will return the first connected device.  If its not found then it will search Bluetooth.
     * If Bluetooth can't be found either, then the callback is called with null.  Unless you
     * specified that it should look for a certain type of connection.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, Callback callback) {
        Connector c = new Connector(connectable, callback);
        create(c, callback);
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param type type of connection to look for.  If this does not return a connected
     *                             result, the callback will be called with null.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, M.Connection type, Callback callback) {
        Connector c = new Connector(connectable, type, callback);
        create(c, callback);
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param type type of connection to look for.
     * @param retry if true and this connection fails it will try to connect again for the
     *              same timeout period.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, M.Connection type, boolean retry, Callback callback) {
        Connector c = new Connector(connectable, type, retry, callback);
        create(c, callback);
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param timeout how long to attempt to connect to this device.
     * @param retry if true and this connection fails it will try to connect again for the
     *              same timeout period.
     * @param type the types of connections to look for.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, long timeout, boolean retry, List<M.Connection> type, Callback callback) {
        Connector c = new Connector(connectable, timeout, retry, type, new List<>(), callback);
        create(c, callback);
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param type type of connection to look for.  If this does not return a connected
     *                             result, the callback will be called with null.
     * @param retry if true and this connection fails it will try to connect again for the
     *              same timeout period.
     * @param exclude a list of CommDevices to exclude from attempting to connect to.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, M.Connection type, boolean retry, List<CommDevice> exclude, Callback callback) {
        Connector c = new Connector(connectable, type, retry, exclude, callback);
        create(c, callback);
    }

    /**
     * Create a connection to a CommDevice or CommGroup.
     *
     * @param connectable either a CommDevice or a CommGroup.
     * @param timeout how long to attempt to connect to this device.
     * @param retry if true and this connection fails it will try to connect again for the
     *              same timeout period.
     * @param type the types of connections to look for.
     * @param exclude a list of CommDevices to exclude from attempting to connect to.
     * @param callback when the connection is made or the connection attempt times out.
     */
    public static void create(Object connectable, long timeout, boolean retry, List<M.Connection> type, List<CommDevice> exclude, Callback callback) {
        Connector c = new Connector(connectable, timeout, retry, type, exclude, callback);
        create(c, callback);
    }

    /**
     * Requests are merged by id. Options that id() leaves out, such as timeout, retry and exclude,
     * are taken from whichever request came first.
     */
    private static void create(Connector connector, Callback callback) {
        Connector searched = connectors.find(c -> c.id().equals(connector.id()));
        if (searched != null) {
            searched.callbacks.add(callback);
        } else {
            connectors.add(connector);
            connector.start();
        }
    }

    /**
     * Removes every entry with this id so that a later create() starts fresh.
     */
    private static void done(Connector connector) {
        Integer index = connectors.firstIndex(i -> i.id().equals(connector.id()));
        while (index != null) {
            connectors.remove(index.intValue());
            index = connectors.firstIndex(i -> i.id().equals(connector.id()));
        }
    }

    private Connector(Object connectable, long timeout, boolean retry, List<M.Connection> type, List<CommDevice> exclude, Callback callback) {
        this.callbacks.add(callback);
        if (connectable instanceof CommGroup) {
            this.group = (CommGroup) connectable;
        }
        if (connectable instanceof CommDevice) {
            this.device = (CommDevice) connectable;
        }
        this.timeout = timeout;
        this.retry = retry;
        this.exclude = exclude;

        // Requested types are kept only in beta or with permission 16. Otherwise they are replaced
        // by BLE alone, even when the caller passed null, which means any type.
        if (M.BETA) {
            this.types = type;
        } else if (AccountSettings.hasPermission(16L)) {
            this.types = type;
        } else {
            // Without the permission only BLE connections are used.
            this.types = new List<M.Connection>(){{add(M.Connection.BLE);}};
        }
    }

    private Connector(Object connectable, Callback callback) {
        // The default timeout is 20000 ms with no retry. A null types list means any connection
        // type is accepted.
        this(connectable, 20000, false, null, new List<>(), callback);
    }

    private Connector(Object connectable, M.Connection type, Callback callback) {
        this(connectable, 20000, false, new List<M.Connection>(){{add(type);}}, new List<>(), callback);
    }
    private Connector(Object connectable, M.Connection type, boolean retry, Callback callback) {
        this(connectable, 20000, retry, new List<M.Connection>(){{add(type);}}, new List<>(), callback);
    }
    private Connector(Object connectable, M.Connection type, boolean retry, List<CommDevice> exclude, Callback callback) {
        this(connectable, 20000, retry, new List<M.Connection>(){{add(type);}}, exclude, callback);
    }

    /**
     * Serial and/or PAN id, then each type name followed by "|". A device with serial "A" asking
     * for BLE gives "A|BLE|". A null types list gives just "A|".
     */
    private String id() {
        StringBuilder id = new StringBuilder();
        if (device != null) {
            id.append(device.serialNumber);
        }
        if (group != null) {
            id.append(group.getPanId());
        }
        id.append("|");
        if (types != null) {
            for (M.Connection t : types) {
                id.append(t.name());
                id.append("|");
            }
        }
        return id.toString();
    }

    /**
     * Timers are started before connecting, because connectDevice and connectGroup may call
     * finished() at once, and finished() cancels the timers.
     */
    private void start() {
        timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timedOut();
            }
        }, timeout);

        waitTimer.cancel();
        waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                waitTimerExpired();
            }
        }, Math.min(2000, timeout));

        if (device != null) {
            connectDevice(device);
        } else if (group != null) {
            connectGroup(group);
        } else {
            // With neither a device nor a group there is nothing to connect to, so callbacks get
            // null right away.
            finished(null);
        }
    }

    private void connectDevice(CommDevice device) {
        List<Pair<M.Connection, BaseConnection>> route = Comm.getRoute(device);
        // Finds the first route whose type was requested. It stays null when types is null.
        Pair<M.Connection, BaseConnection> bestConnection = route.find(r -> types != null && types.contains(r.getValue0()));

        // With no type restriction, the first route returned by Comm.getRoute is used as is.
        if (types == null && route.size() > 0) {
            finished(route.get(0).getValue1().device(), route.get(0).getValue0());
        } else if (types != null && bestConnection != null) {
            finished(bestConnection.getValue1().device(), bestConnection.getValue0());
        } else {
            // From API 33, receivers registered at runtime must declare whether they are exported.
            // This one only takes broadcasts from inside the app.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Comm.context().registerReceiver(deviceConnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(Comm.context(), deviceConnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            if (types == null || types.contains(M.Connection.CLOUD)) {
                // A cloud connection is only tried for devices that support Wi‑Fi.
                if (device.supportsWifi()) {
                    cloudConnection = Comm.cloudManager.connect(device);
                }
            }
            if (types == null || types.contains(M.Connection.BLE)) {
                BluetoothCentral.connect(device, timeout);
            }
            if (types != null && types.contains(M.Connection.LOCAL)) {
            }
        }
    }

    private void connectGroup(CommGroup group) {
        // Only the first connected device that isn't excluded is used.
        var devices = Comm.findConnectedDevices(group, types).filter(d -> !exclude.contains(d));

        List<Pair<M.Connection, BaseConnection>> route = null;
        if (devices.size() > 0) {
            route = Comm.getRoute(devices.get(0));
        }
        if (route != null && route.size() > 0) {
            finished(devices.get(0), route.get(0).getValue0());
        } else {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Comm.context().registerReceiver(deviceConnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(Comm.context(), deviceConnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            if (types == null || types.contains(M.Connection.CLOUD)) {
                // Cloud connections to a group are tried without a Wi‑Fi check, unlike connections
                // to a single device.
                cloudConnection = Comm.cloudManager.connect(group);
            }
            if (types == null || types.contains(M.Connection.BLE)) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Comm.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    Comm.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
                }
                // Connection happens later, in receivedBleScanResult, when a scan update arrives.
                BluetoothCentral.startScan();
            }
        }
    }

    /**
     * Each receiver may never have been registered, and unregistering one that wasn't throws, so
     * those exceptions are ignored.
     */
    private void stop() {
        try {
            Comm.context().unregisterReceiver(receivedBleScanResult);
        } catch (Exception ignored) {}
        try {
            Comm.context().unregisterReceiver(deviceConnected);
        } catch (Exception ignored) {}
        timeoutTimer.cancel();
        waitTimer.cancel();
    }

    private void timedOut() {
        finished( null);
    }

    private void finished( CommDevice device) {
        finished(device, null);
    }

    /**
     * A null device means failure. Every link that was opened but not used for the result is torn
     * down.
     */
    private void finished( CommDevice device, M.Connection connection) {
        stop();
        if (this.device != null) {
            if ((types == null || types.contains(M.Connection.BLE)) && connection != M.Connection.BLE) {
                BluetoothCentral.disconnect(this.device);
            }
            if (types == null || types.contains(M.Connection.LOCAL)) {
            }
            if ((types == null || types.contains(M.Connection.CLOUD)) && connection != M.Connection.CLOUD) {
                Comm.cloudManager.disconnect(this.device);
            }
        }
        if ((types == null || types.contains(M.Connection.CLOUD)) && connection != M.Connection.CLOUD && cloudConnection != null) {
            Comm.cloudManager.disconnect(cloudConnection);
        }
        // Removed from the registry before the callbacks run, so a callback or a retry can call
        // create() again with the same id.
        done(this);
        // A retry makes one new attempt per waiting callback with retry off, so each callback
        // retries at most once. Those attempts share an id, so they merge back into one.
        if (retry && device == null) {
            for (int i = 0; i < callbacks.size(); i++) {
                // Uses this.device, which for a group may now be the device chosen by the scan.
                // The group is still preferred when it is set.
                create(group != null ? group : this.device, timeout, false, this.types, exclude, callbacks.get(i));
            }
        } else {
            callbacks.each(c -> c.finished(device));
        }
    }

    private void waitTimerExpired() {
        allowK32W = true;
    }
}
