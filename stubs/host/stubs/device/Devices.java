// Stand-in for the aquarium devices (tests only): advertises them and answers the library over Robolectric's Bluetooth shadows.
package stubs.device;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Devices.add(model, serial) makes a device that advertises its manufacturer data, accepts the GATT
 * connection (general service: RX data/final notify, TX data/final write) and answers frames from
 * its attribute table. pump()/waitFor() run the main looper, the scan service the library starts
 * (Robolectric only records startService) and the advertising.
 */
public final class Devices {
    static final UUID RX_DATA = uuid("0101"), RX_FINAL = uuid("0102"), TX_DATA = uuid("0103"), TX_FINAL = uuid("0104"), OTAP_CMD = uuid("5551"), OTAP_DATA = uuid("5552"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final List<Device> all = new CopyOnWriteArrayList<>();
    private static ServiceController<BluetoothService> service;
    private static Application serviceApp;
    private static long advertised;

    static UUID uuid(String s) {
        return UUID.fromString("01FF" + s + "-BA5E-F4EE-5CA1-EB1E5E4B1CE0");
    }

    /** A new advertising device (a 12-character serial gets the check digits of a valid serial); turns Bluetooth on. */
    public static Device add(M.Model model, String serial) {
        if (serial.length() == 12) serial += String.format("%02X", serial.chars().sum() % 256);
        int h = serial.hashCode();
        Device d = new Device(model, serial, String.format("C2:00:%02X:%02X:%02X:%02X", h >> 24 & 0xFF, h >> 16 & 0xFF, h >> 8 & 0xFF, h & 0xFF));
        all.removeIf(x -> x.serial.equals(d.serial));
        all.add(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        return d;
    }

    public static Device find(String serial) {
        for (Device d : all) if (d.serial.equals(serial)) return d;
        return null;
    }

    /** Between tests: no devices, and the library's static Bluetooth lists forget what they saw. */
    public static void reset() {
        all.clear();
        service = null;
        BluetoothCentral.getConnections().clear();
        BluetoothCentral.getPeripherals().clear();
        BluetoothCentral.devicesToConnectTo.clear();
    }

    /** Runs what is due: started scan services, advertising to active scans, main looper (10 ms). */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!BluetoothService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null || serviceApp != app || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(BluetoothService.class, i).create();
                serviceApp = app;
            }
            service.withIntent(i).startCommand(0, 0);
        }
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a.isEnabled() && System.currentTimeMillis() - advertised > 200) {
            advertised = System.currentTimeMillis();
            List<ScanCallback> scans = new ArrayList<>();
            for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadowOf(a.getBluetoothLeScanner()).getActiveScans()))
                if (p.scanCallback() != null) scans.add(p.scanCallback());
            for (Device d : all) {
                if (!d.on) continue;
                BluetoothDevice b = a.getRemoteDevice(d.address);
                shadowOf(b).setGattConnectionInterceptor(g -> {
                    for (Device x : all) if (x.address.equals(b.getAddress())) x.links.add(new Link(x, g));
                });
                ScanResult r = new ScanResult(b, ScanRecord.parseFromBytes(d.scanRecord()), d.rssi, SystemClock.elapsedRealtimeNanos());
                // Every active scan gets every device that is on, each round, whatever ScanFilters
                // it was started with, and always as CALLBACK_TYPE_ALL_MATCHES; Android's scanner
                // reports only results that match the scan's filters and settings.
                for (ScanCallback c : scans) c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pumps until done or ms of real time have passed; false on timeout. */
    public static boolean waitFor(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); pump())
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    static void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    /** One GATT connection: the device's side, placed in front of the app's callback. */
    static final class Link extends BluetoothGattCallback {
        final Device d;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService svc = new BluetoothGattService(uuid("0100"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final ByteArrayOutputStream in = new ByteArrayOutputStream();

        Link(Device d, BluetoothGatt gatt) {
            this.d = d;
            this.gatt = gatt;
            ShadowBluetoothGatt s = shadowOf(gatt);
            app = s.getGattCallback();
            s.setGattCallback(this);
            for (UUID u : new UUID[]{RX_DATA, RX_FINAL, TX_DATA, TX_FINAL}) {
                boolean rx = u == RX_DATA || u == RX_FINAL;
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, rx ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, rx ? 0 : BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (rx) {
                    c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    s.allowCharacteristicNotification(c);
                }
                svc.addCharacteristic(c);
            }
            s.addDiscoverableService(svc);
            if (d.kw()) {
                BluetoothGattService o = new BluetoothGattService(uuid("5550"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(OTAP_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                s.allowCharacteristicNotification(c);
                o.addCharacteristic(c);
                o.addCharacteristic(new BluetoothGattCharacteristic(OTAP_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                s.addDiscoverableService(o);
            }
            if (d.on) post(() -> s.notifyConnection(d.address), 20);
        }

        /** Notifies a frame: RX data slices, the last one on RX final. */
        void send(byte[] f) {
            if (!d.links.contains(this)) return;
            for (int p = 0; p < f.length; p += 240) {
                BluetoothGattCharacteristic c = svc.getCharacteristic(p + 240 >= f.length ? RX_FINAL : RX_DATA);
                c.setValue(Arrays.copyOfRange(f, p, Math.min(f.length, p + 240)));
                // This calls the app's older two-argument onCharacteristicChanged directly on the
                // main looper, where Android delivers GATT callbacks on a Binder thread.
                app.onCharacteristicChanged(gatt, c);
            }
        }

        /** Indicates an OTAP command to the app. */
        void indicate(byte[] v) {
            if (!d.links.contains(this)) return;
            BluetoothGattCharacteristic c = gatt.getService(uuid("5550")).getCharacteristic(OTAP_CMD);
            c.setValue(v);
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            if (c.getUuid().equals(OTAP_CMD) || c.getUuid().equals(OTAP_DATA)) post(() -> d.otap(v, this), 0);
            if (c.getUuid().equals(TX_DATA) || c.getUuid().equals(TX_FINAL)) synchronized (in) {
                in.writeBytes(c.getValue());
                if (c.getUuid().equals(TX_FINAL)) {
                    byte[] f = in.toByteArray();
                    in.reset();
                    post(() -> {
                        byte[] r = d.answer(f, this);
                        if (r != null) send(r);
                    }, 5);
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) d.links.remove(this);
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            if (desc.getCharacteristic().getUuid().equals(OTAP_CMD)) post(() -> d.otap(null, this), 5);
            app.onDescriptorWrite(g, desc, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }
    }
}
