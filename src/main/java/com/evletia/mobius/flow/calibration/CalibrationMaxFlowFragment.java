/*
 * Page where the user picks the maximum flow speed. When it becomes current it sends ZeroFlowSave,
 * and once that is confirmed it sends GoToSpeed with the current speed. Each plus or minus tap
 * changes the speed by 10 and sends GoToSpeed again. While it is current, it polls the calibration
 * status every two seconds and reports an Error status or a failed poll through the activity's
 * showError. The chosen speed survives recreation through the saved state.
 */
package com.evletia.mobius.flow.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @noinspection FieldCanBeLocal, FieldMayBeFinal
 */
public class CalibrationMaxFlowFragment extends Fragment implements PageDelegate, View.OnClickListener {
    private boolean current = false;
    private PagerControllerDelegate delegate;

    /**
     * Starts at 750. onClick keeps it within 0..1000, and it is displayed through
     * NumberUtilities.asPercent.
     */
    private short maxFlowSpeed = 750;
    private static final String KEY_MAX_FLOW_SPEED = "MAX_FLOW_SPEED";

    private TextView speedButton;

    private Timer statusTimer = new Timer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_calibration_max_flow, container, false);

        // Restores the speed after recreation and falls back to the current value if the key is
        // absent.
        if (savedInstanceState != null)
            maxFlowSpeed = savedInstanceState.getShort(KEY_MAX_FLOW_SPEED, maxFlowSpeed);

        speedButton = v.findViewById(R.id.speedButton);
        speedButton.setText(NumberUtilities.asPercent(maxFlowSpeed));

        ImageButton increaseButton = v.findViewById(R.id.increaseButton);
        increaseButton.setOnClickListener(this);

        ImageButton decreaseButton = v.findViewById(R.id.decreaseButton);
        decreaseButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        if (delegate != null && current) {
            delegate.getRightButton().setText(R.string.done);
            // Done only moves forward; the next page sends the max-flow save when it becomes
            // current.
            delegate.getRightButton().setOnClickListener(view -> delegate.forward(1));
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            delegate.getRightButton().setEnabled(isValid());
            // Entering this page is what commits the zero-flow step on the device.
            saveZeroFlow();

            // A canceled Timer cannot be reused, so a new one replaces it before scheduling the
            // two-second poll.
            statusTimer.cancel();
            statusTimer = new Timer();
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getCalibrationStatus();
                }
            }, 2000, 2000);
        }
        else
            statusTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putShort(KEY_MAX_FLOW_SPEED, maxFlowSpeed);
    }

    @Override
    public void onPause() {
        super.onPause();

        statusTimer.cancel();
    }

    private void updateDisplay() {
        // Skips the refresh when the fragment is detached. Otherwise the text is set on the UI
        // thread.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> speedButton.setText(NumberUtilities.asPercent(maxFlowSpeed)));
    }

    private void saveZeroFlow() {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device, response -> {
                FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
                // Ignored if the user has left the page. The speed command is chained only after a
                // successful save, so the pump moves to the chosen speed only once zero flow is
                // stored.
                if (!current || !isResumed())
                    return;

                if (fsciResponse.response_code == Response.ResponseCode.NO_ERROR)
                    sendSpeed();
                else
                    ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
            });
            byte[] data = new byte[5];
            data[0] = (byte) M.CalibrationCommand.ZeroFlowSave.ordinal();
            data[1] = 0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{data});
            Comm.sendRequest(getContext(), request);
        }
    }

    @Override
    public void onClick(View view) {
        // Steps of 10 with guards: 10 drops to 0 and 990 rises to 1000, but 0 and 1000 stay put,
        // so starting from 750 the value stays in 0..1000. The display refresh and speed command
        // run even at a bound.
        if (view.getId() == R.id.decreaseButton && maxFlowSpeed > 9) {
            maxFlowSpeed = (short) (maxFlowSpeed - 10);
        }
        else if (view.getId() == R.id.increaseButton && maxFlowSpeed < 991) {
            maxFlowSpeed = (short) (maxFlowSpeed + 10);
        }

        updateDisplay();
        sendSpeed();
    }

    private void sendSpeed() {
        if (delegate instanceof CalibrationActivity) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device, response -> {
                FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
                // Failures are reported only while the page is current and resumed.
                if (current && isResumed() && fsciResponse.response_code != Response.ResponseCode.NO_ERROR)
                    ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
            });
            byte[] data = new byte[5];
            data[0] = (byte) M.CalibrationCommand.GoToSpeed.ordinal();
            // Copies the two bytes from ByteUtilities.getBytes into data[1] and data[2]. data[3]
            // and data[4] stay zero from array initialization.
            System.arraycopy(ByteUtilities.getBytes(maxFlowSpeed), 0, data, 1, 2);
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{data});
            Comm.sendRequest(getContext(), request);
        }
    }

    private void getCalibrationStatus() {
        if (delegate instanceof CalibrationActivity) {
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(((CalibrationActivity) delegate).device, response -> {
                GetC2AttrFsciResponse fsciResponse = new GetC2AttrFsciResponse(response);
                // Any failed poll is reported at once, with no single-failure allowance and no
                // current or resumed check.
                if (fsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                    List attrStatus = fsciResponse.getAttributeValue(M.C2Attribute.CalibrationStatus);

                    if (attrStatus != null) {
                        M.CalibrationStatus status = M.CalibrationStatus.getCalibrationStatus(((byte[]) attrStatus.get(0))[0]);
                        // An Error status is reported as GENERAL_ERROR, since the response code
                        // here is NO_ERROR.
                        if (status == M.CalibrationStatus.Error)
                            ((CalibrationActivity) delegate).showError(Response.ResponseCode.GENERAL_ERROR);
                    }
                }
                else
                    ((CalibrationActivity) delegate).showError(fsciResponse.response_code);
            });
            request.addAttribute(M.C2Attribute.CalibrationStatus);
            Comm.sendRequest(getContext(), request);
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getSubtitleId() {
        return R.string.determine_the_highest_flow_rate_for_your_aquarium;
    }

    @Override
    public int getTitleId() {
        return R.string.max_flow;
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
