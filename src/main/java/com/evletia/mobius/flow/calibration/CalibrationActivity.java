/*
 * Hosts the calibration pager for one device. It supplies the page fragments in order. It looks
 * that device up in the selected tank by a serial number, taken from the launching Intent or,
 * after recreation, from the saved state. exitCalibration sends a request that sets the pump
 * override mode back to None. It runs on back press and, through showError, when a page reports a
 * failure.
 */
package com.evletia.mobius.flow.calibration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PagerActivity;

public class CalibrationActivity extends PagerActivity {
    public TDevice device = null;
    public static final String KEY_DEVICE = "DEVICE";

    /**
     * Latch so that only the first error report shows a toast and finishes the activity; later
     * calls return at once.
     */
    private boolean hasShownError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String deviceSerialNumber;
        if (savedInstanceState != null)
            deviceSerialNumber = savedInstanceState.getString(KEY_DEVICE, "");
        else {
            Intent intent = getIntent();
            deviceSerialNumber = intent.getStringExtra(KEY_DEVICE);
        }

        // device stays null when there is no selected tank or no device whose serial matches.
        Tank tank = TankList.list(this).getSelectedTank();
        if (tank != null)
            device = tank.devices.find(device -> device.serialNumber.equals(deviceSerialNumber));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CalibrationActivity.this.finish();
                exitCalibration(device);
            }
        });

        // The device lookup comes before super.onCreate, so device is already assigned when the
        // superclass code runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<Fragment> pages() {
        // Order matters: the max-flow page saves the zero-flow result when it opens, and the
        // finishing page saves the max flow.
        List<Fragment> pages = new List<>();
        pages.add(new CalibrationIntroFragment());
        pages.add(new CalibrationOffFragment());
        pages.add(new CalibrationZeroFlowFragment());
        pages.add(new CalibrationMaxFlowFragment());
        pages.add(new CalibrationFinishingFragment());
        return pages;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (device != null) {
            outState.putString(KEY_DEVICE, device.serialNumber);
        }
    }

    public void exitCalibration(TDevice device) {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {});
        request.addAttribute(M.C2Attribute.PumpOverrideMode, new byte[][]{{M.PumpOverrideMode.None.getValue()}});
        Comm.sendRequest(getApplicationContext(), request);
    }

    public void showError(Response.ResponseCode errorCode) {
        if (hasShownError)
            return;

        hasShownError = true;
        // Runs on the UI thread because callers are response callbacks and timer tasks, and the
        // toast and finish need the UI thread.
        runOnUiThread(() -> {
            // A connection timeout skips the reset request; any other code sends it before
            // finishing.
            if (errorCode != Response.ResponseCode.CONNECTION_TIMEOUT)
                exitCalibration(device);
            Toast.makeText(getApplicationContext(), R.string.calibration_error, Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
