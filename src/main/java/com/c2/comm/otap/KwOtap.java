/*
 * Runs over-the-air firmware updates on one device, one queued update at a time, over a byte-level
 * command exchange carried by broadcasts. start registers the receivers and calls startNextUpdate.
 * That picks the first unfinished update, connects if needed, may read a legacy serial, then
 * startTransfer loads the image and sends a start request. From there the peripheral drives the
 * exchange: receivedCommand answers image-info requests, streams chunks from a fixed-rate timer
 * through sendCommand, and restarts after tolerated errors. A completed transfer moves to a timed
 * install phase tracked by clockAdvanced and scan results, then the next update starts. Three
 * timers (timeout, upload, restart) are shared state, and finished reports once before kill tears
 * everything down.
 */
package com.c2.comm.otap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.bluetooth.PeripheralConnection;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.otap.OtapRequest;
import com.c2.comm.requests.otap.RestartOtapRequest;
import com.c2.comm.requests.otap.StartOtapRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class KwOtap extends Otap {
    /**
     * The whole current image, replaced by startTransfer for each update; every chunk is copied
     * out of it by offset.
     */
    private byte[] fileData = new byte[0];
    /**
     * Maximum bytes per chunk, read from bytes 11-12 of a block request as a signed little-endian
     * short, so values above 32767 read negative and are rejected by the check in receivedCommand.
     */
    private short chunkSize;
    /**
     * Number of bytes the peripheral asked for in the current block request.
     */
    private int blockSize;
    /**
     * Image offset where the requested block begins; chunk offsets are computed from it.
     */
    private int startPosition;
    /**
     * Index of the next chunk to send within the current block, reset to 0 on each block request.
     */
    private int chunkNumber;
    /**
     * Chunks needed to cover blockSize, rounded up.
     */
    private int totalChunkNumber;
    private long fileOffset = 0;
    /**
     * Period in milliseconds between chunk sends. It is reset to 20 per update and raised by 20 on
     * each error restart, up to 200. It also scales the transfer-time estimate in getProgress.
     */
    private long uploadRate = 20;
    /**
     * Set when a transfer completes successfully, so the disconnect that follows is not treated as
     * a failure; the first matching disconnect clears it.
     */
    private boolean expectDisconnect = false;

    /**
     * True while a fixed-rate chunk timer is scheduled; sendCommand uses it to choose between
     * scheduling that timer and sending a chunk now.
     */
    private boolean uploadTimerValid = false;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so every reschedule below first
     * creates a new Timer.
     */
    private Timer uploadTimer = new Timer();
    private Timer restartTimer = new Timer();
    /**
     * Error statuses that lead to a restart of the transfer instead of ending the update.
     */
    private final List<KwOTAPStatus> allowableErrors = new List<KwOTAPStatus>() {
        {
            add(KwOTAPStatus.unexpectedSequenceNumber);
        }
    };
    /**
     * Counts connect attempts and callbacks; only the callback whose count matches the latest
     * attempt acts. For example, after two attempts the first callback brings connReturns to 1,
     * which is not 2, so it is ignored.
     */
    private int connAttempts = 0;
    private int connReturns = 0;
    /**
     * Legacy serial read from the device during a downgrade; set only when it differs from the
     * current serial.
     */
    private String alternateSerial = null;

    // region Types and Subclasses

    public enum KwOTAPCommand {
        none(0x00),
        newImageNotification(0x01),
        newImageInfoRequest(0x02),
        newImageInfoResponse(0x03),
        imageBlockRequest(0x04),
        imageChunk(0x05),
        imageTransferComplete(0x06),
        errorNotification(0x07),
        stopImageTransfer(0x08);

        private final byte command;
        KwOTAPCommand(int value) {
            this.command = (byte) value;
        }

        /**
         * Linear search over the values; an unknown byte maps to none, which receivedCommand drops
         * through its default branch.
         */
        static public KwOTAPCommand getOtapCommand(byte value) {
            for (KwOTAPCommand command : KwOTAPCommand.values()) {
                if (command.val() == value) { return command; }
            }
            return KwOTAPCommand.none;
        }

        public byte val() { return command; }
    }

    /**
     * Status bytes carried in completion and error messages; none (0xFF, stored as byte -1) stands
     * for any unrecognised value.
     */
    public enum KwOTAPStatus {
        success(0x00),
        imageDataNotExpected(0x01),
        unexpectedTransferMethod(0x02),
        unexpectedCmdOnDataChannel(0x03),
        unexpectedL2capChannelOrPsm(0x04),
        unexpectedOtapPeer(0x05),
        unexpectedCommand(0x06),
        unknownCommand(0x07),
        invalidCommandLength(0x08),
        invalidCommandParameter(0x09),
        failedImageIntegrityCheck(0x0A),
        unexpectedSequenceNumber(0x0B),
        imageSizeTooLarge(0x0C),
        unexpectedDataLength(0x0D),
        unknownFileIdentifier(0x0E),
        unknownHeaderVersion(0x0F),
        unexpectedHeaderLength(0x10),
        unexpectedHeaderFieldControl(0x11),
        unknownCompanyId(0x12),
        unexpectedImageId(0x13),
        unexpectedImageVersion(0x14),
        unexpectedImageFileSize(0x15),
        invalidSubElementLength(0x16),
        imageStorageError(0x17),
        invalidImageCrc(0x18),
        invalidImageFileSize(0x19),
        invalidL2capPsm(0x1A),
        noL2capPsmConnection(0x1B),
        etmInvalidImage(0x1C),
        none(0xFF);

        private final byte status;
        KwOTAPStatus(int value) {
            this.status = (byte) value;
        }

        /**
         * Linear search like getOtapCommand; unknown bytes give none, which is not in
         * allowableErrors and so ends the update.
         */
        static public KwOTAPStatus getOtapStatus(byte value) {
            for (KwOTAPStatus status : KwOTAPStatus.values()) {
                if (status.val() == value) { return status; }
            }
            return KwOTAPStatus.none;
        }

        public byte val() { return status; }
    }

    // region Construction

    public KwOtap(Context context,
                  TDevice device,
                  List<Triplet<M.FirmwareType, Object, URL>> items) {
        super();
        this.device = device;
        // Each triplet becomes an OtapUpdate from its firmware type and image location; the third
        // element is kept in changeLogs only when it is non-null.
        this.items = items.map(item -> new OtapUpdate(context, device, item.getValue0(), item.getValue1()));
        this.changeLogs = items.filter(item -> item.getValue2() != null)
                .map(item -> new Pair<M.FirmwareType, URL>(item.getValue0(), item.getValue2()));
    }

    /**
     * The target device; its serialNumber is replaced by alternateSerial after a successful
     * transfer when one was found.
     */
    private final TDevice device;

    // endregion

    // region Getters / Setters

    @Override
    public boolean busy() {
        // Not busy once finished has run or while every update is still idle; after that, the last
        // update reaching INSTALLING also counts as not busy.
        if (finishedCalled || !items.contains(item -> item.state!= OtapUpdate.State.IDLE)) { return false; }
        if (items.get(items.size() - 1).state == OtapUpdate.State.INSTALLING) { return false; }
        return true;
    }

    @Override
    public boolean installing() {
        // Looks at the last update with no finish state and reports whether it is in its install
        // phase.
        OtapUpdate update = items.last(item -> item.finishState == null);
        return update != null && update.state == OtapUpdate.State.INSTALLING;
    }

    @Override
    public boolean failed() {
        // Uses the last update that has a finish state, so a failure there reports as failed.
        OtapUpdate update = items.last(item -> item.finishState != null);
        return update != null
                && update.finishState != null
                && update.finishState.isError();
    }

    @Override
    public boolean succeeded() {
        // Only the final queued update decides success, so earlier successes alone do not count.
        OtapUpdate update = items.last();
        return update != null
                && update.finishState != null
                && !update.finishState.isError();
    }

    @Override
    public boolean started() { return items.contains(item -> item.state != OtapUpdate.State.IDLE); }

    @Override
    public OtapUpdate currentUpdate() {
        // Updates run in list order; the first one without a finish state is the active one.
        return items.first(item -> item.finishState == null);
    }

    /**
     * Estimates progress as a time-weighted mix of transfer and install. For example, fileSize
     * 10200, uploadRate 20 and chunkSize still 0 (so 255 is used) give 10200*20/255 = 800 transfer
     * units. At transferProgress 0.5 with installSeconds 30 and installCurrent 30, progress is 400
     * + 0 = 400 out of 830, about 0.48.
     */
    @Override
    public double getProgress(OtapUpdate update) {

        // Block transfer time + install time
        double progress = 0;
        double total = 0;
        if (update != null) {
            double currentFileSize = update.info != null ? update.info.fileSize : 1;
            double currentTransferTime = (currentFileSize * uploadRate) / (chunkSize != 0 ? chunkSize : 255);

            // The install share grows as installCurrent counts down below installSeconds; a
            // negative installCurrent is treated as 0.
            progress += (update.transferProgress * currentTransferTime) +  Math.max(update.installSeconds - Math.max(update.installCurrent, 0), 0);
            total += currentTransferTime;
            total += update.installSeconds;
        } else {
            // With no update given, every queued update adds to both the sum and the total, so the
            // result covers the whole queue.
            for (OtapUpdate item : items) {
                double fileSize = item.info != null ? item.info.fileSize : 1;
                double totalTransferTime = (fileSize * uploadRate) / (chunkSize != 0 ? chunkSize : 255);

                progress += (item.transferProgress * totalTransferTime) + Math.max(item.installSeconds - Math.max(item.installCurrent, 0), 0);
                total += totalTransferTime;
                total += item.installSeconds;
            }
        }
        // Capping progress at total keeps the result at 1 or below, and dividing by at least 1
        // avoids division by zero with an empty queue.
        return Math.min(progress, total) / Math.max(total, 1);
    }

    // endregion

    // region KwOtap Methods

    @Override
    public void start(OtapDelegate delegate) {
        // Clears the paused flag before registering receivers, so the first startNextUpdate can
        // proceed.
        this.delegate = delegate;
        isPaused = false;
        // From Android 13 (TIRAMISU) registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED
        // keeps these receivers app-internal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
            // The command filter is keyed by the device's current serial number, so a serial
            // change needs a new registration; see getAlternateSerial.
            delegate.context().registerReceiver(receivedCommand, new IntentFilter(PeripheralConnection.getOtapCommandNotificationName(this.device.serialNumber)), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
            delegate.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            delegate.context().registerReceiver(deviceDisconnected, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"));
            delegate.context().registerReceiver(receivedCommand, new IntentFilter(PeripheralConnection.getOtapCommandNotificationName(this.device.serialNumber)));
            delegate.context().registerReceiver(applicationWillResignActive, new IntentFilter(M.WILL_RESIGN_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(applicationWillEnterForeground, new IntentFilter(M.DID_BECOME_ACTIVE_NOTIFICATION));
            delegate.context().registerReceiver(clockAdvanced, new IntentFilter("CLOCK_JUMP_NOTIFICATION"));
            delegate.context().registerReceiver(receivedBleScanResult, new IntentFilter("com.aquaillumination.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
        }
        startNextUpdate();
    }

    private void startNextUpdate() {
        // Each update begins at the fastest chunk rate, undoing any slowdown from an earlier
        // update's restarts.
        uploadRate = 20;

        OtapUpdate update = currentUpdate();
        OtapUpdate lastUpdate = items.last(item -> item.finishState != null);
        if (update != null) {
            // An existing connection skips straight to the serial check; otherwise CONNECTING is
            // set and reported before connecting.
            if (BluetoothCentral.isConnected(this.device)) {
                getAlternateSerial(update);
            } else {
                update.state = OtapUpdate.State.CONNECTING;
                // While paused the state stays CONNECTING with no connect attempt; resume calls
                // startNextUpdate again for that state.
                if (!isPaused && this.delegate != null) {
                    this.delegate.otapState(device, update.firmware, update.state);
                    connAttempts++;
                    Connector.create(this.device, M.Connection.BLE, true, device -> {
                        connReturns++;
                        // Only the newest attempt's callback continues; a null device from it ends
                        // the run with CONNECT_ERROR.
                        if (connAttempts == connReturns) {
                            if (device != null) {
                                getAlternateSerial(update);
                            } else {
                                finished(OtapUpdate.FinishState.CONNECT_ERROR);
                            }
                        }
                    });
                }
            }
        } else if (lastUpdate != null) {
            // Every update has a finish state, so the last one's state becomes the result of the
            // run.
            sendProgress(lastUpdate);
            finished(lastUpdate.finishState);
        } else {
            // Reached only when the queue is empty.
            finished(OtapUpdate.FinishState.SUCCESS);
        }
    }

    private void getAlternateSerial(OtapUpdate update) {
        // Three paths: no downgrade or no delegate goes straight to transfer; a later update in a
        // downgrade reuses the stored serial; the first one asks the device for its legacy serial.
        if (!this.downgrade || this.delegate == null) {
            startTransfer(update);
        } else if (this.items.contains(item -> item.state == OtapUpdate.State.FINISHED)){
            // The receiver is re-registered after each finished update, since every success
            // unregisters it and the serial is now alternateSerial.
            if (this.alternateSerial != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    this.delegate.context().registerReceiver(receivedCommand, new IntentFilter(PeripheralConnection.getOtapCommandNotificationName(this.device.serialNumber)), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.delegate.context().registerReceiver(receivedCommand, new IntentFilter(PeripheralConnection.getOtapCommandNotificationName(this.device.serialNumber)));
                }
            }
            startTransfer(update);
        } else {
            // The transfer starts whatever the response holds; the serial is recorded only on
            // NO_ERROR with a value present that differs from the current one.
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
                GetC2AttrFsciResponse lResponse = new GetC2AttrFsciResponse(response);
                if (lResponse.response_code == Response.ResponseCode.NO_ERROR) {
                    List legacySerial = lResponse.getAttributeValue(M.C2Attribute.LegacySerialNumber);
                    if (legacySerial != null) {
                        // The attribute bytes are decoded with the platform default charset.
                        String serial = new String((byte[]) legacySerial.get(0));
                        if (!device.serialNumber.equals(serial)) {
                            alternateSerial = new String((byte[]) legacySerial.get(0));
                        }
                    }
                }
                startTransfer(update);
            });
            request.addAttribute(M.C2Attribute.LegacySerialNumber);
            Comm.sendRequest(this.delegate.context(), request);
        }
    }

    private void startTransfer(OtapUpdate update) {
        // The state is set even while paused, so resume can re-enter through getAlternateSerial
        // for TRANSFER_STARTING.
        update.state = OtapUpdate.State.TRANSFER_STARTING;
        if (!isPaused && this.delegate != null) {
            this.delegate.otapState(device, update.firmware, update.state);
            try {
                InputStream stream;
                // A URI image location is read from a file; any other location is cast to String
                // and opened as an app asset.
                if (update.imageLocation instanceof java.net.URI) {
                    stream = new FileInputStream(new File((java.net.URI) update.imageLocation));
                } else {
                    stream = delegate.context().getAssets().open((String) update.imageLocation);
                }

                // The array is sized from available(), then filled by a single read.
                this.fileData = new byte[stream.available()];
                stream.read(this.fileData);
                stream.close();

                // The offset is reset per update before the start request, so chunk offsets cannot
                // carry over from the previous image.
                this.fileOffset = 0;

                // Activate the timer
                startTimeout(5000L);

                // After this request the peripheral drives the exchange, and its replies arrive
                // through the receivedCommand receiver.
                StartOtapRequest request = new StartOtapRequest(this.device);
                Comm.sendRequest(this.delegate.context(), request);
            } catch (Exception e) {
                finished(OtapUpdate.FinishState.FILE_NOT_FOUND);
            }
        }
    }

    private void receivedCommand(byte[] response) {

        // Byte 0 is the opcode; the later fields sit at fixed offsets that depend on the opcode.
        KwOTAPCommand command = KwOTAPCommand.getOtapCommand(response[0]);
        OtapUpdate update = currentUpdate();
        if (command == null || update == null) { return; }

        log("=============================================");
        log("Received command 0x%X", command.val());

        // Any incoming command stops chunk streaming and any pending restart; streaming only
        // resumes when another block request arrives.
        this.uploadTimerValid = false;
        this.uploadTimer.cancel();
        this.restartTimer.cancel();

        switch (command) {
            case newImageInfoRequest:
                sendCommand(KwOTAPCommand.newImageInfoResponse);
                break;
            case imageBlockRequest:
                // A block request is 13 bytes: opcode, 2-byte image id, 4-byte start, 4-byte block
                // size and 2-byte chunk size.
                if (response.length < 13) {
                    finished(OtapUpdate.FinishState.FAILED);
                    break;
                }
                parseBlockInformation(response);
                // Rejects a non-positive chunk size, a negative block size, or a start outside the
                // loaded image before any chunk is built.
                if (this.chunkSize <= 0 || this.blockSize < 0 || this.startPosition < 0 || this.startPosition > this.fileData.length) {
                    finished(OtapUpdate.FinishState.FAILED);
                    break;
                }
                this.chunkNumber = 0;
                // For example, blockSize 1000 and chunkSize 244 give ceil(4.098) = 5 chunks, the
                // last one 24 bytes.
                this.totalChunkNumber = (int) Math.ceil((float) blockSize / chunkSize);
                log("OTAP upload with %d chunks", this.totalChunkNumber);
                // This first imageChunk call only schedules the upload timer, and the timer ticks
                // send the chunks.
                sendCommand(KwOTAPCommand.imageChunk);
                break;
            case imageTransferComplete:
                // Cancels the pending timeout, since the peripheral has ended the transfer.
                startTimeout(null);
                log("Image Transfer Complete:");
                // The transfer status sits at byte 3 of this message.
                KwOTAPStatus transferStatus = KwOTAPStatus.getOtapStatus(response[3]);
                if (transferStatus != null) {
                    if (transferStatus == KwOTAPStatus.success) {
                        log("- Success Status");
                        // The old receiver is filtered on the old serial, so it is unregistered
                        // before the serial is swapped; getAlternateSerial registers it again for
                        // the next update.
                        if (this.alternateSerial != null) {
                            if (this.delegate != null) {
                                try {
                                    this.delegate.context().unregisterReceiver(receivedCommand);
                                } catch (Exception e) {}
                            }
                            this.device.serialNumber = this.alternateSerial;
                        }
                        // The device is expected to drop the link after a good image, and this
                        // flag suppresses the DISCONNECTED finish for that one event.
                        this.expectDisconnect = true;
                        updateSucceeded(update);
                    } else {
                        finished(OtapUpdate.FinishState.create(transferStatus));
                    }
                } else {
                    finished(OtapUpdate.FinishState.FAILED);
                }
                log("=============================================");
                break;
            case errorNotification:

                Pair<KwOTAPCommand, KwOTAPStatus> error = parseErrorNotification(response);

                this.startTimeout(null);

                // Only statuses in allowableErrors (unexpectedSequenceNumber) lead to a retry; any
                // other status ends the update with a matching finish state.
                if (!allowableErrors.contains(error.getValue1())) {
                    finished(OtapUpdate.FinishState.create(error.getValue1()));
                    break;
                }

                this.uploadTimerValid = false;
                this.uploadTimer.cancel();
                this.restartTimer.cancel();

                // After 3 seconds the transfer restarts with increment set, so chunks go out 20 ms
                // more slowly.
                this.restartTimer = new Timer();
                this.restartTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        restart(true);
                    }
                }, 3000);
                break;
            case stopImageTransfer:
                finished(OtapUpdate.FinishState.TRANSFER_STOPPED);
                break;
            default:
                log("Ignoring OTAP command %d response", command.val());
        }
    }

    /**
     * Runs on the upload timer thread every uploadRate ms; each tick sends at most one chunk, and
     * none once chunkNumber passes 256.
     */
    private void uploadNextOtapBlock() {
        if (this.chunkNumber > 256) { return; }
        sendCommand(KwOTAPCommand.imageChunk);
    }

    /**
     * With increment set, the rate steps 20, 40, 60 and so on, stopping at 200 ms.
     */
    private void restart(boolean increment) {
        System.out.println("RESTART!");
        OtapUpdate update = currentUpdate();
        if (update != null) {
            if (increment) {
                uploadRate = Math.min(uploadRate + 20, 200);
            }
            // The state change is reported even while paused, and resume calls restart(false) to
            // send the deferred request.
            update.state = OtapUpdate.State.TRANSFER_RESTARTING;
            if (delegate != null) {
                delegate.otapState(device, update.firmware, update.state);
            }
            if (!isPaused) {
                // Transition to restart
                startTimeout(15000L);
                // The restart request makes the peripheral begin the exchange again, and its next
                // block request carries the start offset.
                RestartOtapRequest request = new RestartOtapRequest(this.device);
                Comm.sendRequest(this.delegate.context(), request);
            }
        }
    }

    private void sendCommand(KwOTAPCommand command) {

        OtapUpdate update = currentUpdate();
        if (update == null) { return; }
        // A first command after a start or restart moves the update to TRANSFERRING; in any state
        // other than these three, nothing is sent.
        if (update.state == OtapUpdate.State.TRANSFER_STARTING || update.state == OtapUpdate.State.TRANSFER_RESTARTING) {
            update.state = OtapUpdate.State.TRANSFERRING;
            if (this.delegate != null) {
                this.delegate.otapState(device, update.firmware, OtapUpdate.State.TRANSFERRING);
            }
        } else if (update.state != OtapUpdate.State.TRANSFERRING) {
            return;
        }

        // Stored so that resume can repeat the interrupted step.
        this.lastCommand = command;
        // Cancels any running timeout; a 10-second one is armed below only when a message is
        // actually sent.
        this.startTimeout(null);
        // While paused, chunk streaming stops and nothing is sent; lastCommand keeps the step for
        // resume.
        if (this.isPaused) {
            this.uploadTimerValid = false;
            this.uploadTimer.cancel();
            return;
        }

        // The first imageChunk only schedules the fixed-rate timer and returns. Its ticks come
        // back here with uploadTimerValid true and fall through to send a chunk, the first one
        // after uploadRate ms.
        if (!uploadTimerValid && command == KwOTAPCommand.imageChunk) {
            this.uploadTimer.cancel();
            this.uploadTimerValid = true;
            this.uploadTimer = new Timer();
            this.uploadTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uploadNextOtapBlock();
                }
            }, uploadRate, uploadRate);
            return;
        }

        // Re-armed on every send, so the run ends with TIMEOUT if 10 seconds pass with no further
        // send or incoming command.
        this.startTimeout(10000L);
        List<Byte> data = new List<>();
        // Layout: opcode, image id bytes, version bytes, file size bytes, then a trailing 1.
        data.add(command.val());
        switch (command) {
            case newImageInfoResponse:
                if (update.info == null) { break; }
                data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(update.info.imageId)));
                data.addAll(update.info.imageVersionData());
                data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(update.info.fileSize)));
                data.add((byte) 1);

                // Resets the counters at the start of the image-info exchange.
                this.fileOffset = 0;
                this.bytesUploaded = 0;
                log("Command data: %s", ByteUtilities.hexStringBigEnd(ByteUtilities.declassify(data)));
                // This message asks for a reply; chunks below do not.
                updatePeripheralValue(ByteUtilities.declassify(data), true);
                break;
            // Same layout as newImageInfoResponse, but without the trailing byte.
            case newImageNotification:
                if (update.info == null) { break; }
                data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(update.info.imageId)));
                data.addAll(update.info.imageVersionData());
                data.addAll(ByteUtilities.classify(ByteUtilities.getBytes(update.info.fileSize)));
                log("Command data %s", ByteUtilities.hexStringBigEnd(new byte[] { command.val() }));
                updatePeripheralValue(ByteUtilities.declassify(data), true);
                break;
            case imageChunk:
                if (update.info == null) { break; }
                log(this.chunkNumber + 1 + " / " + this.totalChunkNumber);
                // The chunk number goes into a single byte.
                data.add((byte) this.chunkNumber);
                // j is the chunk's image offset; the last chunk is cut to fit. For example, start
                // 0, chunk 4 and chunkSize 244 give j = 976, and with fileSize 1000 that chunk
                // carries 24 bytes.
                int j = this.startPosition + (this.chunkNumber * this.chunkSize);
                int chunkSize = (j + this.chunkSize) > update.info.fileSize ? update.info.fileSize - j : (int) this.chunkSize;

                this.fileOffset = this.startPosition + (long) (this.chunkNumber * this.chunkSize);
                // Both bounds are clamped to fileData, so copyOfRange cannot throw; past the end
                // it yields an empty chunk.
                int from = (int) Math.max(0, Math.min(this.fileOffset, this.fileData.length));
                int to = (int) Math.max(from, Math.min(this.fileOffset + chunkSize, this.fileData.length));
                byte[] uploadData = Arrays.copyOfRange(this.fileData, from, to);
                data.addAll(ByteUtilities.classify(uploadData));
                // bytesUploaded starts at the block's start offset, so progress counts bytes
                // already received in earlier blocks.
                this.bytesUploaded += uploadData.length;

                updatePeripheralValue(ByteUtilities.declassify(data), false);
                update.transferProgress = this.bytesUploaded / (double) update.info.fileSize;
                sendProgress(update);
                this.chunkNumber += 1;
                // After a block's last chunk, a restart(false) is scheduled 3 seconds out; the
                // next block request or a completion arriving in receivedCommand cancels it.
                if (this.chunkNumber >= this.totalChunkNumber) {
                    this.uploadTimerValid = false;
                    this.uploadTimer.cancel();
                    this.restartTimer.cancel();
                    this.restartTimer = new Timer();
                    this.restartTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            restart(false);
                        }
                    }, 3000);
                }
                break;
            default:
                log(String.format(Locale.getDefault(), "Not sending OTAP command 0x%X", command.val()));
        }
    }

    private void updateSucceeded(OtapUpdate update) {
        // This is where we record the new versions
        if (update.info != null) {
            // Records the new version as major, minor and build bytes in the device's firmware
            // map.
            this.device.firmwareVersion.put(update.firmware, new byte[]{update.info.revisionMajor, update.info.revisionMinor, update.info.revisionBuildNum});
        }

        // A positive installSeconds starts an install phase that clockAdvanced finishes; otherwise
        // the update succeeds now and the next one starts.
        if (update.installSeconds > 0) {
            update.state = OtapUpdate.State.INSTALLING;
            if (this.delegate != null) {
                this.delegate.otapState(device, update.firmware, update.state);
            }
        } else {
            update.setFinishState(OtapUpdate.FinishState.SUCCESS);
            if (this.delegate != null) {
                this.delegate.otapState(device, update.firmware, update.state);
            }
            this.startNextUpdate();
        }
    }

    private void clockAdvanced(long ticks) {
        // Each tick moves every installing update toward completion, using recent sightings when
        // there are any and the countdown when there are none.
        List<OtapUpdate> installingUpdates = items.filter(item -> item.state == OtapUpdate.State.INSTALLING);

        for(OtapUpdate update : installingUpdates) {
            // The countdown drops by the ticks received and never goes below 0.
            if (update.installCurrent > 0) {
                update.installCurrent = Math.max(0, update.installCurrent - ticks);
            }

            // Device was seen within the last 20 seconds
            if (new Date().getTime() - update.lastSeen.getTime() < 20000) {
                // The device was seen and reports it is no longer installing, so the update
                // succeeds at once.
                if (update.stillInstalling != null && !update.stillInstalling) {
                    update.installCurrent = 0;
                    update.setFinishState(OtapUpdate.FinishState.SUCCESS);
                    if (this.delegate != null) {
                        this.delegate.otapState(device, update.firmware, update.state);
                    }
                    this.startNextUpdate();
                } else if (update.stillInstalling != null && !update.beaconGoesDown) {
                    if (update.installCurrent <= 0) {
                        update.installCurrent = 1000;
                    }
                    sendProgress(update);
                } else if (update.installCurrent <= 0) {
                    update.setFinishState(OtapUpdate.FinishState.SUCCESS);
                    if (this.delegate != null) {
                        this.delegate.otapState(device, update.firmware, update.state);
                    }
                    this.startNextUpdate();
                } else {
                    sendProgress(update);
                }
            } else if (update.installCurrent > 0) {
                // The device is silent during an install where its beacon is expected to drop, so
                // it is marked as still installing; a later sighting with the flag cleared then
                // finishes it.
                if (update.beaconGoesDown) {
                    update.stillInstalling = true;
                }
                sendProgress(update);
            } else {
                update.setFinishState(OtapUpdate.FinishState.SUCCESS);
                if (this.delegate != null) {
                    this.delegate.otapState(device, update.firmware, update.state);
                }
                this.startNextUpdate();
            }
        }
        // Scanning keeps scan broadcasts coming, and those refresh lastSeen and stillInstalling in
        // receivedBleScanResult.
        if (installingUpdates.size() > 0 && delegate != null) {
            BluetoothCentral.startScan();
        }
    }

    private void updatePeripheralValue(byte[] data, boolean replyExpected) {

        // Once kill has cleared the delegate, nothing more is sent.
        if (this.delegate == null) { return; }
        OtapRequest request = new OtapRequest(this.device, data, replyExpected);
        Comm.sendRequest(this.delegate.context(), request);
    }

    @Override
    public void kill() {
        // Exceptions are swallowed, for example when a receiver is no longer registered.
        if (this.delegate != null) {
            try {
                this.delegate.context().unregisterReceiver(clockAdvanced);
                this.delegate.context().unregisterReceiver(deviceDisconnected);
                this.delegate.context().unregisterReceiver(receivedBleScanResult);
                this.delegate.context().unregisterReceiver(receivedCommand);
            } catch (Exception e) {}
        }
        // Clearing the delegate blocks later callbacks from sending or reporting; pause then stops
        // the timeout.
        this.delegate = null;
        pause();

        this.restartTimer.cancel();
        this.uploadTimerValid = false;
        this.uploadTimer.cancel();
    }

    @Override
    public void pause() {
        // Stopping the timeout means a backgrounded app does not end the update as TIMEOUT.
        isPaused = true;
        startTimeout(null);
    }

    @Override
    public void resume() {
        // Each state resumes at the step that set it; other states wait for the next incoming
        // command or clock tick.
        isPaused = false;
        OtapUpdate update = currentUpdate();
        if (update != null) {
            switch (update.state) {
                case CONNECTING:
                    this.startNextUpdate();
                    break;
                case TRANSFER_STARTING:
                    this.getAlternateSerial(update);
                    break;
                case TRANSFERRING:
                    this.sendCommand(lastCommand);
                    break;
                case TRANSFER_RESTARTING:
                    this.restart(false);
                    break;
            }
        }
    }

    /**
     * One shared timeout for every phase; null only cancels, and a value replaces the running one.
     */
    private Timer timeoutTimer = new Timer();
    private void startTimeout(Long delayMs) {
        timeoutTimer.cancel();
        if (delayMs != null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timeoutExpired();
                }
            }, delayMs);
        }
    }

    private void timeoutExpired() { finished(OtapUpdate.FinishState.TIMEOUT); }

    /**
     * Always reports overall queue progress, sent only when it moves more than 0.001 or is above
     * 0.95.
     */
    private void sendProgress(OtapUpdate update) {
        double progress = getProgress(null);
        if (progress > 0.95 || Math.abs(progress - lastProgress) > .001) {
            lastProgress = progress;
            if (this.delegate != null) {
                this.delegate.otapProgress(device, update.firmware, progress);
            }
        }
    }

    private double lastProgress = 0;
    private boolean finishedCalled = false;
    /**
     * Reports at most once, even when timers and receivers both fail; kill runs on every call.
     */
    private void finished(OtapUpdate.FinishState state) {

        if (!finishedCalled) {
            finishedCalled = true;
            OtapUpdate update = currentUpdate();
            if (update != null) {
                update.setFinishState(state);
            }

            if (this.delegate != null) {
                this.delegate.otapFinished(device, state);
            }
        }
        kill();
    }

    /**
     * Reads the little-endian fields of a block request. Bytes 1-2 are the image id (logged only),
     * 3-6 the start offset, 7-10 the block size and 11-12 the chunk size.
     */
    private void parseBlockInformation(byte[] data) {
        log(String.format(Locale.getDefault(), "Data Received: %s", ByteUtilities.hexStringBigEnd(data)));
        log("Block Request Params:");
        log(String.format(Locale.getDefault(), "- Image Id: 0x%04X", ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(data, 1, 2).getShort(0)));
        // The start offset also becomes bytesUploaded, so progress resumes from where the
        // peripheral asks.
        this.bytesUploaded = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(data, 3, 4).getInt(0);
        this.startPosition = this.bytesUploaded;
        log(String.format(Locale.getDefault(), "- Start Position: %d", this.startPosition));
        this.blockSize = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(data, 7, 4).getInt(0);
        log(String.format(Locale.getDefault(), "- Block Size: %d", this.blockSize));
        this.chunkSize = ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(data, 11, 2).getShort(0);
        log(String.format(Locale.getDefault(), "- Chunk Size: %d", this.chunkSize));
        log("=============================================");
    }

    /**
     * Byte 1 names the command that failed and byte 2 the status; unknown bytes become none.
     */
    private Pair<KwOTAPCommand, KwOTAPStatus> parseErrorNotification(byte[] data) {
        KwOTAPCommand command = KwOTAPCommand.errorNotification;
        KwOTAPStatus status = KwOTAPStatus.success;
        log("Error Notification Params:");
        KwOTAPCommand cival = KwOTAPCommand.getOtapCommand(data[1]);
        if (cival != null) {
            command = cival;
        }
        log("- Command Id: %d", command.val());
        KwOTAPStatus csval = KwOTAPStatus.getOtapStatus(data[2]);
        if (csval != null) {
            status = csval;
        }
        log("- Error Status: 0x%02X", status.val());
        log("=============================================");
        return new Pair<>(command, status);
    }

    // endregion

    // region Broadcast Receivers
    private final BroadcastReceiver receivedCommand = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload arrives as a JSON-encoded byte array in a string extra and is turned
            // back into bytes with Gson.
            if (intent.hasExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE_DATA")) {

                Gson gson = new Gson();
                byte[] data = gson.fromJson(intent.getStringExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE_DATA"), new TypeToken<byte[]>(){}.getType());

                if (data != null) {

                    receivedCommand(data);
                }
            }
        }
    };

    /**
     * Used by resume in TRANSFERRING before any command has been sent.
     */
    private KwOTAPCommand lastCommand = KwOTAPCommand.newImageInfoRequest;

    /**
     * For each scanned peripheral matching the device, refreshes lastSeen on installing updates.
     * An unset stillInstalling becomes true only when the device shows the install flag, and once
     * true it follows that flag.
     */
    private final BroadcastReceiver receivedBleScanResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                try {
                    // Peripherals that cannot become a TDevice throw InvalidClassException and are
                    // skipped.
                    TDevice device = new TDevice(peripheral);
                    if (device.equals(KwOtap.this.device)) {
                        for (OtapUpdate item : items.filter(lItem -> lItem.state == OtapUpdate.State.INSTALLING)) {
                            item.lastSeen = peripheral.lastSeen;
                            if (item.stillInstalling != null && item.stillInstalling == true) {
                                item.stillInstalling = device.flags.installing;
                            } else if (item.stillInstalling == null && device.flags.installing) {
                                item.stillInstalling = true;
                            }
                        }
                    }
                } catch (java.io.InvalidClassException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    private final BroadcastReceiver clockAdvanced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the tick count advances the clock by 1000.
            long ticks = intent.getLongExtra("CLOCK_TICKS", 1000);
            clockAdvanced(ticks);
        }
    };
    private final BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { pause(); }
    };
    private final BroadcastReceiver applicationWillEnterForeground = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { resume(); }
    };

    private final BroadcastReceiver deviceDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disconnect of this device ends a started run as DISCONNECTED, unless it is the one
            // expected after a successful transfer.
            if (intent.hasExtra("com.c2.comm.Comm.DEVICE")) {

                Gson gson = new Gson();
                CommDevice disconnectedDevice = gson.fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"), CommDevice.class);
                System.out.println("KW Received Disconnect: " + disconnectedDevice.serialNumber);

                if (KwOtap.this.device.equals(disconnectedDevice)) {
                    if (KwOtap.this.expectDisconnect) {
                        KwOtap.this.expectDisconnect = false;
                    } else if (KwOtap.this.started()) {
                        finished(OtapUpdate.FinishState.DISCONNECTED);
                    }
                }
            }
        }
    };

    // endregion

    private int bytesUploaded = 0;
}
