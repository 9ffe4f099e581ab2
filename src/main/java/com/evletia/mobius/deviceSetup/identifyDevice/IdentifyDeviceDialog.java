/*
 * Shows a full-screen dialog that connects to one device over BLE, sends it an identify signal,
 * shows the outcome and then closes itself one second later. The device travels as Gson JSON in
 * the fragment arguments, and saved instance state takes the place of the arguments when the
 * dialog is recreated. Control runs from onCreateDialog to connect, then to identify when a
 * connection is made, and each path ends in updateDisplay and dismissDelayed. The connection
 * callbacks write the isSuccess, isFailed and error fields, and updateDisplay reads them on the UI
 * thread.
 */
package com.evletia.mobius.deviceSetup.identifyDevice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;

import java.util.Timer;
import java.util.TimerTask;

public class IdentifyDeviceDialog extends DialogFragment {
    /**
     * Outcome of the identify attempt. These fields are saved and restored through the bundle keys
     * below, and error becomes the main label text once isFailed is set.
     */
    private boolean isFailed = false;
    private boolean isSuccess = false;
    private String error = "";

    public TDevice device;

    /**
     * The same keys are used for the creation arguments and for the saved instance state, so
     * either bundle can be read by the same code in onCreateDialog.
     */
    public static final String KEY_DEVICE = "DEVICE";
    public static final String KEY_FAILED = "FAILED";
    public static final String KEY_SUCCESS = "SUCCESS";
    public static final String KEY_ERROR = "ERROR";

    TextView mainLabel;
    TextView subLabel;

    /**
     * Serializes the device with TankList's Gson into the arguments, where onCreateDialog decodes
     * it again. This lets the device outlive a recreation of the fragment.
     */
    public static IdentifyDeviceDialog create(TDevice device) {
        IdentifyDeviceDialog retValue = new IdentifyDeviceDialog();

        Bundle data = new Bundle();
        data.putString(IdentifyDeviceDialog.KEY_DEVICE, TankList.getGson().toJson(device));
        retValue.setArguments(data);

        return retValue;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        // The saved bundle replaces the arguments completely. This still works because
        // onSaveInstanceState also writes KEY_DEVICE.
        if (savedInstanceState != null) {
            data = savedInstanceState;
        }
        if (data != null) {
            // If no device JSON is found, device stays null and connect does nothing, so the
            // dialog remains open with its layout text.
            device = TankList.getGson().fromJson(data.getString(KEY_DEVICE), TDevice.class);
            isFailed = data.getBoolean(KEY_FAILED, false);
            isSuccess = data.getBoolean(KEY_SUCCESS, false);
            error = data.getString(KEY_ERROR, "");
        }

        final Dialog retValue = new Dialog(getActivity(), R.style.full_screen_dialog);
        retValue.setContentView(R.layout.dialog_identify);

        // Stretches the window to fill the screen and turns off the dimming of the activity behind
        // it.
        retValue.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        retValue.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        retValue.show();

        retValue.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Consume the back button so the dialog stays open.
                return true;
            }
            return false;
        });

        // The labels must be looked up before connect, because its callbacks call updateDisplay,
        // which writes to them.
        mainLabel = retValue.findViewById(R.id.mainLabel);
        subLabel = retValue.findViewById(R.id.subLabel);

        // The connection is started every time the dialog is built, including after a restore from
        // saved state.
        connect();

        return retValue;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        outState.putBoolean(KEY_FAILED, isFailed);
        outState.putBoolean(KEY_SUCCESS, isSuccess);
        outState.putString(KEY_ERROR, error);
    }

    /**
     * Callbacks may arrive off the UI thread, so the label changes are posted to it. Success takes
     * priority over failure, and when neither flag is set the labels are left alone. Nothing
     * happens once the fragment is detached.
     */
    private void updateDisplay() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (isSuccess) {
                    mainLabel.setText(R.string.device_identified);
                    subLabel.setText("");
                } else if (isFailed) {
                    mainLabel.setText(error);
                    subLabel.setText("");
                }
            });
        }
    }

    private void connect() {
        if (device != null) {
            Connector.create(device, M.Connection.BLE, connector -> {
                // A null connector means the BLE connection failed, so identify is skipped and the
                // failure text is shown before the dialog closes.
                if (connector != null) {
                    identify();
                } else {
                    isFailed = true;
                    error = Comm.context().getString(R.string.failed_to_connect);
                    updateDisplay();
                    dismissDelayed();
                }
            });
        }
    }

    private void identify() {
        // Whatever the response code, the device is disconnected, the result is shown, and the
        // one-second close is scheduled.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse resp = new FsciConfirmResponse(response);
            if (resp.response_code == Response.ResponseCode.NO_ERROR) {
                isSuccess = true;
            } else {
                isFailed = true;
                error = Comm.context().getString(R.string.communication_error);
            }

            Comm.disconnect(device);
            updateDisplay();

            dismissDelayed();
        });
        // The Signal attribute carries one two-byte entry: the Identify signal value followed by
        // 0x03.
        request.addAttribute(M.C2Attribute.Signal, new byte[][]{ {M.Signal.Identify.getValue(), (byte)0x03} });
        Comm.sendRequest(getContext(), request);
    }

    /**
     * Waits 1000 ms on a Timer thread, then dismisses on the UI thread. dismissAllowingStateLoss
     * avoids the exception a plain dismiss throws after the activity has saved its state.
     */
    private void dismissDelayed() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        dismissAllowingStateLoss();
                    });
                }
            }
        }, 1000);
    }
}
