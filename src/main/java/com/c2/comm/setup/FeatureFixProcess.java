/*
 * Brings one device's features in line with matching devices of its tank, writes them back and
 * reports once to a ResponseListener. The steps form an asynchronous chain: start requests the
 * device's Visuals, getNextFeature reads each supported feature, resolveIssues copies settings
 * from matching tank devices onto the device in memory, and fixNextFeature saves each supported
 * feature back. Each step starts only from the previous request's success callback. The first
 * response other than NO_ERROR goes to the handler and ends the chain.
 */
package com.c2.comm.setup;

import androidx.annotation.NonNull;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.PIN;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.ErrorResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.List;

import java.util.Objects;

/**
 * Holds no state; progress is carried entirely by the index and the captured arguments.
 */
class FeatureFixProcess {


    public static void start(final Tank tank, @NonNull final TDevice device, @NonNull final ResponseListener handler) {
        //  get visuals
        System.out.println("Get Visuals");

        // Visuals comes first because resolveIssues fixes schedules only when device.visuals is
        // set, and uses it to build VisualV1 scene colors.
        Feature.updateFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{ add(Visuals.class); }}, (ResponseListener)response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR)
                getNextFeature(0, tank, device, handler);
            else
                handler.handleResponse(response);
        });
    }


    private static void getNextFeature(final int i, final Tank tank, @NonNull final TDevice device, @NonNull final ResponseListener handler) {

        // Walks Feature.all() by index, asking for the next one only from the callback, so at most
        // one read is outstanding. A skipped feature recurses at once, so depth is bounded by the
        // size of Feature.all().
        if (i < Feature.all().size()) {
            final Class<? extends Feature> feature = Feature.all().get(i);

            // BasicInfoProcess is not read here, although fixNextFeature still saves it when
            // supported.
            if (Feature.checkSupport(feature, device) && feature != BasicInfoProcess.class) {
                System.out.println("Get Feature: " + feature);

                Feature.getFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{ add(feature); }}, false, (ResponseListener)response -> {
                    if (response.response_code == Response.ResponseCode.NO_ERROR)
                        getNextFeature(i+1, tank, device, handler);
                    else
                        handler.handleResponse(response);
                });
            } else {
                getNextFeature(i+1, tank, device, handler);
            }
        } else {
            resolveIssues(tank, device, handler);
        }
    }


    private static void resolveIssues(final Tank tank, @NonNull final TDevice device, @NonNull final ResponseListener handler) {
        System.out.println("Resolve any issues");

        // With no tank there is nothing to copy from; the fixes are skipped, but every supported
        // feature is still saved again.
        if (tank != null) {
            //  fix schedule
            if (device.visuals != null && device.schedule instanceof PointSchedule) {
                // Only devices that checkLightMatch pairs with this one count. Their point
                // schedules are collapsed into one, which is applied only if some matched and the
                // collapse gave a schedule.
                List<TDevice> lightDevices = tank.devices.filter(tDevice -> tDevice.schedule instanceof PointSchedule && FeatureSetupProcess.checkLightMatch(tDevice, device));
                PointSchedule collapsedSchedule = PointSchedule.collapsedSchedule(lightDevices);

                if (lightDevices.size() > 0 && collapsedSchedule != null) {
                    Schedule.apply(device, collapsedSchedule);
                }

                //  fix insolation schedule
                List<TDevice> lightDevicesIns = tank.devices.filter(tDevice -> tDevice.insolationSchedule != null && FeatureSetupProcess.checkLightMatch(tDevice, device));
                InsolationSchedule collapsedScheduleIns = InsolationSchedule.collapsedSchedule(lightDevicesIns);

                if (lightDevicesIns.size() > 0 && collapsedScheduleIns != null) {
                    Schedule.apply(device, collapsedScheduleIns);
                }
            }

            //  fix lunar cycle
            TDevice best = tank.devices.find(tDevice -> tDevice.lunar != null && FeatureSetupProcess.checkLightMatch(tDevice, device));

            // The first matching device with lunar data supplies the enabled flag, which is the
            // only value copied.
            if (best != null && best.lunar != null) {
                device.set(LunarInfo.class, new LunarInfo(best.lunar.enabled));
            }

            //  fix acclimation
            best = tank.devices.find(tDevice -> tDevice.acclimation != null && FeatureSetupProcess.checkLightMatch(tDevice, device));

            // All four acclimation settings come from the first matching device that has them.
            if (best != null && best.acclimation != null) {
                device.set(AcclimationInfo.class, new AcclimationInfo(best.acclimation.enabled, best.acclimation.startTime, best.acclimation.period, best.acclimation.startIntensity));
            }

            //  fix PIN
            best = tank.devices.find(tDevice -> tDevice.pin != null && FeatureSetupProcess.checkLightMatch(tDevice, device));

            // The PIN is copied only when this device supports PIN.
            if (PIN.checkSupport(device) && best != null && best.pin != null) {
                device.set(PIN.class, new PIN(best.pin.value));
            }

            //  fix scenes
            if (device.scenes != null) {

                // A scene's name and timeout come from the first tank device with a scene of the
                // same non-empty id whose name or timeout differs. Example: this device's scene 3
                // has timeout 10 and another device's scene 3 has timeout 20; timeout 20 and that
                // scene's name are copied. A scene equal in both fields is passed over.
                for (final Scene scene : device.scenes.scenes) {
                    //  get all scene names and timeouts
                    TDevice best2 = tank.devices.find(tDevice -> tDevice.scenes != null && tDevice.scenes.scenes.contains(scene1 -> !(scene1.timeout == scene.timeout && scene1.name.equals(scene.name)) && scene1.id == scene.id && scene1.id != M.SceneID.EmptyScene.getValue()));

                    if (best2 != null && best2.scenes != null) {
                        // Finds that differing scene again inside the chosen device, using the
                        // same test.
                        Scene sceneSource = best2.scenes.scenes.find(scene1 -> !(scene1.timeout == scene.timeout && scene1.name.equals(scene.name)) && scene1.id == scene.id);

                        if (sceneSource != null) {
                            scene.name = sceneSource.name;
                            scene.timeout = sceneSource.timeout;
                        }
                    }

                    //  get all scene colors filtered by scene id, primitive type, group mask
                    List<Scene> matchingScenes = tank.devices.filter(tDevice -> tDevice.scenes != null &&
                                    tDevice.scenes.scenes.contains(scene1 -> scene1.id == scene.id && scene1.id != M.SceneID.EmptyScene.getValue()) &&
                                    tDevice.primitive == device.primitive &&
                                    Objects.equals(tDevice.groupMask, device.groupMask)
                            ).
                            map(tDevice -> (Scene)(tDevice.scenes.scenes.find(scene1 -> scene1.id == scene.id)));

                    //  if any matching scene was found
                    if (matchingScenes.size() > 0) {

                        //  correctly aggregate for visualV1 lights
                        if (device.primitive == M.PrimitiveType.VisualV1 && device.visuals != null) {
                            // Colour sources are scenes with the same id taken from devices of the
                            // same primitive type and an equal group mask; Objects.equals lets two
                            // null masks match.
                            List<M.VisualID> ids = device.visuals.values();
                            LightPrimitive primitive = new LightPrimitive(new List<Byte>());
                            // The baseline has one entry at 0 for every visual id of this device,
                            // set before any scene is laid over it.
                            ids.each(id -> primitive.add(id, (short)0));

                            primitive.overlay(scene.getLightPrimitive());

                            // After the device's own scene, sources are overlaid in tank.devices
                            // order.
                            for (Scene s : matchingScenes) {
                                primitive.overlay(s.getLightPrimitive());
                            }

                            scene.setLightPrimitive(primitive);

                        } else {
                            //  just copy color from first scene
                            scene.primitiveData = matchingScenes.get(0).primitiveData.map(b -> (byte) b);
                        }
                    }
                }
            }
        
            //  fix insolation
            TDevice best2 = tank.devices.find(tDevice -> tDevice.insolation != null && FeatureSetupProcess.checkLightMatch(tDevice, device));

            // Insolation needs support, a matching source and an existing insolation object on the
            // device. The table is rebuilt entry by entry from each source entry's data.
            if (Insolation.checkSupport(device) && best2 != null && best2.insolation != null && device.insolation != null) {
                Insolation repl = best2.insolation;
                device.insolation.enabled = repl.enabled;
                device.insolation.table = repl.table.map(entry -> new InsolationEntry(entry.data()));
            }
        }

        // Runs whether or not tank was null.
        fixNextFeature(0, device, handler);
    }


    private static void fixNextFeature(final int i, @NonNull final TDevice device, @NonNull final ResponseListener handler) {

        if (i < Feature.all().size()) {
            final Class<? extends Feature> feature = Feature.all().get(i);

            // Supported features are saved in Feature.all() order, one request at a time; an
            // unsupported one is skipped by recursing at once.
            if (Feature.checkSupport(feature, device)) {
                System.out.println("Re-Save Feature: " + feature);

                Feature.saveFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{ add(feature); }}, (ResponseListener)response -> {
                    if (response.response_code == Response.ResponseCode.NO_ERROR)
                        fixNextFeature(i+1, device, handler);
                    else
                        handler.handleResponse(response);
                });
            } else {
                fixNextFeature(i+1, device, handler);
            }
        } else {
            // An ErrorResponse carrying NO_ERROR tells the handler that every save succeeded.
            handler.handleResponse(new ErrorResponse(device, Response.ResponseCode.NO_ERROR));
        }
    }
}
