package com.evletia.mobius.dashboard;

import static com.c2.comm.M.C2Attribute.*;
import static com.evletia.mobius.cloud.AnnouncementSettingsFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementFragment;
import com.evletia.mobius.cloud.AnnouncementSettingsFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;

import stubs.device.Device;

/** The notifications page: a device's error, rebooting the device from it, and the notification settings. */
public class AnnouncementTest extends Screens {
    @Test
    public void aDeviceErrorIsListedAndTheDeviceRebootedFromIt() throws Exception {
        Device pump = DashboardTest.pump("VTM000000001", 900).set(ErrorState, ByteUtilities.getBytes(M.ErrorState.FanFault.getValue()));
        TankFragment tank = openTank(pump);
        loaded(tank);
        menu(tank, R.id.action_notifications);
        AnnouncementFragment notes = page(tank, AnnouncementFragment.class);
        View row = item(notes.getView().findViewById(R.id.tableView), "Fan Fault");
        assertEquals(View.VISIBLE, row.findViewById(R.id.newView).getVisibility());
        row.performClick();
        idle();
        tap(R.id.rebootButton);
        waitFor("the pump to reboot", () -> pump.get(Reset)[0][0] == M.Reset.Soft.getValue(), 5000);
        waitFor("the error to be marked seen", () -> item(notes.getView().findViewById(R.id.tableView), "Fan Fault").findViewById(R.id.newView).getVisibility() == View.INVISIBLE, 20000);

        menu(notes, R.id.action_settings);
        AnnouncementSettingsFragment settings = page(tank, AnnouncementSettingsFragment.class);
        row(settings, app.getString(R.string.device_errors));
        View errors = item(settings.getView().findViewById(R.id.tableView), app.getString(R.string.device_errors));
        assertEquals(app.getString(R.string.disabled), ((TextView) errors.findViewById(R.id.description)).getText().toString());
        assertFalse(app.getSharedPreferences(KEY_NOTIFICATION_PREFS, 0).getBoolean(KEY_NOTIFICATION_ENABLED_ERROR_DEVICE, true));
    }
}
