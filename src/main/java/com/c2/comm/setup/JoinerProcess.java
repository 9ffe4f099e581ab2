/*
 * Joins a batch of devices to a mesh network one device at a time over BLE. Each device runs
 * through a chain of asynchronous steps: connect, read PanID, optionally factory reset and
 * reconnect, write the network credentials, send a join, wait for a broadcast join indication,
 * read its mesh-local address, set its time, run the feature setup and disconnect. mDevices maps
 * each device to its current step, and each step records its status before sending its request.
 * Callbacks move on to the next step or call failed, and success and failed both re-enter
 * nextDevice, which starts the next idle device or reports the final lists. start must run first
 * because it registers the receiver that delivers join indications.
 */
package com.c2.comm.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.JoinThreadNetworkFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.indications.EventNwkJoinFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class JoinerProcess {

    /**
     * Set by start and only used in nextDevice, so it is null until start runs.
     */
    private JoinerProcessCallback mCallback;

    /**
     * completed fires once, after every device has ended in SUCCESS or FAILED; progress fires as
     * each device begins.
     */
    interface JoinerProcessCallback {
        void completed(List<TDevice> completed, List<TDevice> failed);
        void progress(TDevice device);
    }

    /**
     * The constants follow the order of the steps; CONNECT2 marks the reconnect after a factory
     * reset.
     */
    private enum JoinerStatus {
        NONE, CONNECT, DISCONNECT, FACTORY_RESET, CONNECT2, SET_INFO, JOIN, GET_ADDRESS, SET_TIME, SETUP_RESET,
        SUCCESS, FAILED;

        /**
         * Only the two end states and NONE count as idle, so any device mid-step counts toward
         * MAX_PROCESSES.
         */
        public boolean isBusy() {
            switch (this) {
                case NONE:
                case SUCCESS:
                case FAILED:
                    return false;
            }

            return true;
        }
    }

    /**
     * The PanID and byte arrays are written unchanged to each device by setInfo; mTank goes to the
     * feature setup and mTime to setTime.
     */
    private final Tank mTank;
    private final short mPanId;
    private final byte[] mMasterKey;
    private final byte[] mChannel;
    private final byte[] mNetworkName;
    private final byte[] mExtendedPanId;
    private final DateTime mTime;

    /**
     * Keyed by TDevice equality, so duplicates in the input collapse into one entry. Hashtable
     * methods are synchronized, which matters because statuses are written from Timer threads as
     * well as from callbacks.
     */
    private final Hashtable<TDevice, JoinerStatus> mDevices = new Hashtable<>();

    /**
     * With a limit of one, a new device starts only after the previous one reaches SUCCESS or
     * FAILED.
     */
    private static final int MAX_PROCESSES = 1;

    JoinerProcess(Tank tank, short panId, byte[] masterKey, byte[] channel, byte[] networkName, byte[] extendedPanId, DateTime time) {
        mTank = tank;
        mPanId = panId;
        mMasterKey = masterKey;
        mChannel = channel;
        mNetworkName = networkName;
        mExtendedPanId = extendedPanId;
        mTime = time;
    }

    /**
     * The receiver is registered before any request goes out so a join indication cannot be
     * missed; Android 13 and later require the not-exported flag. An empty list leaves nothing
     * busy or pending, so nextDevice unregisters and reports two empty lists at once.
     */
    public void start(List<TDevice> devices, JoinerProcessCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Comm.context().registerReceiver(mResponseReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"), android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            Comm.context().registerReceiver(mResponseReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));
        }

        for (TDevice device : devices) {
            mDevices.put(device, JoinerStatus.NONE);
        }

        mCallback = callback;
        nextDevice();
    }

    /**
     * Decodes the JSON response carried in the broadcast and treats opcode 0x52 in group 0xCF as
     * the network join event.
     */
    private final BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String m = intent.getStringExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE");
            if (m != null) {
                Response response = new Gson().fromJson(m, Response.class);
                if (response != null && response.getOpCode() == 0x52 && response.getOpGroup() == (byte) 0xCF) {
                    EventNwkJoinFsciResponse eventNwkJoinFsciResponse = new EventNwkJoinFsciResponse(response);
                    System.out.println("Received Nwk Join Response with Status: " + eventNwkJoinFsciResponse.getStatus());
                    TDevice found = null;
                    for (TDevice d : mDevices.keySet()) {
                        if (response.source.equals(d)) {
                            found = d;
                            break;
                        }
                    }
                    // Acting only in JOIN ignores indications that arrive after the 60 s timeout
                    // has already failed the device, or a repeated one after it moved on. Statuses
                    // other than the two handled are left for that timeout.
                    if (found != null && mDevices.get(found) == JoinerStatus.JOIN) {
                        if (eventNwkJoinFsciResponse.getStatus() == EventNwkJoinFsciResponse.Status.JoinFailed) {
                            failed(found);

                        } else if (eventNwkJoinFsciResponse.getStatus() == EventNwkJoinFsciResponse.Status.JoinSuccess) {
                            // On success the device's PanID is recorded and its entry is dropped
                            // from the BLE peripheral list before its address is read.
                            BluetoothCentral.panIdUpdated(found, mPanId);

                            // remove from BLE list
                            TDevice joined = found;
                            Integer index = BluetoothCentral.getPeripherals().firstIndex((Peripheral p) -> p.getDevice().equals(joined));
                            if (index != null) {
                                BluetoothCentral.getPeripherals().remove(index.intValue());
                            }

                            getAddress(found);
                        }
                    }
                }
            }
        }
    };

    /**
     * Takes one pass over the table to count busy devices, pick a NONE device and gather the end
     * results. Hashtable order is unspecified, so which NONE device goes next is arbitrary.
     */
    private void nextDevice() {
        List<TDevice> completed = new List<>();
        List<TDevice> failed = new List<>();
        TDevice nextDeviceToAdd = null;
        int count = 0;

        for (Map.Entry<TDevice, JoinerStatus> s : mDevices.entrySet()) {
            if (s.getValue().isBusy()) {
                count++;
            }

            if (s.getValue() == JoinerStatus.NONE && nextDeviceToAdd == null) {
                nextDeviceToAdd = s.getKey();
            }

            if (s.getValue() == JoinerStatus.SUCCESS) {
                completed.add(s.getKey());
            }

            if (s.getValue() == JoinerStatus.FAILED) {
                failed.add(s.getKey());
            }
        }

        // Nothing busy and nothing waiting means the batch is over; unregistering a receiver that
        // is already gone throws IllegalArgumentException, which is ignored.
        if (count == 0 && nextDeviceToAdd == null) {
            try {
                Comm.context().unregisterReceiver(mResponseReceiver);
            } catch (IllegalArgumentException ignored) { }

            mCallback.completed(completed, failed);
        } else if (nextDeviceToAdd != null && count < MAX_PROCESSES) {
            mCallback.progress(nextDeviceToAdd);
            startAdd(nextDeviceToAdd, JoinerStatus.CONNECT);
            nextDevice();
        }
    }

    /**
     * Sets the status (CONNECT, or CONNECT2 after a factory reset) before connecting, so the
     * device counts as busy in nextDevice from this point on.
     */
    private void startAdd(TDevice device, JoinerStatus status) {
        mDevices.put(device, status);
        // A null connector means the BLE connection failed.
        Connector.create(device, M.Connection.BLE, connector -> {
            if (connector != null) {
                checkForNetwork(device);
            } else {
                failed(device);
            }
        });
    }

    /**
     * Reads the device's PanID to decide between a factory reset (valid PanID, already on a
     * network) and writing the credentials directly.
     */
    private void checkForNetwork(TDevice device) {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, m -> {
            GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(m);
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                // A missing PanID value or an error response fails the device rather than guessing
                // its state.
                List<byte[]> value = response.getAttributeValue(M.C2Attribute.PanID);
                if (value != null) {
                    // a device already on a network is factory reset first
                    if (Tank.isValidPanId(ByteUtilities.getShort(value.get(0)))) {
                        if (mDevices.get(device) == JoinerStatus.CONNECT2) {
                            failed(device);
                        } else {
                            factoryReset(device);
                        }

                    } else {
                        setInfo(device);
                    }

                } else {
                    failed(device);
                }

            } else {
                failed(device);
            }
        });

        request.addAttribute(M.C2Attribute.PanID);
        Comm.sendRequest(Comm.context(), request);
    }

    private void factoryReset(TDevice device) {
        mDevices.put(device, JoinerStatus.FACTORY_RESET);
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, m -> {
            FsciConfirmResponse response = new FsciConfirmResponse(m);
            // The device drops the link while it resets, so whatever the confirm says, the factory
            // reset ends by disconnecting and connecting again. A BLE_REQUEST_TIMEOUT confirm waits
            // 3000 ms and any other code waits 8000 ms. The status stays FACTORY_RESET during the
            // wait, so nextDevice keeps counting this device as busy.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Comm.disconnect(device);
                    // The reconnect sets CONNECT2 and reads PanID again. A device that still
                    // reports a valid PanID after the reset fails instead of being reset again.
                    startAdd(device, JoinerStatus.CONNECT2);
                }
            }, (response.response_code == Response.ResponseCode.BLE_REQUEST_TIMEOUT ? 3000 : 8000));
        });

        // The Reset attribute takes a single byte holding the factory reset value.
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
        Comm.sendRequest(Comm.context(), request);
    }

    private void setInfo(TDevice device) {
        mDevices.put(device, JoinerStatus.SET_INFO);

        // Outside MYAI the device's own groupMask is needed for the GroupBitmap, so a device
        // without one fails before anything is written.
        if (device.groupMask == null && !M.MYAI) {
            failed(device);
            return;
        }

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, r -> {
            FsciConfirmResponse response = new FsciConfirmResponse(r);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                // After the credentials are confirmed, the join is sent 2000 ms later on a Timer
                // thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendJoin(device);
                    }
                }, 2000);

            } else {
                failed(device);
            }
        });

        // All values go in one request, so a single confirm covers the timestamp, auto-start, the
        // network credentials and the commissioned flag.
        request.addAttribute(M.C2Attribute.MeshCopActiveTimestamp, new byte[][]{{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}});
        request.addAttribute(M.C2Attribute.NVMRestoreAutoStart, new byte[][]{{(byte) 0x01}});
        request.addAttribute(M.C2Attribute.PanID, new byte[][]{ByteUtilities.getBytes(mPanId)});
        request.addAttribute(M.C2Attribute.NetworkMasterKey, new byte[][]{mMasterKey});
        request.addAttribute(M.C2Attribute.Channel, new byte[][]{mChannel});
        request.addAttribute(M.C2Attribute.NetworkName, new byte[][]{mNetworkName});
        request.addAttribute(M.C2Attribute.ExtendedPanID, new byte[][]{mExtendedPanId});
        request.addAttribute(M.C2Attribute.IsDeviceCommissioned, new byte[][]{{(byte) 0x01}});

        if (M.MYAI) {
            // MYAI builds the bitmap with Tank.createGroupBitmap from group 2; otherwise the
            // device's own mask is written as a long.
            request.addAttribute(M.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 2))});
        } else {
            request.addAttribute(M.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(device.groupMask.longValue())});
        }

        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * JOIN is set before the request so the receiver recognises this device. The confirm only
     * acknowledges the request; the join result arrives as the broadcast indication.
     */
    private void sendJoin(TDevice device) {
        mDevices.put(device, JoinerStatus.JOIN);
        JoinThreadNetworkFsciRequest request = new JoinThreadNetworkFsciRequest(device, r -> {
            FsciConfirmResponse response = new FsciConfirmResponse(r);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                // fail if no join indication arrives in time
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mDevices.get(device) == JoinerStatus.JOIN) {
                            failed(device);
                        }
                    }
                }, 60000);

            } else {
                // The JOIN check stops a late error confirm from failing a device whose join
                // indication has already arrived.
                if (mDevices.get(device) == JoinerStatus.JOIN) {
                    failed(device);
                }
            }
        });

        request.retried = true;
        Comm.sendRequest(Comm.context(), request);
    }

    private void getAddress(TDevice device) {
        mDevices.put(device, JoinerStatus.GET_ADDRESS);

        System.out.println(device.serialNumber + ": " + mDevices.get(device));
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, m -> {
            GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(m);

            List<byte[]> addresses = response.getAttributeValue(M.C2Attribute.MeshLocalAddresses);
            // The address is taken only from a NO_ERROR response whose first entry is 16 bytes
            // long, the size of an IPv6 address.
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR && (addresses != null && addresses.size() > 0) && addresses.get(0).length == 16) {
                device.address = new IPv6(addresses.get(0));
                setTime(device);

            } else {
                failed(device);
            }
        });

        request.addAttribute(M.C2Attribute.MeshLocalAddresses);
        Comm.sendRequest(Comm.context(), request);
    }

    private void setTime(TDevice device) {
        mDevices.put(device, JoinerStatus.SET_TIME);
        // The confirm from DateTime.saveTimeToAddedDevice decides the step: NO_ERROR moves on to
        // the feature setup and anything else fails the device.
        mTime.saveTimeToAddedDevice(Comm.context(), device, response -> {
            FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
            if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                setupReset(device);

            } else {
                failed(device);
            }
        });
    }

    private void setupReset(TDevice device) {
        mDevices.put(device, JoinerStatus.SETUP_RESET);
        // The feature setup runs against mTank, and only its NO_ERROR result counts the device as
        // added.
        FeatureSetupProcess.start(Comm.context(), mTank, device, r -> {
            if (r.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                success(device);

            } else {
                failed(device);
            }
        });
    }

    /**
     * The status is set before nextDevice runs, so this device no longer counts as busy and the
     * next one can start.
     */
    private void success(TDevice device) {
        Comm.disconnect(device);
        mDevices.put(device, JoinerStatus.SUCCESS);
        nextDevice();
    }

    /**
     * Every failure path comes here, so the device is always disconnected and marked FAILED before
     * the batch continues.
     */
    private void failed(TDevice device) {
        Comm.disconnect(device);
        mDevices.put(device, JoinerStatus.FAILED);
        nextDevice();
    }

}
