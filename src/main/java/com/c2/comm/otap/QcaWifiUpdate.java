/*
 * Drives a cloud-side Wi-Fi firmware update for one device. The constructor unpacks the first
 * supplied gzip tar package into the cache directory and turns each file named abbreviation_a.b.c
 * into an OtapUpdate item; it also writes a generated configuration file as an extra item of type
 * Unknown. start() registers broadcast receivers, connects over the cloud link, asks the server to
 * start the update, then polls its status every three seconds. Items move through CONNECTING,
 * TRANSFER_STARTING, TRANSFERRING and FINISHED. After success, an install countdown driven by
 * clock broadcasts may run before the final finish, and finished() reports once and then calls
 * kill() to tear everything down.
 */
package com.c2.comm.otap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.mcp.McpStartUpdateRequest;
import com.c2.comm.requests.mcp.McpUpdateStatusRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.mcp.McpStartUpdateResponse;
import com.c2.comm.responses.mcp.McpUpdateStatusResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.javatuples.Pair;
import org.javatuples.Quintet;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class QcaWifiUpdate extends Otap {

    public final TDevice device;
    private final Timer restartTimer = new Timer();
    /**
     * Both counters start as the sum of the device's install-time values. installSeconds stays
     * fixed as the total, while installCurrent is counted down by clockAdvanced after the transfer
     * succeeds.
     */
    public long installSeconds = 0;
    public long installCurrent = 0;
    /**
     * Taken from the fifth element of the first quintet and sent with the start-update request.
     */
    int FIRMWARE_ID = 0;

    /**
     * Stays null when the package yields no usable files or extraction throws, which makes start()
     * finish with FILE_NOT_FOUND.
     */
    private QcaConfigGenerator config;

    /**
     * These counters let connect() act only on the callback of its most recent connection attempt.
     */
    private int connAttempts = 0;
    private int connReturns = 0;

    public QcaWifiUpdate(@NonNull Context context, @NonNull TDevice device,
                         @NonNull List<Quintet<M.FirmwareType, URI, byte[], URL, Integer>> files) {
        this.device = device;
        device.installTime().each((item) -> installSeconds += item.getValue1());
        device.installTime().each((item) -> installCurrent += item.getValue1());

        // Only the first quintet is used: value0 is the type, value1 the package location, value2
        // the package version bytes, value3 the change-log URL and value4 the firmware id.
        Quintet<M.FirmwareType, URI, byte[], URL, Integer> firmware = files.first();
        if (firmware != null)  {
            FIRMWARE_ID = firmware.getValue4();

            if (firmware.getValue3() != null) {
                changeLogs = new List<Pair<M.FirmwareType, URL>>() {
                    {
                        add(new Pair<>(firmware.getValue0(), firmware.getValue3()));
                    }
                };
            }

            try {
                // The cache subdirectory is named after the last path segment of the package, so
                // the same package reuses the same directory and overwrites the files in it.
                String lastPathComponent = firmware.getValue1().getPath().split("/")[firmware.getValue1().getPath().split("/").length -1];
                log("Last Path Component: " + lastPathComponent);
                File directory = new File(context.getCacheDir(), lastPathComponent);
                directory.mkdir();
                log("Cache Directory: " + directory.toURI());

                // The package must be a gzip-compressed tar. Any exception here or below is caught
                // at the end and only printed, leaving config null.
                TarInputStream tis = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(firmware.getValue1()))));
                TarEntry entry;
                while((entry = tis.getNextEntry()) != null) {
                    // Entries are flattened to their last path segment, so a/b/X_1.2.3 is written
                    // as X_1.2.3 directly in the directory.
                    String name = entry.getName().split("/")[entry.getName().split("/").length - 1];
                    if (name.isEmpty() || name.equals(".")) continue;

                    byte buffer[] = new byte[2048];
                    File tarfile = new File(directory, name);

                    log("Create File: " + tarfile.toURI());
                    tarfile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(tarfile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos);

                    int count;
                    // Each read stops at the end of the current tar entry, so this loop copies
                    // exactly one file.
                    while ((count = tis.read(buffer)) != -1) {
                        dest.write(buffer, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
                tis.close();

                for (File file : directory.listFiles()) {
                    log(file.getName());

                    // A file is kept only if its name splits on underscore into exactly two parts,
                    // the first matching some firmware type's qcaAbbr() and the second splitting
                    // into three dotted numbers. For example, X_1.2.3 gives version bytes {1,2,3}.
                    // A number Byte.valueOf rejects, such as 300, throws and abandons the rest of
                    // the constructor through the catch.
                    String[] versionParts = file.getName().split("_");
                    M.FirmwareType firmwareType = new List<M.FirmwareType>(){{addAll(M.FirmwareType.values());}}.find((firmware1) -> firmware1.qcaAbbr().equals(versionParts[0]));

                    if (versionParts.length != 2 || firmwareType == null) continue;
                    List<String> versionNumbers = new List<String>() {{addAll(versionParts[1].split("[.]"));}};

                    if (versionNumbers.size() != 3) continue;

                    byte[] version = ByteUtilities.declassify(versionNumbers.map((item) -> Byte.valueOf(item)));
                    items.add(new OtapUpdate(device, firmwareType, file.toURI(), version));
                }

                // The configuration is built only from the image items; the Unknown item added
                // after it is not among config.images.
                if (items.size() > 0) {
                    config = new QcaConfigGenerator(items.map((item) -> new QcaConfigUpdateEntry(
                            item.firmware.qcaImageId(),
                            item.version,
                            (URI)item.imageLocation,
                            item.firmware.qcaAbbr()
                    )));

                    // The package version is converted the same way QcaConfigUpdateEntry converts
                    // image versions: bytes reversed, a zero appended, then read as an int.
                    List<Byte> version = ByteUtilities.classify(ByteUtilities.reverse(firmware.getValue2()));
                    version.add((byte) 0);
                    config.version = ByteUtilities.getInt(ByteUtilities.declassify(version));

                    // The generated configuration is written next to the images under the Unknown
                    // type's abbreviation and tracked as its own item.
                    File file = new File(directory, M.FirmwareType.Unknown.qcaAbbr());
                    FileOutputStream configFile = new FileOutputStream(file);
                    configFile.write(config.data());
                    configFile.close();

                    items.add(new OtapUpdate(device, M.FirmwareType.Unknown,
                            file.toURI(), firmware.getValue2()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean busy() {
        // True from the first non-idle item until finish, except during the post-transfer install
        // countdown.
        return !finishedCalled && items.contains((item) -> item.state != OtapUpdate.State.IDLE)
                && !installing();
    }

    @Override
    public boolean installing() {
        // The install-countdown phase: every item finished without error and installCurrent has
        // not reached zero.
        return succeeded() && installCurrent > 0;
    }

    @Override
    public boolean failed() {
        return items.contains((item) -> item.finishState != null && item.finishState.isError());
    }

    @Override
    public boolean succeeded() {
        // Requires a finish state on every item, no error among them, and at least one item past
        // IDLE; an empty item list never succeeds.
        return !items.contains((item) -> item.finishState == null) && !failed() && started();
    }

    @Override
    public boolean started() {
        return items.contains((item) -> item.state != OtapUpdate.State.IDLE);
    }

    @Override
    public OtapUpdate currentUpdate() {
        // Prefers the item the server last reported as transferring; otherwise returns the first
        // item, which is null when there are no items.
        return items.first((item) -> item.state == OtapUpdate.State.TRANSFERRING) == null
                ? items.first() : items.first((item) -> item.state == OtapUpdate.State.TRANSFERRING);
    }

    /**
     * @param item The item to get the progress for, or null for total progress
     * @return The current progress for a given item
     */
    @Override
    public double getProgress(OtapUpdate item) {
        OtapUpdate current = currentUpdate();

        double progress = 0;
        double maxProgress = 0;

        // For one item, progress is counted in bytes of its config entry: the whole length once
        // successful, or length times transferProgress while it is the current item. The Unknown
        // configuration item counts 0 or 1 out of 1.
        if (item != null) {
            QcaConfigUpdateEntry configUpdateEntry = config == null ? null : config.images.find((entry) -> entry.filename.equals(item.firmware.qcaAbbr()));

            if (configUpdateEntry != null) {
                if (item.finishState == OtapUpdate.FinishState.SUCCESS) {
                    progress += configUpdateEntry.fileData.length;
                } else if (current != null && item.firmware == current.firmware) {
                    progress += (double)configUpdateEntry.fileData.length * item.transferProgress;
                }
                maxProgress += configUpdateEntry.fileData.length;
            } else if (item.firmware == M.FirmwareType.Unknown) {
                if (item.finishState == OtapUpdate.FinishState.SUCCESS)
                    progress += 1;
                maxProgress += 1;
            }
        }

        else {
            // Total progress mixes bytes and install time: each byte weighs 0.0002 and each
            // elapsed install unit weighs 1. With one 8192-byte image half sent and installSeconds
            // 60, progress is 0.8192 of 61.6384, about 1.3 percent, and the install countdown
            // supplies the rest.
            double dataWeight = config != null ? 0.0002 : 0;

            double dataTotal = 0;

            if (config != null) {
                for (QcaConfigUpdateEntry configUpdateEntry : config.images) {
                    OtapUpdate otapUpdate = items.find((otapUpdate1 -> otapUpdate1.firmware.qcaAbbr().equals(configUpdateEntry.filename)));
                    if (otapUpdate != null) {
                        if (otapUpdate.finishState == OtapUpdate.FinishState.SUCCESS) {
                            progress += configUpdateEntry.fileData.length * dataWeight;
                        } else if (current != null && otapUpdate.firmware == current.firmware) {
                            progress += (configUpdateEntry.fileData.length * current.transferProgress) * dataWeight;
                        }
                    }
                    dataTotal += configUpdateEntry.fileData.length * dataWeight;
                }
            }

            // installSeconds minus installCurrent is the elapsed part of the install countdown; it
            // stays zero until clockAdvanced runs.
            progress += (installSeconds - installCurrent);
            maxProgress = dataTotal + installSeconds;
        }

        // Progress is clamped to maxProgress and divided by at least 1, so with nothing to measure
        // the result is 0.
        return Math.min(progress, maxProgress) / Math.max(maxProgress, 1);
    }

    @Override
    public void start(OtapDelegate delegate) {
        log("Start Update");
        this.delegate = delegate;
        isPaused = false;

        // Android 13 and later require an export flag for receivers registered at runtime; here
        // they are registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"));
            delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"));
        }

        // Every receiver registered above is unregistered by kill(), which finished() always
        // calls, including on this FILE_NOT_FOUND path.
        if (config != null) {
            log("File Data: " + ByteUtilities.prettyPrint(config.data()));
            connect();
        }
        else {
            finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
        }
    }

    private void connect() {
        log("Connect For Update");
        OtapUpdate current = currentUpdate();

        if (current == null) {
            finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
            return;
        }

        current.state = OtapUpdate.State.CONNECTING;
        if (delegate != null) {
            delegate.otapState(device, current.firmware, current.state);
        }

        // An existing cloud connection in the device's group skips straight to the transfer. While
        // paused, no connection is attempted, and resume() re-enters this method because the item
        // stays CONNECTING.
        if (Comm.findConnectedDevices(device.group, new List<M.Connection>() {{ add(M.Connection.CLOUD); }}).size() > 0) {
            startTransfer();
        }
        else if (!isPaused) {
            // If connect() runs again before an earlier callback returns, only the callback whose
            // count matches connAttempts acts. After two attempts, the first return makes
            // connReturns 1 and is ignored; the second makes it 2 and proceeds.
            connAttempts++;
            Connector.create(device, M.Connection.CLOUD, true, (device) -> {
                connReturns++;

                if (connAttempts == connReturns) {
                    if (device != null) {
                        startTransfer();
                    } else {
                        finished(OtapUpdate.FinishState.CONNECT_ERROR);
                    }
                }
            });
        }
    }

    private void startTransfer() {
        OtapUpdate current = currentUpdate();

        if (current == null) {
            finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
            return;
        }

        // The state is set even while paused so that resume() can resend the start request.
        current.state = OtapUpdate.State.TRANSFER_STARTING;
        if (delegate != null) {
            delegate.otapState(device, current.firmware, current.state);
        }

        if (!isPaused) {
            System.out.println("SEND START REQUEST");

            // The request pairs the package's firmware id with the device serial; only NO_ERROR
            // moves on to status polling.
            McpStartUpdateRequest startUpdateRequest = new McpStartUpdateRequest(device, new List<Pair<Integer, String>>() {{
                add(new Pair<>(FIRMWARE_ID, device.serialNumber));
            }}, (Response r) -> {
                McpStartUpdateResponse response = new McpStartUpdateResponse(r);

                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    checkStatus();
                } else {
                    finished(OtapUpdate.FinishState.FAILED);
                }
            });
            Comm.sendRequest(delegate.context(), startUpdateRequest);
        }
    }

    Timer checkTimer = new Timer();

    private void checkStatus() {
        System.out.println(device.serialNumber + " CHECK WIFI STATUS");

        // A null delegate means kill() has run, so polling stops here. Passing null to
        // startTimeout only cancels any pending timeout.
        if (delegate == null) return;
        startTimeout(null);


        McpUpdateStatusRequest statusRequest = new McpUpdateStatusRequest(device, new List<String>(){
            {add(device.serialNumber);}
        }, (response) -> {
            McpUpdateStatusResponse updateStatusResponse = new McpUpdateStatusResponse(response);

            if (updateStatusResponse.response_code != Response.ResponseCode.NO_ERROR) {
                finished(OtapUpdate.FinishState.FAILED);
                return;
            }

            // The response may list several devices. Only this device's serial and its
            // QCA4020Firmware entry are used, and a missing one fails the update.
            McpUpdateStatusResponse.DeviceInfo info = updateStatusResponse.devices.find((deviceInfo -> deviceInfo.serial.equals(device.serialNumber)));
            if (info == null) {
                System.out.println("Device info font found");
                finished(OtapUpdate.FinishState.FAILED);
                return;
            }

            McpUpdateStatusResponse.FirmwareInfo firmwareInfo = info.info.find((firmwareInfo1) -> firmwareInfo1.firmware == M.FirmwareType.QCA4020Firmware);
            if (firmwareInfo == null) {
                System.out.println("Firmware Not Found");
                finished(OtapUpdate.FinishState.FAILED);
                return;
            }

            System.out.println("Status:          " + firmwareInfo.status);
            if (firmwareInfo.data != null) {
                System.out.println("currentPart:    " + firmwareInfo.data.currentPart);
                System.out.println("installParts:   " + firmwareInfo.data.installParts);
                System.out.println("completedParts: " + firmwareInfo.data.completedParts);
                System.out.println("partDownloaded: " + firmwareInfo.data.partDownloaded);
                System.out.println("partSize:       " + firmwareInfo.data.partSize);
                System.out.println("totalDownloaded:" + firmwareInfo.data.totalDownloaded);
                System.out.println("totalSize:      " + firmwareInfo.data.totalSize);
            }

            if (firmwareInfo.status == McpUpdateStatusResponse.InstallStatus.Installing) {
                // While installing, the part the server names becomes TRANSFERRING with
                // partDownloaded over partSize as its fraction, with a partSize of 0 treated as 1.
                // currentUpdate() and getProgress() then rely on this state.
                if (firmwareInfo.data != null && firmwareInfo.data.currentPart != M.FirmwareType.Unknown && items.contains((item) -> item.firmware == firmwareInfo.data.currentPart)) {
                    OtapUpdate currentItem = items.find((update) -> update.firmware == firmwareInfo.data.currentPart);
                    currentItem.state = OtapUpdate.State.TRANSFERRING;

                    currentItem.transferProgress = (double)firmwareInfo.data.partDownloaded / Math.max(1, firmwareInfo.data.partSize);
                }

                if (firmwareInfo.data != null) {
                    // Completed parts are marked successful and their versions recorded on the
                    // device; the Unknown configuration item is left for updateSucceeded().
                    for (M.FirmwareType fType : firmwareInfo.data.completedParts) {
                        OtapUpdate item = items.find((update) -> update.firmware == fType);
                        if (item != null && fType != M.FirmwareType.Unknown) {
                            item.state = OtapUpdate.State.FINISHED;
                            item.finishState = OtapUpdate.FinishState.SUCCESS;
                            item.transferProgress = 1.0;

                            device.firmwareVersion.put(item.firmware, item.version);
                        }
                    }
                }
            }

            switch (firmwareInfo.status) {
                case Error:
                case Maintenance:
                    finished(OtapUpdate.FinishState.FAILED);
                    break;

                case Retry:
                case Idle:
                    // Try again later
                    delayedCheckStatus();
                    break;

                case NoUpdate:
                    finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
                    break;

                case Pending:
                case Installing:
                case Busy:
                    if (currentUpdate() != null) {
                        sendProgress(currentUpdate());
                    }

                    delayedCheckStatus();
                    break;

                case Completed:
                    updateSucceeded();
                    break;

                case Timeout:
                    finished(OtapUpdate.FinishState.TIMEOUT);
                    break;

                case NoRoute:
                    finished(OtapUpdate.FinishState.CONNECT_ERROR);
                    break;
            }
        });

        Comm.sendRequest(delegate.context(), statusRequest);
    }

    private void delayedCheckStatus() {
        // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it.
        // Cancelling first keeps only one poll pending, three seconds out.
        checkTimer.cancel();
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkStatus();
            }
        }, 3000);
    }

    private void updateSucceeded() {
        // Cancels any pending timeout before marking every item finished.
        startTimeout(null);

        for (OtapUpdate item : items) {
            item.state = OtapUpdate.State.FINISHED;
            item.finishState = OtapUpdate.FinishState.SUCCESS;
            item.transferProgress = 1.0;

            // The configuration item carries the package version, which is recorded as the
            // QCA4020Firmware version.
            if (item.firmware == M.FirmwareType.Unknown) {
                device.firmwareVersion.put(M.FirmwareType.QCA4020Firmware, item.version);
            } else {
                device.firmwareVersion.put(item.firmware, item.version);
            }
        }

        // With no install time, the update finishes now; finished() calls kill(), which clears
        // delegate, so the notification below is skipped. Otherwise the delegate hears SUCCESS
        // here, and clockAdvanced later calls finished().
        if (installSeconds == 0) {
            finished(OtapUpdate.FinishState.SUCCESS);
        }

        if (delegate != null)
            delegate.otapFinished(device, OtapUpdate.FinishState.SUCCESS);
    }

    private final BroadcastReceiver clockAdvanced = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Ticks default to 1000 when the broadcast carries no CLOCK_TICKS extra.
            long ticks = intent.getLongExtra("CLOCK_TICKS", 1000L);
            clockAdvanced(ticks);
        }
    };

    private void clockAdvanced(long ticks) {
        OtapUpdate item = items.first();
        // Counts down only after the transfer has succeeded. With installCurrent 5 and ticks 3, it
        // becomes 2 and progress is sent. A further 3 clamps it to 0, and the update finishes with
        // SUCCESS.
        if (succeeded() && item != null) {
            if (installCurrent > 0) {
                installCurrent = Math.max(0, installCurrent -= ticks);
            }

            if (installCurrent > 0) {
                sendProgress(item);
            }
            else {
                finished(OtapUpdate.FinishState.SUCCESS);
            }
        }
    }

    @Override
    public void kill() {
        // unregisterReceiver throws for a receiver that is not registered, as on a second kill(),
        // so those failures are ignored.
        if (delegate != null && delegate.context() != null) {
            try {
                delegate.context().unregisterReceiver(applicationWillEnterForeground);
                delegate.context().unregisterReceiver(deviceDisconnected);
                delegate.context().unregisterReceiver(applicationWillResignActive);
                delegate.context().unregisterReceiver(clockAdvanced);
            } catch (Exception ignore) {
            }
        }
        // Clearing delegate makes checkStatus() return early and silences delegate callbacks;
        // pause() then cancels polling and any timeout.
        delegate = null;

        pause();
        restartTimer.cancel();
    }


    private Timer timeoutTimer = new Timer();

    @Override
    public void pause() {
        // connect() and startTransfer() also check isPaused before sending anything.
        isPaused = true;
        checkTimer.cancel();
        startTimeout(null);
    }

    @Override
    public void resume() {
        isPaused = false;
        OtapUpdate current = currentUpdate();
        if (current != null) {
            // Re-enters the step the current item was in when paused; other states need no action.
            switch (current.state) {
                case CONNECTING:
                    connect();
                    break;

                case TRANSFER_STARTING:
                    startTransfer();
                    break;

                case TRANSFERRING:
                    checkStatus();
                    break;

                default:
                    break;
            }
        }
    }

    private void startTimeout(@Nullable Long timeout) {
        // Null only cancels. A value schedules timeoutExpired() after that many milliseconds on a
        // new Timer, because a cancelled Timer cannot be reused.
        timeoutTimer.cancel();

        if (timeout != null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timeoutExpired();
                }
            }, timeout);
        }
    }

    private void timeoutExpired() {
        finished(OtapUpdate.FinishState.TIMEOUT);
    }

    // -------------------------------------------------------------------------------------------------------------
    // Notification Receivers
    // -------------------------------------------------------------------------------------------------------------

    private boolean finishedCalled = false;

    private final BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            pause();
        }
    };

    private final BroadcastReceiver applicationWillEnterForeground = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            resume();
        }
    };

    private final BroadcastReceiver deviceDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Only a CLOUD disconnect of this device during an active transfer ends the update.
            // busy() is false during the install countdown, so a disconnect then is ignored.
            if (intent.hasExtra("com.c2.comm.Comm.DEVICE")) {
                CommDevice commDevice = new Gson().fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"), CommDevice.class);
                M.Connection connection = M.Connection.valueOf(intent.getStringExtra("com.c2.comm.Comm.CONNECTION"));

                if (device.equals(commDevice) && connection == M.Connection.CLOUD) {
                    if (started() && busy()) {
                        finished(OtapUpdate.FinishState.DISCONNECTED);
                    }
                }
            }
        }
    };

    // Internal Methods
    // -------------------------------------------------------------------------------------------------------------

    private void sendProgress(OtapUpdate current) {
        // The progress sent is always the overall fraction from getProgress(null), tagged with the
        // given item's firmware type.
        double progress = getProgress(null);
        if (delegate != null) {
            delegate.otapProgress(device, current.firmware, progress);
        }
    }

    private void finished(OtapUpdate.FinishState state) {
        // Only the first call records the state on the current item and notifies the delegate,
        // while kill() runs on every call.
        if (!finishedCalled) {
            finishedCalled = true;
            OtapUpdate current = currentUpdate();
            if (current != null) {
                current.finishState = state;
            }

            if (delegate != null) {
                delegate.otapFinished(device, state);
            }
        }

        kill();
    }
}
