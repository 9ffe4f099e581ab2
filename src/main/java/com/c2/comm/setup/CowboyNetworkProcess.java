/*
 * Drives network setup around one device of model Cowboy: it connects over BLE, can write channel,
 * PAN ID and group bitmap and reboot, then reads the slot tables, clears stale slots and hands the
 * devices to CowboyJoinerProcess. The constructor starts the chain at once, and each step runs
 * from the previous callback, with setStatus reporting the phase as it goes. The slot arrays read
 * from the device are kept in fields, edited by cleanUpCowboyNetworkInfo and passed by reference
 * to the joiner. Every end point reports through callback.completed.
 */
package com.c2.comm.setup;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Triplet;

class CowboyNetworkProcess {

    final Tank currentTank;
    private final short panId;
    private final byte channel;
    final boolean setupNetwork;
    final List<TDevice> devices;
    final CowboyProcessCallback callback;

    /**
     * Empty until getCowboyNetworkInfo replaces them with the tables read from the device;
     * serialArray, modelArray and shortArray are indexed by the same slot.
     */
    byte[][] serialArray = new byte[][]{};
    byte[][] modelArray = new byte[][]{};
    byte[][] shortArray = new byte[][]{};
    /**
     * Stays null unless the device supports and returns both BladeBleAddressArray and BLEAddress;
     * null makes later steps skip the blade BLE column.
     */
    byte[][] addressArray;
    byte[] mxmBleAddress;

    private TDevice cowboy;

    SetupTaskFragment.TaskStatus.Status status = SetupTaskFragment.TaskStatus.Status.CONNECT;

    /**
     * Reports the phase with a null device, unlike the per-device progress sent during
     * ADD_DEVICES.
     */
    public void setStatus(SetupTaskFragment.TaskStatus.Status status) {
        this.status = status;
        callback.progress(status, null);
    }

    /**
     * Work begins inside the constructor, so the callback can fire before the constructor returns,
     * for example when no Cowboy model device exists.
     */
    public CowboyNetworkProcess(Tank currentTank, short panId, byte channel, boolean setupNetwork, List<TDevice> devices, CowboyProcessCallback callback) {

        this.currentTank = currentTank;
        this.panId = panId;
        this.channel = channel;
        this.setupNetwork = setupNetwork;
        this.devices = devices;
        this.callback = callback;

        startProcess();
    }

    private void startProcess() {
        // A Cowboy in the current tank takes precedence over one in the given list; with neither,
        // the process completes with NO_ERROR, no successes and every given device failed.
        if (currentTank != null && currentTank.devices.contains(device -> device.model == M.Model.Cowboy)) {

            cowboy = currentTank.devices.find(device -> device.model == M.Model.Cowboy);
            connectToCowboy();

        } else if (devices.contains(device -> device.model == M.Model.Cowboy)) {

            cowboy = devices.find(device -> device.model == M.Model.Cowboy);
            connectToCowboy();

        } else{

            failed(Response.ResponseCode.NO_ERROR);
        }
    }

    private void connectToCowboy() { connectToCowboy(false); }

    /**
     * reconnect is true only after a reboot, so the network write runs at most once and the second
     * connection goes straight to reading the tables.
     */
    private void connectToCowboy(boolean reconnect) {

        System.out.println("Connect To Cowboy");
        setStatus(SetupTaskFragment.TaskStatus.Status.CONNECT);

        Connector.create(cowboy, M.Connection.BLE, device -> {

            if (device != null) {

                if (setupNetwork && !reconnect) {

                    setCowboyNetworkInfo();

                }else{
                    getCowboyNetworkInfo();
                }

            }else{

                failed(Response.ResponseCode.BLE_CONNECTION_FAILED);
            }
        });
    }

    private void setCowboyNetworkInfo() {
        System.out.println("Set Cowboy Info");
        setStatus(SetupTaskFragment.TaskStatus.Status.CREATE_NETWORK);

        SetC2AttrFsciRequest setCowboyInfo = new SetC2AttrFsciRequest(cowboy, response -> {

            FsciConfirmResponse attributesResponse = new FsciConfirmResponse(response);

            if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                // After the PAN ID is confirmed, the device is removed from the peripherals list
                // before the reboot.
                BluetoothCentral.panIdUpdated(cowboy, panId);

                Integer indexToRemove = BluetoothCentral.getPeripherals().firstIndex(peripheral -> peripheral.getDevice().equals(cowboy));
                if (indexToRemove != null) {
                    BluetoothCentral.getPeripherals().remove((int)indexToRemove);
                }

                reboot();

            }else{

                failed(attributesResponse.response_code);
            }
        });

        setCowboyInfo.addAttribute(M.C2Attribute.Channel, new byte[][]{{ channel }});
        setCowboyInfo.addAttribute(M.C2Attribute.PanID, new byte[][]{ ByteUtilities.getBytes(panId) });
        // A null groupMask is sent as a bitmap of 0.
        setCowboyInfo.addAttribute(M.C2Attribute.GroupBitmap, new byte[][]{ ByteUtilities.getBytes(cowboy.groupMask == null ? 0L : cowboy.groupMask.longValue()) });

        Comm.sendRequest(Comm.context(), setCowboyInfo);
    }

    private void reboot() {
        System.out.println("Reboot");

        SetC2AttrFsciRequest reboot = new SetC2AttrFsciRequest(cowboy, response -> {


            // The reconnect waits 3 seconds when the reset request timed out and 8 seconds
            // otherwise; any response, error or not, leads to a disconnect and reconnect.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    Comm.disconnect(cowboy);

                    connectToCowboy(true);
                }
            }, response.response_code == Response.ResponseCode.BLE_REQUEST_TIMEOUT ? 3000 : 8000);
        });

        reboot.addAttribute(M.C2Attribute.Reset, new byte[][]{{(byte) M.Reset.Soft.getValue()}});

        Comm.sendRequest(Comm.context(), reboot);
    }

    private void getCowboyNetworkInfo() {
        System.out.println("Get Cowboy Info");
        setStatus(SetupTaskFragment.TaskStatus.Status.GET_NETWORK_INFO);

        GetC2AttrFsciRequest getNetworkInfoRequest = new GetC2AttrFsciRequest(cowboy, response -> {

            GetC2AttrFsciResponse attributesResponse = new GetC2AttrFsciResponse(response);
            if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                // Each triplet holds the attribute, a list of shorts and the raw byte values; find
                // yields null when an attribute is absent from the response.
                List<Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>>> triplets = (List) attributesResponse.getAttributeValues();

                Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>> serial = triplets.find(attribute -> attribute.getValue0() == M.C2Attribute.SerialNumberArray);
                Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>> model = triplets.find(attribute -> attribute.getValue0() == M.C2Attribute.DeviceModelArray);
                Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>> address = triplets.find(attribute -> attribute.getValue0() == M.C2Attribute.ShortAddressArray);
                Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>> bladeBleAddress = triplets.find(attribute -> attribute.getValue0() == M.C2Attribute.BladeBleAddressArray);
                Triplet<M.C2Attribute, com.c2.comm.utilities.List<Short>, ArrayList<byte[]>> bleAddress = triplets.find(attribute -> attribute.getValue0() == M.C2Attribute.BLEAddress);

                // Serial, model and short-address tables are required; without all three, the
                // process ends with THR_GET_ATTR_FAILED.
                if (serial != null && model != null && address != null) {
                    serialArray = ByteUtilities.collapse(serial.getValue2());
                    modelArray = ByteUtilities.collapse(model.getValue2());
                    shortArray = ByteUtilities.collapse(address.getValue2());

                    // The blade and BLE addresses are taken only as a pair; if either is missing,
                    // addressArray and mxmBleAddress keep their previous values.
                    if (bladeBleAddress != null && bleAddress != null) {
                        addressArray = ByteUtilities.collapse(bladeBleAddress.getValue2());
                        mxmBleAddress = bleAddress.getValue2().get(0);
                    }

                    cleanUpCowboyNetworkInfo();

                }else{

                    failed(Response.ResponseCode.THR_GET_ATTR_FAILED);
                }

            }else{

                failed(attributesResponse.response_code);
            }
        });


        // Each table is requested with start 0 and -1 as the second argument, the same pair for
        // all three.
        getNetworkInfoRequest.addAttribute(M.C2Attribute.SerialNumberArray, (short)0, (short)-1);
        getNetworkInfoRequest.addAttribute(M.C2Attribute.DeviceModelArray, (short)0, (short)-1);
        getNetworkInfoRequest.addAttribute(M.C2Attribute.ShortAddressArray, (short)0, (short)-1);

        // The two blade-related attributes are requested only when the device supports both.
        if (cowboy.isSupported(M.C2Attribute.BladeBleAddressArray) && cowboy.isSupported(M.C2Attribute.BLEAddress)) {
            getNetworkInfoRequest.addAttribute(M.C2Attribute.BladeBleAddressArray, (short)0, (short)-1);
            getNetworkInfoRequest.addAttribute(M.C2Attribute.BLEAddress);
        }

        Comm.sendRequest(Comm.context(), getNetworkInfoRequest);
    }

    private void cleanUpCowboyNetworkInfo() {
        System.out.println("Clean up cowboy Info");

        boolean updateInfo = false;

        // Without a current tank no slot is cleared.
        for (int i = 0; i<serialArray.length; i++) {

            final int index = i;

            // clear slots of devices that are no longer part of this setup
            if (currentTank != null && (
                    (!currentTank.devices.contains(device -> Arrays.equals(device.serialNumber.getBytes(), serialArray[index])) ||
                      currentTank.devices.contains(device -> Arrays.equals(device.serialNumber.getBytes(), serialArray[index]) && !device.isCowboy)
                    ) &&
                    !devices.contains(device -> Arrays.equals(device.serialNumber.getBytes(), serialArray[index])) &&
                     ByteUtilities.classify(serialArray[i]).contains(b -> b != 0x30))) {

                updateInfo = true;

                // The model, short-address and blade entries are zeroed at their existing lengths,
                // so each table keeps its per-slot size.
                serialArray[i] = "00000000000000".getBytes();
                modelArray[i] = new byte[modelArray[i].length];
                shortArray[i] = new byte[shortArray[i].length];
                if (addressArray != null) { addressArray[i] = new byte[addressArray[i].length]; }
            }
        }

        // The whole tables are written back in one request only when a slot changed; otherwise the
        // joiner starts directly.
        if (updateInfo) {

            SetC2AttrFsciRequest attributesRequest = new SetC2AttrFsciRequest(cowboy, response -> {

                FsciConfirmResponse attributesResponse = new FsciConfirmResponse(response);
                if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                    addDevicesToCowboy();

                }else {

                    failed(attributesResponse.response_code);
                }
            });

            attributesRequest.addAttribute(M.C2Attribute.SerialNumberArray, serialArray);
            attributesRequest.addAttribute(M.C2Attribute.DeviceModelArray, modelArray);
            attributesRequest.addAttribute(M.C2Attribute.ShortAddressArray, shortArray);

            if (addressArray != null) { attributesRequest.addAttribute(M.C2Attribute.BladeBleAddressArray, addressArray); }

            Comm.sendRequest(Comm.context(), attributesRequest);

        }else {

            addDevicesToCowboy();
        }
    }

    private void addDevicesToCowboy() {
        setStatus(SetupTaskFragment.TaskStatus.Status.ADD_DEVICES);
        System.out.println("Add Devices " + Integer.toString(panId));

        // The joiner gets the same array objects, so slots it writes are reflected in these fields
        // too.
        CowboyJoinerProcess joiner = new CowboyJoinerProcess(currentTank, cowboy, mxmBleAddress, serialArray, modelArray, shortArray, addressArray);
        // The cowboy itself is filtered out, since it holds the tables being edited.
        joiner.start(devices.filter(device -> !device.equals(cowboy)), new CowboyJoinerProcess.CowboyJoinerCallback() {

            @Override
            public void progress(TDevice device) {
                callback.progress(SetupTaskFragment.TaskStatus.Status.ADD_DEVICES, device);
            }

            @Override
            public void completed(List<TDevice> success, List<TDevice> failed) {

                // The cowboy is reported as a success only if it was in the given device list; the
                // overall code is NO_ERROR even when some devices failed.
                if (devices.contains(cowboy)) {
                    success.add(cowboy);
                }

                callback.completed(Response.ResponseCode.NO_ERROR, success, failed);
            }
        });
    }

    /**
     * Any failure before the joiner runs reports every given device as failed and none as
     * succeeded.
     */
    private void failed(Response.ResponseCode responseCode) {
        callback.completed(responseCode, new List<>(), devices);
    }

    interface CowboyProcessCallback {

        void progress(SetupTaskFragment.TaskStatus.Status status, TDevice device);

        void completed(Response.ResponseCode status, List<TDevice> success, List<TDevice> failed);

    }
}
