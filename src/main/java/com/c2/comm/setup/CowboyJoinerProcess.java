/*
 * Walks a set of devices one at a time and writes each device's slot into the cowboy device's
 * serial, model, short-address and optional blade BLE address tables, or clears that slot. start
 * marks every device NONE and calls nextDevice, which picks a candidate and starts a chain of
 * steps: setDeviceInfo, clearScenes, getBladeBleAddress, updateCowboy, updateBlade and
 * exitLiveDemo, each started from the previous save or request callback. Every chain ends in
 * success or failed, which record the status and call nextDevice again, so only one device is in
 * flight at a time. completed fires when no candidate is left. The four table arrays are shared by
 * reference with the caller and edited in place.
 */
package com.c2.comm.setup;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CowboyJoinerProcess {

    /**
     * Per-device progress; nextDevice picks its next candidate from this table, so a device must
     * be moved off NONE before its chain starts or it would be picked again.
     */
    private final Hashtable<TDevice, CowboyJoinerStatus> devices = new Hashtable<>();

    final Tank currentTank;
    final TDevice cowboy;
    final byte[] mxmBleAddress;
    /**
     * Parallel slot tables: the same index in serialArray, modelArray, shortArray and addressArray
     * describes one joined device; addressArray may be null, and then the blade BLE column is
     * neither written locally nor sent.
     */
    final byte[][] serialArray;
    final byte[][] modelArray;
    final byte[][] shortArray;
    final byte[][] addressArray;

    /**
     * Keeps the arrays by reference, so slots written by updateCowboy are visible to the caller
     * that passed them in.
     */
    public CowboyJoinerProcess(
            Tank currentTank,
            TDevice cowboy,
            byte[] mxmBleAddress,
            byte[][] serialArray,
            byte[][] modelArray,
            byte[][] shortArray,
            byte[][] addressArray)
    {
        this.currentTank = currentTank;
        this.cowboy = cowboy;
        this.mxmBleAddress = mxmBleAddress;
        this.serialArray = serialArray;
        this.modelArray = modelArray;
        this.shortArray = shortArray;
        this.addressArray = addressArray;
    }

    CowboyJoinerCallback callback;

    /**
     * Devices already in the table keep their entry but are reset to NONE; the callback must be
     * set before nextDevice, because nextDevice can call completed straight away.
     */
    public void start(List<TDevice> devices, CowboyJoinerCallback callback) {
        for (TDevice device : devices) {
            this.devices.put(device, CowboyJoinerStatus.NONE);
        }

        this.callback = callback;

        nextDevice();
    }

    /**
     * Rebuilt from the shared table on every call, so each pass sees the slots written so far;
     * devices matching neither pick rule stay NONE and appear in neither list passed to completed.
     */
    private void nextDevice() {

        final List<TDevice> success = new List<>();
        final List<TDevice> failed = new List<>();
        // Snapshot of the current serial slots as a List, so contains can be called with a
        // predicate.
        final List<byte[]> serials = new List<byte[]>(){{ addAll(serialArray); }};

        TDevice nextDevice = null;
        TDevice cowboyDevice = null;

        for (Map.Entry<TDevice, CowboyJoinerStatus> entry : devices.entrySet()) {

            // First priority: a device already holding a slot but without the isCowboy flag, whose
            // slot is about to be cleared; if several qualify, the last one in Hashtable iteration
            // order wins.
            if (serials.contains(serial -> new String(serial).equals(entry.getKey().serialNumber)) &&
                !entry.getKey().isCowboy &&
                 entry.getValue() == CowboyJoinerStatus.NONE ) {

                nextDevice = entry.getKey();
            }

            // Second priority: a device flagged isCowboy that has no slot yet and so needs one.
            if (!serials.contains(serial -> new String(serial).equals(entry.getKey().serialNumber)) &&
                entry.getKey().isCowboy &&
                entry.getValue() == CowboyJoinerStatus.NONE) {

                cowboyDevice = entry.getKey();
            }

            if (entry.getValue() == CowboyJoinerStatus.SUCCESS) {
                success.add(entry.getKey());
            }

            if (entry.getValue() == CowboyJoinerStatus.FAILED) {
                failed.add(entry.getKey());
            }
        }

        // Devices to clear are handled before devices to add, which frees slots that updateCowboy
        // can then reuse.
        if (nextDevice != null) {

            setDeviceInfo(nextDevice);

        }else if (cowboyDevice != null) {

            setDeviceInfo(cowboyDevice);

        }else{

            callback.completed(success, failed);
        }
    }

    /**
     * The status is set before any asynchronous work, so a re-entrant nextDevice cannot pick this
     * device again.
     */
    private void setDeviceInfo(TDevice device) {
        devices.put(device, CowboyJoinerStatus.SET_COWBOY_INFO);

        if (device.isCowboy) {

            // Cases not listed keep their schedule as is; only the Schedule feature is saved
            // afterwards.
            switch (device.primitive) {
                case VisualV1:
                    if (device.schedule instanceof PointSchedule) {
                        ((PointSchedule)device.schedule).points.clear();
                        // Points are cleared first, then the zero schedule from PointSchedule is
                        // applied to the device.
                        Schedule.apply(device, PointSchedule.zeroSchedule());
                    }
                    break;
                case VorTechV1:
                case VectraV1:
                case PumpV1:
                case AlpacaV1:
                case TurtleV1:
                case CoffeeV1:
                {
                    if (device.schedule instanceof BlockSchedule) {
                        BlockSchedule schedule = (BlockSchedule)device.schedule;
                        schedule.points.clear();

                        // Replaces the whole block schedule with a single point at time 0 that
                        // runs the pump at constant speed with MaxSpeed 100.
                        Point point = new Point(schedule.primitiveType);
                        point.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
                        point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short)100);
                        point.time = 0;
                        schedule.add(point);
                    }
                }
                    break;

            }

            // Only the Schedule feature is written; a non-NO_ERROR result ends this device as
            // failed, and scenes are left untouched.
            Feature.saveFeatures(Comm.context(), device, new List<Class<? extends Feature>>(){{
                add(Schedule.class);
            }}, response -> {

                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    clearScenes(device);
                }else{
                    failed(device);
                }
            });

        }else{

            getBladeBleAddress(device);
        }
    }

    /**
     * Clears every scene locally, then saves only the Scenes feature; a device without scenes
     * skips the save and goes straight on.
     */
    private void clearScenes(TDevice device) {
        if (device.scenes != null) {

            for (Scene scene : device.scenes.scenes) {
                scene.clear();
            }

            Feature.saveFeatures(Comm.context(), device, new List<Class<? extends Feature>>(){{
                add(Scenes.class);
            }}, response -> {

                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    getBladeBleAddress(device);
                }else{
                    failed(device);
                }
            });

        }else{

            getBladeBleAddress(device);
        }
    }

    /**
     * Only saddle models are queried for their own BLE address; other models continue with a null
     * address.
     */
    private void getBladeBleAddress(TDevice device) {

        if (device.model.isSaddle()) {

            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {

                GetC2AttrFsciResponse attributesResponse = new GetC2AttrFsciResponse(response);
                if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                    List<byte[]> addresses = attributesResponse.getAttributeValue(M.C2Attribute.BLEAddress);

                    if (addresses != null) {

                        // The first returned value is used as the blade address; a missing list,
                        // like a non-NO_ERROR response, fails the device.
                        updateCowboy(device, addresses.get(0));

                    }else{

                        failed(device);
                    }

                }else{

                    failed(device);
                }
            });

            request.addAttribute(M.C2Attribute.BLEAddress);

            Comm.sendRequest(Comm.context(), request);

        }else{

            updateCowboy(device, null);
        }
    }

    /**
     * Finds or allocates the device's slot in the cowboy tables, writes it locally and on the
     * cowboy, then continues with updateBlade when the cowboy confirms.
     */
    private void updateCowboy(TDevice device, byte[] bladeBleAddress) {

        devices.put(device, CowboyJoinerStatus.SET_COWBOY_INFO);

        Byte index = null;
        Short shortAddress = null;

        // A slot whose serial is fourteen '0' characters counts as empty, and this value is what a
        // cleared slot gets.
        byte[] serialNumber = "00000000000000".getBytes();

        // An existing slot with the same serial is reused; for example, with slots A,
        // 00000000000000 and B, a device with serial B gets index 2, and an unknown serial gets
        // index 1 from the empty-slot search.
        for (int i = 0; i<serialArray.length; i++) {

            byte[] serial = serialArray[i];

            if (device.serialNumber.equals(new String(serial))) {

                index = (byte)i; break;
            }
        }

        // no slot for this serial yet: take the first empty one
        if (index == null) {
            for (int i = 0; i<serialArray.length; i++) {

                byte[] serial = serialArray[i];

                if ("00000000000000".equals(new String(serial))) {

                    index = (byte) i;
                    break;
                }
            }
        }

        // Saddle models always use 0xFFFF; other models need a non-null address, or the device
        // fails below.
        if (device.address != null) { shortAddress = device.address.getShort(); }
        if (device.model.isSaddle()) { shortAddress = (short)0xFFFF; }

        // With no matching slot and no empty slot left, nothing is written and the device fails.
        if (index != null && shortAddress != null) {

            final Byte finalIndex = index;

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(cowboy, response -> {

                FsciConfirmResponse attributesResponse = new FsciConfirmResponse(response);
                if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                    updateBlade(device, finalIndex);

                }else{
                    failed(device);
                }
            });

            byte[] model = null;
            byte[] address = null;
            byte[] addy = null;

            // Only devices flagged isCowboy get real values; the others get all-zero model,
            // address and blade fields, and their serial stays the empty value, which clears the
            // slot.
            if (device.isCowboy) {

                System.out.println("Set Serial at index: " + index);

                serialNumber = device.serialNumber.getBytes();
                model = ByteUtilities.getBytes(device.model.getValue());
                address = ByteUtilities.getBytes(shortAddress);

                if (device.model.isSaddle() && bladeBleAddress != null) {
                    addy = bladeBleAddress;
                }else{
                    addy = new byte[6];
                }

            }else{

                System.out.println("Clear Serial at index: " + index);

                model = new byte[2];
                address = new byte[2];
                addy = new byte[6];
            }

            // Arrays.copyOf pads with zero bytes or truncates, so the slot always holds exactly 14
            // bytes, e.g. a 12-byte serial gets two trailing zeros.
            if (serialNumber.length != 14) {
                serialNumber = Arrays.copyOf(serialNumber, 14);
            }

            // The shared arrays change before the cowboy answers, so a later nextDevice pass sees
            // this slot as taken or freed even if the request then fails.
            serialArray[index] = serialNumber;
            modelArray[index] = model;
            shortArray[index] = address;
            if (addressArray != null) { addressArray[index] = addy; }

            // set command
            request.addAttribute(M.C2Attribute.SerialNumberArray, (short) (byte)index, new byte[][]{ serialNumber });
            request.addAttribute(M.C2Attribute.DeviceModelArray, (short) (byte)index, new byte[][]{ model });
            request.addAttribute(M.C2Attribute.ShortAddressArray, (short) (byte)index, new byte[][]{ address });
            if (addressArray != null) {
                request.addAttribute(M.C2Attribute.BladeBleAddressArray, (short) (byte)index, new byte[][]{ addy });
            }

            Comm.sendRequest(Comm.context(), request);

        }else{

            failed(device);
        }
    }

    /**
     * Only saddle models, and only when the cowboy reported its own BLE address, get the address
     * link written on the device itself.
     */
    private void updateBlade(TDevice device, byte index) {

        if (device.model.isSaddle() && mxmBleAddress != null) {

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {

                FsciConfirmResponse attributesResponse = new FsciConfirmResponse(response);
                if (attributesResponse.response_code == Response.ResponseCode.NO_ERROR) {

                    exitLiveDemo(device);

                }else{
                    failed(device);
                }
            });

            // A joined saddle learns its slot index and the cowboy's BLE address; a removed one
            // gets 0x1F and six zero bytes.
            if (device.isCowboy) {

                request.addAttribute(M.C2Attribute.BladeShortAddress, new byte[][]{{ index }});
                request.addAttribute(M.C2Attribute.MxmBleAddress, new byte[][]{ mxmBleAddress });

            }else{

                request.addAttribute(M.C2Attribute.BladeShortAddress, new byte[][]{{ (byte)0x1F }});
                request.addAttribute(M.C2Attribute.MxmBleAddress, new byte[][]{ new byte[6] });
            }

            Comm.sendRequest(Comm.context(), request);

        }else{

            exitLiveDemo(device);
        }
    }

    /**
     * Devices flagged isCowboy finish at once; the others are switched back to schedule operation
     * after a one-second delay.
     */
    private void exitLiveDemo(final TDevice device) {

        if (!device.isCowboy) {

            // Runs on a new Timer thread, so the rest of this device's chain, and nextDevice,
            // continue off the caller's thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    if (device.scenes != null) {

                        device.scenes.demoScene.active(false);

                        device.scenes.scenes.each(scene -> {

                            scene.active(false);
                        });
                    }

                    // Any response, error or not, counts as success for this step.
                    ResponseListener longRequestListener = response -> success(device);

                    SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, longRequestListener);
                    request.addAttribute(M.C2Attribute.OperationState, new byte[][]{{ M.OperationState.Schedule.getValue() }});

                    Comm.sendRequest(Comm.context(), request);
                }
            }, 1000);

        }else{

            success(device);
        }
    }

    /**
     * Records the final status and continues with the next device; this recursion through
     * callbacks is what drives the whole walk.
     */
    private void success(TDevice device) {
        devices.put(device, CowboyJoinerStatus.SUCCESS);
        nextDevice();
    }

    private void failed(TDevice device) {
        devices.put(device, CowboyJoinerStatus.FAILED);
        nextDevice();
    }

    /**
     * completed receives the devices that ended SUCCESS or FAILED; devices never picked are in
     * neither list.
     */
    interface CowboyJoinerCallback {

        void progress(TDevice device);

        void completed(
                List<TDevice> success,
                List<TDevice> failed);

    }

    /**
     * Only NONE marks a device as still eligible for nextDevice; setDeviceInfo and updateCowboy
     * use SET_COWBOY_INFO while a device is in flight.
     */
    enum CowboyJoinerStatus {

        NONE,
        SET_DEVICE_INFO,
        SET_COWBOY_INFO,
        SUCCESS,
        FAILED
    }
}
