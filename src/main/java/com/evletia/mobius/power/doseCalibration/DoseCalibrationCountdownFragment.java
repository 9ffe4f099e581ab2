/*
 * Shows a countdown while the device doses. Once the page is current, it ticks once a second and
 * shows the time left on the device's demo scene as HH:mm:ss. When that scene is no longer active,
 * it calls forward(1) on the pager. Timer ticks run on a background thread, so each update is
 * posted to the UI thread, which reads the device from the hosting DoseCalibrationActivity through
 * the delegate. The stop button cancels the timer, resumes the device schedule and closes the
 * flow.
 */
package com.evletia.mobius.power.doseCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DoseCalibrationCountdownFragment extends Fragment implements PageDelegate {

    PagerControllerDelegate delegate;
    Timer updateTimer;
    TextView durationLabel;

    boolean current = false;
    final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_dose_calibration_countdown, container, false);

        durationLabel = view.findViewById(R.id.durationLabel);
        ImageButton stopButton = view.findViewById(R.id.button);
        stopButton.setOnClickListener(v -> stopPressed());

        return view;
    }

    /**
     * Does nothing unless the page is current and hosted by a DoseCalibrationActivity. While no
     * device or no active demo scene is found, every tick calls forward(1) again until the timer
     * is cancelled.
     */
    private void updateDisplay() {
        if(getActivity() != null && delegate instanceof DoseCalibrationActivity && current) {
            getActivity().runOnUiThread(() -> {
                TDevice device = ((DoseCalibrationActivity)delegate).device;
                if (device != null && device.scenes != null && device.scenes .demoScene.active()) {
                    durationLabel.setText(formatter.format(TimeUtilities.dateFromSecond(device.scenes.demoScene.timeRemaining())));
                } else {
                    delegate.forward(1);
                }
            });

        }
    }

    private void stopPressed() {
        // The timer is cancelled first, so no later tick can call forward after the flow is
        // closed.
        if(updateTimer != null) {
            updateTimer.cancel();
        }
        if(delegate instanceof DoseCalibrationActivity) {
            TDevice device = ((DoseCalibrationActivity)delegate).device;
            if(device != null) {
                Schedule.resumeSchedule(device);
            }
        }
        delegate.close();
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        if(delegate != null && current) {
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            // A cancelled java.util.Timer cannot take new tasks, so a fresh one is made each time
            // the page becomes current. Cancelling the old one keeps two timers from running at
            // once.
            if(updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateDisplay();
                }
            }, 1000, 1000);
            updateDisplay();
        } else {
            // Leaving the page stops the ticks.
            if(updateTimer != null) {
                updateTimer.cancel();
            }
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getSubtitleId() {
        return R.string.please_wait_while_we_dose_the_specified_amount;
    }

    @Override
    public int getTitleId() {
        return R.string.dosing_calibration;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate iface) {
        this.delegate = iface;
    }
}
