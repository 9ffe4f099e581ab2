/*
 * Last page, reached after a correct PIN. As soon as it starts it shows a resetting or adding
 * status and runs ConfiguredDeviceProcess with the dialog's device, reset flag and tank name. It
 * then shows the outcome and closes the dialog one second later. It checks active and isAdded
 * before starting the process and before showing the result, so a page detached meanwhile stays
 * silent.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c2.comm.setup.ConfiguredDeviceProcess;
import com.evletia.mobius.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ResetConfPage3 extends ResetConfPage implements ConfiguredDeviceProcess.Listener {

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

        // The status text and the process start run together on the UI thread, and only while this
        // page is current.
        if(active && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if(delegate.reset){
                    statusLabel.setText(R.string.resetting);
                } else {
                    statusLabel.setText(R.string.adding_device);
                }
                complete();
            });
        }
    }

    private void complete() {
        if(active && isAdded()) {
            // Keeps the user from dismissing the sheet while the process runs.
            if(getParentFragment() instanceof BottomSheetDialogFragment) {
                ((BottomSheetDialogFragment) getParentFragment()).setCancelable(false);
            }
            ConfiguredDeviceProcess.create(getChildFragmentManager(), delegate.getDevice(), delegate.reset, delegate.tankName);
        }
    }

    @Override
    public void finished(boolean success) {
        // Saved even when the guard below drops the UI update, since close reads it later.
        isSuccess = success;
        if(getActivity() != null && active && isAdded()) {
            getActivity().runOnUiThread(() -> {
                loadingView.setVisibility(View.INVISIBLE);
                successImage.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);

                if (isSuccess) {
                    statusLabel.setText(delegate.reset ? R.string.device_reset : R.string.device_added);
                } else {
                    statusLabel.setText(R.string.failed);
                }

                // After one second close hands the result to the dialog, which dismisses itself
                // and informs its listener.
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
        // active is cleared on all pages by the dialog's close, so a late timer cannot close it
        // twice.
        if(active) {
            delegate.close(isSuccess);
        }
    }

    @Override
    public int getIndex() {
        // Matches this page's position in the dialog's page list and its "page_3" tag.
        return 3;
    }
}
