/*
 * A setup-pager page that, once the pager makes it current, sets up the pager buttons and sends a
 * single Start calibration command to the device while spinning an image. setCurrent is the entry
 * point. startCalibration acts only when the delegate is a CalibrationActivity, which supplies the
 * device and shows errors. The started flag is written to and restored from instance state, so a
 * page restored with it set skips resending the command. A failed confirm is shown only while the
 * page is still resumed and current.
 */
package com.evletia.mobius.flow.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;

public class CalibrationOffFragment extends Fragment implements PageDelegate {

    private static final String KEY_STARTED = "STARTED";

    private PagerControllerDelegate delegate;

    private ImageView spinImage;

    /**
     * True while the pager shows this page; the response callback checks it so a late reply does
     * not raise an error over another page.
     */
    private boolean current = false;
    /**
     * Guards startCalibration so the Start command and animation run at most once for this
     * instance and after a restore.
     */
    private boolean started = false;

    public CalibrationOffFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calibration_off, container, false);

        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean(KEY_STARTED, started);
        }

        spinImage = view.findViewById(R.id.spinImage);

        return view;
    }

    /**
     * The pager calls this as pages change; when not present it only records the flag. When
     * present it points Next at the following page, hides Back, enables Next by isValid and starts
     * calibration.
     */
    public void setCurrent(boolean present) {
        current = present;

        if (delegate != null && present) {
            delegate.getRightButton().setText(R.string.next);
            delegate.getRightButton().setOnClickListener(view -> delegate.forward(1));
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getLeftButton().setVisibility(View.INVISIBLE);
            delegate.getRightButton().setEnabled(isValid());

            startCalibration();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STARTED, started);
    }

    private void startCalibration() {
        // The device comes from CalibrationActivity, so with any other delegate, or once started,
        // nothing is sent.
        if ((delegate instanceof CalibrationActivity) && !started) {
            started = true;

            // Two full turns over 10 seconds, slowing toward the end; it runs once and does not
            // repeat.
            spinImage.animate()
                    .rotationBy(720)
                    .setDuration(10000)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((CalibrationActivity) delegate).device,
                    fsciResponse -> {
                        FsciConfirmResponse response = new FsciConfirmResponse(fsciResponse);
                        // The reply arrives on a callback that may come after the user has left
                        // this page, hence the resumed and current checks.
                        if ((response.response_code != Response.ResponseCode.NO_ERROR) && isResumed() && current) {
                            if (delegate instanceof CalibrationActivity) {
                                ((CalibrationActivity) delegate).showError(response.response_code);
                            }
                        }
                    });

            // Command payload is 5 bytes: the first holds the command's ordinal and the rest stay
            // zero.
            byte[] bytes = new byte[5];
            bytes[0] = (byte) M.CalibrationCommand.Start.ordinal();

            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});

            Comm.sendRequest(getContext(), request);
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getTitleId() {
        return R.string.turning_off;
    }

    @Override
    public int getSubtitleId() {
        return R.string.the_pump_is_turning_off;
    }

    /**
     * Always true, so Next is enabled as soon as the page becomes current.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }
}
