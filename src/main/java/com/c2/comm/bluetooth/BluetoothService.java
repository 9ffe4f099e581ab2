/*
 * A started (not bound) Android service that runs BLE scans on request from `BluetoothCentral`.
 * `onStartCommand` reads the timeout, stop and endless extras and then starts or stops scanning.
 * Every scan result with a scan record is parsed into a `TDevice` and a `Peripheral` and passed to
 * `BluetoothCentral.discoveredPeripheral`. A throttled `ACTION_BLE_SCAN_UPDATED` broadcast then
 * tells the app, at most once per 500 ms plus one trailing notice. Timed scans stop themselves and
 * the service after the timeout; endless scans run until a stop intent arrives.
 */
package com.c2.comm.bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.c2.comm.Comm;
import com.c2.comm.model.TDevice;

import java.io.InvalidClassException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service {

    public static final String ACTION_BLE_SCAN_UPDATED = "com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED";
    public static final String EXTRA_SCAN_TIMEOUT = "com.aquaillumination.comm.bluetooth.BluetoothService.EXTRA_SCAN_TIMEOUT";
    public static final String ACTION_STOP_SCAN = "com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_STOP_SCAN";
    public static final String ACTION_ENDLESS_SCAN = "com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_ENDLESS_SCAN";
    public static final int REQUEST_BLUETOOTH_PERMISSION = 9384;

    /**
     * Created lazily by `getCallback`, so the same `ScanCallback` instance is passed to
     * `startScan` and `stopScan`. The scanner identifies which scan to stop by that instance.
     */
    private Object _callback;

    private BluetoothAdapter mBluetoothAdapter;
    private Timer mIntermediateTimer = new Timer();
    private Timer mScanTimer = new Timer();
    /**
     * Every start command overwrites this value, so the one-minute value applies only before the
     * first intent.
     */
    private long mScanTimeout = 60_000; // 1 minute default
    private boolean mScanning = false;
    private boolean mEndlessScan = false;

    @Override
    public void onCreate() {
        super.onCreate();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Intents without a timeout extra, such as endless-scan and stop intents, get 30 000
            // ms.
            mScanTimeout = intent.getLongExtra(EXTRA_SCAN_TIMEOUT, 30_000); // default 30 seconds
            boolean stopScan = intent.getBooleanExtra(ACTION_STOP_SCAN, false);
            // Each intent resets the endless flag, so any intent without it, including a stop
            // intent, turns endless mode off.
            mEndlessScan = intent.getBooleanExtra(ACTION_ENDLESS_SCAN, false);

            if (stopScan) stopScan();
            else startScan();
        }
        else {
            // A null intent comes from the system restarting the service. It is treated as a plain
            // 30-second scan.
            mScanTimeout = 30_000; // default 30 seconds
            startScan();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    public void startScan() {

        // `&&` binds tighter than `||`, so an endless request restarts scanning even when a scan
        // is already marked active. A timed request needs an adapter and no active scan.
        if  (!mScanning && mBluetoothAdapter != null || mEndlessScan) {
            mScanning = true;
            System.out.println("START SCAN");
            final BluetoothLeScanner bluetoothLeScanner =
                    mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null && (ActivityCompat.checkSelfPermission(BluetoothService.this,
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {

                System.out.println("START LOLLIPOP SCAN");
                // Stops any scan already registered on this callback before restarting, so
                // repeated starts do not stack scans.
                bluetoothLeScanner.stopScan(getCallback());
                ScanSettings.Builder settings = new ScanSettings.Builder();
                settings.setReportDelay(0);
                // Endless scans use low power with sticky matching; timed scans use low latency
                // with aggressive matching.
                settings.setScanMode(mEndlessScan ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY);
                settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                settings.setMatchMode(mEndlessScan ? ScanSettings.MATCH_MODE_STICKY : ScanSettings.MATCH_MODE_AGGRESSIVE);
                // Null filters mean every advertisement in range is reported.
                bluetoothLeScanner.startScan(null, settings.build(), getCallback());
            }

            // A cancelled `Timer` cannot be scheduled again, which is why fresh instances are
            // created below.
            mIntermediateTimer.cancel();
            mScanTimer.cancel();

            if (!mEndlessScan) {
                mIntermediateTimer = new Timer();
                // After half the window, `mScanning` is cleared so that a new start request
                // restarts the scan and both timers. With 30 s, a request at second 20 opens a new
                // 30 s window; one at second 10 is refused.
                mIntermediateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mScanning = false;
                    }
                }, mScanTimeout / 2);

                mScanTimer = new Timer();
                mScanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopScan();
                        // Ends the service once a timed scan finishes.
                        stopSelf();
                    }
                }, mScanTimeout);
            }
        }
        else {
            System.out.println("SCAN ALREADY STARTED");
        }
    }

    /**
     * Cancels both timers first, so a pending timeout cannot fire after a manual stop.
     */
    public void stopScan() {
        System.out.println("STOP SCAN");
        mIntermediateTimer.cancel();
        mScanTimer.cancel();
        BluetoothLeScanner bluetoothLeScanner =
                mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null && (ActivityCompat.checkSelfPermission(BluetoothService.this,
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
            bluetoothLeScanner.stopScan(getCallback());
        }
        mScanning = false;
    }

    /**
     * Common handler in the legacy callback shape; the `ScanCallback` from `getCallback` forwards
     * each result to it.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {

        try {
            byte[] manufacturerData = Peripheral.getManufacturerData(scanRecord);
            TDevice td = new TDevice(manufacturerData, rssi);
            Peripheral p = new Peripheral(td, device, rssi, scanRecord);
            BluetoothCentral.discoveredPeripheral(getApplicationContext(), p);
            notifyScanUpdated();
        } catch (InvalidClassException ignored) {
        }
    };

    private Timer notifyTimer;
    final long minInterval = 500;
    long lastNotified = 0;

    private void notifyScanUpdated() {
        // Broadcasts at once when more than 500 ms have passed since the last one; otherwise it
        // arms one trailing retry. For example: a broadcast at t=0, then a call at t=200 schedules
        // a retry at t=700, which broadcasts, while calls in between find the timer set and do
        // nothing.
        if (new Date().getTime() - lastNotified > minInterval) {

            lastNotified = new Date().getTime();
            if (notifyTimer != null) {
                notifyTimer.cancel();
                notifyTimer = null;
            }

            // The broadcast is posted to the main thread, and `setPackage` limits delivery to this
            // app.
            new Handler(getMainLooper()).post(() -> {
                Intent i = new Intent(ACTION_BLE_SCAN_UPDATED);
                i.setPackage(Comm.context().getPackageName());
                sendBroadcast(i);
            });
        }
        else if (notifyTimer == null) {
            // Throttled: schedule one trailing notification
            notifyTimer = new Timer();
            notifyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyScanUpdated();
                }
            }, minInterval);
        }
    }

    private ScanCallback getCallback() {
        // The `instanceof` test is also false for null, so the first call creates the callback.
        if (!(_callback instanceof ScanCallback)) {
            _callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results without a scan record are ignored because the manufacturer data is
                    // parsed from its raw bytes.
                    if (result.getScanRecord() != null) {
                        mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
        }

        return (ScanCallback) _callback;
    }
}
