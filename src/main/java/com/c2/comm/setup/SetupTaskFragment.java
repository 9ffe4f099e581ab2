/*
 * Runs device setup as a background job behind a non-cancelable, transparent dialog fragment, then
 * reports the outcome to the activity or parent fragment that implements Listener. create adds the
 * fragment and starts Task, whose doInBackground starts a chain of three steps (network, then
 * Cowboy, then saddle), with each step's callback starting the next, and waits on the task's
 * monitor until a final TaskStatus is set. Progress reaches the listener through onProgressUpdate,
 * which also wakes the waiting thread. handleResult delivers the finished status only while the
 * fragment is attached and resumed; otherwise it parks it in result until onResume, and the
 * retained instance keeps it across activity recreation.
 */
package com.c2.comm.setup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import java.util.Random;

public class SetupTaskFragment extends DialogFragment {
    /**
     * Held so onDestroy can cancel the job if it is still running.
     */
    private Task task;
    /**
     * Set in onAttach and cleared in onDetach, so progress and results are only delivered while a
     * host is attached.
     */
    private Listener listener;
    /**
     * Finished status that could not be delivered yet; it is filled by handleResult and emptied
     * when delivered.
     */
    private TaskStatus result;

    /**
     * The commit is queued rather than run at once, so the task may already be running before the
     * fragment is attached; results that arrive early are parked by handleResult.
     */
    public static void create(FragmentManager manager, Tank currentTank, String newTankName, List<TDevice> devices) {
        SetupTaskFragment fragment = new SetupTaskFragment();
        manager.beginTransaction().add(fragment, "setup_fragment").commit();
        fragment.startProcess(new TaskParams(
                currentTank, newTankName, devices));
    }

    public static class TaskParams {
        final Tank currentTank;
        final String tankName;
        final List<TDevice> devices;

        public TaskParams(Tank currentTank, String tankName, List<TDevice> devices) {
            this.currentTank = currentTank;
            this.tankName = tankName;
            this.devices = devices;
        }
    }

    /**
     * Snapshot passed to the listener: a step with the device being worked on while running, or
     * FINISHED with a response code and device counts at the end.
     */
    public static class TaskStatus {
        public enum Status {
            CONNECT,
            CREATE_NETWORK,
            GET_NETWORK_INFO,
            SET_GROUP,
            ADD_DEVICES,
            FINISHED
        }

        public final Status status;
        /**
         * Only set by the progress constructor; finished statuses leave it null.
         */
        public TDevice currentDevice;

        public int failures;
        public int successes;
        /**
         * Only set for FINISHED statuses; NO_ERROR means at least one device joined, and any other
         * code explains why none did.
         */
        public Response.ResponseCode finishResponse;

        public TaskStatus(Status status) {
            this.status = status;
            this.successes = this.failures = 0;
        }

        public TaskStatus(Response.ResponseCode response) {
            this.status = Status.FINISHED;
            this.finishResponse = response;
            this.successes = this.failures = 0;
        }

        public TaskStatus(Status status, TDevice device) {
            this.status = status;
            this.currentDevice = device;
            this.successes = this.failures = 0;
        }

        /**
         * Used for the final success report, where successes and failures are the sizes of the
         * task's accumulated lists.
         */
        public TaskStatus(Response.ResponseCode response, int successes, int failures) {
            this.status = Status.FINISHED;
            this.finishResponse = response;
            this.successes = successes;
            this.failures = failures;
        }
    }

    /**
     * Implemented by the hosting activity or parent fragment; setupProgress can be called several
     * times, including once with the FINISHED status, before setupFinished is called once.
     */
    public interface Listener {
        void setupFinished(TaskStatus status);
        void setupProgress(TaskStatus status);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // No dimming and no dismissal by touch or cancel, so the setup cannot be abandoned from
        // the dialog while it runs.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returns true for the back key's release, which consumes it; other keys and the press
        // event fall through.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window dialogWindow = getDialog().getWindow();
        // A fully transparent background, so the dialog blocks input without showing anything.
        if (dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // The host is looked up first as the context, then as the parent fragment; if neither
        // implements Listener, attaching fails.
        if (context instanceof Listener) {
            listener = (Listener) context;
            // At attach time the fragment is not yet resumed, so handleResult puts the status back
            // into result, and onResume delivers it.
            if (result != null) {
                TaskStatus pending = result;
                result = null;
                handleResult(pending);
            }
        } else if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
            if (result != null) {
                TaskStatus pending = result;
                result = null;
                handleResult(pending);
            }
        } else {
            // The message names FeatureListener, but the check is for Listener.
            throw new IllegalStateException("Parent activity must implement FeatureListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the running Task and any parked result, across activity
        // recreation; onAttach rebinds the listener to the new host.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a result that was parked while the fragment was paused or detached.
        if (listener != null && result != null) {
            handleResult(result);
            result = null;
        }
    }

    public void startProcess(TaskParams params) {
        task = new Task();
        // Starts Task on AsyncTask's executor; the fragment keeps the reference for cancellation.
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // Only a running task is cancelled; cancel(true) also interrupts the thread blocked in
            // doInBackground.
            if (task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // Prevents progress callbacks from reaching a host that has gone away.
        listener = null;
    }

    private void handleResult(TaskStatus status) {
        // Delivers only when every lifecycle check passes, because dismiss needs an added, resumed
        // fragment; otherwise the status is kept for later.
        if (listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {
            System.out.println("DO NOW");
            listener.setupFinished(status);
            dismiss();
        } else {
            System.out.println("DO LATER");
            // Only the latest status is kept; a second call before delivery overwrites it.
            result = status;
        }
    }

    /**
     * Also acts as the CommGroup of each device that joins, exposing this run's pan id and device
     * list to it.
     */
    private class Task extends AsyncTask<TaskParams, TaskStatus, TaskStatus> implements CommGroup {
        private TaskParams params;
        /**
         * Zero until startNetworkProcess picks a pan id or takes the existing tank's.
         */
        private short panId = 0;

        /**
         * Final status; it stays null while setup runs, and the wait loop in doInBackground ends
         * once it is set.
         */
        private TaskStatus result;
        /**
         * Devices that joined in any of the three steps; it becomes the device list of the new or
         * extended tank.
         */
        private final List<TDevice> _successList = new List<>();
        private final List<TDevice> _failureList = new List<>();

        private void startNetworkProcess() {
            // Subgroups are assigned to the devices against the existing tank's group and devices,
            // or against group 2 and an empty list for a new tank.
            if (!M.MYAI) {
                Tank.setSubGroups(params.currentTank != null ? params.currentTank.group : (byte) 2,
                        params.devices,
                        params.currentTank != null ? params.currentTank.devices : new List<>());
            }

            _successList.clear();
            _failureList.clear();

            if (params.currentTank == null) {
                // For a new tank: a random value from 0 up to Short.MAX_VALUE minus one, so the
                // cast never turns negative.
                panId = (short) new Random().nextInt(Short.MAX_VALUE);
                // Draws again until no saved tank uses the pan id and Tank.isValidPanId accepts
                // it.
                while (TankList.list(Comm.context()).tanks.contains(tank -> tank.getPanId() == panId) ||
                        !Tank.isValidPanId(panId))
                    panId = (short) new Random().nextInt(Short.MAX_VALUE);
            } else {
                // Extending a tank keeps its pan id, so new devices join the same network.
                panId = params.currentTank.getPanId();
            }
            // Only devices that are not Bluetooth-only take part in the network step;
            // Bluetooth-only devices are left for the saddle step.
            new NetworkProcess(params.currentTank, panId, params.devices.filter(device -> !device.model.bluetoothOnly()), new NetworkProcess.ProcessCallback() {
                @Override
                public void progress(TaskStatus.Status status, TDevice currentDevice) {
                    onProgressUpdate(new TaskStatus(status, currentDevice));
                }

                @Override
                public void finished(Response.ResponseCode responseCode, DateTime currentTime, Byte group, List<TDevice> successDevices, List<TDevice> failureDevices) {
                    _successList.addAll(successDevices);
                    _failureList.addAll(failureDevices);

                    // Subgroup 25 is used when the network step reports no group; the network's
                    // response code is carried forward for the error priority in the saddle step.
                    startCowboyProcess(currentTime, group != null ? group : (byte) 25, responseCode);
                }
            });
        }

        private void startCowboyProcess(DateTime currentTime, byte subgroup, Response.ResponseCode networkResponse) {
            // Devices that joined get this task as their group, so getPanId and getCommDevices
            // answer for them.
            _successList.each(device -> device.group = Task.this);

            List<TDevice> cowboys = params.devices.filter(
                    device -> device.model == M.Model.Cowboy);
            // If the existing tank had no network-capable device and this run added one, its own
            // Cowboy devices are run through the Cowboy step again. For example, a tank holding
            // one Cowboy and one saddle that gains a mesh device re-runs that Cowboy together with
            // any new ones.
            if (params.currentTank != null &&
                    !params.currentTank.devices.contains(
                            device -> !device.model.bluetoothOnly()) &&
                    _successList.contains(
                            device -> !device.model.bluetoothOnly()))
                cowboys.addAll(
                        params.currentTank.devices.filter(
                                device -> device.model == M.Model.Cowboy));

            if (cowboys.size() > 0) {
                new CowboyNetworkProcess(
                        params.currentTank,
                        panId,
                        subgroup,
                        true,
                        cowboys,
                        new CowboyNetworkProcess.CowboyProcessCallback() {
                            @Override
                            public void progress(final TaskStatus.Status status, final TDevice currentDevice) {
                                onProgressUpdate(new TaskStatus(status, currentDevice));
                            }

                            @Override
                            public void completed(final Response.ResponseCode responseCode,
                                                  final List<TDevice> successDevices,
                                                  final List<TDevice> failureDevices) {
                                // Devices already in the current tank are dropped from both lists,
                                // so re-run Cowboys are neither added again nor counted.
                                _successList.addAll(successDevices.filter(
                                        device -> Task.this.params.currentTank == null ||
                                                !Task.this.params.currentTank
                                                        .devices.contains(device)));
                                _failureList.addAll(failureDevices.filter(
                                        device -> Task.this.params.currentTank == null ||
                                                !Task.this.params.currentTank
                                                        .devices.contains(device)));

                                // The Cowboy step's own code is passed on beside the network
                                // step's, so the saddle step can choose which error to report.
                                startSaddleProcess(currentTime, responseCode, networkResponse);
                            }
                        }
                );
            } else {
                // With no Cowboys, the step counts as error-free.
                startSaddleProcess(currentTime, Response.ResponseCode.NO_ERROR, networkResponse);
            }
        }

        private void startSaddleProcess(DateTime currentTime, Response.ResponseCode cowboyResponse, Response.ResponseCode networkResponse) {
            // Handles Bluetooth-only devices other than Cowboys, reusing the pan id and the time
            // from the network step.
            new SaddleSetupProcess(params.currentTank, panId, currentTime).start(
                    params.devices.filter(
                            device -> device.model.bluetoothOnly() &&
                                    device.model != M.Model.Cowboy),
                    new JoinerProcess.JoinerProcessCallback() {
                        @Override
                        public void progress(TDevice currentDevice) {
                            onProgressUpdate(new TaskStatus(TaskStatus.Status.ADD_DEVICES, currentDevice));
                        }

                        @Override
                        public void completed(List<TDevice> successDevices, List<TDevice> failureDevices) {
                            System.out.println("Saddle success: " + successDevices.size() + " " + failureDevices.size());
                            _successList.addAll(successDevices);
                            _failureList.addAll(failureDevices);

                            // Counts successes from all three steps, so one joined device of any
                            // kind is enough to save the tank.
                            if (_successList.size() > 0) {
                                updateTank();
                            } else {
                                // Error priority when nothing joined: a Cowboy error first, then a
                                // network error, otherwise JOINER_ADD_DEVICE_FAILED. For example,
                                // if the network step returned an error code and the Cowboy step
                                // returned NO_ERROR, the network code is reported.
                                result = new TaskStatus(cowboyResponse == Response.ResponseCode.NO_ERROR ?
                                        (networkResponse == Response.ResponseCode.NO_ERROR ?
                                                Response.ResponseCode.JOINER_ADD_DEVICE_FAILED :
                                                networkResponse) :
                                        cowboyResponse);
                                // Reports the failure and wakes doInBackground, which then returns
                                // it.
                                onProgressUpdate(result);
                            }
                        }
                    }
            );
        }

        /**
         * Takes each device out of the first saved tank that lists it, so moving a device into
         * this tank leaves only one tank holding it.
         */
        private void removeDuplicateExistingDevices(List<TDevice> devices) {
            for (TDevice device : devices) {
                Tank tank = TankList.list(
                        Comm.context()).getTanks().find(
                                tank1 -> tank1.devices.contains(device));
                if (tank != null)
                    tank.devices.remove(device);
            }
        }

        private void updateTank() {
            final TankList tankList = TankList.list(Comm.context());
            // A new tank is also built when the chosen tank is no longer in the saved list; it
            // then keeps that tank's pan id.
            if (params.currentTank == null || !tankList.getTanks().contains(params.currentTank)) {
                List<TDevice> newDevices = _successList;
                removeDuplicateExistingDevices(newDevices);
                // The list is passed directly, so the new tank's devices are the same object as
                // _successList.
                Tank newTank = new Tank(params.tankName, newDevices, panId, (byte) 2);

                if (!M.MYAI) {
                    for (WidgetItem.WidgetCategory category : WidgetItem.WidgetCategory.values()) {
                        // Devices whose primitive fits this category, with Cowboys left out by
                        // both flag and model.
                        List<TDevice> tankDevices = newTank.devices.filter(
                                device -> category.supportedPrimitives().contains(
                                        device.primitive) && !device.isCowboy &&
                                        device.model != M.Model.Cowboy);

                        // Lighting devices are split into groups that share a groupMask; each
                        // group gets one intensity widget for its subgroup.
                        if (category == WidgetItem.WidgetCategory.Lighting) {
                            List<List<TDevice>> lightDevicesList = new List<>();

                            // Repeatedly takes the first device not yet placed and gathers every
                            // device with the same mask. For example, masks A, B, A and null give
                            // the groups (1, 3), (2) and (4).
                            TDevice remainingDevice = tankDevices.find(device -> !lightDevicesList.deepContains(device));
                            while (remainingDevice != null) {
                                TDevice beginDevice = remainingDevice;
                                // Two null masks count as equal here, so all devices without a
                                // mask share one group.
                                List<TDevice> subLightDevices = tankDevices.filter(device -> (device.groupMask == null && beginDevice.groupMask == null) || (device.groupMask != null && device.groupMask.equals(beginDevice.groupMask)));
                                lightDevicesList.add(subLightDevices);
                                remainingDevice = tankDevices.find(device -> !lightDevicesList.deepContains(device));
                            }

                            for (List<TDevice> lightDevices : lightDevicesList) {
                                // Each group contains the device that started it, so get(0) is
                                // never empty; a null mask falls back to the tank group's bitmap.
                                Long groupBitmap = lightDevices.get(0).groupMask;
                                newTank.widgets.add(new WidgetItem(WidgetItem.WidgetType.LightIntensities, Tank.parseSubGroupBitmap(groupBitmap != null ? groupBitmap : Tank.createGroupBitmap(newTank.group))));
                                // A favorite-scenes widget with AllOn and AllOff is added at most
                                // once per tank, and only if the group's first device defines both
                                // scenes.
                                if (lightDevices.size() > 0 &&
                                        lightDevices.get(0).scenes != null &&
                                        lightDevices.get(0).scenes.scenes.contains(scene -> scene.id == M.SceneID.AllOn.getValue()) &&
                                        lightDevices.get(0).scenes.scenes.contains(scene -> scene.id == M.SceneID.AllOff.getValue()) &&
                                        !newTank.widgets.contains(widget -> widget.type == WidgetItem.WidgetType.FavoriteScenes &&
                                                widget.sceneIds != null &&
                                                widget.sceneIds.contains(M.SceneID.AllOn.getValue()) &&
                                                widget.sceneIds.contains(M.SceneID.AllOff.getValue()))
                                ) {
                                    newTank.widgets.add(new WidgetItem(new List<Short>() {
                                        {
                                            add(M.SceneID.AllOn.getValue());
                                            add(M.SceneID.AllOff.getValue());
                                        }
                                    }));
                                }
                            }
                        } else if (category == WidgetItem.WidgetCategory.Universal) {
                            // Support chat is added once for every new tank, whatever devices it
                            // has.
                            newTank.widgets.add(new WidgetItem(WidgetItem.WidgetType.SupportChat, new List<>()));
                        } else {
                            // Every widget type of this category, then per device only the types
                            // whose required features the device supports; one of them is chosen
                            // at random.
                            List<WidgetItem.WidgetType> items = new List<WidgetItem.WidgetType>() {{
                                addAll(WidgetItem.WidgetType.values());
                            }}.filter(type -> type.category() == category);
                            for (TDevice device : tankDevices) {
                                List<WidgetItem.WidgetType> filteredItems = items.filter(type -> type.featuresRequired().allSatisfy(feature -> Feature.checkSupport(feature, device)));
                                if (filteredItems.size() > 0)
                                    newTank.widgets.add(new WidgetItem(filteredItems.get(new Random().nextInt(filteredItems.size())), new List<String>() {{
                                        add(device.serialNumber);
                                    }}));
                            }
                        }
                    }
                }

                // The new tank is saved and then made the selected one.
                tankList.addTank(Comm.context(), newTank);
                tankList.selectTank(Comm.context(), newTank);
            } else {
                Tank currentTank = params.currentTank;
                // The existing tank is looked up by index in the saved list so the change lands in
                // the stored tank list.
                int currentTankIdx = tankList.getTanks().indexOf(currentTank);

                List<TDevice> newDevices = _successList;
                // Devices that were in other tanks, including this one, are removed first so that
                // adding them does not list them twice.
                removeDuplicateExistingDevices(newDevices);
                tankList.get(currentTankIdx).getDevices().addAll(newDevices);
                tankList.get(currentTankIdx).updateDevices();

                if (!M.MYAI) {
                    // In this branch only the newly joined devices get widgets, and widgets
                    // already on the tank are kept.
                    for (TDevice device : newDevices.filter(
                            device -> !device.isCowboy &&
                                    device.model != M.Model.Cowboy)) {
                        // The first category whose primitives contain the device's primitive; with
                        // none, the device gets no widget.
                        WidgetItem.WidgetCategory category =
                                new List<WidgetItem.WidgetCategory>() {{
                                    addAll(WidgetItem.WidgetCategory.values());
                                }}.find(category1 -> category1.supportedPrimitives().contains(device.primitive));
                        if (category != null) {
                            // Candidate types for the device: same category, not Empty, and all
                            // required features supported.
                            List<WidgetItem.WidgetType> types =
                                    new List<WidgetItem.WidgetType>() {{
                                        addAll(WidgetItem.WidgetType.values());
                                    }}.filter(type -> type.category() == category &&
                                            type != WidgetItem.WidgetType.Empty).filter(
                                            type ->
                                                    type.featuresRequired().allSatisfy(
                                                            feature ->
                                                                    Feature.checkSupport(
                                                                            feature, device)));
                            // Lighting adds an intensity widget only if none exists yet for the
                            // device's subgroup, worked out from its mask or the tank group.
                            if (category == WidgetItem.WidgetCategory.Lighting) {
                                byte subgroup = Tank.parseSubGroupBitmap(
                                        device.groupMask != null ?
                                                device.groupMask :
                                                Tank.createGroupBitmap(currentTank.group));
                                if (!currentTank.widgets.contains(widget -> widget.type ==
                                        WidgetItem.WidgetType.LightIntensities &&
                                        widget.group != null &&
                                        widget.group == subgroup))
                                    currentTank.widgets.add(new WidgetItem(
                                            WidgetItem.WidgetType.LightIntensities,
                                            subgroup));

                                // Same rule as for new tanks: one favorite-scenes widget with
                                // AllOn and AllOff, added only if the device defines both scenes.
                                if (device.scenes != null &&
                                        device.scenes.scenes.contains(scene -> scene.id == M.SceneID.AllOn.getValue()) &&
                                        device.scenes.scenes.contains(scene -> scene.id == M.SceneID.AllOff.getValue()) &&
                                        !currentTank.widgets.contains(widget -> widget.type == WidgetItem.WidgetType.FavoriteScenes &&
                                                widget.sceneIds != null &&
                                                widget.sceneIds.contains(M.SceneID.AllOn.getValue()) &&
                                                widget.sceneIds.contains(M.SceneID.AllOff.getValue()))
                                ) {
                                    currentTank.widgets.add(new WidgetItem(new List<Short>() {
                                        {
                                            add(M.SceneID.AllOn.getValue());
                                            add(M.SceneID.AllOff.getValue());
                                        }
                                    }));
                                }
                            } else if (category != WidgetItem.WidgetCategory.Universal && types.size() > 0) {
                                // Universal devices and devices with no matching type get no
                                // widget; otherwise one type is chosen at random.
                                WidgetItem.WidgetType type = types.get(
                                        new Random().nextInt(types.size())
                                );
                                currentTank.widgets.add(new WidgetItem(type, new List<String>() {{
                                    add(device.serialNumber);
                                }}));
                            }
                        }
                    }
                }

                // Selects the tank again so the selection reflects its changed devices and
                // widgets.
                tankList.selectTank(Comm.context(), tankList.get(currentTankIdx));
            }

            // Sets the success result with the counts from all three steps, reports it, and wakes
            // the waiting thread.
            onProgressUpdate(this.result = new TaskStatus(
                    Response.ResponseCode.NO_ERROR,
                    _successList.size(),
                    _failureList.size()));
        }

        @Override
        protected synchronized TaskStatus doInBackground(TaskParams... taskParams) {
            // Only the first parameter object is used.
            this.params = taskParams[0];
            startNetworkProcess();

            // Block until one of the setup callbacks sets the final result
            while (this.result == null) {
                try {
                    // wait releases this monitor, so callbacks can enter the synchronized
                    // onProgressUpdate; an interruption is printed and the loop waits again while
                    // no result is set.
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return this.result;
        }

        @Override
        protected synchronized void onProgressUpdate(TaskStatus... values) {
            // Called directly by the step callbacks rather than through publishProgress, so it
            // runs on whichever thread invokes the callback.
            if (listener != null) listener.setupProgress(values[0]);
            try {
                // Wakes doInBackground on every update; it returns only once result has been set.
                notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(TaskStatus taskStatus) {
            super.onPostExecute(taskStatus);
            System.out.println("POST EXECUTE");
            // Runs on the main thread and passes the final status to handleResult, which delivers
            // it or parks it.
            handleResult(taskStatus);
        }

        @Override
        public List<CommDevice> getCommDevices() {
            // Lists every device in the request, not only those that joined.
            return this.params.devices.map(device -> (CommDevice) device);
        }

        @Override
        public short getPanId() {
            return this.panId;
        }
    }
}
