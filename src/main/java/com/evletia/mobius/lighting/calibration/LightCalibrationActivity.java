/*
 * Hosts the three-page light calibration flow and holds the state its pages share. The target
 * device is looked up by serial number in the selected tank. The serial comes from the launching
 * intent, or after recreation from the saved bundle, which also restores channelCount. Pages reach
 * this activity through their delegate: they read device, set channelCount, and call
 * exitCalibration or showError, which resumes the device schedule and finishes once.
 */
package com.evletia.mobius.lighting.calibration;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.deviceSetup.PagerActivity;

public class LightCalibrationActivity extends PagerActivity {

    public static final String KEY_DEVICE = "DEVICE";
    public static final String KEY_CHANNEL_COUNT = "CHANNEL_COUNT";
    /**
     * Set before super.onCreate runs, so it is already in place while the superclass creates the
     * pager. It stays null when no tank is selected or no device matches the serial, and the pages
     * then skip their device work.
     */
    public TDevice device = null;
    public int channelCount = 0;
    private boolean hasShownError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String serial = "";
        if (savedInstanceState != null) {
            serial = savedInstanceState.getString(KEY_DEVICE, "");
            channelCount = savedInstanceState.getInt(KEY_CHANNEL_COUNT, 0);
        } else {
            serial = getIntent().getStringExtra(KEY_DEVICE);
        }
        Tank tank = TankList.list(this).getSelectedTank();
        if (tank != null) {
            final String lightSerial = serial;
            // Each device's serialNumber is compared with the serial, so a null serial from the
            // intent matches nothing and leaves device null.
            device = tank.devices.find((d) -> d.serialNumber.equals(lightSerial));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<Fragment> pages() {
        List<Fragment> fragments = new List<>();
        fragments.add(new LightCalibrationIntroFragment());
        fragments.add(new LightCalibrationLedFragment());
        fragments.add(new LightCalibrationFinalFragment());
        return fragments;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved only when there is a device, so a restore without one reads the
        // defaults instead, and channelCount comes back as 0.
        if (device != null) {
            outState.putString(KEY_DEVICE, device.serialNumber);
            outState.putInt(KEY_CHANNEL_COUNT, channelCount);
        }
    }

    public void exitCalibration() {
        Schedule.resumeSchedule(device);
    }

    public void showError(Response.ResponseCode errorCode) {
        // Guards against repeated errors, such as several failed status polls, so only one toast
        // is shown and finish runs once.
        if (hasShownError) {
            return;
        }
        hasShownError = true;
        runOnUiThread(() -> {
            // Resume the schedule unless the connection timed out
            if (errorCode != Response.ResponseCode.CONNECTION_TIMEOUT) {
                exitCalibration();
            }
            Toast.makeText(getApplicationContext(), errorCode.string(), Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
