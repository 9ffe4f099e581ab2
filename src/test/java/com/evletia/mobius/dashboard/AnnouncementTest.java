/*
 * Drives the notifications page and the system notifications for two device events through stub
 * devices. One test opens a pump that reports a fan fault, reboots it from the listed error, and
 * finds the device-error setting disabled after tapping its row. The other tests read
 * ShadowNotificationManager to check the error notification and its tap, that an unset-up device
 * is notified only once, and that neither event posts anything when its preference switch is off.
 */
package com.evletia.mobius.dashboard;

import static com.c2.comm.M.C2Attribute.*;
import static com.evletia.mobius.cloud.AnnouncementSettingsFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.BluetoothService;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementFragment;
import com.evletia.mobius.cloud.AnnouncementSettingsFragment;
import com.evletia.mobius.cloud.CloudActivity;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.device.Device;
import stubs.device.Devices;

/**
 * The notifications page: a device's error, rebooting the device from it, and the notification settings; the
 * notifications of a device's error and of a device not set up yet, which those settings govern.
 */
public class AnnouncementTest extends Screens {
    @Test
    public void aDeviceErrorIsListedAndTheDeviceRebootedFromIt() throws Exception {
        // The pump's ErrorState attribute holds the FanFault value as bytes, so the tank loads
        // with that error.
        Device pump = DashboardTest.pump("VTM000000001", 900).set(ErrorState, ByteUtilities.getBytes(M.ErrorState.FanFault.getValue()));
        TankFragment tank = openTank(pump);
        loaded(tank);
        menu(tank, R.id.action_notifications);
        AnnouncementFragment notes = page(tank, AnnouncementFragment.class);
        View row = item(notes.getView().findViewById(R.id.tableView), "Fan Fault");
        // The newView marker shows while the error is still unseen.
        assertEquals(View.VISIBLE, row.findViewById(R.id.newView).getVisibility());
        row.performClick();
        idle();
        tap(R.id.rebootButton);
        // The reboot reaches the stub device as the Soft value in its Reset attribute.
        waitFor("the pump to reboot", () -> pump.get(Reset)[0][0] == M.Reset.Soft.getValue(), 5000);
        // Once seen, the marker is INVISIBLE rather than GONE, and the longer 20000 ms wait allows
        // for the table to refresh.
        waitFor("the error to be marked seen", () -> item(notes.getView().findViewById(R.id.tableView), "Fan Fault").findViewById(R.id.newView).getVisibility() == View.INVISIBLE, 20000);

        menu(notes, R.id.action_settings);
        AnnouncementSettingsFragment settings = page(tank, AnnouncementSettingsFragment.class);
        row(settings, app.getString(R.string.device_errors));
        View errors = item(settings.getView().findViewById(R.id.tableView), app.getString(R.string.device_errors));
        // After the row is tapped, its description reads disabled.
        assertEquals(app.getString(R.string.disabled), ((TextView) errors.findViewById(R.id.description)).getText().toString());
        // The read defaults to true, so false means the tap stored the switch as off.
        assertFalse(app.getSharedPreferences(KEY_NOTIFICATION_PREFS, 0).getBoolean(KEY_NOTIFICATION_ENABLED_ERROR_DEVICE, true));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void aDeviceErrorIsNotifiedAndTheTapOpensTheDevicesTank() throws Exception {
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001").set(ErrorState, ByteUtilities.getBytes(M.ErrorState.FanFault.getValue()));
        openTank(light);
        Notification[] n = new Notification[1];
        // Error notifications are keyed by the prefix plus the device's serial, with id 0, and are
        // polled because they are posted after the error is read.
        waitFor("the error's notification", () -> (n[0] = notifications().getNotification(DEVICE_ERROR_NOTIFICATION_PREFIX + light.serial, 0)) != null, 20000);
        assertEquals(DEVICE_ERROR_NOTIFICATION_CATEGORY, n[0].category);
        assertTrue(n[0].extras.getString(Notification.EXTRA_TITLE).contains(light.serial));
        assertEquals("Fan Fault", n[0].extras.getString(Notification.EXTRA_TEXT));

        // Another tank is added and selected before the tap, so the tap must move the selection
        // back to the device's tank, asserted as "Reef".
        Tank lagoon = new Tank("Lagoon", new List<>(), (short) 0x4321, (byte) 1);
        TankList.list(app).addTank(app, lagoon);
        TankList.list(app).selectTank(app, lagoon);
        Intent tap = shadowOf(n[0].contentIntent).getSavedIntent();
        // The tap opens CloudActivity, which must then go on to MainSplitActivity.
        assertEquals(CloudActivity.class.getName(), tap.getComponent().getClassName());
        start(tap);
        reach(MainSplitActivity.class);
        assertEquals("Reef", TankList.list(app).getSelectedTank().getName());
    }

    @Test
    public void aDeviceNotSetUpIsNotifiedOnce() throws Exception {
        Device found = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000009"); // no PAN id yet
        // The tank is opened on a different device, so the found one is not part of it.
        openTank(Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001"));
        Notification[] n = new Notification[1];
        waitFor("the found device's notification", () -> (n[0] = notifications().getNotification(DEVICE_FOUND_NOTIFICATION_PREFIX + found.serial, 0)) != null, 20000);
        // Only this notification is posted; the tank's own device causes none.
        assertEquals(1, notifications().size());
        assertEquals(DEVICE_FOUND_NOTIFICATION_CATEGORY, n[0].category);
        assertTrue(n[0].extras.getString(Notification.EXTRA_TEXT).contains(found.serial));
        // The tap's intent carries the found-device category under DEVICE_NOTIFICATION_CHANNEL.
        assertEquals(DEVICE_FOUND_NOTIFICATION_CATEGORY, shadowOf(n[0].contentIntent).getSavedIntent().getStringExtra(DEVICE_NOTIFICATION_CHANNEL));
        app.getSystemService(NotificationManager.class).cancelAll(); // the user clears it
        app.sendBroadcast(new Intent(BluetoothService.ACTION_BLE_SCAN_UPDATED).setPackage(app.getPackageName())); // the scan sees it again
        idle();
        // The count stays 0 after the rescan, so a device the user has cleared is not notified
        // again.
        assertEquals(0, notifications().size());
    }

    @Test
    public void withTheirSwitchesOffNeitherIsNotified() throws Exception {
        // Both switches are written off before any device is added, so neither event can be
        // notified before they take effect.
        app.getSharedPreferences(KEY_NOTIFICATION_PREFS, 0).edit().putBoolean(KEY_NOTIFICATION_ENABLED_ERROR_DEVICE, false)
                .putBoolean(KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE, false).commit();
        Device found = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000009");
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001").set(ErrorState, ByteUtilities.getBytes(M.ErrorState.FanFault.getValue()));
        loaded(openTank(light));
        // These waits prove both events happened, the found device among the peripherals and the
        // error state loaded, so an empty manager after idling shows the switches held them back.
        waitFor("the found device", () -> BluetoothCentral.getPeripherals().contains(p -> found.serial.equals(p.getDevice().serialNumber)), 10000);
        assertTrue(TankList.list(app).getSelectedTank().devices.get(0).errorStateLoaded);
        idle();
        assertEquals(0, notifications().size());
    }
}
