/*
 * Final page of the device setup wizard. It runs a SetupTaskFragment for the chosen tank and
 * devices, mirrors that task's progress in its labels, and then either opens the next screen or
 * offers a retry. When setCurrent(true) is called, startProcess creates the task, which reports
 * back through setupProgress and setupFinished. These callbacks feed updateProgressLabels and
 * handleResult. mStatus, mStarted and errorShown survive recreation through the saved bundle.
 * handleResult also runs on resume, so a result that arrives while the page is not resumed is
 * acted on later. A RetrySetupDialog error either restarts the task or hands control back to
 * DeviceSetupActivity.
 */
package com.evletia.mobius.deviceSetup.progress;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.SetupTaskFragment;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.PageBaseFragment;
import com.evletia.mobius.settings.passcode.PasscodeActivity;
import com.evletia.mobius.tankSetup.TankSetup2Activity;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSetupProgressFragment extends PageBaseFragment implements RetrySetupDialog.OnClose, SetupTaskFragment.Listener {

    private static final String KEY_STATUS = "KEY_STATUS";
    private static final String KEY_STARTED = "KEY_STARTED";
    private static final String KEY_ERROR_SHOWN = "KEY_ERROR_SHOWN";
    private TextView mProgressTitle;
    private TextView mProgressSubTitle;
    /**
     * Begins at CONNECT with no finishResponse, so the labels read "connecting" before the task
     * reports anything.
     */
    private SetupTaskFragment.TaskStatus mStatus = new SetupTaskFragment.TaskStatus(SetupTaskFragment.TaskStatus.Status.CONNECT);
    /**
     * Stops startProcess from creating a second task when the page becomes current again. Only
     * retry clears it.
     */
    private boolean mStarted = false;
    /**
     * Ensures a run shows at most one retry dialog. startProcess clears it when a new run begins.
     */
    private boolean errorShown = false;
    /**
     * Not written to the saved bundle, unlike the other flags.
     */
    private boolean mOpenScheduled = false;
    private ImageView mFinishedImage;
    private ProgressBar mProgressBar;
    /**
     * These inputs are handed to SetupTaskFragment.create. openDevice treats a null currentTank as
     * a new tank.
     */
    public Tank currentTank = null;
    public String tankName = "";
    public List<TDevice> devices = new List<>();

    @Override
    public int getTitleId() {
        return R.string.finishing_setup;
    }

    @Override
    public int getSubtitleId() {
        return R.string.just_give_us_a_few_seconds_to_get_everything_ready_for_you;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_device_setup_progress, container, false);

        mProgressTitle = view.findViewById(R.id.progressTitle);
        mProgressSubTitle = view.findViewById(R.id.progressSubTitle);

        mFinishedImage = view.findViewById(R.id.finishedImage);
        mProgressBar = view.findViewById(R.id.progressBar);

        // Restores the last reported status so that the labels, and any finish result, match the
        // screen before recreation.
        if (savedInstanceState != null) {
            mStatus = TankList.getGson().fromJson(savedInstanceState.getString(KEY_STATUS), SetupTaskFragment.TaskStatus.class);
            mStarted = savedInstanceState.getBoolean(KEY_STARTED, false);
            errorShown = savedInstanceState.getBoolean(KEY_ERROR_SHOWN, false);
        }

        updateProgressLabels();
        handleResult();

        return view;
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);
        // Hides the wizard's navigation buttons so the user cannot leave while setup runs, then
        // starts the task.
        if (delegate != null && current) {
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);

            startProcess();
        }
    }

    @Override
    public void resumeCurrent() {
        super.resumeCurrent();

        // handleResult only acts while the fragment is resumed, so a finish reported while it was
        // paused is handled here.
        updateProgressLabels();
        handleResult();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_STATUS, TankList.getGson().toJson(mStatus));
        savedInstanceState.putBoolean(KEY_STARTED, mStarted);
        savedInstanceState.putBoolean(KEY_ERROR_SHOWN, errorShown);
    }

    private void startProcess() {
        System.out.println("START PROCESS: " + mStarted);

        if (!mStarted) {
            errorShown = false;
            mStarted = true;

            // The task is hosted in the child fragment manager. Its progress comes back to this
            // fragment through the setupProgress and setupFinished callbacks.
            SetupTaskFragment.create(getChildFragmentManager(), currentTank, tankName, devices);
        }
    }

    @Override
    public void setupProgress(SetupTaskFragment.TaskStatus status) {
        mStatus = status;
        System.out.println(mStatus.status);
        updateProgressLabels();
    }

    @Override
    public void setupFinished(SetupTaskFragment.TaskStatus status) {
        mStatus = status;
        System.out.println(mStatus.status + " " + mStatus.finishResponse);

        updateProgressLabels();
        handleResult();
    }

    private void handleResult() {
        // A null finishResponse means setup is still running. The activity must be present and the
        // fragment resumed, because the result either starts activities or shows a dialog.
        if (mStatus.finishResponse != null && getActivity() != null && isResumed()) {
            if (mStatus.finishResponse == Response.ResponseCode.NO_ERROR) {

                // Success moves on after 1.5 s so "setup complete" stays visible. The timer is
                // started only once, so later resumes do not schedule another openDevice.
                if (!mOpenScheduled) {
                    mOpenScheduled = true;
                    // The delay runs on a Timer thread, and openDevice posts its own work to the
                    // UI thread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            openDevice();
                        }
                    }, 1500);
                }
            } else {
                if (!errorShown) {
                    // Drops every open connection before offering a retry, so the retry starts
                    // from a fresh CONNECT.
                    Comm.disconnectAll();
                    errorShown = true;

                    // Posted to the UI thread because handleResult can be reached from the task's
                    // finish callback.
                    getActivity().runOnUiThread(() -> {
                        RetrySetupDialog dialog = new RetrySetupDialog();
                        dialog.setTitle(getString(R.string.error));
                        // The message is the string resource that the failing response code
                        // supplies.
                        dialog.setMessage(getActivity().getString(mStatus.finishResponse.string()));
                        dialog.show(getChildFragmentManager(), "retry_setup_dialog");
                    });
                }
            }
        }
    }

    private void openDevice() {
        System.out.println("OPEN DEVICE");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Takes the selected tank's devices and keeps only those that were part of this
                // setup run.
                List<TDevice> tankDevices = TankList.list(getContext()).getSelectedTank().devices.filter(devices::contains);

                // Example: for a new tank (currentTank is null) where any configured device
                // supports PINCode, the passcode screen opens in a cleared task. An existing tank,
                // or one with no such device, goes to TankSetup2Activity with the filtered
                // devices.
                if (currentTank == null && tankDevices.contains(device -> device.isSupported(M.C2Attribute.PINCode))) {
                    Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                } else {
                    TankSetup2Activity.setup(getActivity(), tankDevices, true);
                }
            });
        }
    }

    @Override
    public void dismiss(RetrySetupDialog dialog) {
        if (getActivity() != null) {
            DeviceSetupActivity.showIfNoDevices(getActivity());
        }
    }

    @Override
    public void retry(RetrySetupDialog dialog) {
        // Going back to CONNECT with no finishResponse returns the labels to the in-progress view.
        // Clearing mStarted lets startProcess create a new task, and startProcess also resets
        // errorShown.
        mStatus = new SetupTaskFragment.TaskStatus(SetupTaskFragment.TaskStatus.Status.CONNECT);
        updateProgressLabels();
        mStarted = false;
        startProcess();
    }

    private void updateProgressLabels() {
        if (mProgressTitle != null && mProgressSubTitle != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mStatus.finishResponse == null) {
                    mFinishedImage.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    // Statuses not listed here leave the current labels unchanged.
                    switch (mStatus.status) {
                        case CONNECT: {
                            mProgressTitle.setText(R.string.connecting_to_device);
                            mProgressSubTitle.setText("");
                            break;
                        }
                        case CREATE_NETWORK: {
                            mProgressTitle.setText(R.string.creating_network);
                            mProgressSubTitle.setText("");
                            break;
                        }
                        case GET_NETWORK_INFO: {
                            mProgressTitle.setText(R.string.getting_network_info);
                            mProgressSubTitle.setText("");
                            break;
                        }
                        case ADD_DEVICES: {
                            mProgressTitle.setText(R.string.configuring_devices);
                            TDevice currentDevice = mStatus.currentDevice;
                            if (currentDevice != null) {
                                // Shows the device being configured as its model name followed by
                                // its serial number in upper case, for example "Name (ABC123)".
                                mProgressSubTitle.setText(String.format("%s (%s)", currentDevice.model.getName(), currentDevice.serialNumber.toUpperCase()));
                            } else {
                                mProgressSubTitle.setText("");
                            }

                            break;
                        }
                    }
                } else {
                    // Any finish response, even an error, shows "setup complete" with the counts,
                    // and the finished image is shown in both branches.
                    mProgressTitle.setText(R.string.setup_complete);
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // With no failures, only the success count is formatted in. Otherwise both the
                    // success and failure counts go into the second template.
                    if (mStatus.failures == 0) {
                        mFinishedImage.setVisibility(View.VISIBLE);
                        mProgressSubTitle.setText(String.format(getString(R.string.i_devices_added), mStatus.successes));
                    } else {
                        mFinishedImage.setVisibility(View.VISIBLE);
                        mProgressSubTitle.setText(String.format(getString(R.string.i_devices_added_i_failed), mStatus.successes, mStatus.failures));
                    }
                }
            });
        }
    }
}
