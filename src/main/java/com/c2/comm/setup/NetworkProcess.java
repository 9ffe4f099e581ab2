/*
 * Sets up a Thread network over BLE and then hands its credentials to JoinerProcess so the
 * remaining devices can join. It either connects to a device of a tank that already has a network
 * and reads that network's credentials, or it picks one of the given devices and builds a new
 * network on it: factory reset if needed, a random name and the given PAN ID, network creation, a
 * wait for the network-created broadcast, then setting the time, reading the credentials, setting
 * the group and running feature setup. The constructor starts the chain at once, and each step
 * starts the next one from its response callback. Any failing step goes to failed, which reports
 * through ProcessCallback.finished.
 */
package com.c2.comm.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.c2.comm.AppConstants;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.IPv6;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.CreateThreadNetworkFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.indications.EventNwkCreateFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Triplet;

/**
 * Network Setup Process
 * Determines networkDevice whether new network or existing network
 * If new network, factory reset the device if it already has a PAN ID, set network name and panId,
 *   create the network, set the time and get network info like master key, channel, network name,
 *   ext panId, and time, then set the group
 * If existing network, get network info
 * Afterwards the remaining devices are added
 */
public class NetworkProcess {
    
    /**
     * Starts at 0x02 and is replaced by the tank's group when an existing network is joined.
     */
    private byte group = 0x02;
    final Tank currentTank;
    final List<TDevice> devices;
    final short panId;
    private final ProcessCallback callback;
    private TDevice networkDevice;
    /**
     * The credential fields and mTime start empty and are filled only by a successful
     * getNetworkInfo; addDevices, which passes them to JoinerProcess and reads channel[0], is only
     * reached after that.
     */
    private byte[] masterKey = new byte[0];
    private byte[] channel = new byte[0];
    private byte[] networkName = new byte[0];
    private byte[] extendedPanId = new byte[0];
    private DateTime mTime = new DateTime(0, 0, "", "");
    /**
     * Read after getNetworkInfo: true sends a new network through setGroup and setupReset, while
     * false goes straight to addDevices.
     */
    private boolean creatingNetwork = false;
    /**
     * Set in factoryReset before the reset request is sent, so the next checkForNetwork already
     * sees it.
     */
    private boolean factoryResetDone = false;
    /**
     * Armed in createNetwork once the create request is confirmed, and cancelled by
     * mResponseReceiver when the network-created event reports success.
     */
    private Timer failureTimer = new Timer();

    /**
     * Work starts inside the constructor, so the callback must be ready to receive progress and
     * finished calls before the constructor returns.
     */
    public NetworkProcess(Tank currentTank, short panId, List<TDevice> devices, ProcessCallback callback) {
        this.currentTank = currentTank;
        this.devices = devices;
        this.panId = panId;
        this.callback = callback;
        startProcess();
    }

    /**
     * Holds the last step reported through setStatus.
     */
    SetupTaskFragment.TaskStatus.Status status = SetupTaskFragment.TaskStatus.Status.CONNECT;

    /**
     * Progress from here always carries a null device; only addDevices reports progress for a
     * specific device.
     */
    private void setStatus(SetupTaskFragment.TaskStatus.Status status) {
        this.status = status;
        callback.progress(status, null);
    }

    /**
     * Picks the path: an existing network counts as present only when the tank holds at least one
     * device that is not in the new list and is not bluetooth-only.
     */
    private void startProcess() {
        // New network or existing network?
        if (currentTank != null && currentTank.devices.contains(device -> !devices.contains(device) && !device.model.bluetoothOnly())) {
            group = currentTank.group;
            creatingNetwork = false;
            // Connect to currentTank devices
            List<com.c2.comm.model.CommDevice> tankDevices = devices.map(device -> device);
            tankDevices.addAll(currentTank.devices.filter(device -> device.model.bluetoothOnly()));
            Connector.create(currentTank, AppConstants.Connection.BLE, false, tankDevices, device -> {
                if (device != null) {
                    // The connected device is copied into a TDevice field by field, with epoch
                    // narrowed to int, so later requests and addDevices work on this copy.
                    networkDevice = new TDevice(device.serialNumber, device.model, device.panId, (int) device.epoch, device.flags, device.deviceSpecificData, device.rssi);
                    getNetworkInfo();
                } else {
                    failed(Response.ResponseCode.BLE_CONNECTION_FAILED);
                }
            });
        } else if (devices.size() > 0) { // New Network with devices
            // Connect to new network
            TDevice connectDevice = devices.find(device -> Tank.isValidPanId(device.panId));
                if (connectDevice == null) {
                    connectDevice = devices.get(0);
                }
            creatingNetwork = true;
            networkDevice = connectDevice;
            connectToNetwork();
        } else {
            // When there is no existing network and the list is empty, the result is NO_ERROR with
            // a null time and channel and two empty lists.
            failed(Response.ResponseCode.NO_ERROR);
        }
    }

    /**
     * Entered at the start of a new network and again after a factory reset. The connection result
     * decides between reading the PAN ID and failing.
     */
    private void connectToNetwork() {
        setStatus(SetupTaskFragment.TaskStatus.Status.CONNECT);
        Connector.create(networkDevice, AppConstants.Connection.BLE, device -> {
            if (device != null)
            {
                checkForNetwork();
            } else {
                failed(Response.ResponseCode.BLE_CONNECTION_FAILED);
            }
        });
    }

    /**
     * Reads only the PanID attribute. Its first value, parsed as a short, decides whether the
     * device must be reset or is ready for a name and PAN ID.
     */
    private void checkForNetwork() {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(networkDevice, response -> {
            GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);
            if (getC2AttrFsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                List<byte[]> panIdBytes = getC2AttrFsciResponse.getAttributeValue(AppConstants.C2Attribute.PanID);
                if (panIdBytes != null) {
                    if (Tank.isValidPanId(ByteUtilities.getShort(panIdBytes.get(0)))) {
                        // Factory reset then reconnects and comes back here once. A device that
                        // still reports a valid PAN ID after the reset fails instead of being reset
                        // again.
                        if (factoryResetDone) {
                            failed(Response.ResponseCode.THR_GET_ATTR_ALREADY_CONNECTED);
                        } else {
                            factoryReset(); // Device already has a network so perform factory reset
                        }
                    } else {
                        setNetworkName(); // No network yet so setup thread device
                    }
                } else { // No thread info
                    failed(Response.ResponseCode.THR_GET_ATTR_FAILED);
                }
            } else { // FSCI Failure responseCode
                failed(getC2AttrFsciResponse.response_code);
            }
        });

        request.addAttribute(AppConstants.C2Attribute.PanID);

        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * The reset confirmation's code only sets the wait before reconnecting: 3000 ms after a BLE
     * request timeout and 8000 ms otherwise. After the wait the device is disconnected and
     * connectToNetwork starts over.
     */
    private void factoryReset() {
        factoryResetDone = true;
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(networkDevice, response -> {
            FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse (response);

            // This uses its own Timer, separate from failureTimer, so cancelling the create
            // timeout does not affect it.
            new java.util.Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Comm.disconnect(networkDevice);
                    connectToNetwork();
                }
            }, (fsciConfirmResponse.response_code == Response.ResponseCode.BLE_REQUEST_TIMEOUT ? 3000 : 8000));
        });

        request.addAttribute(AppConstants.C2Attribute.Reset, new byte[][]{new byte[]{AppConstants.Reset.Factory.getValue()}});
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * Builds a name from "mobius" plus a rounded random number from 0 to 100000 and fits it into
     * exactly 16 bytes. For example, "mobius4271" is 10 bytes followed by 6 zero bytes; the
     * longest name, "mobius100000", is 12 bytes, so it is never cut.
     */
    private void setNetworkName() {
        setStatus(SetupTaskFragment.TaskStatus.Status.CREATE_NETWORK);
        String name = "mobius" + Math.round((Math.random() * 100000));
        byte[] nameBytes = new byte[16];
        byte[] utf8 = name.getBytes();
        for (int i = 0; i < 16; i++) {
            if (i < utf8.length) {
                nameBytes[i] = utf8[i];
            } else {
                nameBytes[i] = 0;
            }
        }

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(networkDevice, response -> {
            FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);
            if (fsciConfirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
                createNetwork();
            } else {
                failed(fsciConfirmResponse.response_code);
            }
        });

        // Name and PAN ID go in one write; network creation starts only if that write is
        // confirmed.
        request.addAttribute(AppConstants.C2Attribute.NetworkName, new byte[][]{nameBytes});
        request.addAttribute(AppConstants.C2Attribute.PanID, new byte[][]{ByteUtilities.getBytes(panId)});
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * The receiver is registered before the create request is sent, so a network-created event
     * that arrives right after the confirmation is still caught.
     */
    private void createNetwork() {
        // On TIRAMISU and later the export flag is passed; RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Comm.context().registerReceiver(mResponseReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            Comm.context().registerReceiver(mResponseReceiver, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));
        }

        CreateThreadNetworkFsciRequest request = new CreateThreadNetworkFsciRequest(networkDevice, response -> {
            FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);

            // A confirmed request only means the device accepted it. The network counts as created
            // when the event arrives, and if none reports success within 20000 ms the timer fails
            // the process.
            if (fsciConfirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                failureTimer = new java.util.Timer();
                failureTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                failed(Response.ResponseCode.JOINER_NETWORK_CREATE_FAILED);
                            }
                        },
                        // Fail if the network created event doesn't arrive in time
                        20000
                );

            } else {
                failed(fsciConfirmResponse.getResponseCode());
            }
        });

        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * Decodes the JSON response carried in the broadcast extra. Only the network-created event
     * with a Success status moves the process on; any other status is ignored, so failureTimer
     * later reports the failure.
     */
    private final BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseString = intent.getStringExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE");
            if (responseString == null) {
                return;
            }
            Gson gson = new Gson();
            Response response = gson.fromJson(responseString, Response.class);
            if (response != null) {
                // Network created event
                if (response.getOpCode() == 0x51 &&
                        response.getOpGroup() == (byte) 0xCF) {
                    EventNwkCreateFsciResponse eventNwkCreateFsciResponse = new EventNwkCreateFsciResponse(response);
                    if (eventNwkCreateFsciResponse.getStatus() == EventNwkCreateFsciResponse.Status.Success) {
                        // The timer is cancelled and the receiver removed before moving on, so
                        // neither the timeout nor a repeated event can start another path.
                        failureTimer.cancel();
                        Comm.context().unregisterReceiver(mResponseReceiver);

                        setTimeToNow();
                    }
                }
            }
        }
    };

    /**
     * Writes the phone's current time to the network device; getNetworkInfo then reads that time
     * back together with the credentials.
     */
    private void setTimeToNow() {
        DateTime time = new DateTime(0,0,"","");
        time.saveTimeAsNow(Comm.context(), networkDevice, false, response -> {
            FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
            if (fsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                getNetworkInfo();
            } else {
                failed(fsciResponse.getResponseCode());
            }
        });
    }

    /**
     * Requests five network attributes plus the time fields that DateTime.setupRequest adds, all
     * in one call. The network counts as ready only when all five are present, the first
     * mesh-local address is 16 bytes and a valid IPv6 address, and the time parses.
     */
    private void getNetworkInfo() {
        System.out.println("Get Network Info");
        setStatus(SetupTaskFragment.TaskStatus.Status.GET_NETWORK_INFO);
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(networkDevice, response -> {
            GetC2AttrFsciResponse attrFsciResponse = new GetC2AttrFsciResponse(response);
            if (attrFsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                // Each entry is a triplet of attribute type, a byte and the list of values for
                // that attribute.
                List<Triplet<AppConstants.C2Attribute, Byte, List<byte[]>>>attributes = (List) attrFsciResponse.getAttributeValues();

                Triplet<AppConstants.C2Attribute, Byte, List<byte[]>> masterKeyAttr=null, channelAttr=null, meshLocalAddressesAttr = null, networkNameAttr=null, extendedPanIdAttr = null;

                DateTime time = DateTime.parseRequest(attrFsciResponse);
                // Each recognised attribute is kept by type; if one appears twice the later entry
                // wins, and unrecognised types are skipped.
                for (Triplet<AppConstants.C2Attribute, Byte, List<byte[]>> attr : attributes) {
                    switch (attr.getValue0()) {
                        case NetworkMasterKey: {
                            masterKeyAttr = attr;
                        }
                        break;
                        case Channel: {
                            channelAttr = attr;
                        }
                        break;
                        case MeshLocalAddresses: {
                            meshLocalAddressesAttr = attr;
                        }
                        break;
                        case NetworkName: {
                            networkNameAttr = attr;
                        }
                        break;
                        case ExtendedPanID:{
                            extendedPanIdAttr = attr;
                        }
                        break;
                    }
                }

                if (masterKeyAttr != null && channelAttr != null && meshLocalAddressesAttr != null && meshLocalAddressesAttr.getValue2().get(0).length == 16 && extendedPanIdAttr != null && networkNameAttr != null  && IPv6.isValidAddress(meshLocalAddressesAttr.getValue2().get(0)) && time != null) {
                    // Only the first value of each attribute's list is stored.
                    masterKey = masterKeyAttr.getValue2().get(0);
                    channel = channelAttr.getValue2().get(0);
                    networkName = networkNameAttr.getValue2().get(0);
                    extendedPanId = extendedPanIdAttr.getValue2().get(0);
                    mTime = time;

                    // Once the device has a mesh address it is removed from BluetoothCentral's
                    // peripheral list; a null index means it was not in the list.
                    networkDevice.address = new IPv6(meshLocalAddressesAttr.getValue2().get(0));
                    // Updated PanID saved
                    BluetoothCentral.panIdUpdated(networkDevice, panId);

                    // remove from peripherals because it now has an address
                    Integer index = BluetoothCentral.getPeripherals().firstIndex(peripheral -> peripheral.getDevice().equals(networkDevice));
                    if (index != null) {
                        BluetoothCentral.getPeripherals().remove((int)index);
                    }

                    if (creatingNetwork) {
                        setGroup();
                    } else {
                        addDevices();
                    }
                } else {
                    failed(Response.ResponseCode.THR_GET_ATTR_FAILED);
                }
            } else {
                failed(attrFsciResponse.getResponseCode());
            }
        });
        request.addAttribute(AppConstants.C2Attribute.NetworkMasterKey);
        request.addAttribute(AppConstants.C2Attribute.Channel);
        request.addAttribute(AppConstants.C2Attribute.MeshLocalAddresses);
        request.addAttribute(AppConstants.C2Attribute.NetworkName);
        request.addAttribute(AppConstants.C2Attribute.ExtendedPanID);
        DateTime.setupRequest(request);
        Comm.sendRequest(Comm.context(), request);

    }

    /**
     * Only the new-network path calls this. Under MYAI the bitmap is always built from group 2;
     * otherwise the device's own groupMask is required, and a null mask fails with GENERAL_ERROR
     * before anything is sent.
     */
    private void setGroup() {
        if (networkDevice.groupMask == null && !AppConstants.MYAI) {
            failed(Response.ResponseCode.GENERAL_ERROR);
            return;
        }
        setStatus(SetupTaskFragment.TaskStatus.Status.SET_GROUP);
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(networkDevice, response -> {
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                setupReset();
            } else {
                failed(response.getResponseCode());
            }
        });
        if (AppConstants.MYAI) {
            request.addAttribute(AppConstants.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 2))});
        } else {
            request.addAttribute(AppConstants.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(networkDevice.groupMask)});
        }
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * Runs feature setup for the network device within the tank; the remaining devices are added
     * only if it succeeds.
     */
    private void setupReset() {
        FeatureSetupProcess.start(Comm.context(), currentTank, networkDevice, response -> {
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                addDevices();
            } else {
                failed(response.getResponseCode());
            }
        });
    }

    /**
     * Every listed device except networkDevice is given to JoinerProcess along with the stored
     * credentials and time. The overall result is NO_ERROR even when some joiners fail; those come
     * back in the failed list.
     */
    private void addDevices() {
        System.out.println("Add Devices");
        setStatus(SetupTaskFragment.TaskStatus.Status.ADD_DEVICES);
        JoinerProcess joinerProcess = new JoinerProcess(currentTank, panId, masterKey, channel, networkName, extendedPanId, mTime);
        joinerProcess.start(devices.filter(device -> !device.equals(networkDevice)), new JoinerProcess.JoinerProcessCallback() {
            @Override
            public void progress(TDevice device) {
                callback.progress(SetupTaskFragment.TaskStatus.Status.ADD_DEVICES, device);
            }

            @Override
            public void completed(List<TDevice> succeeded, List<TDevice> failed) {
                // networkDevice is counted as succeeded only if it is one of the caller's devices;
                // on the existing-network path it may be a tank device, and then it is left out.
                if (devices.contains(networkDevice)) {
                    succeeded.add(networkDevice);
                }

                // Only the first byte of the stored channel value is reported.
                callback.finished(Response.ResponseCode.NO_ERROR, mTime, channel[0], succeeded, failed);
            }
        });
    }

    /**
     * The receiver is unregistered with errors ignored, because failed can run when it was never
     * registered or was already removed. The device is then disconnected and the failure reported
     * with a null time and channel and empty lists.
     */
    private void failed(Response.ResponseCode responseCode) {
        try {
            if (Comm.context() != null) {Comm.context().unregisterReceiver(mResponseReceiver);} // Stop waiting for the network created event
        } catch (Exception e) {
        }
        if (networkDevice != null) {
            Comm.disconnect(networkDevice);
        }
        callback.finished(responseCode, null, null, new List<>(), new List<>() );
    }

    /**
     * progress may repeat a status with different devices; finished is the single final report for
     * a successful run, carrying a null time and channel on failure.
     */
    interface ProcessCallback {
        void progress(SetupTaskFragment.TaskStatus.Status status, TDevice device);
        void finished(Response.ResponseCode responseCode, DateTime time, Byte channel, List<TDevice> devices, List<TDevice> failedDevices);
    }
}
