/*
 * create shows the dialog and starts the work at once. writeSerial checks the serial locally and
 * sends it as a superuser attribute write. On success, reboot sends a soft reset and later
 * reconnects the selected tank. Every outcome goes through finish, which stores the code and posts
 * deliver to the main thread. deliver reports only while the fragment is attached and resumed, and
 * onResume calls it again, so a result that arrives while the screen is paused waits instead of
 * being lost.
 */
package com.evletia.mobius.deviceSetup.SerialFixer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Writes the tank's serial into a device of that tank that reports an invalid one, reboots it and
 * reconnects the tank, as the serial fixer pages do, then tells the parent fragment.
 */
public class SerialFixerProcessFragment extends DialogFragment {
    private TDevice device;
    private SerialFixerListener listener;
    /**
     * The pending outcome, set between finish and a successful deliver.
     */
    private Response.ResponseCode result;

    public interface SerialFixerListener {
        void finishedFixingSerial(Response.ResponseCode responseCode);
    }

    public static void create(FragmentManager fragmentManager, TDevice device) {
        SerialFixerProcessFragment fragment = new SerialFixerProcessFragment();
        fragment.device = device;
        fragment.setCancelable(false);
        fragment.show(fragmentManager, "serial_fixer_process");
        // The work needs no view, so it starts before the dialog is created or attached.
        fragment.writeSerial();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // device is set only by create and never stored in a bundle, so without retaining, a
        // recreated fragment would lose it.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_the_serial)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null))
                .create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent must implement SerialFixerListener, or this cast throws.
        listener = (SerialFixerListener) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        deliver();
    }

    private void writeSerial() {
        // A serial that is invalid for the model ends with MANUAL_SERIAL_INVALID_SERIAL before
        // anything is sent.
        if (!CommDevice.isValidSerialForModel(device.model, device.serialNumber)) {
            finish(Response.ResponseCode.MANUAL_SERIAL_INVALID_SERIAL);
            return;
        }
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse confirm = new FsciConfirmResponse(response);
            if (confirm.response_code == Response.ResponseCode.NO_ERROR) {
                reboot();
            } else {
                finish(confirm.response_code);
            }
        });
        // The serial is written as one value: its bytes in the platform default charset.
        request.addAttribute(M.C2Attribute.SerialNumber, new byte[][]{device.serialNumber.getBytes()});
        request.superuser();
        Comm.sendRequest(Comm.context(), request);
    }

    /**
     * Any answer to the reset counts, since the device may drop the link while rebooting; the tank
     * is reconnected after the same 9 s the serial fixer pages wait.
     */
    private void reboot() {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread nine seconds after the reset answer, which is why
                // finish hands the result to the main thread.
                device.alternateSerial = null;
                TankList.list(Comm.context()).save(Comm.context());
                Tank tank = TankList.list(Comm.context()).getSelectedTank();
                // The whole selected tank is reconnected, not just this device; a null connection
                // reports FAILED_TO_CONNECT.
                Connector.create(tank, connected -> finish(connected != null ? Response.ResponseCode.NO_ERROR : Response.ResponseCode.FAILED_TO_CONNECT));
            }
        }, 9000));
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Soft.getValue()}});
        Comm.sendRequest(Comm.context(), request);
    }

    private void finish(Response.ResponseCode code) {
        result = code;
        // Posted to the main looper because finish is called from request callbacks and from the
        // timer thread.
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    private void deliver() {
        // If any condition is missing, result stays set for the next onResume.
        if (result != null && listener != null && isResumed()) {
            dismiss();
            listener.finishedFixingSerial(result);
            // Cleared so a later onResume cannot report the same code twice.
            result = null;
        }
    }
}
