/*
 * Configures a batch of devices through a Hashtable that maps each device to its current
 * JoinerStatus. start marks every device NONE and calls nextDevice, which counts busy devices,
 * starts waiting ones up to the limit, and reports completion once none are busy or waiting. Each
 * device moves through connect, info read, attribute write, time write and feature setup, and any
 * failing step goes to failed. Both success and failed disconnect the device and call nextDevice
 * again, so the pool refills as devices finish.
 */
package com.c2.comm.setup;

import com.c2.comm.AppConstants;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Hashtable;
import java.util.Map;

// For each device: connect, read basic info, set group bitmap and PAN ID, set time, then run the feature setup reset.
// At most MAX_PROCESSES devices are processed at the same time.
class SaddleSetupProcess {
    final Tank tank;
    final short panId;
    /**
     * When null, setTime writes the phone's current time to each device instead of this value.
     */
    final DateTime time;
    private JoinerProcess.JoinerProcessCallback callback;
    /**
     * Keys follow TDevice equality, so equal devices in the input list become one entry and are
     * configured once.
     */
    private final Hashtable<TDevice, JoinerStatus> devices = new Hashtable<>();
    /**
     * For example, with five devices three start at once, and the fourth and fifth start only as
     * earlier ones finish.
     */
    private static final int MAX_PROCESSES = 3;

    SaddleSetupProcess(Tank tank, short panId, DateTime time) {
        this.tank = tank;
        this.panId = panId;
        this.time = time;
    }

    /**
     * The callback is stored before nextDevice runs. With an empty list, completed is called right
     * away with two empty lists.
     */
    public void start(List<TDevice> devices, JoinerProcess.JoinerProcessCallback callback) {
        // load devices
        for (TDevice device : devices) {
            this.devices.put(device, JoinerStatus.NONE);
        }
        this.callback = callback;

        nextDevice();
    }

    /**
     * Rebuilds its view from the table each time: it counts busy devices, finds the first NONE
     * device in the Hashtable's iteration order (which is not the input order), and collects the
     * succeeded and failed devices.
     */
    private void nextDevice() {
        TDevice nextDevice = null;
        int count = 0;
        List<TDevice> succeeded = new List<>(), failed = new List<>();
        for (Map.Entry<TDevice, JoinerStatus> set : devices.entrySet()) {
            if (set.getValue().isBusy()) {
                ++count;
            }
            if (nextDevice == null && set.getValue() == JoinerStatus.NONE) {
                nextDevice = set.getKey();
            }
            if (set.getValue() == JoinerStatus.SUCCESS) {
                succeeded.add(set.getKey());
            }
            if (set.getValue() == JoinerStatus.FAILED) {
                failed.add(set.getKey());
            }
        }

        // Completion requires that no device is busy and none is waiting, so completed comes from
        // the call made by the last device to finish.
        if (count == 0 && nextDevice == null) {
            // done
            callback.completed(succeeded, failed);
        } else {
            // At the limit, or with nothing left to start, this returns without action; the next
            // success or failed call checks again.
            if (nextDevice != null && count < MAX_PROCESSES) {
                // start the next device
                callback.progress(nextDevice);
                startAdd(nextDevice);
                // startAdd has already marked the device CONNECT, so the recursive call counts it
                // as busy. From an idle table this starts devices until three are busy.
                nextDevice();
            }
        }
    }

    enum JoinerStatus {
        NONE,
        CONNECT,
        SET_INFO,
        SET_TIME,
        SETUP_RESET,
        SUCCESS,
        FAILED;

        /**
         * Only the in-flight steps count toward MAX_PROCESSES; NONE, SUCCESS and FAILED do not.
         */
        public boolean isBusy() {
            switch (this) {
                case NONE:
                    return false;
                case CONNECT:
                case SET_INFO:
                case SET_TIME:
                case SETUP_RESET:
                    return true;
                case SUCCESS:
                case FAILED:
                    return false;
            }
            return false;
        }
    }

    /**
     * CONNECT is set before connecting so that nextDevice's count includes this device right away.
     */
    private void startAdd(TDevice device) {
        devices.put(device, JoinerStatus.CONNECT);
       Connector.create(device, AppConstants.Connection.BLE, device1 -> {
            if (device1 != null) {

                getInfo(device);
            }
            else {
                failed(device);
            }
       });
       // once connected, the device info is read
    }

    /**
     * The device stays CONNECT while its basic info is read. The group mask captured beforehand is
     * put back afterwards, so setInfo writes the caller's mask whatever the read leaves in that
     * field.
     */
    private void getInfo(TDevice device) {
        Long groupMask = device.groupMask;
        Feature.getFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{
            add(BasicInfoProcess.class);
        }}, false, response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                device.groupMask = groupMask;
                setInfo(device);
            } else {
                failed(device);
            }
        });
    }

    /**
     * Group bitmap and PAN ID go in one write. Under MYAI the bitmap comes from group 2; otherwise
     * a null groupMask fails the device.
     */
    private void setInfo(TDevice device) {
        if (device.groupMask == null && !AppConstants.MYAI) {
            failed(device);
            return;
        }
        devices.put(device, JoinerStatus.SET_INFO);
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);
            if (fsciConfirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
                setTime(device);
            } else {
                failed(device);
            }
        });
        if (AppConstants.MYAI) {
            request.addAttribute(AppConstants.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 2))});
        } else {
            request.addAttribute(AppConstants.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(device.groupMask)});
        }
        request.addAttribute(AppConstants.C2Attribute.PanID, new byte[][]{ByteUtilities.getBytes(panId)});
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * Uses the shared network time when there is one; otherwise the device gets the phone's
     * current time.
     */
    private void setTime(TDevice device) {
        devices.put(device, JoinerStatus.SET_TIME);
        if (time != null) {
            time.saveTimeToAddedDevice(Comm.context(), device, response -> {
                if (new FsciConfirmResponse(response).response_code == Response.ResponseCode.NO_ERROR) {
                    setupReset(device);
                } else {
                    failed(device);
                }
            });
        } else {
            new DateTime(0,0,"","").saveTimeAsNow(Comm.context(), device, false, response -> {
                if (new FsciConfirmResponse(response).response_code == Response.ResponseCode.NO_ERROR) {
                    setupReset(device);
                } else {
                    failed(device);
                }
            });
        }
    }

    /**
     * Feature setup is the last step; only its success counts the device as SUCCESS.
     */
    private void setupReset(TDevice device) {
        devices.put(device, JoinerStatus.SETUP_RESET);
        FeatureSetupProcess.start(Comm.context(), tank, device, response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                success(device);
            } else {
                failed(device);
            }
        });
    }

    /**
     * The status is updated before nextDevice so that the recount no longer sees this device as
     * busy.
     */
    private void success(TDevice device) {
        Comm.disconnect(device);
        devices.put(device, JoinerStatus.SUCCESS);
        nextDevice();
    }

    /**
     * Marking the device FAILED frees its slot; nextDevice then starts the next waiting device, or
     * reports completion if this was the last one.
     */
    private void failed(TDevice device) {
        Comm.disconnect(device);
        devices.put(device, JoinerStatus.FAILED);
        nextDevice();
    }

}
