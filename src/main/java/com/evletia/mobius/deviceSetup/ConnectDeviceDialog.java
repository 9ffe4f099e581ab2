/*
 * Shows a loading dialog that can't be cancelled while it connects to one device over BLE and
 * reads its basic info, then reports the outcome to its parent fragment. create puts a key and the
 * device, as JSON, into the arguments. onCreate reads the device back into the static device field
 * and calls Connector.create. Once connected, it calls Feature.updateFeatures with
 * BasicInfoProcess only. A failed connection and a finished read both end in finish, which runs on
 * the UI thread, dismisses the dialog and passes the key and a success flag to the parent, which
 * must implement Callback.
 */
package com.evletia.mobius.deviceSetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

/**
 * Connects to one found device over BLE and loads its basic info, then tells the parent fragment;
 * the connected device is left in the static device field and stays connected.
 */
public class ConnectDeviceDialog extends DialogFragment {
    private static final String KEY_KEY = "KEY";
    private static final String KEY_DEVICE = "DEVICE";

    /**
     * Every onCreate overwrites this, and the connection callbacks read it, so it holds the device
     * of the latest instance.
     */
    public static TDevice device;

    /**
     * finish casts the parent fragment to this type; key echoes the string given to create.
     */
    public interface Callback {
        void connectFinished(String key, boolean success);
    }

    public static DialogFragment create(String key, TDevice device) {
        ConnectDeviceDialog dialog = new ConnectDeviceDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_KEY, key);
        // The device is stored as JSON text so the arguments hold only strings, using the same
        // Gson that onCreate reads it back with.
        bundle.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps don't close it, so it closes only through finish.
        setCancelable(false);
        // Also after the activity is recreated: the old instance's callbacks reach no activity.
        device = TankList.getGson().fromJson(requireArguments().getString(KEY_DEVICE), TDevice.class);
        Connector.create(device, M.Connection.BLE, connected -> {
            // A null result means the connection failed, and no info is read.
            if (connected == null) {
                finish(false);
            } else {
                // Success means the BasicInfoProcess reply came back with NO_ERROR; any other code
                // is reported as failure.
                Feature.updateFeatures(getContext(), device, new List<Class<? extends Feature>>() {{
                    add(BasicInfoProcess.class);
                }}, response -> finish(response.response_code == Response.ResponseCode.NO_ERROR));
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.connecting_to_device)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null))
                .create();
    }

    private void finish(boolean success) {
        // If the fragment has lost its activity, the parent is not told.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Callback callback = (Callback) getParentFragment();
                // Allowing state loss lets it close even after the activity has saved its state.
                dismissAllowingStateLoss();
                callback.connectFinished(requireArguments().getString(KEY_KEY), success);
            });
        }
    }
}
