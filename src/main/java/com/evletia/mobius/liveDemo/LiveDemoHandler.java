/*
 * Sends a live preview of a schedule primitive to a tank's devices, allowing only one request in
 * flight and at most one send per SEND_INTERVAL. Each send call stores its arguments as the latest
 * request, builds demo scenes on the matching devices, and broadcasts or unicasts one attribute
 * request. A call that comes too early, or while a reply is pending, is not sent. Instead a Timer
 * later replays the stored arguments through sendLastPrimitive, so a burst of calls collapses to
 * the newest primitive. The responded, sendAgain and timerValid flags coordinate these paths.
 */
package com.evletia.mobius.liveDemo;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.List;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class LiveDemoHandler {
    public final boolean enabled= true;
    /**
     * False from the moment a request goes out until its response callback runs; while it is
     * false, new calls only set sendAgain.
     */
    private boolean responded = true;
    private boolean sendAgain = false;
    /**
     * These hold the latest arguments of send for sendLastPrimitive to replay; every call
     * overwrites them, including calls that are not sent.
     */
    private short lastTimeout = 60;
    private Primitive lastPrimitive;
    private TDevice lastDevice;
    private Timer sendTimer = new Timer();
    /**
     * True while a replay task is scheduled, so repeated early calls schedule only one task.
     */
    private boolean timerValid = false;
    private Date lastSent= new Date();
    private final long SEND_INTERVAL= 500;
    private Byte lastSubGroup = null;

    public interface LiveDemoHandlerDelegate {
        Tank getTank();
        Context getContext();
    }

    private final LiveDemoHandlerDelegate delegate;

    public LiveDemoHandler(LiveDemoHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The overloads pass null for the unused target: no device means the whole tank, and no
     * subgroup means the tank's group.
     */
    public void send(Primitive primitive, short timeout) {
        send(primitive, timeout, null, null);
    }

    public void send(Primitive primitive, short timeout, byte subGroup) {
        send(primitive, timeout, null, subGroup);
    }

    public void send(Primitive primitive, short timeout, TDevice dev) {
        send(primitive, timeout, dev, null);
    }

    public void send(Primitive primitive, short timeout, TDevice dev, Byte subGroup) {
        lastPrimitive= primitive;
        lastTimeout= timeout;
        lastDevice = dev;
        lastSubGroup = subGroup;

        List<CommDevice> commDevices= Comm.findConnectedDevices(delegate.getTank());
        // Picks the link in this order: the given device, then the first connected device that is
        // not Bluetooth-only, then the first connected device, else null.
        CommDevice commDevice= dev != null ? dev : (commDevices.contains(d -> !d.model.bluetoothOnly()) ? commDevices.find(d -> !d.model.bluetoothOnly()) : (commDevices.size() > 0 ? commDevices.get(0) : null));
        // Sends only when there is a link, no reply is outstanding and more than 500 ms have
        // passed since lastSent; for example, a call 300 ms after the last send falls through to
        // the timer branch.
        if (commDevice != null && responded && (new Date().getTime() - lastSent.getTime()) > SEND_INTERVAL) {

            responded= false;
            sendAgain= false;
            List<Scene> scenes= new List<>();
            List<TDevice> devices= dev != null ? new List<TDevice>() {{ add(dev);}} : delegate.getTank().devices;
            if (subGroup != null) {
                // Keeps the devices whose parsed subgroup equals subGroup; a device without its
                // own groupMask is judged by the tank group's bitmap.
                devices = devices.filter(device -> subGroup.equals(Tank.parseSubGroupBitmap(device.groupMask == null ? Tank.createGroupBitmap(delegate.getTank().group) : device.groupMask)));
            }
            for (TDevice device : devices) {
                // Only devices whose demo scene already holds this primitive type are updated.
                if (device.scenes != null && device.scenes.demoScene.primitiveType == primitive.primitiveType()) {
                    if (primitive instanceof LightPrimitive) {
                        // Resets the demo light primitive to every visual at 0 before overlaying,
                        // so channels the new primitive omits end up at 0 rather than keeping
                        // their old levels.
                        if (device.visuals != null) {
                            LightPrimitive lights =  new LightPrimitive(new Hashtable<M.VisualID, Short>());
                            device.visuals.values().each(visual -> lights.add(visual, (short)0));
                            device.scenes.demoScene.setLightPrimitive(lights);
                        }
                        device.scenes.demoScene.getLightPrimitive().overlay((LightPrimitive)primitive);
                    } else
                        device.scenes.demoScene = new Scene(0, primitive);

                    // Clears the active scene, then marks the demo scene, numbered 1, as active
                    // with the requested timeout.
                    device.scenes.setActive(null);
                    device.scenes.demoScene.id = 1;
                    device.scenes.demoScene.timeout = timeout;
                    device.scenes.demoScene.active(true);
                    // Scenes with the same type and equal data are added once, so devices that
                    // share a scene produce a single attribute.
                    if (!scenes.contains( d-> d.primitiveType == device.scenes.demoScene.primitiveType && d.primitiveData.elementsEqual(device.scenes.demoScene.primitiveData)))
                        scenes.add(device.scenes.demoScene);
                }
            }

            // The reply reopens sending, and if calls arrived in the meantime, the latest
            // arguments are replayed after SEND_INTERVAL.
            SetC2AttrFsciRequest dataRequest= new SetC2AttrFsciRequest(commDevice, response -> {
                responded = true;
                if (sendAgain) {
                    // A cancelled Timer cannot schedule again, so a new one replaces it.
                    sendTimer.cancel();
                    sendTimer = new Timer();
                    timerValid = true;
                    sendTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendLastPrimitive();
                        }
                    }, SEND_INTERVAL);
                }
            });
            // Stamped before sending, so the interval counts from dispatch rather than from the
            // reply.
            lastSent= new Date();
            for (Scene scene : scenes) {
                // If any target supports LiveDemoScene, every scene uses that encoding; otherwise
                // each scene uses the LiveDemoSceneNero encoding from getData.
                if (devices.contains(device -> device.isSupported(M.C2Attribute.LiveDemoScene)))
                    dataRequest.addAttribute(M.C2Attribute.LiveDemoScene, scene.getLiveDemoData());
                else
                    dataRequest.addAttribute(M.C2Attribute.LiveDemoSceneNero, scene.getData());
            }

            if (dev == null) {
                // A non-zero subGroup addresses that subgroup and only those tank devices whose
                // groupMask parses to it, with a missing mask counting as 0; a null or 0 subGroup
                // addresses the tank group and all of its devices.
                byte group = subGroup != null && subGroup != 0 ? subGroup : delegate.getTank().group;
                dataRequest.setGroup(group);
                List<CommDevice> sendDevices = subGroup != null && subGroup != 0 ? delegate.getTank().devices.filter(device -> (int) Tank.parseSubGroupBitmap(device.groupMask != null ? device.groupMask : 0) == (int) group).map(device -> (CommDevice) device) : delegate.getTank().devices.map(d-> d);
                Comm.broadcast(sendDevices, dataRequest);
            } else {
                // A single target device gets a direct request instead of a broadcast.
                Comm.sendRequest(Comm.context(), dataRequest);
            }

        } else if (!responded) {
            // The reply is still pending, so this flag makes the callback resend when the reply
            // arrives.
            sendAgain = true;
        } else if (!timerValid) {
            // The call was too early or had no link, so one replay is scheduled; when it runs it
            // re-enters send, which schedules again if the condition still fails.
            sendTimer.cancel();
            sendTimer = new Timer();
            timerValid = true;
            sendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendLastPrimitive();
                }
            }, SEND_INTERVAL);
        }
    }

    /**
     * Runs on the Timer's thread and clears timerValid first, so the nested send can schedule a
     * new replay.
     */
    private void sendLastPrimitive() {
        timerValid= false;
        if (lastPrimitive != null)
            send(lastPrimitive, lastTimeout, lastDevice, lastSubGroup);
    }
}
