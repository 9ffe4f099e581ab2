/*
 * Runs a three-page dose calibration flow (setup, countdown, final) and holds the state its pages
 * read through the activity: the target device, the volume and the duration. The device is looked
 * up by serial number among the selected tank's devices. On first start the serial comes from the
 * intent, and on restore it comes from the saved state. Only the serial number, volume and
 * duration are kept across recreation.
 */
package com.evletia.mobius.power.doseCalibration;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.deviceSetup.PagerActivity;

public class DoseCalibrationActivity extends PagerActivity {

    public static final String KEY_DEVICE = "DEVICE";
    public static final String KEY_VOLUME = "VOLUME";
    public static final String KEY_DURATION = "DURATION";

    public TDevice device = null;
    /**
     * The 30000 default is 30.0 ml.
     */
    public int volume = 30000; // mls*1000
    public int duration = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String key = null;
        if(savedInstanceState != null) {
            // On restore, device, volume and duration come from the saved state.
            key = savedInstanceState.getString(KEY_DEVICE, "");
            volume = savedInstanceState.getInt(KEY_VOLUME);
            duration = savedInstanceState.getInt(KEY_DURATION);
        } else {
            key = getIntent().getStringExtra(KEY_DEVICE);
        }
        Tank t = TankList.list(this).getSelectedTank();
        if(t != null) {
            // The lambda needs an effectively final variable, and key is assigned in two branches,
            // so this copy is used.
            String k = key;
            device = t.devices.find(device -> device.serialNumber.equals(k));
        }
        // The device is resolved before super.onCreate, so it is already set while that call runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<Fragment> pages() {
        List<Fragment> pages = new List<>();
        pages.add(new DoseCalibrationSetupFragment());
        pages.add(new DoseCalibrationCountdownFragment());
        pages.add(new DoseCalibrationFinalFragment());
        return pages;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(device != null) {
            outState.putString(KEY_DEVICE, device.serialNumber);
        }
        outState.putInt(KEY_VOLUME, volume);
        outState.putInt(KEY_DURATION, duration);
    }
}
