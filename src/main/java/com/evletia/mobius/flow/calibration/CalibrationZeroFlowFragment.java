/*
 * A calibration page where the device ramps toward minimum flow. When it becomes current it sends
 * Resume and polls calibration status every 2 seconds. The user taps Stop to send ZeroFlowStop; on
 * success the increase and decrease buttons appear, each sending a ZeroFlowSkip step, and Next
 * becomes available. The stopped flag is saved in instance state, so a restored page opens
 * straight on the fine-tune controls. Polling stops when the page stops being current or the
 * fragment pauses. Device replies arrive on callbacks, and view changes are posted to the UI
 * thread.
 */
package com.evletia.mobius.flow.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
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

import java.util.Timer;
import java.util.TimerTask;

public class CalibrationZeroFlowFragment extends Fragment implements PageDelegate, View.OnClickListener {

    private static final String KEY_STOPPED = "STOPPED";

    private PagerControllerDelegate delegate;

    private ImageButton decreaseButton;
    private ImageButton increaseButton;
    private Button stopButton;
    private TextView infoLabel;

    /**
     * True while the pager shows this page; callbacks check it before reacting.
     */
    private boolean current = false;

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so setCurrent replaces it with a new
     * one each time polling restarts.
     */
    private Timer statusTimer = new Timer();

    /**
     * Set once ZeroFlowStop is confirmed; selects the fine-tune layout when the page is shown
     * again.
     */
    private boolean stopped = false;

    public CalibrationZeroFlowFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calibration_zero_flow, container, false);

        if (savedInstanceState != null) {
            stopped = savedInstanceState.getBoolean(KEY_STOPPED, stopped);
        }

        infoLabel = view.findViewById(R.id.infoLabel);

        stopButton = view.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(b -> stopPressed());

        increaseButton = view.findViewById(R.id.increaseButton);
        // Both step buttons share onClick, which tells them apart by view id.
        increaseButton.setOnClickListener(this);

        decreaseButton = view.findViewById(R.id.decreaseButton);
        decreaseButton.setOnClickListener(this);

        return view;
    }

    /**
     * Called by the pager. When present and a delegate is set it hides both pager buttons,
     * restores the fine-tune layout if already stopped, sends Resume and starts polling. Otherwise
     * it only stops polling.
     */
    public void setCurrent(boolean present) {
        current = present;

        if (delegate != null && present) {
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            // showUpDownControls touches this fragment's views, so it is skipped until the view
            // exists.
            if (stopped && getView() != null) {
                showUpDownControls();
            }

            // Resume is sent every time the page becomes current, even when stopped is already
            // true.
            resumeCalibration();

            // Cancelling before replacing keeps a second polling timer from running alongside the
            // first.
            statusTimer.cancel();
            statusTimer = new Timer();
            // First poll after 2000 ms, then every 2000 ms, on the Timer's own background thread.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    getCalibrationStatus();
                }
            }, 2000, 2000);
        }
        else {
            statusTimer.cancel();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STOPPED, stopped);
    }

    public void onPause() {
        super.onPause();

        // Polling starts again only when setCurrent(true) is called.
        statusTimer.cancel();
    }

    private void resumeCalibration() {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device,
                    fsciResponse -> {
                        FsciConfirmResponse response = new FsciConfirmResponse(fsciResponse);
                        if ((response.response_code != Response.ResponseCode.NO_ERROR) && isResumed() && current) {
                            ((CalibrationActivity) delegate).showError(response.response_code);
                        }
                    });

            byte[] bytes = new byte[5];
            bytes[0] = (byte) M.CalibrationCommand.Resume.ordinal();

            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});

            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * Sends ZeroFlowStop; the switch to fine-tune controls waits for a successful confirm.
     */
    private void stopPressed() {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device,
                    fsciResponse -> {
                        FsciConfirmResponse response = new FsciConfirmResponse(fsciResponse);
                        // Success and error are both ignored once the user has left the page or it
                        // is no longer current.
                        if (isResumed() && current) {
                            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                                showUpDownControls();
                            }
                            else {
                                ((CalibrationActivity) delegate).showError(response.response_code);
                            }
                        }
                    });

            byte[] bytes = new byte[5];
            bytes[0] = (byte) M.CalibrationCommand.ZeroFlowStop.ordinal();

            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});

            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * May be reached from a device callback thread, so the flag and all view changes run together
     * on the UI thread; nothing happens if the fragment has no activity.
     */
    private void showUpDownControls() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                stopped = true;
                delegate.getRightButton().setText(R.string.next);
                delegate.getRightButton().setOnClickListener(view -> delegate.forward(1));
                delegate.getRightButton().setEnabled(true);
                delegate.getRightButton().setVisibility(View.VISIBLE);

                // The Stop button is hidden, so after this point the page can only adjust the
                // level or move on with Next.
                infoLabel.setText(R.string.fine_tune_the_minimum_output_by_using_the_increasedecrease_buttons_once_you_are_satisfied_tap_next);
                decreaseButton.setVisibility(View.VISIBLE);
                increaseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Sends one ZeroFlowSkip step; only error confirms are reported.
     */
    @Override
    public void onClick(View view) {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device,
                    fsciResponse -> {
                        FsciConfirmResponse response = new FsciConfirmResponse(fsciResponse);
                        if (isResumed() && current) {
                            if (response.response_code != Response.ResponseCode.NO_ERROR) {
                                ((CalibrationActivity) delegate).showError(response.response_code);
                            }
                        }
                    });

            // A tap on decrease sends a step value of 2; a tap on any other view sent here (the
            // increase button) sends 1.
            short skip = view.getId() == R.id.decreaseButton ? (short)2 : (short)1;

            byte[] bytes = new byte[5];
            bytes[0] = (byte) M.CalibrationCommand.ZeroFlowSkip.ordinal();
            // The first two bytes of the 16-bit step value go into payload bytes 1 and 2; bytes 3
            // and 4 stay zero.
            System.arraycopy(ByteUtilities.getBytes(skip), 0, bytes, 1, 2);

            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});

            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * Runs on the timer thread. Only the first byte of the first CalibrationStatus value is read:
     * an Error status is shown as GENERAL_ERROR, other statuses are ignored, and a failed response
     * is shown with its own code.
     */
    private void getCalibrationStatus() {
        if (delegate instanceof CalibrationActivity) {
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(((CalibrationActivity) delegate).device,
                    fsciResponse -> {
                        GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(fsciResponse);
                        if (response.response_code == Response.ResponseCode.NO_ERROR) {
                            List commandList = response.getAttributeValue(M.C2Attribute.CalibrationStatus);
                            if (commandList != null) {
                                byte[] bytes = (byte[]) commandList.get(0);
                                M.CalibrationStatus status = M.CalibrationStatus.getCalibrationStatus(bytes[0]);
                                if (status == M.CalibrationStatus.Error) {
                                    ((CalibrationActivity) delegate).showError(Response.ResponseCode.GENERAL_ERROR);
                                }
                            }
                        }
                        else {
                            ((CalibrationActivity) delegate).showError(response.response_code);
                        }
                    });

            // Only the attribute id is requested; a get needs no value bytes.
            request.addAttribute(M.C2Attribute.CalibrationStatus);

            Comm.sendRequest(getContext(), request);
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getTitleId() {
        return R.string.minimum_flow;
    }

    @Override
    public int getSubtitleId() {
        return R.string.the_pump_is_going_to_slowly_ramp_to_its_lowest_possible_speed;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }
}
