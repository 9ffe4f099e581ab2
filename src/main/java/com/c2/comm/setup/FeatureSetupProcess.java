/*
 * Runs a chained, asynchronous setup for a device that is not yet in the given tank (or has no
 * tank). It first reads visuals, schedule, a batch of settings, scenes with the insolation
 * schedule, and insolation from the device. It then rewrites the schedule, insolation schedule,
 * advanced features, scenes and insolation, copying values from matching tank devices or falling
 * back to defaults. Each step calls Feature.updateFeatures or saveFeatures and moves on only on
 * NO_ERROR; otherwise it hands the response to the handler, which ends the chain. Steps share
 * state only through the mutable fields of the device they pass along, and checkLightMatch decides
 * which tank devices count as peers.
 */
package com.c2.comm.setup;

import android.content.Context;

import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.BaseStation;
import com.c2.comm.model.BatterySpeed;
import com.c2.comm.model.BoostedBattery;
import com.c2.comm.model.Calibration;
import com.c2.comm.model.CoffeeInfo;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.FlowRange;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.MotorPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.PIN;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.VectraInfo;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;

import java.util.Objects;

/**
 * The class has no fields; every step receives context, tank, device, defaults and handler as
 * parameters, so concurrent setups of different devices do not share state here.
 */
public class FeatureSetupProcess {
    /**
     * Shorthand that always asks for defaults to be written when no tank peer supplies values.
     */
    public static void start(Context context, Tank tank, TDevice device, ResponseListener handler){
        start(context, tank, device, true, handler);
    }

    /**
     * Tank may be null, which means there are no peers and only defaults or the device's own
     * values are used. When defaults is false, a device with no matching peer keeps its schedules
     * as read.
     */
    public static void start(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Get Visuals");
        // Devices already in the tank go to FeatureFixProcess. This means that in every later step
        // here, tank.devices never includes the device itself, so each find or filter over it only
        // sees other devices.
        if ((tank != null) && (tank.devices.contains(device))) {
            // Already part of tank, treat this like a fix process
            FeatureFixProcess.start(tank, device, handler);
        } else {
            // Visuals are read first because the schedule, insolation schedule and scene steps
            // need device.visuals to build light values.
            Feature.updateFeatures(context, device, new List<Class<? extends Feature>>() {{add (Visuals.class);}},
                    response -> {
                        if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            getSchedule(context, tank, device, defaults, handler);
                        } else {
                            // On any failure the chain stops here; the handler gets this response
                            // and no later read or save runs.
                            handler.handleResponse(response);
                        }
                    });
        }
    }

    /**
     * Reading the schedule fills device.schedule, whose primitive type decides how setSchedule
     * rebuilds it.
     */
    private static void getSchedule(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Get Schedule");
        Feature.updateFeatures(context, device, new List<Class<? extends Feature>>() {{add (Schedule.class);}},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        getSettings(context, tank, device, defaults, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }

    /**
     * Several features are read in one request; they must be loaded before setAdvancedFeatures
     * copies lunar, acclimation, PIN and auto-dim values from tank devices.
     */
    private static void getSettings(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Get 1");
        Feature.updateFeatures(context, device, new List<Class<? extends Feature>>() {{add (DoseInfo.class);
            add (VectraInfo.class);
            add (MotorPower.class);
            add (AcclimationInfo.class);
            add (LunarInfo.class);
            add (PIN.class);
            add (BatterySpeed.class);
            add (BoostedBattery.class);
            add (FlowRange.class);
            add (MaxPower.class);
            add (NormalPower.class);
            add (AdvancedFeatures.class);
            add (BaseStation.class);
            add (Calibration.class);
            add (CoffeeInfo.class);};},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        getScenesAndInsolationSchedule(context, tank, device, defaults, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }
    /**
     * Scenes and the insolation schedule are read here for setInsolationSchedule,
     * addAllOnAndAllOffScenes and setScenes to use.
     */
    private static void getScenesAndInsolationSchedule(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Get 2");
        Feature.updateFeatures(context, device, new List<Class<? extends Feature>>() {{add (Scenes.class);
            add (InsolationSchedule.class);
            };},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        getInsolation(context, tank, device, defaults, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }
    /**
     * Insolation is read in its own request; setInsolation, the last step, overwrites its enabled
     * flag and table from a peer when one matches.
     */
    private static void getInsolation(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Get 3");
        Feature.updateFeatures(context, device, new List<Class<? extends Feature>>() {{add (Insolation.class);};},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        setSchedule(context, tank, device, defaults, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }

    /**
     * Rebuilds device.schedule in memory and saves it. Lights take a collapsed peer schedule or,
     * if defaults is set, a default one. Pumps and dosers are only reset when defaults is set.
     */
    private static void setSchedule(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Set 1");
        // With no schedule there is nothing to rebuild or save, so this step goes straight to
        // setInsolationSchedule.
        if (device.schedule == null) {
            setInsolationSchedule(context, tank, device, defaults, handler);
            return;
        }

        if (device.schedule.primitiveType == M.PrimitiveType.VisualV1) {
            // A light without visuals or without a point schedule is skipped and nothing is saved
            // for it.
            if ((device.visuals == null) || !(device.schedule instanceof PointSchedule)) {
                setInsolationSchedule(context, tank, device, defaults, handler);
                return;
            }

            // Peers must hold a PointSchedule and match by checkLightMatch; with no tank the list
            // is empty, so the defaults branch is taken.
            List<TDevice> devices = (tank != null) ? tank.devices
                    .filter(it -> (it.schedule instanceof PointSchedule) && checkLightMatch(it, device))
                    : new List<>();
            // The collapsed schedule can be null even when peers exist, which is why both
            // conditions are tested before it is applied.
            PointSchedule schedule = PointSchedule.collapsedSchedule(devices);

            if (!devices.isEmpty() && (schedule != null)) {
                // Points are cleared first so Schedule.apply starts from an empty schedule rather
                // than merging with what was read.
                device.schedule.points.clear();
                Schedule.apply(device, schedule);
            } else if (defaults) {
                // Outside MYAI mode, holding account permission 1024 selects an all-zero schedule;
                // otherwise a default schedule is built from the device's visual channels.
                if (!M.MYAI && AccountSettings.hasPermission(1024L)) {
                    device.schedule.points.clear();
                    Schedule.apply(device, PointSchedule.zeroSchedule());
                } else {
                    device.schedule.points.clear();
                    Schedule.apply(device, PointSchedule.defaultSchedule(device.visuals.values()));
                }
            }
        } else {
            // Non-light schedules are only changed when defaults is set; with defaults false they
            // are saved back unchanged.
            if (defaults) {
                switch (device.schedule.primitiveType) {
                    case TurtleV1:
                    case AlpacaV1:
                    case CoffeeV1:
                    case PumpV1:
                    case VorTechV1:
                    case VectraV1: {
                        device.schedule.points.clear();
                        // Pumps get one point at time 0 in ConstantSpeed with MaxSpeed 250. With
                        // the same permission check as lights, it becomes Feed mode with MaxSpeed
                        // 0 instead, so the pump starts stopped.
                        Point point = new Point(device.schedule.primitiveType);
                        point.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
                        point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short) 250);

                        if (!M.MYAI && AccountSettings.hasPermission(1024L)) {
                            point.getPumpPrimitive().setMode(M.PumpMode.Feed);
                            point.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short) 0);
                        }

                        point.time = 0;
                        device.schedule.add(point);
                        break;
                    }
                    // A doser's schedule is emptied completely. Primitive types not listed in this
                    // switch keep their schedule as read.
                    case DoseV1: {
                        device.schedule.points.clear();
                        break;
                    }
                }
            }
        }

        // The save runs on every path that reaches here, even when nothing above changed the
        // schedule.
        Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (Schedule.class);}},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        setInsolationSchedule(context, tank, device, defaults, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }

    /**
     * Same pattern as setSchedule, for the insolation schedule; a null schedule or a light without
     * visuals is skipped unsaved.
     */
    private static void setInsolationSchedule(Context context, Tank tank, TDevice device, boolean defaults, ResponseListener handler){
        System.out.println("Setup Reset Set 2");
        if (device.insolationSchedule == null) {
            setAdvancedFeatures(context, tank, device, handler);
            return;
        }

        // Non-light insolation schedules are never rebuilt here and fall straight through to the
        // save.
        if (device.insolationSchedule.primitiveType == M.PrimitiveType.VisualV1) {
            if (device.visuals == null) {
                setAdvancedFeatures(context, tank, device, handler);
                return;
            }

            // Unlike setSchedule, peers only need a non-null insolation schedule; their schedule
            // type is not checked here.
            List<TDevice> devices = (tank != null) ? tank.devices
                    .filter(it -> (it.insolationSchedule != null) && checkLightMatch(it, device))
                    : new List<>();
            InsolationSchedule schedule = InsolationSchedule.collapsedSchedule(devices);

            if (!devices.isEmpty() && (schedule != null)) {
                // As in setSchedule's collapsed path, points are cleared before applying the
                // collapsed schedule.
                device.insolationSchedule.points.clear();
                Schedule.apply(device, schedule);
            } else if (defaults) {
                device.insolationSchedule.points.clear();
                Schedule.apply(device, InsolationSchedule.defaultSchedule(device.visuals.values()));
            }
        }

        // Saved even when unchanged, for example when defaults is false and no peer matched.
        Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (InsolationSchedule.class);}},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        setAdvancedFeatures(context, tank, device, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }

    /**
     * Takes no defaults flag. Lunar, acclimation and PIN only change when a peer supplies them,
     * while auto-dim for saddle models falls back to 300.
     */
    private static void setAdvancedFeatures(Context context, Tank tank, TDevice device, ResponseListener handler){
        System.out.println("Setup Reset Set 3");
        if ((tank != null) && LunarInfo.checkSupport(device)) {
            // find returns the first tank device in list order that has lunar settings and matches
            // this light, so the result depends on tank ordering.
            TDevice quickSync = tank.devices.find(it -> (it.lunar != null) && checkLightMatch(it, device));

            if ((quickSync != null) && (quickSync.lunar != null)) {
                // Only the enabled flag is carried over into a new LunarInfo rather than sharing
                // the peer's object.
                device.lunar = new LunarInfo(quickSync.lunar.enabled);
            }
        }

        if ((tank != null) && AcclimationInfo.checkSupport(device)) {
            TDevice quickSync = tank.devices.find(it -> (it.acclimation != null) && checkLightMatch(it, device));

            if ((quickSync != null) && (quickSync.acclimation != null)) {
                // All four acclimation values are copied into a new object, so later edits to the
                // peer do not affect this device.
                device.acclimation = new AcclimationInfo(quickSync.acclimation.enabled,
                        quickSync.acclimation.startTime, quickSync.acclimation.period,
                        quickSync.acclimation.startIntensity);
            }
        }

        if ((tank != null) && PIN.checkSupport(device)) {
            // PIN is taken from any tank device that has one, with no light-match check, so one
            // PIN spreads across the whole tank.
            TDevice quickSync = tank.devices.find(it -> it.pin != null);

            if ((quickSync != null) && (quickSync.pin != null)) {
                device.pin = new PIN(quickSync.pin.value);
            }
        }

        // Auto-dim is only touched when the device is a saddle model, supports advanced features,
        // and already read a timeout; otherwise advanced features are saved as read.
        if (device.model.isSaddle() && AdvancedFeatures.checkSupport(device) && (device.advancedFeatures != null) &&
                (device.advancedFeatures.autoDimTimeout != null)) {
            TDevice quickSyncDim = (tank != null) ? tank.devices.find(it -> it.model.isSaddle() &&
                    (it.advancedFeatures != null) && (it.advancedFeatures.autoDimTimeout != null)) : null;

            if ((quickSyncDim != null) && (quickSyncDim.advancedFeatures != null) &&
                    (quickSyncDim.advancedFeatures.autoDimTimeout != null)) {
                device.advancedFeatures.autoDimTimeout = quickSyncDim.advancedFeatures.autoDimTimeout;
            } else {
                // With no saddle peer that has a timeout, including when tank is null, the timeout
                // becomes 300.
                device.advancedFeatures.autoDimTimeout = (short) 300;
            }
        }

        // All four features are saved together, including those left unchanged above.
        Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (AcclimationInfo.class);
            add (LunarInfo.class);
            add (PIN.class);
            add (AdvancedFeatures.class);};},
                response -> {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        addAllOnAndAllOffScenes(context, tank, device, handler);
                    } else {
                        handler.handleResponse(response);
                    }
                });
    }

    /**
     * Adds AllOn and AllOff scenes to a QCA light, each into the first free configured-scene slot,
     * then saves scenes.
     */
    private static void addAllOnAndAllOffScenes(Context context, Tank tank, TDevice device, ResponseListener handler){
        System.out.println("Setup Reset Set 4");
        // Scenes are only filled in when there is no tank, when the tank has no QCA light, or when
        // some QCA light in it already has both AllOn and AllOff; any other tank goes straight to
        // setScenes.
        if ((tank == null) || tank.devices.contains(it -> it.model.isAiLightQca() && (it.scenes != null) &&
                (it.scenes.index(M.SceneID.AllOn.getValue()) != null) &&
                (it.scenes.index(M.SceneID.AllOff.getValue()) != null)) || !tank.devices.contains(it -> it.model.isAiLightQca())) {
            // The configured-scene slot indexes the device reports; null means the device gives no
            // slots and no scene is added.
            short[] indexes = device.supportedIndexes(M.C2Attribute.ConfiguredScenes);
            if ((device.primitive == M.PrimitiveType.VisualV1) && device.model.isAiLightQca() &&
                    (device.scenes != null) && (device.visuals != null) && (indexes != null)) {
                Scenes scenes = device.scenes;
                // Picks the first slot index, in the order classify returns them, that no existing
                // scene already uses; null when all are taken.
                Short index = NumberUtilities.classify(indexes)
                        .find(it -> !device.scenes.scenes.contains(scene -> scene.index == it.shortValue()));

                // Adds AllOn only if there is spare capacity, no AllOn exists yet, and a free slot
                // was found. For example, with 4 slots and 4 scenes nothing is added.
                if ((scenes.scenes.size() < indexes.length) &&
                        !scenes.scenes.contains(it -> it.id == M.SceneID.AllOn.getValue()) && (index != null)) {
                    Scene scene = new Scene(index.shortValue(), device.primitive);
                    scene.id = M.SceneID.AllOn.getValue();
                    scene.name = M.SceneID.AllOn.getName(context);
                    // Timeout is 60 * 60 = 3600 for both added scenes.
                    scene.timeout = 60 * 60;

                    LightPrimitive primitive = new LightPrimitive(new List<Byte>());
                    // AllOn sets Brightness and every LED channel to 1000 and all other visual
                    // channels to 0.
                    device.visuals.values().each(visual -> primitive.add(visual, (short) ((visual == M.VisualID.Brightness) || visual.isLed() ? 1_000 : 0)));
                    scene.setLightPrimitive(primitive);
                    scenes.add(scene);
                }

                // The free slot is looked up again after the AllOn step, because the scene list
                // may now hold one more scene.
                index = NumberUtilities.classify(indexes)
                        .find(it -> !device.scenes.scenes.contains(scene -> scene.index == it.shortValue()));

                if ((scenes.scenes.size() < indexes.length) &&
                        !scenes.scenes.contains(it -> it.id == M.SceneID.AllOff.getValue()) && (index != null)) {
                    Scene scene = new Scene(index.shortValue(), device.primitive);
                    scene.id = M.SceneID.AllOff.getValue();
                    scene.name = M.SceneID.AllOff.getName(context);
                    scene.timeout = 60 * 60;

                    LightPrimitive primitive = new LightPrimitive(new List<Byte>());
                    // AllOff sets only Brightness to 1000 and every other channel, LEDs included,
                    // to 0.
                    device.visuals.values().each(visual -> primitive.add(visual, (short) ((visual == M.VisualID.Brightness) ? 1_000 : 0)));
                    scene.setLightPrimitive(primitive);
                    scenes.add(scene);
                }
            }
            // Scenes are saved on this path even when neither scene was added, for example when
            // the device is not a QCA light.
            Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (Scenes.class);}},
                    response -> {
                        if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            setScenes(context, tank, device, handler);
                        } else {
                            handler.handleResponse(response);
                        }
                    });
        } else {
            setScenes(context, tank, device, handler);
        }
    }

    /**
     * Aligns each of the device's scenes with tank peers, first name and timeout and then light or
     * primitive data, then saves scenes. Without a tank or scenes, nothing is saved.
     */
    private static void setScenes(Context context, Tank tank, TDevice device, ResponseListener handler){
        System.out.println("Setup Reset Set 5");
        if ((tank != null) && (device.scenes != null)) {
            for (Scene scene : device.scenes.scenes) {
                // Sync scene name and timeout
                TDevice quickSyncName = tank.devices.find(it -> (it.scenes != null) &&
                        it.scenes.scenes.contains(scene1 -> (scene1.id == scene.id) && (scene1.id != M.SceneID.EmptyScene.getValue()) &&
                                ((scene1.timeout != scene.timeout) || !scene1.name.equals(scene.name))));

                if ((quickSyncName != null) && (quickSyncName.scenes != null)) {
                    // The matching scene is looked up again inside the chosen peer to read its
                    // name and timeout.
                    Scene sceneSync = quickSyncName.scenes.scenes.find(it -> (it.id == scene.id) && (it.id != M.SceneID.EmptyScene.getValue()) &&
                            ((it.timeout != scene.timeout) || !it.name.equals(scene.name)));

                    if (sceneSync != null) {
                        scene.name = sceneSync.name;
                        scene.timeout = sceneSync.timeout;
                    }
                }

                // Sync scene primitive
                List<Scene> linkedScenes = tank.devices.filter(it -> (it.scenes != null) && it.scenes.scenes.contains(it1 -> (it1.id == scene.id) && (it1.id != M.SceneID.EmptyScene.getValue())) &&
                        (it.primitive == device.primitive) && Objects.equals(it.groupMask, device.groupMask))
                        .map(it -> it.scenes.scenes.find(it1 -> it1.id == scene.id));

                if (linkedScenes.size() > 0) {
                    // For lights, a primitive with every visual channel at 0 is built, the
                    // device's own scene is overlaid on it, then each linked scene in tank order.
                    if ((device.primitive == M.PrimitiveType.VisualV1) && (device.visuals != null)) {
                        LightPrimitive primitive = new LightPrimitive(new List<Byte>());
                        device.visuals.values().each(visual -> primitive.add(visual, (short) 0));
                        primitive.overlay(scene.getLightPrimitive());

                        for (Scene otherScene : linkedScenes) {
                            primitive.overlay(otherScene.getLightPrimitive());
                        }

                        scene.setLightPrimitive(primitive);
                    } else {
                        // For other primitives, the first linked scene's data is taken through map
                        // into a new list, so the device does not hold the peer's list itself.
                        scene.primitiveData = linkedScenes.get(0).primitiveData.map(it -> it);
                    }
                }
            }

            Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (Scenes.class);}},
                    response -> {
                        if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            setInsolation(context, tank, device, handler);
                        } else {
                            handler.handleResponse(response);
                        }
                    });
        } else {
            // With no scenes to save, setInsolation is called directly, so it still copies
            // insolation from the tank and saves.
            setInsolation(context, tank, device, handler);
        }
    }

    /**
     * Last step of the chain: copies insolation from a matching peer, then saves.
     */
    private static void setInsolation(Context context, Tank tank, TDevice device, ResponseListener handler){
        System.out.println("Setup Reset Set 6");
        if ((tank != null) && Insolation.checkSupport(device)) {
            TDevice quickSync = tank.devices.find(it -> (it.insolation != null) && checkLightMatch(it, device));

            // Copying only happens when the device read an insolation object; it is never created
            // here.
            if ((device.insolation != null) &&
                    (quickSync != null) && (quickSync.insolation != null)) {
                device.insolation.enabled = quickSync.insolation.enabled;
                // Each table entry is rebuilt from its data, so the device gets its own entries
                // rather than the peer's objects.
                device.insolation.table = quickSync.insolation.table.map(it -> new InsolationEntry(it.data()));
            }
        }

        // The handler is passed straight to the save, so on the non-fix path it receives either
        // the first error or this final save response.
        Feature.saveFeatures(context, device, new List<Class<? extends Feature>>() {{add (Insolation.class);}}, handler);
    }

    /**
     * In MYAI mode, two devices match when both are saddle models or neither is. Otherwise they
     * match on equal groupMask, and two null masks count as equal.
     */
    public static boolean checkLightMatch(TDevice device1, TDevice device2) {
        if (M.MYAI) {
            return device1.model.isSaddle() == device2.model.isSaddle();
        }
        return Objects.equals(device1.groupMask, device2.groupMask);
    }
}
