/*
 * Runs a device transfer in the background behind a loading dialog that cannot be cancelled, and
 * reports the outcome to a TransferListener. The listener is the hosting activity or, failing
 * that, the parent fragment. create adds the fragment and starts Task at once. Task runs a
 * CowboyNetworkProcess on a worker thread, blocks until the completion callback fires, then passes
 * the code, successes and failures to handleResult on the main thread. As the fragment is
 * retained, a result that arrives before it is resumed is kept and delivered from onResume.
 */
package com.c2.comm.setup;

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

import com.c2.comm.R;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import org.javatuples.Triplet;

public class CowboyTransferFragment extends DialogFragment {
    /**
     * Latest outcome: response code, devices that succeeded, devices that failed (getValue2). It
     * stays set while waiting for delivery or while the error dialog shows, so it can be delivered
     * or rebuilt later.
     */
    private Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> result;
    private TransferListener listener;
    /**
     * Set once the error dialog is shown. It makes onCreateDialog rebuild that dialog instead of
     * the loading view, and stops onResume from delivering the same result again.
     */
    private boolean showingError = false;
    /**
     * When false, failures are ignored and the outcome is always reported through succeeded.
     */
    public boolean handleError = true;
    private Task task;

    public static void create(FragmentManager manager, Tank tank, List<TDevice> devices, boolean handleError) {
        CowboyTransferFragment instance = new CowboyTransferFragment();
        instance.handleError = handleError;
        // The commit is asynchronous, so the task starts before the fragment is attached; an early
        // result is only stored by handleResult until the fragment resumes.
        manager.beginTransaction().add(instance, "background_fragment").commit();
        instance.startProcess(new TaskParams(tank, devices));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        // A retained fragment recreates its dialog after a configuration change, so a pending
        // error must be rebuilt from the stored result here.
        if (showingError) {
            dialog = createErrorDialog(result);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_loading, null);
            builder.setView(view);
            dialog = builder.create();
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Swallows the back key on release so it cannot close the dialog; other keys fall through.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {

            if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }

            return false;
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        // Only the loading dialog gets a transparent background, so just its inflated layout
        // shows; the error dialog keeps its normal frame.
        if (window != null && !showingError) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        System.out.println("ATTACH");

        // The activity is tried first, then the parent fragment; a host implementing neither is
        // rejected. A pending result goes through handleResult, which delivers only if the
        // fragment is already resumed and otherwise keeps it for onResume.
        if (context instanceof CowboyTransferFragment.TransferListener) {
            listener = (CowboyTransferFragment.TransferListener)context;

            if (result != null) {
                handleResult(result);
            }
        } else if (getParentFragment() instanceof CowboyTransferFragment.TransferListener) {
            listener = (CowboyTransferFragment.TransferListener)getParentFragment();

            if (result != null) {
                handleResult(result);
            }
        } else {
            throw new IllegalStateException("Parent activity must implement FeatureListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its task, result and flags, across configuration changes, so a
        // running task can still report to the new host.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while the error dialog is up, since handleResult would show a second copy.
        if (listener != null && result != null && !showingError) {
            handleResult(result);
            // Cleared so a later resume does not deliver the same result again; kept while the
            // error dialog shows so it can be rebuilt.
            if (!showingError) {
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

        // Runs only when the fragment is really removed, as it is retained; a cancelled task never
        // reaches onPostExecute.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("DETACH");
        // With no listener, later results are stored instead of delivered.
        listener = null;
    }

    private void handleResult(Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> result) {
        this.result = result;

        if (listener != null && getActivity() != null && isResumed() && !isDetached() && isAdded()) {

            // Example: with handleError true and 2 failed devices, the error dialog is shown. With
            // an empty failure list, or with handleError false, the host gets succeeded and the
            // fragment closes.
            if (result.getValue2().size() == 0 || !handleError) {
                listener.succeeded();
                dismiss();

                this.result = null;
            } else {
                // The error dialog is a separate Dialog; the fragment itself is dismissed only
                // when one of its buttons is pressed.
                showingError = true;
                Dialog dialog = createErrorDialog(result);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {

                    if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }

                    return false;
                });

                dialog.show();
            }
        } else {
            System.out.println("DO LATER");
        }
    }

    private Dialog createErrorDialog(Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.transfers_failed_i, result.getValue2().size()));

        // Both buttons dismiss the fragment first, then pass on only the failed devices, so the
        // host can retry or abandon exactly those.
        builder.setNeutralButton(android.R.string.cancel, (dialogInterface, i) -> {
            dismiss();
            listener.failed(result.getValue2());
        });

        builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> {
            dismiss();
            listener.retry(result.getValue2());
        });

        return builder.create();
    }

    public static class TaskParams {
        final Tank tank;
        final List<TDevice> devices;

        public TaskParams(Tank tank, List<TDevice> devices) {
            this.tank = tank;
            this.devices = devices;
        }
    }

    public interface TransferListener {
        public void succeeded();
        public void retry(List<TDevice> failures);
        public void failed(List<TDevice> failures);
    }

    private class Task extends AsyncTask<CowboyTransferFragment.TaskParams, Void, Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>>> {
        /**
         * The task's own outcome, set by the process callback; it shadows the fragment's result
         * field.
         */
        Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> result = null;

        @Override
        protected synchronized Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> doInBackground(CowboyTransferFragment.TaskParams... params) {
            final Tank tank = params[0].tank;
            final List<TDevice> devices = params[0].devices;

            new CowboyNetworkProcess(tank, tank.getPanId(), (byte)0, false, devices, new CowboyNetworkProcess.CowboyProcessCallback() {
                @Override
                public void progress(SetupTaskFragment.TaskStatus.Status status, TDevice device) {

                }

                @Override
                public void completed(Response.ResponseCode response_code, List<TDevice> success, List<TDevice> failures) {
                    result = new Triplet<>(response_code, success, failures);
                    // Called directly rather than through publishProgress, so it only wakes the
                    // waiting worker and posts nothing to the UI thread.
                    onProgressUpdate();
                }
            });

            // Looping on result guards against spurious wakeups.
            while (result == null) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected synchronized void onProgressUpdate(Void... values) {
            try {
                notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Triplet<Response.ResponseCode, List<TDevice>, List<TDevice>> result) {
            super.onPostExecute(result);
            System.out.println("POST EXECUTE");
            // Runs on the main thread; the fragment delivers the outcome now or stores it for
            // later.
            handleResult(result);
        }
    }
}
