/*
 * Runs a device-configuration sequence inside a retained, non-cancelable dialog fragment and
 * reports a boolean to a Listener. create adds the fragment with commitNow and then starts the
 * inner AsyncTask, whose background thread blocks until a request callback sets its result. With
 * reset, a factory-reset attribute is written; otherwise the device's PAN id, group bitmap and
 * mesh-local address are read, the device is placed in a matching or new tank with widgets, and
 * neighbouring Thread devices are queried one at a time and added. handleResult holds the outcome
 * in a field until the fragment can deliver it.
 */
package com.c2.comm.setup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.R;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.Feature;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.io.InvalidClassException;
import java.util.Arrays;
import java.util.Random;

import org.javatuples.Triplet;

public class ConfiguredDeviceProcess extends DialogFragment {
    /**
     * The running AsyncTask; kept so onDestroy can cancel it.
     */
    private Task task;

    /**
     * Set in onAttach and cleared in onDetach; while null, handleResult stores the result instead
     * of delivering it.
     */
    private Listener listener;

    /**
     * A finished result not yet delivered to the listener; null when nothing is pending.
     */
    private Boolean result;

    public ConfiguredDeviceProcess() {
        // Required empty public constructor
    }

    /**
     * Entry point: reset selects the factory-reset path, and tankName is used only when a new tank
     * has to be created.
     */
    public static void create(FragmentManager fm, TDevice device, boolean reset, String tankName) {
        ConfiguredDeviceProcess fragment = new ConfiguredDeviceProcess();
        // commitNow adds the fragment synchronously, so it is attached before the task starts and
        // can later receive the result.
        fm.beginTransaction().add(fragment, "configured_fragment").commitNow();
        fragment.startProcess(new TaskParams(device, reset, tankName));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // disable outside touch
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // disable back button
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Consumes the release of the back key so the dialog cannot be closed while the
            // process runs; other keys fall through with false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }

            return false;
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the dialog window background transparent; the window can be null, hence the check.
        Window window = getDialog().getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // The listener is taken from the hosting activity first, then from a parent fragment; in
        // both cases a result that finished while detached is handed on at once.
        if(context instanceof Listener) {
            listener = (Listener) context;

            if (result != null) {
                Boolean pending = result;
                result = null;
                handleResult(pending);
            }
        }
        else if(getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();

            if(result != null) {
                Boolean pending = result;
                result = null;
                handleResult(pending);
            }
        }
        else {
            // Neither the context nor the parent fragment implements Listener, so there would be
            // nowhere to report the outcome.
            throw new IllegalStateException("Parent activity must implement FeatureListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment, its task and any pending result across
        // activity re-creation, which is what lets onAttach deliver a stored result to the new
        // activity.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Delivers a result that arrived while the fragment was not resumed.
        if(listener != null) {
            if(result != null) {
                handleResult(result);
                result = null;
            }
        }
    }

    /**
     * Each call starts a new Task; the parameters reach it through execute.
     */
    public void startProcess(TaskParams params) {
        task = new Task();
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, which is blocked in wait inside
        // doInBackground.
        if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // After this, handleResult keeps results in the field until a new attach.
        listener = null;
    }

    /**
     * Delivers only when the fragment is fully usable: listener set, activity present, resumed,
     * added and not detached; dismiss needs that state. Otherwise the value is parked in the field
     * for onAttach or onResume.
     */
    private void handleResult(Boolean result) {
        if(listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {
            System.out.println("DO NOW");
            listener.finished(result);

            dismiss();
        }
        else {
            System.out.println("DO LATER");
            this.result = result;
        }
    }

    /**
     * Drives the whole sequence through request callbacks; doInBackground only waits. It also
     * implements CommGroup so neighbour devices found later can point their group at it and read
     * the tank's PAN id.
     */
    private class Task extends AsyncTask<TaskParams, Void, Boolean> implements CommGroup {
        private TaskParams params;

        /**
         * Null until the sequence ends; any non-null value releases the wait loop in
         * doInBackground.
         */
        private Boolean result;

        /**
         * Zero until checkForOtherDevices copies the tank's PAN id; returned by getPanId.
         */
        private short panId = 0;

        /**
         * First 8 bytes of the MLPrefix attribute, used to build neighbour devices from their
         * EUIs.
         */
        private byte[] mlprefix;

        /**
         * Queue of neighbour devices still to query; getNextDeviceInfo takes from the front.
         */
        private final List<TDevice> devices = new List<TDevice>();

        /**
         * Every path through here and its callbacks ends by setting result and calling
         * onProgressUpdate to wake the waiting thread.
         */
        void startProcess() {
            if(this.params.reset) {
                SetC2AttrFsciRequest req = new SetC2AttrFsciRequest(this.params.device, response -> {
                    FsciConfirmResponse res_ok_attr = new FsciConfirmResponse(response);

                    // Success of the reset path depends only on the confirm response code.
                    result = (res_ok_attr.response_code == Response.ResponseCode.NO_ERROR);

                    onProgressUpdate();
                });
                req.addAttribute(M.C2Attribute.Reset, new byte[][] {{M.Reset.Factory.getValue()}});

                Comm.sendRequest(Comm.context(), req);
            }
            else {
                // cont records whether the callbacks below took over the job of setting result;
                // when false, the end of this callback sets result to false.
                GetC2AttrFsciRequest req = new GetC2AttrFsciRequest(this.params.device, response -> {
                    boolean cont = false;

                    GetC2AttrFsciResponse res_ok = new GetC2AttrFsciResponse(response);
                    if(res_ok.response_code == Response.ResponseCode.NO_ERROR) {
                        // Raw cast of the attribute list to the typed triplet list; each triplet
                        // holds the attribute, a short, and its byte values.
                        List<Triplet<M.C2Attribute, Short, List<byte[]>>> attrs = (List) res_ok.getAttributeValues();

                        Triplet<M.C2Attribute, Short, List<byte[]>> panIDAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.PanID);
                        Triplet<M.C2Attribute, Short, List<byte[]>> groupAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.GroupBitmap);
                        Triplet<M.C2Attribute, Short, List<byte[]>> meshLocalAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.MeshLocalAddresses);

                        // Fails when PAN id or group bitmap is missing, or when the device is not
                        // Bluetooth-only and lacks a first mesh-local value of 16 bytes passing
                        // the non-zero byte check. A Bluetooth-only device passes without any
                        // mesh-local value.
                        if(panIDAttr == null || groupAttr == null || !((meshLocalAttr != null && meshLocalAttr.getValue2().get(0).length == 16 && ByteUtilities.classify(meshLocalAttr.getValue2().get(0)).contains((Byte v) -> v != 0)) || this.params.device.model.bluetoothOnly())) {
                            cont = false;
                        }
                        else {
                            // The device address is replaced only when a mesh-local value came
                            // back, which is never requested for Bluetooth-only devices.
                            byte groupBitmap = Tank.parseGroupBitmap(ByteUtilities.getLong(groupAttr.getValue2().get(0)));
                            if(meshLocalAttr != null) {
                                this.params.device.address = new IPv6(meshLocalAttr.getValue2().get(0));
                            }
                            short panID = ByteUtilities.getShort(panIDAttr.getValue2().get(0));

                            TankList tankList = TankList.list(Comm.context());
                            // An existing tank is reused only when both group and PAN id match;
                            // otherwise tank is null and a new one is built below.
                            Tank tank = tankList.getTanks().find((Tank t) -> t.group == groupBitmap && t.getPanId() == panID);

                            // Result is left unset here: it is set later by checkForOtherDevices,
                            // after feature setup. If feature setup fails, result is set to false.
                            FeatureSetupProcess.start(Comm.context(), tank, params.device, false, (Response featureResponse) -> {
                                if(featureResponse.response_code == Response.ResponseCode.NO_ERROR) {
                                    // Existing tank: the device is added and widgets are added
                                    // without the setup widget.
                                    if (tank != null) {
                                        tank.devices.add(this.params.device);

                                        tank.updateDevices();

                                        addWidgets(tank, this.params.device, false);

                                        tankList.selectTank(Comm.context(), tank);

                                        tankList.save(Comm.context());

                                        checkForOtherDevices(tank);
                                    } else {
                                        // An empty tank name falls back to the localized default
                                        // name.
                                        String tank_name = this.params.tankName;
                                        if (tank_name.isEmpty()) {
                                            tank_name = Comm.context().getString(R.string.my_tank);
                                        }
                                        Tank w = new Tank(tank_name, new List<TDevice>() {{
                                            add(Task.this.params.device);
                                        }}, panID, groupBitmap);

                                        // A new tank gets widgets with setup true, so the support
                                        // chat widget is added first.
                                        addWidgets(w, this.params.device, true);

                                        tankList.addTank(Comm.context(), w);
                                        tankList.selectTank(Comm.context(), w);

                                        tankList.save(Comm.context());

                                        checkForOtherDevices(w);
                                    }
                                }
                                else {
                                    result = false;
                                    onProgressUpdate();
                                }
                            });

                            // Feature setup now owns the outcome, so the fallback below must not
                            // set result.
                            cont = true;
                        }
                    }
                    else {
                        cont = false;
                    }

                    if(!cont) {
                        result = false;
                        onProgressUpdate();
                    }
                });
                // PAN id and group bitmap are always requested; the mesh-local address only for
                // devices that are not Bluetooth-only, matching the check in the callback.
                req.addAttribute(M.C2Attribute.PanID);
                req.addAttribute(M.C2Attribute.GroupBitmap);
                if(!this.params.device.model.bluetoothOnly()) {
                    req.addAttribute(M.C2Attribute.MeshLocalAddresses);
                }

                Comm.sendRequest(Comm.context(), req);
            }
        }

        /**
         * Adds widgets to the tank for one device; setup adds the support chat widget first. The
         * category is the first WidgetCategory, in declaration order, whose supported primitives
         * include the device's primitive.
         */
        private void addWidgets(Tank tank, TDevice device, boolean setup) {
            // With this flag set no widgets are added at all, not even the setup widget.
            if(M.MYAI) {
                return;
            }

            // First step: add setup widget

            if(setup) {
                tank.widgets.add(new WidgetItem(WidgetItem.WidgetType.SupportChat, new List<String>()));
            }

            // Second step: find widget category
            WidgetItem.WidgetCategory category = new List<WidgetItem.WidgetCategory>() {{addAll(WidgetItem.WidgetCategory.values());}}
                    .find((WidgetItem.WidgetCategory wc) -> wc.supportedPrimitives().contains(device.primitive));

            // No matching category means no device widget; only the setup widget, if any, was
            // added.
            if(category != null) {
                // Third step: find widget type for category and Feature support

                List<WidgetItem.WidgetType> validTypes = new List<WidgetItem.WidgetType>() {{
                    // Candidate types: those in the category, excluding Empty, whose required
                    // features the device all supports.
                    addAll(WidgetItem.WidgetType.values());
                }}
                        .filter((WidgetItem.WidgetType wt) -> (wt.category() == category && wt != WidgetItem.WidgetType.Empty))
                        .filter((WidgetItem.WidgetType wt) -> (wt.featuresRequired().allSatisfy(f -> Feature.checkSupport(f, device))));

                if(category == WidgetItem.WidgetCategory.Lighting) {
                    // The subgroup comes from the device's own group mask when present, otherwise
                    // from a bitmap built from the tank's group.
                    byte group = Tank.parseSubGroupBitmap(device.groupMask != null ? device.groupMask : Tank.createGroupBitmap(tank.group));

                    // add light intensities widget for device subgroup
                    if(!tank.widgets.contains((WidgetItem w) -> w.type == WidgetItem.WidgetType.LightIntensities && w.group != null && w.group == group)) {
                        // One light-intensities widget per subgroup; a second device in the same
                        // subgroup adds nothing.
                        tank.widgets.add(new WidgetItem(WidgetItem.WidgetType.LightIntensities, group));
                    }

                    // add favorite scenes widget for all on-all off if supported
                    if(device.scenes != null) {
                        // The favourite-scenes widget is added only if the device has both the
                        // all-on and all-off scenes and no existing favourite-scenes widget
                        // already holds both ids.
                        if (device.scenes.scenes.contains((Scene s) -> s.id == M.SceneID.AllOn.getValue())
                                && device.scenes.scenes.contains((Scene s) -> s.id == M.SceneID.AllOff.getValue())) {
                            if (!tank.widgets.contains((WidgetItem w) -> w.type == WidgetItem.WidgetType.FavoriteScenes && w.sceneIds != null && w.sceneIds.contains(M.SceneID.AllOn.getValue()) && w.sceneIds.contains(M.SceneID.AllOff.getValue()))) {
                                tank.widgets.add(new WidgetItem(new List<Short>() {{
                                    add(M.SceneID.AllOn.getValue());
                                    add(M.SceneID.AllOff.getValue());
                                }}));
                            }
                        }
                    }
                }
                else if(category != WidgetItem.WidgetCategory.Universal) {
                    // Universal devices get no widget of their own; other categories get one
                    // random valid type tied to the device serial number, or none when no type
                    // qualifies.
                    if(validTypes.size() > 0) {
                        // A fresh Random per call, so the choice cannot be reproduced; with three
                        // valid types the index is 0, 1 or 2.
                        WidgetItem.WidgetType type =  validTypes.get(new Random().nextInt(validTypes.size()));

                        tank.widgets.add(new WidgetItem(type, new List<String>() {{add(device.serialNumber);}}));
                    }
                }
            }
        }

        private void checkForOtherDevices(Tank tank) {
            // Stored so getPanId, used by neighbour devices whose group is this task, reports the
            // tank's PAN id.
            panId = tank.getPanId();

            TDevice commDevice = this.params.device;

            // A device that does not support the neighbour list finishes the whole process
            // successfully here.
            if(!commDevice.isSupported(M.C2Attribute.NetworkedThreadDevices)) {
                result = true;
                onProgressUpdate();
                return;
            }

            GetC2AttrFsciRequest req_networked_devices = new GetC2AttrFsciRequest(commDevice, response -> {
                GetC2AttrFsciResponse res_ok = new GetC2AttrFsciResponse(response);
                if(res_ok.response_code == Response.ResponseCode.NO_ERROR) {
                    List<Triplet<M.C2Attribute, Short, List<byte[]>>> attrs = (List) res_ok.getAttributeValues();

                    Triplet<M.C2Attribute, Short, List<byte[]>> networkedAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.NetworkedThreadDevices);
                    Triplet<M.C2Attribute, Short, List<byte[]>> mlprefixAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.MLPrefix);

                    // The first 8 bytes of the 24-byte MLPrefix value are used as the prefix for
                    // building each neighbour's TDevice from its EUI. If either attribute is
                    // missing or the length differs, the process ends with false.
                    if(networkedAttr != null && mlprefixAttr != null && mlprefixAttr.getValue2().get(0).length == 24) {
                        // Copies the leading 8 bytes into a new array.
                        mlprefix = Arrays.copyOf(mlprefixAttr.getValue2().get(0), 8);

                        // Each EUI becomes a TDevice; ones already in the tank are skipped, and so
                        // are ETM models when the MYAI flag is set. EUIs whose TDevice
                        // construction throws InvalidClassException are skipped.
                        for(byte[] eui : networkedAttr.getValue2()) {
                            try {
                                TDevice dd = new TDevice(mlprefix, eui);
                                if (!tank.devices.contains(dd) && (!dd.model.isEtm() || !M.MYAI)) {
                                    dd.group = this;
                                    this.devices.add(dd);
                                }
                            } catch (InvalidClassException e) {
                                // ignore
                            }
                        }

                        // Neighbours are queried one at a time, starting here; an empty queue is
                        // success.
                        if(devices.size() > 0) {
                            getNextDeviceInfo(tank);
                        }
                        else {
                            result = true;
                            onProgressUpdate();
                        }
                    }
                    else {
                        result = false;
                        onProgressUpdate();
                    }
                }
                else {
                    result = false;
                    onProgressUpdate();
                }
            });
            req_networked_devices.addAttribute(M.C2Attribute.MLPrefix);
            // The neighbour list is requested with the extra arguments 0 and -1 alongside the
            // MLPrefix.
            req_networked_devices.addAttribute(M.C2Attribute.NetworkedThreadDevices, (short)0, (short)-1);

            Comm.sendRequest(Comm.context(), req_networked_devices);
        }

        /**
         * Takes the next queued neighbour and sends one request; every callback branch calls this
         * method again, so only one request is in flight and the queue drains in order. Per-device
         * failures are skipped, so once the queue is empty result is always true.
         */
        private void getNextDeviceInfo(Tank tank) {
            if(devices.size() > 0) {
                TDevice currentDevice = devices.get(0);
                devices.remove(0);

                GetC2AttrFsciRequest req = new GetC2AttrFsciRequest(currentDevice, (Response discoverResponse) -> {
                    GetC2AttrFsciResponse res_ok = new GetC2AttrFsciResponse(discoverResponse);
                    if(res_ok.response_code == Response.ResponseCode.NO_ERROR) {
                        List<Triplet<M.C2Attribute, Short, List<byte[]>>> attrs = (List) res_ok.getAttributeValues();

                        Triplet<M.C2Attribute, Short, List<byte[]>> panIDAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.PanID);
                        Triplet<M.C2Attribute, Short, List<byte[]>> groupAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.GroupBitmap);
                        Triplet<M.C2Attribute, Short, List<byte[]>> meshAttr = attrs.find((Triplet<M.C2Attribute, Short, List<byte[]>> attr3) -> attr3.getValue0() == M.C2Attribute.MeshLocalAddresses);

                        // Same mesh-local rule as the main device, but with no Bluetooth-only
                        // exception: all three attributes must be present.
                        if(panIDAttr != null && groupAttr != null && meshAttr != null && meshAttr.getValue2().get(0).length == 16 && ByteUtilities.classify(meshAttr.getValue2().get(0)).contains((Byte v) -> v != 0)) {
                            // Widened to long here; the comparison with the tank's group below is
                            // numeric, so equal values match whatever their type.
                            long group = Tank.parseGroupBitmap(ByteUtilities.getLong(groupAttr.getValue2().get(0)));

                            currentDevice.address = new IPv6(meshAttr.getValue2().get(0));

                            // A neighbour joins the tank only if its group and PAN id both equal
                            // the tank's.
                            if(tank.group == group && tank.getPanId() == ByteUtilities.getShort(panIDAttr.getValue2().get(0))) {
                                // A matching neighbour is added and the tank list saved only if
                                // feature setup succeeds; either way the next neighbour follows.
                                FeatureSetupProcess.start(Comm.context(), tank, currentDevice, false, (Response response) -> {
                                    if(response.response_code == Response.ResponseCode.NO_ERROR) {
                                        tank.devices.add(currentDevice);
                                        tank.updateDevices();

                                        addWidgets(tank, currentDevice, false);

                                        TankList tankList = TankList.list(Comm.context());
                                        tankList.save(Comm.context());
                                    }

                                    getNextDeviceInfo(tank);
                                });
                            }
                            else {
                                getNextDeviceInfo(tank);
                            }
                        }
                        else {
                            getNextDeviceInfo(tank);
                        }
                    }
                    else {
                        getNextDeviceInfo(tank);
                    }
                });

                req.addAttribute(M.C2Attribute.PanID);
                req.addAttribute(M.C2Attribute.GroupBitmap);
                req.addAttribute(M.C2Attribute.MeshLocalAddresses);

                Comm.sendRequest(Comm.context(), req);
            }
            else {
                result = true;
                onProgressUpdate();
            }
        }

        /**
         * Blocks this thread until the callbacks set result. wait releases the monitor so the
         * synchronized onProgressUpdate can enter and call notifyAll.
         */
        @Override
        protected synchronized Boolean doInBackground(TaskParams... params) {
            this.params = params[0];

            startProcess();

            // The loop re-checks result after every wakeup, so wakeups with result still null only
            // lead to another wait.
            while(result == null) {
                try {
                    wait();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Called directly by the callbacks rather than through publishProgress; its only job is to
         * wake the thread waiting in doInBackground.
         */
        @Override
        protected synchronized void onProgressUpdate(Void... values) {
            try {
                notifyAll();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Hands the outcome to the fragment, which delivers it now or keeps it for later.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            System.out.println("POST EXECUTE");
            handleResult(result);
        }

        /**
         * Returns a new empty list on each call.
         */
        @Override
        public List<CommDevice> getCommDevices() {
            return new List<CommDevice>();
        }

        @Override
        public short getPanId() {
            return panId;
        }
    }

    /**
     * Immutable inputs for one run of the process.
     */
    public static class TaskParams {
        final TDevice device;
        final boolean reset;
        final String tankName;

        public TaskParams(TDevice device, boolean reset, String tank_name) {
            this.device = device;
            this.reset = reset;
            this.tankName = tank_name;
        }
    }

    /**
     * Receives the outcome: for reset, whether it was confirmed; otherwise whether the device was
     * placed in a tank and the neighbour scan ended normally.
     */
    public interface Listener {
        void finished(boolean worked);
    }
}
