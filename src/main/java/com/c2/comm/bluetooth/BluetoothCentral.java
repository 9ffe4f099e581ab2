/*
 * Acts as the app's BLE central registry, with three static lists: peripherals seen by scans, open
 * `PeripheralConnection`s, and devices waiting to be connected. Scans are requested by sending
 * intents to `BluetoothService`, whose results come back through `discoveredPeripheral`. That
 * method merges each result into the peripheral list and opens a connection when the device is
 * waiting. `connect` either reuses a peripheral seen in the last two seconds or queues the device
 * and starts a scan. `sendRequest` hands a request to the device's live connection or answers it
 * at once with an `ErrorResponse`. `initialize` must run first, or `isBluetoothEnabled` stays
 * false.
 */
package com.c2.comm.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.c2.comm.Comm;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import java.util.Date;

public enum BluetoothCentral {

    /**
     * The single constant only anchors the singleton; all state and behaviour live in static
     * members.
     */
    Instance;

    /**
     * Set only by `initialize`. While it is null, `isBluetoothEnabled` returns false and
     * `sendRequest` answers every request with `BLE_DISABLED`.
     */
    private static BluetoothAdapter sBluetoothAdapter;
    private static BluetoothManager sBluetoothManager;

    /**
     * Peripherals reported by scans. An already-known peripheral is updated in place by
     * `discoveredPeripheral` instead of being added again.
     */
    private static final List<Peripheral> sPeripherals = new List<>();
    private static final List<PeripheralConnection> sPeripheralConnections = new List<>();

    /**
     * Devices the caller asked to connect to that were not recently seen. `discoveredPeripheral`
     * drains a device from here when a scan finds it.
     */
    public static final List<CommDevice> devicesToConnectTo = new List<>();

    public static void initialize(Context applicationContext) {
        sBluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        sBluetoothAdapter = sBluetoothManager.getAdapter();
    }

    public static boolean isBluetoothSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        return sBluetoothAdapter != null && sBluetoothAdapter.isEnabled();
    }

    /**
     * Runs a scan with no timeout; it keeps going until a stop intent reaches the service.
     */
    public static void startEndlessScan() {

        // Without every required permission this returns silently, and no scan starts.
        if (!hasPermissions(Comm.context())) {
            return;
        }

        final Intent scanIntentService = new Intent(Comm.context(), BluetoothService.class);
        // The service reads this flag in `onStartCommand`. No timeout extra is sent, but endless
        // scans set no timers anyway.
        scanIntentService.putExtra(BluetoothService.ACTION_ENDLESS_SCAN, true);

        try {
            // Any exception from `startService` is printed and swallowed, so the caller gets no
            // signal that the scan did not start.
            Comm.context().startService(scanIntentService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scan for bluetooth devices for a set amount of time
     * @param milliseconds - amount of time to scan in milliseconds
     */
    public static void startScan(long milliseconds) {

        if (!hasPermissions(Comm.context())) {
            return;
        }

        final Intent scanIntentService = new Intent(Comm.context(), BluetoothService.class);
        scanIntentService.putExtra(BluetoothService.EXTRA_SCAN_TIMEOUT, milliseconds);

        try {
            Comm.context().startService(scanIntentService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startScan() {
        // Default scan window of 30 000 ms, that is 30 seconds.
        startScan(30000);
    }

    public static void stopScan(Context c) {

        // The permission check uses `Comm.context()`, while the stop intent is built and sent with
        // the passed-in context.
        if (!hasPermissions(Comm.context())) {
            return;
        }

        final Intent scanIntentService = new Intent(c, BluetoothService.class);
        scanIntentService.putExtra(BluetoothService.ACTION_STOP_SCAN, true);
        try {
            c.startService(scanIntentService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter state is checked before the connection. Every path either enqueues the request
     * or calls `handleResponse` exactly once with an error.
     */
    public static void sendRequest(Context c, Request request) {
        PeripheralConnection conn = getConnectionForDevice(request.getTarget());
        if (!isBluetoothEnabled()) {
            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_DISABLED));
        }

        else if (conn != null) {
            if (conn.isConnected) {
                conn.enqueueRequest(request);
            }
            else {
                request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
            }
        }

        else {
            request.handleResponse(new ErrorResponse(request.getTarget(), Response.ResponseCode.BLE_NOT_CONNECTED));
        }
    }

    public static void connect(CommDevice device, long timeToScan) {

        // Uses the system default adapter rather than `sBluetoothAdapter`. When no adapter exists
        // the method carries on; only an existing but disabled adapter makes it return early.
        BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
        if (ble != null && !ble.isEnabled()) {
            return;
        }

        PeripheralConnection connection = getConnectionForDevice(device);
        // Reuses a peripheral only if it has the same serial number and was seen within the last
        // 2000 ms. One last seen 1.5 s ago qualifies; one seen 3 s ago forces a new scan.
        Peripheral peripheral = getPeripherals().find(p -> p.getDevice() != null &&
                p.getDevice().serialNumber.equals(device.serialNumber) &&
                p.lastSeen.getTime() > new Date().getTime() - 2000);

        // An existing connection is left as it is, with no reconnect.
        if (connection != null) {
            System.out.println("Connection Already Exists!!!");
        }
        else if (peripheral != null) {
            System.out.println("Connect without finding device again");
            sPeripheralConnections.add(new PeripheralConnection(peripheral));
        }
        else {
            System.out.println("Scan for device");
            // The device is queued once. `discoveredPeripheral` later opens the connection when
            // the scan reports it.
            if (!devicesToConnectTo.contains(device)) {
                devicesToConnectTo.add(device);
            }
            startScan(timeToScan);
        }
    }

    public static boolean isConnected(CommDevice toSearch) {
        PeripheralConnection conn = getConnectionForDevice(toSearch);
        return conn != null && conn.isConnected;
    }

    public static CommDevice findConnectedDevice(CommGroup g) {

        for (PeripheralConnection pc : getConnections()) {
            // Matches a group to a connected device by PAN id and returns the first such device in
            // list order.
            if (pc.isConnected && pc.getPeripheral() != null && pc.getPeripheral().getDevice().panId == g.getPanId()) {
                return pc.getPeripheral().getDevice();
            }
        }

        return null;
    }

    public static void printPeripherals() {
        for (Peripheral p : sPeripherals) {
            System.out.println("PERIPHERAL: " + p.getSerialNumber() + " " + p.isInterrogated());
        }
    }

    /**
     * Posts onto the main looper, so the lists are changed on the main thread even though scan
     * results arrive on other threads.
     */
    public static void discoveredPeripheral(Context activityContext, Peripheral peripheral) {
        new Handler(activityContext.getMainLooper()).post(() -> {
            int existingPeripheralIndex = sPeripherals.indexOf(peripheral);
            Peripheral knownPeripheral;
            if (existingPeripheralIndex == -1) {
                sPeripherals.add(peripheral);
                knownPeripheral = peripheral;
            }
            else {
                // An existing entry is kept and refreshed, so references to the known peripheral
                // held elsewhere stay valid.
                knownPeripheral = sPeripherals.get(existingPeripheralIndex);
                knownPeripheral.update(peripheral);
            }

            if (!hasConnectionToPeripheral(knownPeripheral) && devicesToConnectTo.contains(knownPeripheral.getDevice())) {
                // Removes every queued copy of the device, so duplicate `connect` calls cannot
                // trigger a second connection later.
                while (devicesToConnectTo.contains(knownPeripheral.getDevice())) {
                    devicesToConnectTo.remove(knownPeripheral.getDevice());
                }
                PeripheralConnection connection = new PeripheralConnection(peripheral);
                sPeripheralConnections.add(connection);
            }
        });
    }

    public static void disconnectAll() {
        disconnectAll(true);
    }

    /**
     * Clears the pending queue first, so no scan result can start a new connection while existing
     * ones are being closed.
     */
    public static void disconnectAll(boolean cancelReconnect) {
        System.out.println("Disconnect All Devices!!!");
        devicesToConnectTo.clear();
        // Walks backwards by index, so an entry removed from the list during closing does not
        // shift entries not yet visited. This loop itself does not remove entries, and one failing
        // close does not stop the rest.
        for (int i = sPeripheralConnections.size() - 1; i >= 0; i--) {
            try {
                sPeripheralConnections.get(i).closeConnection(cancelReconnect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void disconnect(CommDevice device) {
        System.out.println("Disconnect Device: " + device.serialNumber);
        // Drops every queued copy of the device before closing, so a later scan result cannot
        // reconnect it.
        devicesToConnectTo.removeAll(d -> d.equals(device));
        PeripheralConnection connection = BluetoothCentral.getConnectionForDevice(device);
        closeConnection(connection);
    }

    /**
     * Removes the connection from the registry, then closes it with `true` passed as
     * `cancelReconnect`. Exceptions from either step, including a null connection, are swallowed.
     */
    public static void closeConnection(PeripheralConnection connection) {
        int connectionIndex = sPeripheralConnections.indexOf(connection);
        if (connectionIndex != -1) {
            System.out.println("Remove Connection From List");
            try {
                sPeripheralConnections.remove(connectionIndex);
            } catch (Exception e) {
            }
        }

        try {
            connection.closeConnection(true);
        } catch (Exception e) {
        }
    }

    public static boolean hasConnectionToPeripheral(Peripheral p) {
        for (PeripheralConnection pc : sPeripheralConnections) {
            if (pc.getPeripheral().equals(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The loop does not stop at a match, so if several connections share a device, the last one in
     * the list is returned.
     */
    private static PeripheralConnection getConnectionForDevice(CommDevice device) {
        PeripheralConnection connectionForDevice = null;

        for (PeripheralConnection connection : sPeripheralConnections) {
            if (connection.getPeripheral().getDevice().equals(device)) {
                connectionForDevice = connection;
            }
        }

        return connectionForDevice;
    }

    public static boolean hasPermissions(Context context) {
        for (String perm : getRequiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static String[] getRequiredPermissions() {
        // Android 12 (API 31, `S`) and later also require the runtime `BLUETOOTH_SCAN` and
        // `BLUETOOTH_CONNECT` permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        }
        else {
            return new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        }
    }

    /**
     * Maps a GATT object back to its connection. Connections whose GATT is still null are skipped.
     */
    public static PeripheralConnection getConnection(BluetoothGatt gatt) {
        for (PeripheralConnection pc : sPeripheralConnections) {
            if (pc.getBluetoothGatt() != null && pc.getBluetoothGatt().equals(gatt)) {
                return pc;
            }
        }

        return null;
    }

    /**
     * Writes the new PAN id to the device of a connected connection and to the device of the
     * matching scanned peripheral. A connection that is not connected is not updated.
     */
    public static void panIdUpdated(CommDevice d, short newId) {
        PeripheralConnection pc = sPeripheralConnections.find(c -> c.isConnected && c.getPeripheral().getDevice().equals(d));
        if (pc != null) {
            pc.getPeripheral().getDevice().panId = newId;
        }
        Peripheral p = sPeripherals.find(per -> per.getDevice().equals(d));
        if (p != null) {
            p.getDevice().panId = newId;
        }
    }

    public static BluetoothAdapter getBluetoothAdapter() { return sBluetoothAdapter; }
    public static List<PeripheralConnection> getConnections() { return sPeripheralConnections; }
    public static List<Peripheral> getPeripherals() { return sPeripherals; }
}
