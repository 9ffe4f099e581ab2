/*
 * Second page: it connects to the device over BLE, reads its PIN attribute, then either stores the
 * PIN on the dialog for the PIN entry page or runs ConfiguredDeviceProcess right here when no
 * check is needed. Control runs connect, getPin on the UI thread, then next() or complete(). The
 * process reports through finished, which shows the outcome and closes the dialog after one
 * second. Async callbacks recheck active, so a page the dialog has deactivated ignores late
 * results.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.ConfiguredDeviceProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ResetConfPage1 extends ResetConfPage implements ConfiguredDeviceProcess.Listener {

    private ProgressBar loadingView;
    private ImageView successImage;
    private TextView statusLabel;

    private boolean isSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_reset_conf_3, container, false);

        statusLabel = view.findViewById(R.id.statusLabel);
        successImage = view.findViewById(R.id.successImage);
        loadingView = view.findViewById(R.id.loading);

        return view;
    }

    @Override
    public void runProcess() {
        super.runProcess();

        connect();
    }

    private void connect(){
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> statusLabel.setText(R.string.connecting));
        }

        // The connector callback can arrive after the dialog moved on or closed, and the active
        // and activity checks drop it then. A null connector counts as a failed connection and
        // ends the page with failure.
        Connector.create(delegate.getDevice(), M.Connection.BLE, connector -> {
                    if(active && getActivity() != null) {
                        if (connector != null) {
                            getActivity().runOnUiThread(this::getPin);
                        } else {
                            finished(false);
                        }
                    }
        });
    }



    private void getPin(){
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(delegate.getDevice(), response -> {
            if(active && isAdded()) {
                GetC2AttrFsciResponse responseObject = new GetC2AttrFsciResponse(response);
                if (responseObject.response_code == Response.ResponseCode.NO_ERROR &&
                        responseObject.getAttributeValue(M.C2Attribute.PINCode) != null) {
                    // The attribute's first entry holds raw bytes, which ByteUtilities reads as a
                    // short.
                    short pin = ByteUtilities.getShort((byte[]) responseObject.getAttributeValue(M.C2Attribute.PINCode).get(0));

                    if(pin == -1 || AccountSettings.hasPermission(16384L)) {
                        // no PIN set, or the account holds permission 16384: skip the PIN entry page
                        complete();
                    } else {
                        // ResetConfPage2 compares the typed value against this PIN, and next()
                        // moves to index 2.
                        delegate.pin = pin;
                        delegate.next();
                    }
                } else if(responseObject.response_code == Response.ResponseCode.THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE) {
                    complete();
                } else {
                    // Any other error code, or a missing attribute value, fails the page.
                    finished(false);
                }
            }
        });
        // The response callback only runs after sending, so the request is filled in and sent once
        // it is built.
        request.addAttribute(M.C2Attribute.PINCode);
        Comm.sendRequest(getContext(), request);
    }

    /**
     * This runs the process on this page, skipping ResetConfPage2 and ResetConfPage3. The status
     * text follows delegate.reset.
     */
    private void complete() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if(delegate.reset){
                    statusLabel.setText(R.string.resetting);
                } else {
                    statusLabel.setText(R.string.adding_device);
                }
            });
        }

        // After the process starts, the user can no longer dismiss the sheet by back press or
        // outside tap.
        if(getParentFragment() instanceof BottomSheetDialogFragment) {
            ((BottomSheetDialogFragment) getParentFragment()).setCancelable(false);
        }
        // The process is hosted in this page's child fragment manager, and finished below is this
        // page's ConfiguredDeviceProcess.Listener callback.
        ConfiguredDeviceProcess.create(getChildFragmentManager(),delegate.getDevice(), delegate.reset,  delegate.tankName);
    }

    @Override
    public void finished(boolean success) {
        // Kept in a field because close reads it one second later from the timer task.
        isSuccess = success;
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                loadingView.setVisibility(View.INVISIBLE);
                successImage.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);

                if (isSuccess) {
                    statusLabel.setText(delegate.reset ? R.string.device_reset : R.string.device_added);
                } else {
                    statusLabel.setText(R.string.failed);
                }

                // The outcome stays on screen for one second. The TimerTask runs on the Timer's
                // own thread, not the UI thread.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 1000);
            });
        }
    }

    private void close() {
        // The dialog's close clears active on every page, so a timer firing after the dialog
        // closed does nothing.
        if(active) {
            delegate.close(isSuccess);
        }
    }

    @Override
    public int getIndex() {
        // Matches this page's position in the dialog's page list and its "page_1" tag.
        return 1;
    }
}
