/*
 * Runs the first calibration page, which shows the selected device's image, model name and
 * upper-cased serial number. Pressing Start first reads NumberOfChannelsForCalibration from the
 * light and stores it on the activity's channelCount. It then sends a CalibrationCommand of
 * LedPreviewLowEnd, and once the light confirms, the pager moves forward one page. A loading
 * dialog covers both requests. Read failures go to the activity's showError, which ends the
 * activity; a rejected command shows an error message on this page instead.
 */
package com.evletia.mobius.lighting.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;
import com.evletia.mobius.utilities.ErrorMessage;

public class LightCalibrationIntroFragment extends Fragment implements PageDelegate {

    private PagerControllerDelegate delegate;
    private boolean current = false;
    // CONTROLS
    private ImageView deviceImage;
    private TextView deviceLabel;
    private TextView serialLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_light_calibration_intro, container, false);

        deviceImage = view.findViewById(R.id.deviceImage);
        deviceLabel = view.findViewById(R.id.deviceLabel);
        serialLabel = view.findViewById(R.id.serialLabel);

        Button button = view.findViewById(R.id.button);
        button.setOnClickListener((v) -> startPressed());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so the views always show the current device. With no device,
        // the views keep their layout contents.
        updateDisplay();
    }

    private void updateDisplay() {
        TDevice device = null;
        if (delegate instanceof LightCalibrationActivity) {
            device = ((LightCalibrationActivity) delegate).device;
        }
        if (device != null) {
            // Set the image
            device.model.setImageResource(deviceImage);

            // Set the label
            deviceLabel.setText(device.model.getName());

            // Set the serial number
            serialLabel.setText(device.serialNumber.toUpperCase());
        }
    }

    /**
     * Does nothing unless the delegate is the calibration activity and it has a device. The
     * loading dialog shown here stays up through both requests and is removed on every error path
     * or by the reply to start.
     */
    private void startPressed() {
        if (delegate instanceof LightCalibrationActivity) {
            TDevice device = ((LightCalibrationActivity) delegate).device;
            if (device != null) {
                LoadingDialog dialog = new LoadingDialog();
                dialog.show(getChildFragmentManager(), "loading_dialog");

                // Get the channel count first
                GetC2AttrFsciRequest req = new GetC2AttrFsciRequest(((LightCalibrationActivity) delegate).device, (respData) -> {
                    // Make sure there is still a UI to update
                    if (getActivity() == null) {
                        return;
                    }

                    GetC2AttrFsciResponse rsp = new GetC2AttrFsciResponse(respData);
                    if (rsp.response_code == Response.ResponseCode.NO_ERROR) {
                        // Get the channel count
                        List<byte[]> data = rsp.getAttributeValue(M.C2Attribute.NumberOfChannelsForCalibration);
                        if (data != null) {
                            // The first byte of the first value is taken as the channel count: a
                            // reply byte of 4 stores a channelCount of 4 before the start command
                            // is sent.
                            int count = data.get(0)[0];
                            ((LightCalibrationActivity) delegate).channelCount = count;
                            start();
                        } else {
                            // A successful reply without the attribute is reported as
                            // THR_GET_ATTR_ENTRY_NOT_FOUND, which makes the activity resume the
                            // schedule and finish.
                            dismissLoadingDialog();
                            ((LightCalibrationActivity) delegate).showError(Response.ResponseCode.THR_GET_ATTR_ENTRY_NOT_FOUND);
                        }
                    } else {
                        dismissLoadingDialog();
                        ((LightCalibrationActivity) delegate).showError(rsp.response_code);
                    }
                });
                req.addAttribute(M.C2Attribute.NumberOfChannelsForCalibration);
                Comm.sendRequest(getContext(), req);
            }
        }
    }

    /**
     * Sends the command that starts the calibration preview. Only after the light confirms it does
     * the pager advance one page.
     */
    private void start() {
        if (delegate instanceof LightCalibrationActivity) {
            TDevice device = ((LightCalibrationActivity) delegate).device;
            if (device != null) {
                SetC2AttrFsciRequest req = new SetC2AttrFsciRequest(((LightCalibrationActivity) delegate).device, (respData) -> {

                    // Make sure there is still a UI to update
                    if (getActivity() == null) {
                        return;
                    }

                    // The reply arrives off the UI thread, so dismissing the dialog and showing
                    // either the next page or the error are posted to the UI thread.
                    getActivity().runOnUiThread(() -> {

                        dismissLoadingDialog();

                        FsciConfirmResponse rsp = new FsciConfirmResponse(respData);
                        if (rsp.response_code == Response.ResponseCode.NO_ERROR) {
                            delegate.forward(1);
                        } else {
                            // A rejected command goes through ErrorMessage rather than showError,
                            // so this handler neither resumes the schedule nor finishes the
                            // activity.
                            new ErrorMessage(getActivity(), rsp.response_code, false);
                        }
                    });
                });
                // A five-byte payload with only the first byte set, to the ordinal of
                // LedPreviewLowEnd; the other four bytes stay zero.
                byte[] input = new byte[5];
                input[0] = (byte) M.CalibrationCommand.LedPreviewLowEnd.ordinal();
                req.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{input});
                Comm.sendRequest(getContext(), req);
            }
        }
    }

    /**
     * Finds the dialog by the same tag used when it was shown, so a dialog that is already gone is
     * simply skipped. A commit made after the fragment manager has saved its state throws
     * IllegalStateException, which is caught and printed here.
     */
    private void dismissLoadingDialog() {
        getActivity().runOnUiThread(() -> {
            Fragment loadingDialog = getChildFragmentManager().findFragmentByTag("loading_dialog");
            if (loadingDialog != null) {
                try {
                    getChildFragmentManager().beginTransaction().remove(loadingDialog).commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getTitleId() {
        return R.string.calibration;
    }

    @Override
    public int getSubtitleId() {
        return R.string.to_prevent_significant_spectral_differences_between_your_radions_please_follow_the_steps_below_to_perform_a_calibration;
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
            // Cancelling on this page only closes the pager. Unlike the final page, it does not
            // call exitCalibration.
            delegate.getLeftButton().setOnClickListener((v) -> delegate.close());
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);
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
}
