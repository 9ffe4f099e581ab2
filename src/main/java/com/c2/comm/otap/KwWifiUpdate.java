/*
 * Drives a firmware update for one device through cloud requests. Each item in turn is moved to
 * CONNECTING, a start request is sent, and the device's status is then polled every three seconds
 * until the item completes, fails or enters an install wait. Items with an install time above zero
 * wait in INSTALLING while clock broadcasts count them down, and each finished item starts the
 * next one. Receivers registered in start() feed disconnects, app pause and resume, and clock
 * jumps into the run, and kill() unregisters them. The items list and the finishedCalled flag hold
 * the shared state, and the delegate gets state changes, progress and one final result.
 */
package com.c2.comm.otap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.mcp.McpStartUpdateRequest;
import com.c2.comm.requests.mcp.McpUpdateStatusRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.mcp.McpStartUpdateResponse;
import com.c2.comm.responses.mcp.McpUpdateStatusResponse;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;
import org.javatuples.Quintet;

public class KwWifiUpdate extends Otap {
    private final Timer restartTimer = new Timer();
    /**
     * Holds the single pending status poll; pause() cancels it, and delayedCheckStatus() cancels
     * and replaces it.
     */
    Timer checkTimer = new Timer();
    private final BroadcastReceiver clockAdvanced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A clock jump broadcast without a CLOCK_TICKS extra counts as 1000 ticks, which
            // clockAdvanced subtracts from each installing item's remaining install time.
            long ticks = intent.getLongExtra("CLOCK_TICKS", 1000L);
            KwWifiUpdate.this.clockAdvanced(ticks);
        }
    };
    private Timer timeoutTimer = new Timer();
    /**
     * Set by the first finished() call; from then on busy() reports false and later finished()
     * calls send no second result.
     */
    private boolean finishedCalled = false;
    private final BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KwWifiUpdate.this.pause();
        }
    };
    private final BroadcastReceiver applicationWillEnterForeground = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KwWifiUpdate.this.resume();
        }
    };
    private final BroadcastReceiver deviceDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.c2.comm.Comm.DEVICE")) {
                Gson gson = new Gson();
                CommDevice device = gson.fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"), CommDevice.class);
                // Enum.valueOf throws when the connection extra is missing or is not an
                // M.Connection name.
                M.Connection connection = M.Connection.valueOf(intent.getStringExtra("com.c2.comm.Comm.CONNECTION"));
                // Only a cloud drop of this device during an active run ends it; busy() is false
                // while the current item is installing, so a drop during the install countdown
                // leaves the run going.
                if (KwWifiUpdate.this.device.equals(device) && connection == M.Connection.CLOUD && KwWifiUpdate.this.started() && KwWifiUpdate.this.busy()) {
                    KwWifiUpdate.this.finished(OtapUpdate.FinishState.DISCONNECTED);
                }
            }
        }
    };
    /**
     * The device being updated: its group decides the cloud-connection check, its serial number
     * addresses every request, and its firmwareVersion map is written as items complete.
     */
    public final TDevice device;

    /**
     * Each tuple holds firmware type, image URI, a byte array, changelog URL and firmware id; the
     * id goes into the start request, and a non-null URL becomes a changelog entry.
     */
    public KwWifiUpdate(Context context, TDevice device, List<Quintet<M.FirmwareType, URI, byte[], URL, Integer>> items) {
        this.device = device;
        this.items = items.map((item) -> {
            return new OtapUpdate(context, device, item.getValue0(), item.getValue1(), (Integer) item.getValue4());
        });
        this.changeLogs = items.filter((item) -> {
            return item.getValue3() != null;
        }).map((item) -> {
            return new Pair<>(item.getValue0(), item.getValue3());
        });
    }

    @Override
    public boolean busy() {
        // True once any item has left IDLE, as long as no final result was sent and the current
        // item is not installing.
        return !this.finishedCalled && this.items.contains((item) -> {
            return item.state != OtapUpdate.State.IDLE;
        }) && !this.installing();
    }

    /**
     * Looks at the current (first) item without a finish state.
     */
    @Override
    public boolean installing() {
        OtapUpdate item = this.items.first((i) -> {
            return i.finishState == null;
        });
        return item != null && item.state == OtapUpdate.State.INSTALLING;
    }

    @Override
    public boolean failed() {
        return this.items.contains((item) -> {
            return item.finishState != null && item.finishState.isError();
        });
    }

    @Override
    public boolean succeeded() {
        // Requires that the run started, every item has a finish state and none is an error; an
        // empty item list never counts as started, so it never succeeds and startNextUpdate ends
        // it as FILE_NOT_FOUND.
        return !this.items.contains((item) -> {
            return item.finishState == null;
        }) && !this.failed() && this.started();
    }

    @Override
    public boolean started() {
        return this.items.contains((item) -> {
            return item.state != OtapUpdate.State.IDLE;
        });
    }

    @Override
    public OtapUpdate currentUpdate() {
        // The first item without a finish state is the one being worked on; null means every item
        // is done.
        return this.items.first((item) -> {
            return item.finishState == null;
        });
    }

    /**
     * Weights each item by its transfer time, taken as file size times 0.0002 (a missing info
     * counts as size 1), plus its install seconds, and counts done work as transfer fraction times
     * that weight plus install time already elapsed. Example: a 100000-byte file weighs 20; half
     * transferred with all 30 install seconds pending gives 10 of 50, so 0.2; fully transferred
     * with 10 of 30 left gives 40 of 50, so 0.8. A given item counts alone, and null counts all
     * items.
     */
    @Override
    public double getProgress(OtapUpdate cu) {
        double maxProgress = 0.0;
        double totalDuration = 0.0;
        double duration;
        if (cu != null) {
            duration = (cu.info != null ? (double)cu.info.fileSize : 1.0) * 2.0E-4;
            maxProgress = maxProgress + cu.transferProgress * duration + Math.max(cu.installSeconds - Math.max(cu.installCurrent, 0L), 0L);
            totalDuration = totalDuration + duration + cu.installSeconds;
        } else {
            for (OtapUpdate item : this.items) {
                duration = (item.info != null ? (double)item.info.fileSize : 1.0) * 2.0E-4;
                maxProgress = maxProgress + item.transferProgress * duration + Math.max(item.installSeconds - Math.max(item.installCurrent, 0L), 0L);
                totalDuration = totalDuration + duration + item.installSeconds;
            }
        }

        // Capping at the total keeps the result at most 1, and the divisor floor of 1 keeps tiny
        // totals, such as an item with no info and no install time, near 0 rather than dividing by
        // almost nothing.
        return Math.min(maxProgress, totalDuration) / Math.max(totalDuration, 1.0);
    }

    /**
     * The receivers are registered before the first step because finished(), which can run during
     * that step, calls kill() and unregisters all four.
     */
    @Override
    public void start(OtapDelegate delegate) {
        this.log("Start Update");
        this.delegate = delegate;
        this.isPaused = false;
        // API 33 and above accept an export flag, and these receivers are registered as not
        // exported there; older releases use the flagless overload.
        if (Build.VERSION.SDK_INT >= 33) {
            delegate.context().registerReceiver(this.deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(this.applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(this.applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(this.clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            delegate.context().registerReceiver(this.deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"));
            delegate.context().registerReceiver(this.applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(this.applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(this.clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"));
        }

        this.startNextUpdate();
    }

    /**
     * Moves the first unfinished item to CONNECTING. If there is no unfinished item, the run ends
     * as SUCCESS when every item succeeded, and as FILE_NOT_FOUND otherwise.
     */
    private void startNextUpdate() {
        this.log("Connect For Update");
        OtapUpdate item = this.currentUpdate();
        if (item == null) {
            this.finished(this.succeeded() ? OtapUpdate.FinishState.SUCCESS : OtapUpdate.FinishState.FILE_NOT_FOUND);
        } else {
            item.state = OtapUpdate.State.CONNECTING;
            if (this.delegate != null) {
                this.delegate.otapState(this.device, item.firmware, item.state);
            }

            // The update needs a cloud connection to some device in this device's group; without
            // one the run ends as CONNECT_ERROR before any request is sent.
            if (Comm.findConnectedDevices(this.device.group, new List<M.Connection>() {
                {
                    this.add(M.Connection.CLOUD);
                }
            }).size() > 0) {
                this.startTransfer();
            } else {
                this.finished(OtapUpdate.FinishState.CONNECT_ERROR);
            }

        }
    }

    /**
     * Sends the start request for the current item unless paused; while paused the item stays in
     * TRANSFER_STARTING, and resume() calls this method again for that state.
     */
    private void startTransfer() {
        OtapUpdate item = this.currentUpdate();
        if (item == null) {
            this.finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
        } else {
            item.state = OtapUpdate.State.TRANSFER_STARTING;
            if (this.delegate != null) {
                this.delegate.otapState(this.device, item.firmware, item.state);
            }

            if (!this.isPaused) {
                System.out.println("SEND START REQUEST");
                // The request pairs the item's firmware id with the device's serial number.
                McpStartUpdateRequest request = new McpStartUpdateRequest(this.device, new List<Pair<Integer, String>>() {
                    {
                        this.add(new Pair<>(item.firmwareId, KwWifiUpdate.this.device.serialNumber));
                    }
                }, (response) -> {
                    McpStartUpdateResponse sur = new McpStartUpdateResponse(response);
                    // Any error code ends the whole run as FAILED; a success hands over to status
                    // polling.
                    if (sur.response_code != Response.ResponseCode.NO_ERROR) {
                        this.finished(OtapUpdate.FinishState.FAILED);
                    } else {
                        this.checkStatus();
                    }

                });
                Comm.sendRequest(this.delegate.context(), request);
            }

        }
    }

    /**
     * Polls the device's update status, applies what it reports to the items, and then either
     * schedules the next poll or ends the run.
     */
    private void checkStatus() {
        System.out.println(this.device.serialNumber + " CHECK WIFI STATUS");
        // After kill() the delegate is null, so a poll reached then stops here without sending a
        // request.
        if (this.delegate == null) {
            return;
        }
        // Passing null only cancels a pending timeout; no new timeout is set.
        this.startTimeout(null);
        McpUpdateStatusRequest request = new McpUpdateStatusRequest(this.device, new List<String>() {
            {
                this.add(KwWifiUpdate.this.device.serialNumber);
            }
        }, (response) -> {
            // The current item is read when the response arrives, not when the request was sent.
            OtapUpdate item = this.currentUpdate();
            if (item == null) {
                this.finished(OtapUpdate.FinishState.FAILED);
            } else {
                McpUpdateStatusResponse sur = new McpUpdateStatusResponse(response);
                if (sur.response_code != Response.ResponseCode.NO_ERROR) {
                    this.finished(OtapUpdate.FinishState.FAILED);
                } else {
                    // The response may list several devices; only the entry with this serial
                    // number is used, and a missing device entry or firmware entry fails the run.
                    McpUpdateStatusResponse.DeviceInfo info = sur.devices.find((si) -> {
                        return si.serial.equals(this.device.serialNumber);
                    });
                    if (info == null) {
                        System.out.println("Device info font found");
                        this.finished(OtapUpdate.FinishState.FAILED);
                    } else {
                        McpUpdateStatusResponse.FirmwareInfo deviceInfo = info.info.find((si) -> {
                            return si.firmware == item.firmware;
                        });
                        if (deviceInfo == null) {
                            System.out.println("Firmware Not Found");
                            this.finished(OtapUpdate.FinishState.FAILED);
                        } else {
                            System.out.println("Status:          " + deviceInfo.status);
                            if (deviceInfo.data != null) {
                                System.out.println("currentPart:    " + deviceInfo.data.currentPart);
                                System.out.println("installParts:   " + deviceInfo.data.installParts);
                                System.out.println("completedParts: " + deviceInfo.data.completedParts);
                                System.out.println("partDownloaded: " + deviceInfo.data.partDownloaded);
                                System.out.println("partSize:       " + deviceInfo.data.partSize);
                                System.out.println("totalDownloaded:" + deviceInfo.data.totalDownloaded);
                                System.out.println("totalSize:      " + deviceInfo.data.totalSize);
                            }

                            // While installing, the device reports the part it is downloading and
                            // the parts already done; these can differ from the current item, so
                            // they are matched by firmware type among all items.
                            if (deviceInfo.status == McpUpdateStatusResponse.InstallStatus.Installing) {
                                if (deviceInfo.data != null && deviceInfo.data.currentPart != M.FirmwareType.Unknown && this.items.contains((ii) -> {
                                    return ii.firmware == deviceInfo.data.currentPart;
                                })) {
                                    OtapUpdate item2 = this.items.find((ii) -> {
                                        return ii.firmware == deviceInfo.data.currentPart;
                                    });
                                    item2.state = OtapUpdate.State.TRANSFERRING;
                                    // Example: 512 of 2048 bytes downloaded gives 0.25; a part
                                    // size of 0 is treated as 1 so the division never divides by
                                    // zero.
                                    item2.transferProgress = (double)deviceInfo.data.partDownloaded / (double)Math.max(1, deviceInfo.data.partSize);
                                }

                                if (deviceInfo.data != null) {
                                    // Each completed part is marked FINISHED and SUCCESS and its
                                    // expected version stored, so currentUpdate() moves past it on
                                    // the next lookup.
                                    for (M.FirmwareType part : deviceInfo.data.completedParts) {
                                        OtapUpdate item2x = this.items.find((ii) -> {
                                            return ii.firmware == part;
                                        });
                                        if (item2x != null && part != M.FirmwareType.Unknown) {
                                            item2x.state = OtapUpdate.State.FINISHED;
                                            item2x.finishState = OtapUpdate.FinishState.SUCCESS;
                                            item2x.transferProgress = 1.0;
                                            this.device.firmwareVersion.put(item2x.firmware, item2x.version);
                                        }
                                    }
                                }
                            }

                            switch (deviceInfo.status) {
                                // Idle and Retry poll again without reporting; Pending, Installing
                                // and Busy first report overall progress, then poll again.
                                case Idle, Retry -> this.delayedCheckStatus();
                                case NoUpdate -> this.finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
                                case Pending, Installing, Busy -> {
                                    if (this.currentUpdate() != null) {
                                        this.sendProgress(this.currentUpdate());
                                    }

                                    this.delayedCheckStatus();
                                }
                                // Completed acts on the item read at the top of this callback.
                                case Completed -> this.updateSucceeded(item);
                                case Timeout -> this.finished(OtapUpdate.FinishState.TIMEOUT);
                                case NoRoute -> this.finished(OtapUpdate.FinishState.CONNECT_ERROR);
                                case Error, Maintenance -> this.finished(OtapUpdate.FinishState.FAILED);
                                // Any other status schedules no further poll.
                                default -> {
                                }
                            }
                        }
                    }
                }
            }
        });
        Comm.sendRequest(this.delegate.context(), request);
    }

    /**
     * Keeps at most one poll pending: the old timer is cancelled, and because a cancelled
     * java.util.Timer cannot schedule again, a new one runs checkStatus after 3000 ms.
     */
    private void delayedCheckStatus() {
        this.checkTimer.cancel();
        this.checkTimer = new Timer();
        this.checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                KwWifiUpdate.this.checkStatus();
            }
        }, 3000);
    }

    /**
     * Records the version from the parsed image, then either enters INSTALLING to wait for clock
     * broadcasts to count installCurrent down, or finishes the item as SUCCESS at once and starts
     * the next.
     */
    private void updateSucceeded(OtapUpdate item) {
        if (item.info != null) {
            this.device.firmwareVersion.put(item.firmware, new byte[]{item.info.revisionMajor, item.info.revisionMinor, item.info.revisionBuildNum});
        }

        if (item.installSeconds > 0L) {
            item.state = OtapUpdate.State.INSTALLING;
            if (this.delegate != null) {
                this.delegate.otapState(this.device, item.firmware, item.state);
            }
        } else {
            item.setFinishState(OtapUpdate.FinishState.SUCCESS);
            if (this.delegate != null) {
                this.delegate.otapState(this.device, item.firmware, item.state);
            }

            this.startNextUpdate();
        }

    }

    /**
     * Counts down each installing item. When it reaches zero, the item is marked SUCCESS and the
     * next item starts. The finish state is set through setFinishState, so the item leaves
     * INSTALLING.
     */
    private void clockAdvanced(long ticks) {
        for (OtapUpdate item : this.items.filter((update) -> {
            return update.state == OtapUpdate.State.INSTALLING;
        })) {
            // An item whose countdown is already 0 skips the subtraction and finishes on this
            // tick.
            if (item.installCurrent > 0L) {
                // Example: 2500 left with 1000 ticks drops to 1500 and reports progress; at 500
                // the next tick clamps to 0 and the item succeeds.
                item.installCurrent = Math.max(0L, item.installCurrent - ticks);
            }

            if (item.installCurrent > 0L) {
                this.sendProgress(item);
            } else {
                item.setFinishState(OtapUpdate.FinishState.SUCCESS);
                if (this.delegate != null) {
                    this.delegate.otapState(this.device, item.firmware, item.state);
                }

                this.startNextUpdate();
            }
        }

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * a repeated kill(), such as finished() after an earlier kill(), is caught here.
     */
    @Override
    public void kill() {
        if (this.delegate != null && this.delegate.context() != null) {
            try {
                this.delegate.context().unregisterReceiver(this.applicationWillEnterForeground);
                this.delegate.context().unregisterReceiver(this.deviceDisconnected);
                this.delegate.context().unregisterReceiver(this.applicationWillResignActive);
                this.delegate.context().unregisterReceiver(this.clockAdvanced);
            } catch (Exception e) {
            }
        }

        // With the delegate cleared, later callbacks skip their notifications and checkStatus
        // returns before sending a request.
        this.delegate = null;
        this.pause();
        this.restartTimer.cancel();
    }

    /**
     * Stops polling and any pending timeout; resume() later restarts the step the current item was
     * in.
     */
    @Override
    public void pause() {
        this.isPaused = true;
        this.checkTimer.cancel();
        this.startTimeout(null);
    }

    /**
     * Restarts the steps that can stall while paused. A transferring run polls its status again,
     * because pause() stopped its polling.
     */
    @Override
    public void resume() {
        this.isPaused = false;
        OtapUpdate item = this.currentUpdate();
        if (item != null) {
            // INSTALLING, IDLE and FINISHED need no restart here; the install countdown keeps
            // running through clock broadcasts.
            switch (item.state) {
                case CONNECTING:
                    this.startNextUpdate();
                    break;
                case TRANSFER_STARTING:
                    this.startTransfer();
                    break;
                case TRANSFERRING:
                    this.checkStatus();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * With null it only cancels the pending timeout; with a delay it schedules timeoutExpired
     * after that many milliseconds on a fresh Timer, since the cancelled one cannot be reused.
     */
    private void startTimeout(Long delayMs) {
        this.timeoutTimer.cancel();
        if (delayMs != null) {
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    KwWifiUpdate.this.timeoutExpired();
                }
            }, delayMs);
        }
    }

    private void timeoutExpired() {
        this.finished(OtapUpdate.FinishState.TIMEOUT);
    }

    /**
     * Always reports overall progress across all items, tagged with the given item's firmware
     * type.
     */
    private void sendProgress(OtapUpdate item) {
        double progress = this.getProgress(null);
        if (this.delegate != null) {
            this.delegate.otapProgress(this.device, item.firmware, progress);
        }
    }

    /**
     * Only the first call stores the result on the current item and notifies the delegate, while
     * every call, repeats included, runs kill(). finishState is set directly, so the item's state
     * keeps its last value instead of becoming FINISHED.
     */
    private void finished(OtapUpdate.FinishState state) {
        if (!this.finishedCalled) {
            this.finishedCalled = true;
            OtapUpdate item = this.currentUpdate();
            if (item != null) {
                item.finishState = state;
            }

            if (this.delegate != null) {
                this.delegate.otapFinished(this.device, state);
            }
        }

        this.kill();
    }
}
