/*
 * Runs a background job that writes one DateTime to every UpdateEntry flagged shouldSetTime,
 * keeping up to four device connections in flight, and reports to a Listener that is either the
 * host activity or the parent fragment. The AsyncTask thread starts the first connections and then
 * sleeps on the task's monitor. Each device callback clears its entry's flags, calls
 * onProgressUpdate to wake that thread, and starts the next device. Once no entry is left flagged,
 * the result goes to handleResult, which either notifies the listener and dismisses the dialog or
 * holds it in result until the fragment is attached and resumed.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.c2.comm.Connector;
import com.c2.comm.model.DateTime;
import com.c2.comm.utilities.List;

@SuppressWarnings("ALL")
public class SetTimeFragment extends DialogFragment {

    private Task task;
    private Listener listener;
    /**
     * Completion result held back by handleResult while no listener is attached or the fragment is
     * not resumed; non-null means the job has finished and still has to be delivered.
     */
    private Object result;

    public interface Listener {
        void timeSettingProgress();
        void finishedSettingTime();
    }

    /**
     * Carries the entries and the time into the task; the entries' flags are changed in place as
     * devices complete.
     */
    public static class TaskParams {
        final List<UpdateEntry> devices;
        final DateTime time;

        public TaskParams(List<UpdateEntry> devices, DateTime time) {
            this.devices = devices;
            this.time = time;
        }
    }

    // Sets the time on all pending devices, at most four at once, and waits until all are done
    private class Task extends AsyncTask<TaskParams, Void, Object> {
        @Override
        protected synchronized Object doInBackground(TaskParams... p) {
            // Starts the first batch before waiting; the completion callbacks then drive the rest.
            setTimeOnNextDevice(p[0].devices, p[0].time);
            // wait() releases this task's monitor so the synchronized onProgressUpdate can run its
            // notifyAll; the count is checked again after every wake, so a wake before the last
            // device finishes just loops again.
            while (p[0].devices.count(e -> e.shouldSetTime) > 0) {
                try {
                    wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Any non-null value works here: handleResult stores it, and onAttach treats a
            // non-null result as a finished job waiting to be delivered.
            return (Integer) 1;
        }

        @Override
        protected synchronized void onProgressUpdate(Void... progress) {
            try {
                // onProgressUpdate is called directly from the device callbacks rather than
                // through publishProgress, so the listener call is posted to the main looper
                // explicitly.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.timeSettingProgress();
                    }
                });
                notifyAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            System.out.println("POST EXECUTE");
            handleResult(result);
        }

        /**
         * Fills free slots by recursion. With six pending entries, the first call claims entry one
         * and recurses, claiming two, three and four; the fifth call sees four in progress and
         * does nothing. Each completion clears its entry's flags and recurses, claiming the next
         * pending one. isSettingTime is set before connecting so the recursive call cannot pick
         * the same entry twice.
         */
        private void setTimeOnNextDevice(List<UpdateEntry> devices, DateTime time) {
            List<UpdateEntry> isSetting = devices.filter(e -> e.isSettingTime);
            List<UpdateEntry> pending = devices.filter(e -> e.shouldSetTime && !e.isSettingTime);
            if (isSetting.size() < 4 && !pending.isEmpty()) {
                UpdateEntry update = pending.get(0);
                update.isSettingTime = true;
                Connector.create(update.device, device -> {
                    if (device != null) {
                        time.setDate(time.date());
                        time.saveTime(Comm.context(), device, false, response -> {
                            update.isSettingTime = false;
                            update.shouldSetTime = false;
                            onProgressUpdate();
                            Comm.disconnect(device);
                            setTimeOnNextDevice(devices, time);
                        });
                    } else {
                        // A null device from Connector counts as done, so a device that cannot be
                        // reached still leaves the pending set and lets the waiting loop end.
                        update.isSettingTime = false;
                        update.shouldSetTime = false;
                        onProgressUpdate();
                        setTimeOnNextDevice(devices, time);
                    }
                });
                onProgressUpdate();
                setTimeOnNextDevice(devices, time);
            } else if (isSetting.isEmpty() && pending.isEmpty()) {
                onProgressUpdate();
            }
        }
    }

    /**
     * Adds the fragment under the tag background_fragment and starts the job at once; the
     * transaction commits asynchronously, so the task already exists when onAttach runs and calls
     * it.
     */
    public static void create(FragmentManager manager, List<UpdateEntry> devices, DateTime time) {
        SetTimeFragment progress = new SetTimeFragment();
        manager.beginTransaction()
                .add(progress, "background_fragment")
                .commit();
        progress.startProcess(new TaskParams(devices, time));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog that does not dim the screen and cannot be closed by touch or back, so it stays
        // until handleResult dismisses it.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returns true for the back key only on ACTION_UP, consuming the release; the press itself
        // is reported as unhandled.
        dialog.setOnKeyListener((arg0, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return (event.getAction() == KeyEvent.ACTION_UP);
            }
            return false;
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // Each listener branch either replays a finished result or pushes a progress refresh so a
        // newly attached host catches up; a host that is neither a Listener activity nor a
        // Listener parent fragment is rejected.
        if (context instanceof Listener) {
            listener = (Listener) context;
            if (result != null) {
                Object pending = result;
                result = null;
                handleResult(pending);
            } else {
                // Relies on startProcess having already created task.
                task.onProgressUpdate();
            }
        } else if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
            if (result != null) {
                Object pending = result;
                result = null;
                handleResult(pending);
            } else {
                task.onProgressUpdate();
            }
        } else {
            throw new IllegalStateException("Parent activity must implement Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // handleResult requires isResumed, so a result that arrived while paused is delivered
        // here.
        if (listener != null) {
            if (result != null) {
                handleResult(result);
                result = null;
            }
        }
    }

    public void startProcess(TaskParams params) {
        task = new Task();
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the instance retained, this runs only when the fragment is really finished and not
        // on a configuration change, so a running job is cancelled only then.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // With no listener, later progress posts do nothing and handleResult holds the result
        // back.
        listener = null;
    }


    private void handleResult(Object response) {
        // Delivers only while attached, added and resumed with a listener; otherwise keeps the
        // response for onAttach or onResume to hand back.
        if (listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {
            System.out.println("DO NOW");
            listener.finishedSettingTime();
            dismiss();
        } else {
            System.out.println("DO LATER");
            result = response;
        }
    }

}
