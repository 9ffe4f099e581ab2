/*
 * Moves a lighting device into a tank group in the background while a loading dialog that the user
 * cannot cancel stays on screen. The task first refreshes the device's basic info and then writes
 * the new group bitmap to the device. It copies acclimation, lunar, insolation and schedule
 * settings from other devices already in that group, saves the tank list, and sends those features
 * back to the device. Each device exchange is asynchronous, so the task waits on its own monitor
 * until a callback stores a response and notifies it. The result goes to the host through
 * handleResult, which parks it in a field until the fragment is attached and resumed.
 */
package com.evletia.mobius.lighting.groups;

import android.app.AlertDialog;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

public class MoveGroupFragment extends DialogFragment {
    /**
     * Carries the tank, the target sub-group and the device to move into the background task.
     */
    public static class TaskParams {
        final Tank tank;
        final byte subGroup;
        final TDevice device;

        public TaskParams(Tank tank, byte subGroup, TDevice device) {
            this.tank = tank;
            this.subGroup = subGroup;
            this.device = device;
        }
    }

    /**
     * Implemented by the host activity or parent fragment: finished receives the final response
     * code, and retry and cancel are called from the error dialog's buttons.
     */
    public interface MoveGroupListener {
        void finished(Response.ResponseCode code);
        void retry();
        void cancel();
    }

    /**
     * The transaction commit is asynchronous and the task starts at once, so the task can finish
     * before the fragment is attached; handleResult then parks the response until delivery is
     * possible.
     */
    public static void create(FragmentManager fm, Tank tank, byte subGroup, TDevice device) {
        MoveGroupFragment fragment = new MoveGroupFragment();
        fm.beginTransaction().add(fragment, "background_fragment").commit();
        fragment.startProcess(new TaskParams(tank, subGroup, device));
    }

    private MoveGroupListener listener;
    /**
     * Holds a response that arrived while no listener could take it, and is cleared once it has
     * been delivered.
     */
    private Response result;
    private Task task;
    /**
     * Set once an error is shown, so that a rebuilt dialog is the error dialog rather than the
     * loading one and its window keeps its background.
     */
    private boolean showingError = false;
    private String title = "";
    private String message = "";

    private class Task extends AsyncTask<TaskParams, Void, Response> {
        /**
         * Runs three device exchanges in order, returning the first response that is not NO_ERROR;
         * otherwise it returns the response from saving the features.
         */
        @Override
        protected synchronized Response doInBackground(TaskParams... params) {
            Tank tank = params[0].tank;
            TDevice device = params[0].device;

            // This bitmap is both the value written to the device and the key used to find the
            // other devices already in the target group.
            Long newBitmap = Tank.createGroupBitmap(tank.group, params[0].subGroup);

            final List<Response> responses = new List<>();

            // If this refresh fails, the task returns before the group bitmap is written.
            final List<Class<? extends Feature>> resetAskNow = new List<Class<? extends Feature>>() {{
                add(BasicInfoProcess.class);
            }};

            // The callback calls onProgressUpdate directly instead of publishProgress, so
            // notifyAll runs on the callback's thread. Because both methods are synchronized on
            // this Task, the notify can only go through while wait() has released the monitor.
            Feature.updateFeatures(Comm.context(), device, resetAskNow, response -> {
                responses.add(response);
                onProgressUpdate();
            });

            // Looping on the list size covers wakeups that come before any response. An interrupt
            // is caught and printed, and the loop goes on waiting.
            while (responses.size() == 0) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the first response decides success, and clearing the list lets the next wait
            // loop detect a fresh answer.
            if (responses.get(0).response_code != Response.ResponseCode.NO_ERROR) {
                return responses.get(0);
            }
            responses.clear();

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
                responses.add(response);
                onProgressUpdate();
            });

            // The Long bitmap becomes the single byte value of the GroupBitmap attribute.
            request.addAttribute(M.C2Attribute.GroupBitmap, new byte[][] { ByteUtilities.getBytes(newBitmap) });
            Comm.sendRequest(Comm.context(), request);

            while (responses.size() == 0) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (responses.get(0).response_code != Response.ResponseCode.NO_ERROR) {
                return responses.get(0);
            }
            responses.clear();

            // The local model is changed only after the device has accepted the new bitmap, and is
            // then persisted.
            device.groupMask = newBitmap;
            TankList.list(Comm.context()).save(Comm.context());

            // Picks another device in the target group that has acclimation data. Its values are
            // copied only if this device supports acclimation and has its own acclimation object;
            // if no such device is found, the current settings stay.
            TDevice other = tank.devices.find(_device -> !device.equals(_device) && _device.acclimation != null && newBitmap.equals(_device.groupMask));
            if (AcclimationInfo.checkSupport(device) && other != null && device.acclimation != null && other.acclimation != null) {
                device.acclimation.enabled = other.acclimation.enabled;
                device.acclimation.startTime = other.acclimation.startTime;
                device.acclimation.period = other.acclimation.period;
                device.acclimation.startIntensity = other.acclimation.startIntensity;
            }

            other = tank.devices.find(_device -> !device.equals(_device) && _device.lunar != null && newBitmap.equals(_device.groupMask));
            if (LunarInfo.checkSupport(device) && other != null && device.lunar != null && other.lunar != null) {
                device.lunar.enabled = other.lunar.enabled;
            }

            other = tank.devices.find(_device -> !device.equals(_device) && _device.insolation != null && newBitmap.equals(_device.groupMask));
            if (Insolation.checkSupport(device) && other != null && device.insolation != null && other.insolation != null) {
                device.insolation.enabled = other.insolation.enabled;
                // The table is rebuilt from each entry's data() rather than sharing the other
                // device's entry objects.
                device.insolation.table = other.insolation.table.map(entry -> new InsolationEntry(entry.data()));
            }

            // Built from the other lighting devices in the target group; a null result leaves this
            // device's schedule unchanged.
            PointSchedule schedule = PointSchedule.collapsedSchedule(tank.devices.filter(d -> !device.equals(d) && newBitmap.equals(d.groupMask) && d.primitive.category() == M.DeviceCategory.Lighting));
            if (schedule != null) {
                Schedule.apply(device, schedule);
            }

            InsolationSchedule insolationSchedule = InsolationSchedule.collapsedSchedule(tank.devices.filter(d -> !device.equals(d) && newBitmap.equals(d.groupMask) && d.primitive.category() == M.DeviceCategory.Lighting));
            if (insolationSchedule != null) {
                Schedule.apply(device, insolationSchedule);
            }

            // Saves again so that the copied settings are persisted before they are sent to the
            // device.
            TankList.list(Comm.context()).save(Comm.context());

            final List<Class<? extends Feature>> issueNow = new List<Class<? extends Feature>>() {{
                add(LunarInfo.class);
                add(AcclimationInfo.class);
                add(Schedule.class);
                add(InsolationSchedule.class);
                add(Insolation.class);
            }};

            // The first response from this save is the task's result, whether it is success or
            // failure.
            Feature.saveFeatures(Comm.context(), device, issueNow, response -> {
                responses.add(response);
                onProgressUpdate();
            });

            while (responses.size() == 0) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responses.get(0);
        }

        /**
         * Wakes the waiting doInBackground. It is synchronized because notifyAll needs to hold the
         * Task's monitor.
         */
        @Override
        protected synchronized void onProgressUpdate(Void... values) {
            try {
                notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread and passes the response to handleResult.
         */
        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            System.out.println("POST EXECUTE");
            handleResult(response);
        }
    }

    /**
     * Since the instance is retained, a dialog recreated after a configuration change picks the
     * loading or error view from showingError. Consuming the back-key release keeps the user from
     * closing it mid-operation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        if (showingError) {
            dialog = createErrorDialog();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_loading, null));
            dialog = builder.create();
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(((di, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            } else {
                return false;
            }
        }));

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        // Only the loading dialog gets a transparent window, so the loading layout appears without
        // the dialog frame.
        if (window != null && !showingError) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The activity is tried as listener first, then the parent fragment, and any parked result is
     * delivered to whichever is found. If neither implements the interface, attaching fails with
     * an exception.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");

        if (context instanceof MoveGroupFragment.MoveGroupListener) {
            listener = (MoveGroupFragment.MoveGroupListener)context;
            if (result != null) {
                Response pending = result;
                result = null;
                handleResult(pending);
            }
        } else if (getParentFragment() instanceof MoveGroupFragment.MoveGroupListener) {
            listener = (MoveGroupFragment.MoveGroupListener)getParentFragment();
            if (result != null) {
                Response pending = result;
                result = null;
                handleResult(pending);
            }
        } else {
            throw new IllegalStateException("Parent activity must implement FeatureListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, its task and its fields across activity recreation, so the running
        // task's result can reach the new host.
        setRetainInstance(true);
    }

    /**
     * Delivers a result that was parked while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            if (result != null) {
                handleResult(result);
                result = null;
            }
        }
    }

    public void startProcess(MoveGroupFragment.TaskParams params) {
        task = new MoveGroupFragment.Task();
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only while the task is still running.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // With no listener, later results are parked in result until a new host attaches.
        listener = null;
    }

    private void handleResult(Response response) {
        // Every check is needed because calling the listener, dismiss and getString rely on an
        // attached, resumed fragment; otherwise the response is parked.
        if (listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {
            listener.finished(response.response_code);
            // Success dismisses the fragment. Failure shows a separate error dialog whose message
            // comes from the response code's string resource.
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                dismiss();
            } else {
                title = getString(R.string.error);
                message = getString(response.response_code.string());
                showingError = true;
                Dialog dialog = createErrorDialog();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(((di, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    } else {
                        return false;
                    }
                }));
                dialog.show();
            }
        } else {
            result = response;
        }
    }

    /**
     * Both buttons dismiss the fragment and then call the listener directly, so they rely on a
     * host still being attached when clicked.
     */
    private Dialog createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.cancel, (dialog, dialogId) -> {
            dismiss();
            listener.cancel();
        });
        builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> {
            dismiss();
            listener.retry();
        });
        return builder.create();
    }
}
