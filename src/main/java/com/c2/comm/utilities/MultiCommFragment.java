/*
 * Runs one feature read or write across several devices behind a dialog that cannot be cancelled,
 * and reports a single outcome to a FeatureListener. A static create call adds the fragment and
 * starts an AsyncTask that calls Feature.updateFeatures or Feature.saveFeatures once per device,
 * tags each response with its device, and blocks until as many responses as devices have arrived.
 * handleResult then calls listener.finished and either dismisses or shows an error dialog whose
 * buttons call cancel or retry with the same key. A result that arrives before the fragment is
 * ready is kept in a field and delivered from onAttach or onResume.
 */
package com.c2.comm.utilities;

import android.app.AlertDialog;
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
import com.c2.comm.R;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.responses.Response;

public class MultiCommFragment extends DialogFragment {
    /**
     * Default keys handed back to the listener; the overloads that take a key let a caller tell
     * its operations apart.
     */
    public static final int KEY_GET = 1001;
    public static final int KEY_SAVE = 1002;
    private int key = 0;
    private Task task;
    private FeatureListener listener;
    /**
     * Holds a result that arrived while the fragment could not deliver it; non-null means delivery
     * is still pending.
     */
    private List<Response> result;
    /**
     * Selects how handleResult judges success: for a read one success is enough, while for a save
     * any error counts as failure.
     */
    private boolean isGet = false;
    private boolean showLoading = true;
    /**
     * Once set, a recreated dialog is built as the error dialog and keeps its own background
     * instead of the transparent one.
     */
    private boolean showingError = false;
    /**
     * Read by createErrorDialog, so handleResult fills them before building it; the read path sets
     * only the message.
     */
    private String title = "";
    private String message = "";

    public static void createGet(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features) {
        create(fm, devices, features, KEY_GET, true, true);
    }

    public static void createGet(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features, boolean loading) {
        create(fm, devices, features, KEY_GET, true, loading);
    }

    public static void createGet(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features, int key, boolean loading) {
        create(fm, devices, features, key, true, loading);
    }

    public static void createSave(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features) {
        create(fm, devices, features, KEY_SAVE, false, true);
    }

    public static void createSave(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features, int key) {
        create(fm, devices, features, key, false, true);
    }

    /**
     * commit only schedules the add, so the task starts before the fragment is attached;
     * handleResult keeps a result that comes back first until the fragment is ready.
     */
    public static void create(FragmentManager fm, final List<TDevice> devices, final List<Class<? extends Feature>> features, int key, boolean isGet, boolean loading) {

        MultiCommFragment fragment = new MultiCommFragment();
        fm.beginTransaction()
                .add(fragment, "background_fragment")
                .commit();
        fragment.showLoading = loading;
        fragment.startProcess(key, new TaskParams(devices, features, isGet));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        if (showingError) {
            dialog = createErrorDialog();
        } else if (showLoading) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
            dialogBuilder.setView(dialogLayout);
            dialog = dialogBuilder.create();
        } else {
            // Without a loading view, a bare dialog is used that shows nothing and does not dim
            // what is behind it.
            dialog = new Dialog(getActivity());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Consumes the release of the back key so back cannot close the dialog while work is
        // pending; the press itself is passed on.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = this.getDialog().getWindow();
        if (window != null && !showingError)
            window.setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");
        // Takes the listener from the host activity first, then from the parent fragment, and
        // throws when neither implements FeatureListener.
        if (context instanceof FeatureListener) {
            listener = (FeatureListener) context;
            if (result != null) {
                // The field is cleared before the call because handleResult declines while the
                // fragment is not resumed and then stores the list again, ready for onResume.
                List<Response> pending = result;
                result = null;
                handleResult(pending);
            }
        } else if (getParentFragment() instanceof FeatureListener) {
            listener = (FeatureListener) getParentFragment();
            if (result != null) {
                List<Response> pending = result;
                result = null;
                handleResult(pending);
            }
        } else {
            throw new IllegalStateException("Parent activity must implement FeatureListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its running task, key and pending result, across activity
        // recreation; onAttach then binds the new host as listener.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null && result != null) {
            handleResult(result);
            result = null;
        }
    }

    public void startProcess(int key, TaskParams params) {
        this.key = key;
        this.isGet = params.isGet;
        task = new Task();
        task.execute(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker thread, which is normally blocked in wait inside
        // doInBackground.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // With no listener, later results are kept for delivery and the dialog buttons skip their
        // callbacks.
        this.listener = null;
    }

    /**
     * Acts only when a listener is set and the fragment is added, attached and resumed; otherwise
     * it stores the list in result. Responses are split on whether response_code is NO_ERROR
     * before the read or save rule is applied.
     */
    private void handleResult(List<Response> list) {
        // The listener may not be attached or the fragment may not be resumed yet;
        // in that case the result is kept and handled later.
        if (listener != null && getActivity() != null && (isResumed() && !isDetached() && isAdded())) {
            System.out.println("DO NOW");
            List<Response> errors = list.filter(r -> r.response_code != Response.ResponseCode.NO_ERROR);
            List<Response> successes = list.filter(r -> r.response_code == Response.ResponseCode.NO_ERROR);
            if (isGet) {
                // For a read, failure means no device succeeded, and the first error's code is
                // reported; two of three devices failing still reports NO_ERROR.
                if (successes.size() == 0) {
                    listener.finished(key, errors.get(0).response_code);
                    message = getString(R.string.the_settings_failed_to_load);
                } else {
                    listener.finished(key, Response.ResponseCode.NO_ERROR);
                }
                if (successes.size() > 0) {
                    System.out.println("DISMISS DIALOG");
                    dismiss();
                } else {
                    // Set before building the dialog so that a later onCreateDialog produces the
                    // error dialog as well.
                    showingError = true;
                    Dialog dialog = createErrorDialog();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                return true;
                            }
                        }
                        return false;
                    });
                    dialog.show();
                }
            } else {
                // For a save, any failure reports the first error's code and uses that code's
                // string resource as the message.
                if (errors.size() > 0) {
                    listener.finished(key, errors.get(0).response_code);
                    message = getString(errors.get(0).response_code.string());
                } else {
                    listener.finished(key, Response.ResponseCode.NO_ERROR);
                }
                // A single error tied to a device names that device by short model name and serial
                // number; otherwise, for example with 2 successes and 2 errors,
                // format_succeeded_failed is given 2 and 2.
                if (errors.size() == 1 && errors.get(0).source != null) {
                    title = String.format("%s (%s)", errors.get(0).source.model.getShortName(), errors.get(0).source.serialNumber);
                } else {
                    title = getString(R.string.format_succeeded_failed, successes.size(), errors.size());
                }
                if (errors.size() == 0) {
                    System.out.println("DISMISS DIALOG");
                    dismiss();
                } else {
                    showingError = true;
                    Dialog dialog = createErrorDialog();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                return true;
                            }
                        }
                        return false;
                    });
                    dialog.show();
                }
            }
        } else {
            System.out.println("DO LATER");
            this.result = list;
        }
    }

    /**
     * Both buttons dismiss the fragment first and then call back with the same key, skipping the
     * call when the listener has been detached.
     */
    private Dialog createErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            dismiss();
            if (listener != null)
                listener.cancel(key);
        });
        alert.setPositiveButton(R.string.retry, (dialog, which) -> {
            dismiss();
            if (listener != null)
                listener.retry(key);
        });
        return alert.create();
    }

    public interface FeatureListener {
        void cancel(int key);
        void retry(int key);
        void finished(int key, Response.ResponseCode code);
    }

    /**
     * Runs the per-device calls on a worker thread and uses the task's own monitor to wait for
     * their callbacks.
     */
    private class Task extends AsyncTask<TaskParams, Void, List<Response>> {
        @SafeVarargs
        @Override
        protected final synchronized List<Response> doInBackground(TaskParams... params) {
            List<TDevice> devices = params[0].devices;
            List<Response> result = new List<>();
            if (params[0].isGet) {
                for (TDevice device : devices) {
                    // Each callback records its device on the response and wakes the waiting loop;
                    // onProgressUpdate is called directly, so it runs on the callback's thread
                    // rather than the main thread.
                    Feature.updateFeatures(Comm.context(), device, params[0].features, r -> {
                        r.source = device;
                        result.add(r);
                        onProgressUpdate();
                    });
                }
            } else {
                for (TDevice device : devices) {
                    Feature.saveFeatures(Comm.context(), device, params[0].features, r -> {
                        r.source = device;
                        result.add(r);
                        onProgressUpdate();
                    });
                }
            }
            // Wait until every device has responded
            while (devices.size() != result.size()) {
                // The loop ends once as many responses as devices have arrived, rechecking after
                // each wake-up; it counts responses, so each device is expected to answer through
                // one callback.
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @SafeVarargs
        @Override
        protected final synchronized void onProgressUpdate(Void... values) {
            try {
                // Wakes the loop in doInBackground so it can recount; holding the monitor here is
                // what allows notifyAll.
                notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(List<Response> result) {
            super.onPostExecute(result);
            System.out.println("POST EXECUTE");
            // onPostExecute runs on the main thread, so handleResult can touch the dialogs and the
            // listener from here.
            handleResult(result);
        }
    }

    /**
     * A class that acts solely as a parameter holder for getting/updating features in
     * {@link MultiCommFragment}. It holds the following fields:
     * <ul>
     *   <li>{@link List&lt;TDevice&gt;} of the devices to get/save</li>
     *   <li>{@link List&lt;Class&lt;? extends Feature&gt;&gt;} of the features to get/save</li>
     *   <li>A boolean {@code isGet} which, if set to {@code true}, queries the given devices
     *   to collect all the given features. If set to {@code false}, queries the given devices
     *   to set all the given features.</li>
     * </ul>
     */
    public static class TaskParams {
        final List<TDevice> devices;
        final List<Class<? extends Feature>> features;
        final boolean isGet;

        public TaskParams(List<TDevice> devices, List<Class<? extends Feature>> features, boolean isGet) {
            this.devices = devices;
            this.features = features;
            this.isGet = isGet;
        }
    }
}
