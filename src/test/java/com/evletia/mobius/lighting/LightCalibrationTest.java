/*
 * Calibrates a light's LEDs through its device settings, working against a stub light that reports
 * two calibration channels. The test goes from the tank's settings to the device list, then to the
 * light and its calibration screen, which opens a LightCalibrationActivity. For each channel it
 * answers yes and then no in that channel's row. It checks the preview command the light receives
 * and, at the end, the command left on the light.
 */
package com.evletia.mobius.lighting;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.c2.comm.M;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.calibration.LightCalibrationActivity;
import com.evletia.mobius.lighting.calibration.LightCalibrationLedFragment;
import com.evletia.mobius.settings.DeviceSettingsFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;

import java.util.Arrays;

import stubs.device.Device;

/** Calibrating a light's LEDs from its device settings. */
public class LightCalibrationTest extends Lights {
    @Test
    public void eachChannelsLowEndThenTheHighEndCalibratesTheLight() throws Exception {
        // Two channels make the loop run twice. CalibrationCommand and CalibrationStatus start
        // zeroed so the app has attributes to write to and read from.
        Device d = light(M.Model.RadionXR30wG5Pro, "AIQ000000002").set(NumberOfChannelsForCalibration, new byte[]{2})
                .set(CalibrationCommand, new byte[5]).set(CalibrationStatus, new byte[1]);
        devices(d);
        menu(page(TankFragment.class), R.id.action_settings);
        tap(page(SettingsFragment.class).requireView().findViewById(R.id.tableView), app.getString(R.string.devices));
        UpdateFragment update = page(UpdateFragment.class);
        // Waits until the static UpdateFragment.entries holds exactly one entry with a loaded
        // value, so the light's row exists before it is tapped by serial.
        waitFor("the light's entry", () -> UpdateFragment.entries.size() == 1 && UpdateFragment.entries.get(0).loaded != null, 20000);
        tap(update.requireView().findViewById(R.id.tableView), d.serial);
        tap(page(DeviceSettingsFragment.class).requireView().findViewById(R.id.tableView), app.getString(R.string.calibration));
        LightCalibrationActivity calibration = next(LightCalibrationActivity.class);
        calibration.findViewById(R.id.button).performClick();
        ViewGroup channels = find(calibration, LightCalibrationLedFragment.class).requireView().findViewById(R.id.tableView);
        for (int channel = 0; channel < 2; channel++) {
            String label = app.getString(R.string.channel_i, channel + 1);
            // Each channel's row is found again by its "channel i" label, because the rows may be
            // rebuilt between steps.
            waitFor("channel " + (channel + 1), () -> row(channels, label).findViewById(R.id.yesButton).isShown(), 10000);
            row(channels, label).findViewById(R.id.yesButton).performClick(); // brighter than the reference: one step down
            // The expected command starts with the LedPreviewLowEnd ordinal and then the channel
            // index.
            byte[] preview = {(byte) M.CalibrationCommand.LedPreviewLowEnd.ordinal(), (byte) channel, 0, -1, -1};
            waitFor("the step previewed on the light", () -> Arrays.equals(d.get(CalibrationCommand)[0], preview), 10000);
            waitFor("channel " + (channel + 1), () -> row(channels, label).findViewById(R.id.noButton).isShown(), 10000);
            row(channels, label).findViewById(R.id.noButton).performClick(); // then dimmer: the low end is set
        }
        waitFor("the calibration completed and closed", calibration::isFinishing, 20000);
        // After both channels have their low end, the last command written must start with the
        // LedHighEnd ordinal.
        assertEquals(M.CalibrationCommand.LedHighEnd.ordinal(), d.get(CalibrationCommand)[0][0]);
    }
}
