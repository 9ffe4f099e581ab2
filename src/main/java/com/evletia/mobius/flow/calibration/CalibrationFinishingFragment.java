/*
 * Final calibration page. When it becomes current it sends the SetMaxFlow command, then polls the
 * device's calibration status every two seconds under a five-minute timeout. An Error status or a
 * failed poll goes to the activity's showError. A nonzero IsCalibrated stores the speed bounds,
 * marks the calibration complete, saves the tank list and fades in the finished view before
 * closing. The timeout resets the pump override and closes with a failure toast. Both timers are
 * canceled when the page stops being current, on pause, and on either outcome.
 */
package com.evletia.mobius.flow.calibration;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CalibrationFinishingFragment extends Fragment implements PageDelegate {
    private boolean current = false;
    private PagerControllerDelegate delegate;

    private ProgressBar progressImage;
    private ImageView finishedImage;
    private TextView progressMainLabel;

    /**
     * A canceled java.util.Timer cannot schedule again, which is why setCurrent replaces each
     * timer with a new one before scheduling.
     */
    private Timer statusTimer = new Timer();
    private Timer timeoutTimer = new Timer();

    /**
     * Lets one THR_GET_ATTR_FAILED response pass. A successful poll clears it, so only two such
     * failures in a row end the calibration.
     */
    private boolean hasFailed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_calibration_finishing, container, false);

        progressImage = v.findViewById(R.id.progressImage);
        finishedImage = v.findViewById(R.id.finishedImage);
        progressMainLabel = v.findViewById(R.id.progressMainLabel);

        return v;
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        if (delegate != null && current) {
            // Both pager buttons are hidden, so the page is left only through completion, failure
            // or back press.
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            saveMaxFlow();

            statusTimer.cancel();
            statusTimer = new Timer();
            // First poll after 2000 ms, then every 2000 ms, run on the timer's own thread.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getCalibrationStatus();
                }
            }, 2000, 2000);

            timeoutTimer.cancel();
            timeoutTimer = new Timer();
            // 300000 ms is five minutes. The failure handler is posted to the main looper because
            // it shows a toast and closes the pager.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> calibrationFailed());
                }
            }, 300000);
        }
        else {
            statusTimer.cancel();
            timeoutTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        statusTimer.cancel();
        timeoutTimer.cancel();
    }

    private void saveMaxFlow() {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device, response -> {
                FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
                // Errors are reported only while this page is resumed and current, so a
                // confirmation that arrives after leaving the page is ignored.
                if (isResumed() && current && fsciResponse.response_code != Response.ResponseCode.NO_ERROR)
                    ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
            });
            // Layout shared with the other calibration commands: the command ordinal in byte 0,
            // then four zero bytes.
            byte[] data = new byte[5];
            data[0] = (byte) M.CalibrationCommand.SetMaxFlow.ordinal();
            data[1] = 0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{data});
            Comm.sendRequest(getContext(), request);
        }
    }

    private void getCalibrationStatus() {
        if (delegate instanceof CalibrationActivity) {
            TDevice device = ((CalibrationActivity) delegate).device;
            if (device == null)
                return;

            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
                GetC2AttrFsciResponse fsciResponse = new GetC2AttrFsciResponse(response);
                if (fsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                    hasFailed = false;
                    M.CalibrationStatus status;

                    List attrCalibrationStatus = fsciResponse.getAttributeValue(M.C2Attribute.CalibrationStatus);
                    List attrIsCalibrated = fsciResponse.getAttributeValue(M.C2Attribute.IsCalibrated);

                    // The status is decoded from the first byte of the attribute's first value.
                    if (attrCalibrationStatus != null)
                        status = M.CalibrationStatus.getCalibrationStatus(((byte[]) attrCalibrationStatus.get(0))[0]);
                    else
                        status = null;

                    // If either attribute is missing, or the status is not Error and IsCalibrated
                    // is zero, nothing happens and polling continues.
                    if (status != null && attrIsCalibrated != null) {
                        if (status == M.CalibrationStatus.Error) {
                            statusTimer.cancel();
                            timeoutTimer.cancel();
                            ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
                        }
                        else if (((byte[]) attrIsCalibrated.get(0))[0] > 0) {              // device is calibrated
                            // Bounds are written only when the device already has a calibration
                            // object. Each is read as a short from its attribute bytes and stays
                            // unchanged if that attribute was absent.
                            if (device.calibration != null) {
                                List attrMinSpeed = fsciResponse.getAttributeValue(M.C2Attribute.MinCalibratedSpeed);
                                List attrMaxSpeed = fsciResponse.getAttributeValue(M.C2Attribute.MaxCalibratedSpeed);

                                if (attrMinSpeed != null)
                                    device.calibration.lowerBound = ByteUtilities.getShort((byte[]) attrMinSpeed.get(0));
                                if (attrMaxSpeed != null)
                                    device.calibration.upperBound = ByteUtilities.getShort((byte[]) attrMaxSpeed.get(0));

                            }
                            calibrationCompleted();
                        }
                    }
                }
                else {
                    // First THR_GET_ATTR_FAILED since the last success: the poll is skipped and
                    // the timers keep running. Any other failure code, or a second one in a row,
                    // stops both timers and reports the error.
                    if (fsciResponse.response_code == Response.ResponseCode.THR_GET_ATTR_FAILED && !hasFailed) {
                        System.out.println("ALLOW SINGLE FAILURE");
                        hasFailed = true;
                    }
                    else {
                        statusTimer.cancel();
                        timeoutTimer.cancel();
                        ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
                    }
                }
            });
            request.addAttribute(M.C2Attribute.IsCalibrated);
            request.addAttribute(M.C2Attribute.CalibrationStatus);
            // The speed attributes are requested only when the device supports them, which is why
            // the response handler checks them for null.
            if (device.isSupported(M.C2Attribute.MinCalibratedSpeed))
                request.addAttribute(M.C2Attribute.MinCalibratedSpeed);
            if (device.isSupported(M.C2Attribute.MaxCalibratedSpeed))
                request.addAttribute(M.C2Attribute.MaxCalibratedSpeed);
            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * Reached from the timeout task through the main looper. It sends the pump-override reset only
     * when the delegate is the activity, but it closes the pager either way.
     */
    private void calibrationFailed() {
        statusTimer.cancel();
        timeoutTimer.cancel();
        if (delegate instanceof CalibrationActivity) {
            ((CalibrationActivity) delegate).exitCalibration(((CalibrationActivity) delegate).device);
        }
        delegate.close();
        Toast.makeText(getContext(), R.string.calibration_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels both timers first so that no further poll or timeout fires after completion.
     */
    private void calibrationCompleted() {
        timeoutTimer.cancel();
        statusTimer.cancel();
        if (delegate instanceof CalibrationActivity && getActivity() != null) {
            TDevice device = ((CalibrationActivity) delegate).device;
            if (device != null && device.calibration != null) {
                device.calibration.completed = true;
                // Milliseconds divided by 1000 gives whole seconds since the epoch, narrowed to
                // int.
                device.calibration.dateOfLast = (int) (new Date().getTime() / 1000);
                device.calibration.setDirty(false);
                // The updated calibration is persisted by saving the whole tank list.
                TankList.list(getContext()).save(getContext());
            }
            ((CalibrationActivity) delegate).exitCalibration(device);

            // Reached from a response callback, so the view changes are sent to the UI thread.
            getActivity().runOnUiThread(() -> {
                // The finished image and label become visible at zero alpha first, so the 500 ms
                // fades cross from the progress bar to them.
                finishedImage.setVisibility(View.VISIBLE);
                finishedImage.setAlpha(0f);

                progressMainLabel.setVisibility(View.VISIBLE);
                progressMainLabel.setAlpha(0f);
                progressImage.animate().alpha(0f).setDuration(500);
                finishedImage.animate().alpha(1f).setDuration(500);
                // Only the label's animation carries the listener, and its end triggers closing
                // the pager.
                progressMainLabel.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                delegate.close();
                            }
                        }, 800);
                        delegate.close();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            });
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getSubtitleId() {
        return R.string.please_wait_while_the_calibration_process_completes_this_could_take_a_minute;
    }

    @Override
    public int getTitleId() {
        return R.string.finishing;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Until this is set, setCurrent(true) only records the flag and cancels the timers.
     */
    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }
}
