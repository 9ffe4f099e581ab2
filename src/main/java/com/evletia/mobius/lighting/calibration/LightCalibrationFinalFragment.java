/*
 * Runs the last calibration page, which waits for the light to report that calibration is done.
 * When the page becomes current it polls the light's calibration status every 2 s and starts a 60
 * s timeout. A Complete status marks the device's calibration record done with a timestamp, saves
 * the tank list, resumes the schedule and closes the pager after 800 ms. An Error status or the
 * timeout shows a failure toast, resumes the schedule and closes. A failed request hands its code
 * to the activity's showError. Both timers stop on pause, on cancel and when the page stops being
 * current.
 */
package com.evletia.mobius.lighting.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LightCalibrationFinalFragment extends Fragment implements PageDelegate {

    PagerControllerDelegate delegate;
    boolean current = false;

    ProgressBar progressImage;
    ImageView finishedImage;
    TextView progressMainLabel;

    /**
     * Created up front so that onPause and setCurrent(false) can cancel them even before the page
     * was ever current. A cancelled Timer accepts no new tasks, so setCurrent replaces both timers
     * each time the page becomes current.
     */
    Timer statusTimer = new Timer();
    Timer timeoutTimer = new Timer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_light_calibration_final, container, false);

        progressImage = view.findViewById(R.id.progressImage);
        finishedImage = view.findViewById(R.id.finishedImage);
        progressMainLabel = view.findViewById(R.id.progressMainLabel);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        statusTimer.cancel();
        timeoutTimer.cancel();
    }

    @Override
    public int getTitleId() {
        return R.string.calibration;
    }

    @Override
    public int getSubtitleId() {
        return R.string.please_wait_while_the_light_finishes_the_calibration_process;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setCurrent(boolean cur) {
        current = cur;
        if (delegate != null && cur) {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setOnClickListener((v) -> cancel());
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            // The first poll runs after 2 s and then every 2 s, while the timeout fires once at 60
            // s. That gives up to about 30 status polls before calibration is reported as failed.
            statusTimer = new Timer();
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getCalibrationStatus();
                }
            }, 2000, 2000);
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    calibrationFailed();
                }
            }, 60000);
        } else {
            statusTimer.cancel();
            timeoutTimer.cancel();
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Runs on the status timer thread for each poll. Without a device it sends nothing, and the 60
     * s timeout eventually ends the page.
     */
    private void getCalibrationStatus() {
        TDevice device = null;
        if (delegate instanceof LightCalibrationActivity) {
            device = ((LightCalibrationActivity) delegate).device;
        }
        if (device == null) {
            return;
        }

        GetC2AttrFsciRequest req = new GetC2AttrFsciRequest(device, (respData) -> {
            GetC2AttrFsciResponse rsp = new GetC2AttrFsciResponse(respData);
            if (rsp.response_code == Response.ResponseCode.NO_ERROR) {
                List<byte[]> data = rsp.getAttributeValue(M.C2Attribute.CalibrationStatus);
                // A missing attribute or an unknown status byte skips only this poll, and the next
                // tick asks again. Statuses other than Error and Complete also keep polling.
                if (data == null || M.CalibrationStatus.getCalibrationStatus(data.get(0)[0]) == null) {
                    return;
                }

                M.CalibrationStatus status = M.CalibrationStatus.getCalibrationStatus(data.get(0)[0]);
                // An Error status is reported as a failed calibration.
                if (status == M.CalibrationStatus.Error) {
                    statusTimer.cancel();
                    timeoutTimer.cancel();
                    calibrationFailed();
                } else if (status == M.CalibrationStatus.Complete) {
                    calibrationCompleted();
                }
            } else {
                // A failed request stops polling and lets the activity show the error, resume the
                // schedule unless the connection timed out, and finish.
                statusTimer.cancel();
                timeoutTimer.cancel();
                if (delegate instanceof LightCalibrationActivity) {
                    ((LightCalibrationActivity) delegate).showError(rsp.response_code);
                }
            }
        });
        req.addAttribute(M.C2Attribute.CalibrationStatus);
        Comm.sendRequest(getContext(), req);
    }

    /**
     * Reached from the 60 s timeout or from an Error status. Stopping both timers first keeps the
     * other path from calling this method again.
     */
    private void calibrationFailed() {
        statusTimer.cancel();
        timeoutTimer.cancel();
        // Runs on the timer thread, so the toast is posted to the UI thread
        if (getActivity() != null) {
            getActivity().runOnUiThread(() ->
                    Toast.makeText(getActivity(), R.string.calibration_failed, Toast.LENGTH_SHORT).show());
        }
        // Resumes the schedule before closing, like cancel and completion.
        if (delegate instanceof LightCalibrationActivity) {
            ((LightCalibrationActivity) delegate).exitCalibration();
        }
        delegate.close();
    }

    /**
     * The timers are stopped first so that neither a later poll nor the timeout runs once
     * completion has begun.
     */
    private void calibrationCompleted() {
        timeoutTimer.cancel();
        statusTimer.cancel();

        TDevice device = null;
        if (delegate instanceof LightCalibrationActivity) {
            device = ((LightCalibrationActivity) delegate).device;
        }
        if (device == null) {
            return;
        }
        // Without a calibration record nothing is saved, but the schedule still resumes and the
        // page still closes. dateOfLast is stored in whole seconds since the epoch: for example,
        // 1,234,567,890,123 ms becomes 1,234,567,890.
        if (device.calibration != null) {
            device.calibration.completed = true;
            device.calibration.dateOfLast = (int) (new Date().getTime() / 1000);
            device.calibration.setDirty(false);
            TankList.list(getContext()).save(getContext());
        }
        if (delegate instanceof LightCalibrationActivity) {
            ((LightCalibrationActivity) delegate).exitCalibration();
        }

        if (getActivity() != null) {
            // This runs from a network callback, so the view changes are posted to the UI thread.
            // The pager then closes from a separate timer 800 ms later.
            getActivity().runOnUiThread(() -> {
                finishedImage.setVisibility(View.VISIBLE);
                progressMainLabel.setVisibility(View.VISIBLE);
                progressImage.setVisibility(View.INVISIBLE);

                // Wait a bit then complete
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        delegate.close();
                    }
                }, 800);
            });
        }
    }

    /**
     * Bound to the left button while this page is current. It stops polling and the timeout before
     * it resumes the schedule and closes.
     */
    private void cancel() {
        timeoutTimer.cancel();
        statusTimer.cancel();
        if (delegate instanceof LightCalibrationActivity) {
            ((LightCalibrationActivity) delegate).exitCalibration();
        }
        delegate.close();
    }
}
