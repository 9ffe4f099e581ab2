/*
 * Runs an endless random series of device requests against a tank, logging each step as an
 * app-local broadcast. go starts a chain. Each sendRequest picks one of six actions and a random
 * device, and the success callback calls sendRequest again. A chain ends when a request fails,
 * when the tank has no devices, or when the shared current counter no longer equals the generation
 * the chain started with. A skipped action calls sendRequest again at once on the same thread.
 */
package com.evletia.mobius.settings.troubleshoot.confuse;

import android.content.Intent;

import com.c2.comm.Comm;
import com.c2.comm.model.Feature;
import com.c2.comm.model.FlowRange;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.utilities.BooleanUtils;

import java.util.Random;

public class Confuse {

    /**
     * Generation counter shared by all chains. Raising it makes every running chain stop at its
     * next step.
     */
    static int current = 0;

    static void go(final int generation, Tank tank) {
        sendRequest(generation, tank);
    }

    static void sendRequest(final int generation, Tank tank) {
        // A chain started under an older generation ends here instead of sending another request.
        if (generation != current)
            return;

        if (tank.devices.size() == 0)
            return;

        Random random = new Random();
        // Chooses one of six actions, 0 through 5, each handled by a case below.
        int number = random.nextInt(6);

        TDevice device = tank.devices.randomElement();

        if (device == null)
            return;

        switch (number) {
            case 0:
                // Picks a random feature the device supports, or null when there is none, in which
                // case the action is skipped.
                Class<? extends Feature> feature_class = Feature.all().filter(f -> Feature.checkSupport(f, device)).randomElement();

                if (feature_class != null) {
                    log("Get " + feature_class.getSimpleName());
                    Feature.getFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{ add(feature_class); }}, false, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            sendRequest(generation, tank);
                        }
                        else {
                            log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                        }
                    });
                }
                else {
                    sendRequest(generation, tank);
                }
                break;

            case 1:
                // Only features that are supported, not marked keepClean, and already loaded on
                // the device can be chosen. The pick is then marked dirty so that saveFeatures
                // writes it back.
                Class<? extends Feature> feature_class2 = Feature.all().filter(f -> Feature.checkSupport(f, device) && !Feature.keepClean(f) && BooleanUtils.isTrue(device.loaded(f))).randomElement();

                if (feature_class2 != null && device.get(feature_class2) != null) {
                    log("Set " + feature_class2.getSimpleName());
                    device.get(feature_class2).setDirty(true);
                    Feature.saveFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{ add(feature_class2); }}, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            sendRequest(generation, tank);
                        }
                        else {
                            log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                        }
                    });
                }
                else {
                    sendRequest(generation, tank);
                }
                break;

            case 2:
                log("Set Time (Broadcast)");
                // Both time actions are skipped when the tank has no date-time object.
                if (tank.getDateTime() != null) {
                    tank.getDateTime().saveTimeAsNow(Comm.context(), device, true, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            sendRequest(generation, tank);
                        }
                        else {
                            log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                        }
                    });
                }
                else {
                    sendRequest(generation, tank);
                }
                break;

            case 3:
                log("Set Time");
                if (tank.getDateTime() != null) {
                    tank.getDateTime().saveTimeToAddedDevice(Comm.context(), device, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            sendRequest(generation, tank);
                        }
                        else {
                            log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                        }
                    });
                }
                else {
                    sendRequest(generation, tank);
                }
                break;

            case 4: {
                log("Get All Elements");

                // On an error response the chain stops after logging the device and code.
                GetC2AttrsElementsFsciRequest request2 = new GetC2AttrsElementsFsciRequest(device, response -> {
                    if (response.response_code == Response.ResponseCode.NO_ERROR) {
                        sendRequest(generation, tank);
                    }
                    else {
                        log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                    }
                });

                Comm.sendRequest(Comm.context(), request2);
                break;
            }

            case 5:
                // Runs only when the device supports flow range and already holds a flow range
                // object.
                if (FlowRange.checkSupport(device) && device.flowRange != null) {
                    log("Get Flow Range Status");
                    Feature.getFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{
                        add(FlowRange.class);
                    }}, true, response -> {
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            sendRequest(generation, tank);
                        }
                        else {
                            log(device.model.getName() + " " + device.serialNumber + " " + response.response_code);
                        }
                    });
                }
                else {
                    sendRequest(generation, tank);
                }
                break;
        }
    }

    static void log(String msg) {
        // The broadcast is limited to this app's package; ConfuseFragment's receiver prints it.
        Intent intent = new Intent("sprout.BLE_PRINT_NOTIFICATION");
        intent.putExtra("sprout.BLE_PRINT_NOTIFICATION.data", msg);
        intent.setPackage(Comm.context().getPackageName());
        Comm.context().sendBroadcast(intent);
    }
}
