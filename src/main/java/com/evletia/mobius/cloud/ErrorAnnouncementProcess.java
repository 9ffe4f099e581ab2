/*
 * Soft-resets the tank device named in an announcement, then reloads its basic info to see whether
 * the reported error has cleared, while a loading dialog the user cannot dismiss stays up. create
 * adds this retained fragment and starts Task. doInBackground sends the reset, reconnects the tank
 * if needed, waits five seconds and requests a BasicInfoProcess update. Between steps it blocks on
 * the Task's monitor, and each callback wakes it through onProgressUpdate. The outcome goes to
 * handleResult, which either delivers it to the Listener right away or keeps it in result until
 * onAttach or onResume can deliver it.
 */
package com.evletia.mobius.cloud;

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
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.Announcement;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ErrorAnnouncementProcess extends DialogFragment {
    private Task task;
    private Listener listener;
    private Announcement info;
    /**
     * Outcome waiting for delivery because the fragment was not resumed and attached when the task
     * finished; null when nothing is pending.
     */
    private ErrorAnnouncementFinishState result;

    public static void create(FragmentManager fragmentManager, Tank tank, Announcement info) {
        ErrorAnnouncementProcess f = new ErrorAnnouncementProcess();
        // A commit runs later, so info and the task are set here before onAttach or onCreate are
        // called.
        fragmentManager.beginTransaction().add(f, "background_fragment").commit();
        f.info = info;
        f.startProcess(new TaskParams(tank, info));
    }

    public enum ErrorAnnouncementFinishState {
        DISCONNECTED,
        ERROR_EXISTS,
        ERROR_RESOLVED
    }

    public interface Listener {
        void dismiss(Announcement info, ErrorAnnouncementFinishState state);
    }

    public static class TaskParams {
        Tank tank;
        Announcement info;
        public TaskParams(Tank tank, Announcement info) {
            this.tank = tank;
            this.info = info;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null));
        Dialog d = builder.create();
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        // Returning true on ACTION_UP of BACK consumes the key, so together with
        // setCancelable(false) only dismiss() in handleResult closes the dialog.
        d.setOnKeyListener((dialog, keyCode, event) -> (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP));
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window wnd = getDialog().getWindow();
        if(wnd != null)
            wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // The host activity is tried first, then the parent fragment; a pending outcome is handed
        // to handleResult, which delivers it only if the fragment is already resumed and otherwise
        // stores it again.
        if(context instanceof Listener) {
            listener = (Listener) context;
            if(result != null) {
                ErrorAnnouncementFinishState pending = result;
                result = null;
                handleResult(pending);
            }
        } else if(getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
            if(result != null) {
                ErrorAnnouncementFinishState pending = result;
                result = null;
                handleResult(pending);
            }
        } else
            throw new IllegalStateException("Parent activity must implement Listener");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its running Task across activity recreation, so onDetach drops
        // the old listener and onAttach picks up the new one.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(listener != null) {
            if(result != null) {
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
        if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        listener = null;
    }

    private void handleResult(ErrorAnnouncementFinishState result) {
        // Delivery needs a listener, an activity, and a resumed, added fragment; in every other
        // case the outcome is stored for onAttach or onResume.
        if(listener != null && (getActivity() != null) && isResumed() && !isDetached() && isAdded()) {
            System.out.println("DO NOW");
            dismiss();
            listener.dismiss(this.info, result);
        } else {
            System.out.println("DO LATER");
            this.result = result;
        }
    }

    private class Task extends AsyncTask<TaskParams, Void, ErrorAnnouncementFinishState> {
        @Override
        protected synchronized ErrorAnnouncementFinishState doInBackground(TaskParams... args) {
            Tank tank = args[0].tank;
            Announcement info = args[0].info;
            AtomicBoolean boolConnectorFinish = new AtomicBoolean(false);
            AtomicBoolean boolConnected = new AtomicBoolean(false);
            TDevice device = tank.devices.find(dev -> dev.serialNumber.equals(info.object));
            // True only when this device is the tank's single connected device, in which case the
            // tank has to be reconnected after the reset.
            boolean disconnectAfter = Comm.findConnectedDevices(tank).size() == 1 && Comm.findConnectedDevices(tank).get(0).equals(device);
            // The reset response always disconnects the device. Only in the disconnectAfter case
            // does Connector.create run, and it records whether a connection came back.
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
                Comm.disconnect(device);
                if(disconnectAfter) {
                    Connector.create(tank, (d) -> {
                        boolConnected.set(d != null);
                        boolConnectorFinish.set(true);
                        // Called directly rather than through publishProgress, so notifyAll runs
                        // on the callback's thread and wakes the loop below.
                        onProgressUpdate();
                    });
                }
            });
            request.setTimeout(5000);
            request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Soft.getValue()}});
            Comm.sendRequest(Comm.context(), request);

            // Skipped entirely when disconnectAfter is false, because nothing would ever set
            // boolConnectorFinish.
            while(disconnectAfter && !boolConnectorFinish.get()) {
                try {
                    wait();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed reconnect ends the process before any info reload is attempted.
            if(disconnectAfter && !boolConnected.get()) {
                return ErrorAnnouncementFinishState.DISCONNECTED;
            }

            Timer timer = new Timer();
            AtomicBoolean timerFinish = new AtomicBoolean(true);
            // timerFinish starts true and the timer flips it to false after 5000 ms, so the loop
            // below waits five seconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerFinish.set(false);
                    onProgressUpdate();
                }
            }, 5000);
            while(timerFinish.get()) {
                try {
                    wait();
                } catch(Exception ignored) {
                }
            }

            AtomicReference<Response.ResponseCode> errorReply = new AtomicReference<>();

            device.errorStateLastLoaded = 0;
            Feature.updateFeatures(Comm.context(), device, new List<Class<? extends Feature>>() {{
                add(BasicInfoProcess.class);
            }}, response -> {
                errorReply.set(response.response_code);
                onProgressUpdate();
            });

            // Loops until the update callback stores a response code; the loop guards against
            // wakeups that come before the code is set.
            while(errorReply.get() == null) {
                try {
                    wait();
                } catch(Exception e){}
            }

            // Only NO_ERROR counts as resolved; any other response code reports ERROR_EXISTS.
            return errorReply.get() == Response.ResponseCode.NO_ERROR ? ErrorAnnouncementFinishState.ERROR_RESOLVED : ErrorAnnouncementFinishState.ERROR_EXISTS;
        }
        @Override
        protected synchronized void onProgressUpdate(Void... params) {
            try {
                notifyAll();
            } catch(Exception ignored) {
            }
        }
        @Override
        protected void onPostExecute(ErrorAnnouncementFinishState result) {
            super.onPostExecute(result);
            System.out.println("POST EXECUTE");
            // Runs on the main thread, so handleResult can dismiss the dialog straight away when
            // the fragment is resumed.
            handleResult(result);
        }
    }
}
