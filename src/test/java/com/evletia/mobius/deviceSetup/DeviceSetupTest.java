/*
 * Robolectric tests of device setup, starting from the launcher. search logs in, copies the
 * features field to the account, launches the app and taps past the tank name page to the search
 * page. setUp then chooses a device, moves on and waits for the activity that follows. From there
 * the tests go through templates, passcodes, Wi-Fi, a retry after a timeout, resetting or adding a
 * device already on a network, and identifying a device. Each test ends by checking the Device's
 * attributes, the selected tank or the screen the app reaches.
 */
package com.evletia.mobius.deviceSetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.evletia.mobius.deviceSetup.identifyDevice.IdentifyDeviceDialog;
import com.evletia.mobius.deviceSetup.progress.DeviceSetupProgressFragment;
import com.evletia.mobius.deviceSetup.progress.RetrySetupDialog;
import com.evletia.mobius.deviceSetup.resetConfigured.ResetConfPage2;
import com.evletia.mobius.deviceSetup.resetConfigured.ResetConfiguredDialog;
import com.evletia.mobius.deviceSetup.wifi.WifiPasswordFragment;
import com.evletia.mobius.deviceSetup.wifi.WifiSetupActivity;
import com.evletia.mobius.deviceSetup.wifi.WifiStatusFragment;
import com.evletia.mobius.settings.passcode.PasscodeActivity;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.mobius.tankSetup.TemplateInfoView;
import com.evletia.mobius.vitals.MainSplitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** Device setup from the app's start: the search for devices, their setup into a tank, and what follows. */
public class DeviceSetupTest extends AppTest {
    /** The account's permission bits. */
    long features;

    /** The page shown now. */
    static <T> T page(PagerActivity a, Class<T> type) {
        // Returns null both when no page is current and when the current page is of another type,
        // so a waitFor on it keeps waiting until the wanted page is showing.
        for (Fragment f : a.mPages)
            if (((PageDelegate) f).getCurrent()) return type.isInstance(f) ? type.cast(f) : null;
        return null;
    }

    /** Logged in with no tanks, the app opens device setup: the tank's name, then the search for devices. */
    DeviceSetupActivity search() throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        // features is 0 unless a test sets it before calling search.
        CloudServer.users.get("reefer@example.com").features = features;
        launch();
        DeviceSetupActivity a = next(DeviceSetupActivity.class);
        // The right button leaves the tank name page for the search.
        click(a, R.id.right_button);
        waitFor("the search page", () -> page(a, ChooseDevicesFragment.class) != null, 5000);
        return a;
    }

    /** The found device's tile. */
    static View tile(DeviceSetupActivity a, Device d) {
        View[] v = new View[1];
        // The tile is located by the text of the device's serial under the search page's view.
        waitFor(d.serial, () -> (v[0] = text(page(a, ChooseDevicesFragment.class).getView(), d.serial)) != null, 10000);
        while (!v[0].hasOnClickListeners()) v[0] = (View) v[0].getParent();
        return v[0];
    }

    static void choose(DeviceSetupActivity a, Device d) {
        assertTrue(tile(a, d).performClick());
    }

    /** Taps the view showing the text (or the nearest tappable view around it). */
    static void tap(View root, String s) {
        View[] v = new View[1];
        waitFor(s, () -> (v[0] = text(root, s)) != null, 10000);
        while (!v[0].isClickable()) v[0] = (View) v[0].getParent();
        v[0].performClick();
    }

    /** Chooses the device and goes on to its setup; returns the screen that follows. */
    <T extends Activity> T setUp(Device d, Class<T> then) throws Exception {
        DeviceSetupActivity a = search();
        choose(a, d);
        // The right button starts setup of the chosen device; next waits for whichever activity it
        // opens.
        click(a, R.id.right_button);
        return next(then);
    }

    /** A device set up into a tank elsewhere: on a network (PAN id, group, mesh address). */
    static Device configured(M.Model model, String serial) {
        // PAN id 0x2345, which differs from the tanks of the other tests, group 2 in the group
        // bitmap and a 16-byte mesh-local address. A device set up this way opens
        // ResetConfiguredDialog when tapped.
        return Devices.add(model, serial).set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x2345))
                .set(M.C2Attribute.GroupBitmap, ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 2)))
                .set(M.C2Attribute.MeshLocalAddresses, new byte[]{(byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
    }

    /** Taps a configured device's tile; returns the dialog that opens. */
    static ResetConfiguredDialog configuredDialog(DeviceSetupActivity a, Device d) {
        choose(a, d);
        ResetConfiguredDialog[] r = new ResetConfiguredDialog[1];
        // The dialog's view is inflated after the fragment is found, so the wait also requires
        // resetButton to exist.
        waitFor("the configured-device dialog", () -> (r[0] = find(a, ResetConfiguredDialog.class)) != null && r[0].getView() != null
                && r[0].getView().findViewById(R.id.resetButton) != null, 5000);
        return r[0];
    }

    @Test
    public void asksForBluetoothThenFindsAndChoosesTheDevices() throws Exception {
        // With the Bluetooth permissions denied, the search has to ask for them.
        shadowOf(app).denyPermissions(BluetoothCentral.getRequiredPermissions());
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000001");
        DeviceSetupActivity a = search();
        assertArrayEquals(BluetoothCentral.getRequiredPermissions(), shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(BluetoothCentral.getRequiredPermissions());
        // Granting alone changes nothing on screen; pausing and resuming the last started
        // activity, as returning from the system prompt does, gives it a chance to check again.
        started.get(started.size() - 1).pause().resume();
        choose(a, d);
        // Choosing a found device enables the right button.
        assertTrue(a.getRightButton().isEnabled());
    }

    @Test
    public void setsUpTheChosenLightIntoANewTankWithATemplate() throws Exception {
        // Schedule1 starts as eight empty values, so the template's schedule is all the device
        // ends up holding.
        Device d = Devices.add(M.Model.RadionXR30w, "AIQ000000002").set(M.C2Attribute.Schedule1, new byte[8][0]);
        TankSetup2Activity t = setUp(d, TankSetup2Activity.class);
        tap(t.findViewById(android.R.id.content), "Lighting");
        tap(t.findViewById(android.R.id.content), "Reef Blue");
        waitFor("the template", () -> find(t, TemplateInfoView.class) != null, 5000);
        // Activating the template finishes setup and opens the tanks.
        find(t, TemplateInfoView.class).getDialog().findViewById(R.id.activateButton).performClick();
        next(MainSplitActivity.class);
        Tank tank = TankList.list(app).getSelectedTank();
        assertEquals(d.serial, tank.devices.get(0).serialNumber);
        // The device's PanID attribute, as a short, must equal the new tank's PAN id.
        assertEquals(tank.getPanId(), ByteUtilities.getShort(d.get(M.C2Attribute.PanID)[0]));
        // The second point of the template's first schedule sits at 600.
        assertEquals(600, new PointSchedule(d.get(M.C2Attribute.Schedule1)).points.get(1).time);
    }

    @Test
    public void aNewTankOfDevicesWithAPasscodeAsksForItThenGoesToTankSetup() throws Exception {
        // With both PINCode bytes set to 0xFF, setup goes on to the passcode screen.
        Device d = Devices.add(M.Model.RadionXR30w, "AIQ000000003").set(M.C2Attribute.PINCode, new byte[]{-1, -1});
        PasscodeActivity p = setUp(d, PasscodeActivity.class);
        int[] ids = {R.id.pass1, R.id.pass2, R.id.pass3, R.id.pass4};
        // Enters 1, 2, 3, 4, one digit in each field.
        for (int i = 0; i < 4; i++) {
            EditText e = p.findViewById(ids[i]);
            e.requestFocus();
            e.setText(String.valueOf(i + 1));
        }
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_save));
        next(TankSetup2Activity.class);
        // 1234 is 0x04D2, stored little-endian as D2 04.
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x04}, d.get(M.C2Attribute.PINCode)[0]);
    }

    @Test
    public void aDeviceThatStopsAnsweringDuringSetupOffersARetry() throws Exception {
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000004");
        DeviceSetupActivity a = search();
        choose(a, d);
        click(a, R.id.right_button);
        // Waits for the progress page first, so the device stops answering during setup rather
        // than during the search.
        waitFor("the setup page", () -> page(a, DeviceSetupProgressFragment.class) != null, 30000);
        d.answering = false;
        RetrySetupDialog[] retry = new RetrySetupDialog[1];
        // The 120 s limit leaves time for the request timeouts to run out before the retry dialog
        // shows.
        waitFor("the error", () -> (retry[0] = find(a, RetrySetupDialog.class)) != null && retry[0].getDialog() != null, 120000);
        AlertDialog dialog = (AlertDialog) retry[0].getDialog();
        // The dialog's message is the text of BLE_REQUEST_TIMEOUT.
        assertEquals(app.getString(Response.ResponseCode.BLE_REQUEST_TIMEOUT.string()), shadowOf(dialog).getMessage().toString());
        // The device answers again before the retry, so setup can finish and reach tank setup.
        d.answering = true;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(TankSetup2Activity.class);
    }

    @Test
    public void resetsAConfiguredDeviceSoItCanBeChosen() throws Exception {
        Device d = configured(M.Model.VectraS1, "AIQ000000006");
        DeviceSetupActivity a = search();
        configuredDialog(a, d).getView().findViewById(R.id.resetButton).performClick();
        // The reset is done once the dialog has closed itself.
        waitFor("the reset", () -> find(a, ResetConfiguredDialog.class) == null, 30000);
        // After the reset, the device's PAN id is two zero bytes.
        assertArrayEquals(new byte[2], d.get(M.C2Attribute.PanID)[0]);
        choose(a, d);
        assertTrue(a.getRightButton().isEnabled());
    }

    @Test
    public void addsAConfiguredDeviceWithItsPasscodeAsATank() throws Exception {
        // The device carries 1234 as its passcode, the value entered on the passcode page.
        Device d = configured(M.Model.VectraS1, "AIQ000000007").set(M.C2Attribute.PINCode, ByteUtilities.getBytes((short) 1234));
        DeviceSetupActivity a = search();
        configuredDialog(a, d).getView().findViewById(R.id.addButton).performClick();
        ResetConfPage2[] pin = new ResetConfPage2[1];
        waitFor("the passcode page", () -> (pin[0] = find(a, ResetConfPage2.class)) != null && pin[0].getView() != null, 20000);
        ((EditText) pin[0].getView().findViewById(R.id.valueLabel)).setText("1234");
        pin[0].getView().findViewById(R.id.goButton).performClick();
        next(MainSplitActivity.class);
        Tank tank = TankList.list(app).getSelectedTank();
        // The new tank takes the device's existing PAN id, 0x2345, instead of a new one.
        assertEquals(0x2345, tank.getPanId());
        assertEquals(d.serial, tank.devices.get(0).serialNumber);
    }

    @Test
    public void holdingAFoundDeviceIdentifiesIt() throws Exception {
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000008");
        DeviceSetupActivity a = search();
        // A long press opens a dialog with an identify button.
        tile(a, d).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.identifyButton).performClick();
        waitFor("identified", () -> find(a, IdentifyDeviceDialog.class) != null && app.getString(R.string.device_identified)
                .equals(((TextView) find(a, IdentifyDeviceDialog.class).getDialog().findViewById(R.id.mainLabel)).getText().toString()), 20000);
        // The Signal attribute must hold Identify's value followed by 3.
        assertArrayEquals(new byte[]{M.Signal.Identify.getValue(), 3}, d.get(M.C2Attribute.Signal)[0]);
        // Sent to the background before the dialog closes itself a second later.
        controller(a).pause().stop();
        // A condition that never holds makes waitFor run the loopers for the full 1500 ms, past
        // the dialog's own close while the activity is stopped; the test passes if nothing throws.
        Devices.waitFor(() -> false, 1500);
    }

    @Test
    public void joinsTheDeviceToWifiAfterThePasscodePage() throws Exception {
        // Set before search copies it to the account, so the Wi-Fi step is offered after the
        // passcode page.
        features = 16;
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000010").set(M.C2Attribute.PINCode, new byte[]{-1, -1});
        d.wifi.put("Reef Net", "coral123");
        // The later button skips the passcode and moves on to Wi-Fi setup.
        click(setUp(d, PasscodeActivity.class), R.id.laterButton);
        WifiSetupActivity w = next(WifiSetupActivity.class);
        tap(w.findViewById(android.R.id.content), "Reef Net");
        waitFor("the password page", () -> page(w, WifiPasswordFragment.class) != null, 5000);
        ((EditText) w.findViewById(R.id.passwordField)).setText("coral123");
        click(w, R.id.right_button);
        // Joining has worked once the status page's main label shows the connected text.
        waitFor("connected", () -> page(w, WifiStatusFragment.class) != null && app.getString(R.string.connected)
                .equals(((TextView) page(w, WifiStatusFragment.class).getView().findViewById(R.id.mainLabel)).getText().toString()), 10000);
        next(TankSetup2Activity.class);
        // trim removes NUL or space padding that the SSID value may carry before it is compared.
        assertEquals("Reef Net", new String(d.get(M.C2Attribute.SSID)[0]).trim());
    }
}
