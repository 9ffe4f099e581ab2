/*
 * Robolectric tests for the troubleshooting pages. troubleshoot() logs a cloud user in and builds
 * group 2's tank from the given devices, all on PAN 0x1234. It then opens Settings and
 * Troubleshooting, and each test goes on from that page. Tests set device attributes first, such
 * as a clock error count, a channel, a role or a hub's slot arrays, and then wait for the page to
 * show them or for the device to receive the app's change. mesh() gives devices the shared network
 * attributes that the search and identity tests rely on.
 */
package com.evletia.mobius.settings.troubleshoot;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.firmwareUpdate.SettingsPages;
import com.evletia.mobius.settings.troubleshoot.confuse.ConfuseFragment;
import com.evletia.mobius.settings.troubleshoot.identity.IdentityFragment;
import com.evletia.mobius.settings.troubleshoot.verify.VerifySettingsFragment;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.MainSplitActivity;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** The troubleshooting pages, opened from Settings. */
public class TroubleshootTest extends SettingsPages {
    static Device light(int n) {
        // The serial is "AIQ00000000" plus n, so light(1) is "AIQ000000001", the same length as
        // serials elsewhere. An n of 10 or more makes it one character longer.
        return Devices.add(M.Model.RadionXR30wG4, "AIQ00000000" + n);
    }

    /** Joins the devices into one Thread network (PAN 0x1234) of tank group 2. */
    static void mesh(Device... ds) {
        byte[] key = new byte[16], prefix = {(byte) 0xFD, 1, 2, 3, 4, 5, 6, 7};
        Arrays.fill(key, (byte) 7);
        // Every device gets the same PAN, key, zero-padded 24-byte prefix and group bitmap. Its
        // mesh-local address is the 8-byte prefix plus i + 1 as a big-endian long (ByteBuffer's
        // default), so the first device ends in 1 and the second in 2.
        for (int i = 0; i < ds.length; i++)
            ds[i].set(PanID, ByteUtilities.getBytes((short) 0x1234)).set(IsDeviceCommissioned, new byte[]{1}).set(NetworkMasterKey, key)
                    .set(MLPrefix, Arrays.copyOf(prefix, 24)).set(MeshLocalAddresses, ByteBuffer.allocate(16).put(prefix).putLong(i + 1).array())
                    .set(GroupBitmap, ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 2)));
    }

    /** The user's tank (group 2) of the devices, opened from the app's start, then Settings, then Troubleshooting. */
    void troubleshoot(Device... ds) throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        // The user's features value is returned in the cloud's /api/userdata reply.
        CloudServer.users.get("reefer@example.com").features = 64;
        List<TDevice> devices = new List<>();
        // Every listed device is put on PAN 0x1234 even when mesh() was not called, so it matches
        // the tank opened below.
        for (Device d : ds) devices.add(new TDevice(d.set(PanID, ByteUtilities.getBytes((short) 0x1234)).serial, d.model));
        // The returned navigation replaces nav, which the page and tap helpers read.
        nav = openTank(devices, (byte) 2).navigation;
        menu(R.id.action_settings);
        page(SettingsFragment.class);
        tap(app.getString(R.string.troubleshooting));
        page(TroubleshootFragment.class);
    }

    @Test
    public void verifyReadsEveryFeatureAndListsThem() throws Exception {
        Device d = light(1);
        troubleshoot(d);
        tap(app.getString(R.string.verify_settings));
        page(VerifySettingsFragment.class);
        row(R.id.successImage);
        tap(d.serial);
        waitFor("the feature rows", () -> shows(top().getView(), "BasicInfoProcess"), 5000);
    }

    @Test
    public void searchAddsADeviceFoundOnTheNetwork() throws Exception {
        // Only a joins the tank, while b shares the mesh, so the search has a device on the
        // network that is not yet in the tank.
        Device a = light(1), b = light(2);
        mesh(a, b);
        troubleshoot(a);
        tap(app.getString(R.string.search_network));
        page(SearchNetworkFragment.class);
        waitFor("the found device", () -> shows(top().getView(), app.getString(R.string.device_added)), 30000);
        // b's serial must now be in the selected tank's device list.
        assertTrue(TankList.list(app).getSelectedTank().devices.contains(t -> t.serialNumber.equals(b.serial)));
    }

    @Test
    public void backsUpAndRestoresTheConfiguration() throws Exception {
        troubleshoot(light(1));
        tap(app.getString(R.string.backup_configuration));
        page(BackupFragment.class);
        row(R.id.backupButton).performClick();
        waitFor("the backup", () -> shows(top().getView(), app.getString(R.string.backup_available)), 10000);
        // The backup is stored as the user's config_backup.json on the cloud.
        assertNotNull(CloudServer.users.get("reefer@example.com").files.get("config_backup.json"));
        // Renaming after the backup means the restored name can only come from the backup.
        TankList.list(app).getSelectedTank().setName("Renamed");
        row(R.id.restoreButton).performClick();
        alert(app.getString(R.string.the_backup_will_replace_your_current_configuration), DialogInterface.BUTTON_POSITIVE, 5000);
        next(MainSplitActivity.class);
        // The tank's name must be "Reef" again after the app restarts into MainSplitActivity.
        assertEquals("Reef", TankList.list(app).tanks.get(0).getName());
    }

    @Test
    public void showsEachDevicesClockErrors() throws Exception {
        // A count of 7 gives the page a value that it can only have read from the device.
        Device d = light(1).set(ClockErrorCount, new byte[]{7});
        troubleshoot(d);
        tap(app.getString(R.string.check_clock_errors));
        page(ClockErrorFragment.class);
        waitFor("the count", () -> shows(top().getView(), "7"), 10000);
    }

    @Test
    public void changesTheThreadChannel() throws Exception {
        // Channel starts at 15. The change is checked on ConfiguredThreadChannel, a separate
        // attribute.
        Device d = light(1).set(Channel, new byte[]{15});
        troubleshoot(d);
        tap(app.getString(R.string.change_channel));
        page(UpdateChannelFragment.class);
        alert("Change the channel for this tank?", DialogInterface.BUTTON_POSITIVE, 10000);
        ValueEntryDialog[] v = new ValueEntryDialog[1];
        // The dialog fragment is found first, then waited on until its Dialog exists, because the
        // field and button live in that Dialog.
        waitFor("the channel entry", () -> (v[0] = find(nav.getActivity(), ValueEntryDialog.class)) != null && v[0].getDialog() != null, 5000);
        Devices.waitFor(() -> false, 300); // as a user: the dialog sizes its field 100 ms after it opens
        ((EditText) v[0].getDialog().findViewById(R.id.field)).setText("20");
        v[0].getDialog().findViewById(R.id.set_button).performClick();
        // The entered 20 must arrive in the device's configured channel.
        waitFor("the channel", () -> d.get(ConfiguredThreadChannel)[0][0] == 20, 10000);
    }

    @Test
    public void identityListsWhoEachDeviceHears() throws Exception {
        Device a = light(1), b = light(2);
        mesh(a, b);
        troubleshoot(a, b);
        tap(app.getString(R.string.identity_messages));
        page(IdentityFragment.class);
        // The condition never holds, so the devices get 3 s before the row is opened.
        Devices.waitFor(() -> false, 3000);
        tap(a.serial);
        waitFor("the other device", () -> shows(top().getView(), b.serial), 5000);
    }

    @Test
    public void confuseReportsTheDeviceThatStopsAnswering() throws Exception {
        Device d = light(1);
        troubleshoot(d);
        tap(app.getString(R.string.confuse));
        page(ConfuseFragment.class);
        TextView console = top().getView().findViewById(R.id.console);
        // The device stops answering after the page opens but before Go, so the run itself meets
        // the timeout.
        d.answering = false;
        top().getView().findViewById(R.id.goButton).performClick();
        // The console line must pair the device's serial with BLE_REQUEST_TIMEOUT.
        waitFor("the error", () -> console.getText().toString().contains(d.serial + " BLE_REQUEST_TIMEOUT"), 30000);
    }

    @Test
    public void showsEachDevicesNetworkRole() throws Exception {
        // The role is stored as the enum's ordinal in one byte, and the page must show that role's
        // text().
        Device d = light(1).set(DeviceRole, new byte[]{(byte) M.DeviceRole.Leader.ordinal()});
        troubleshoot(d);
        tap(app.getString(R.string.network_role));
        page(DeviceRoleFragment.class);
        waitFor("the role", () -> shows(top().getView(), M.DeviceRole.Leader.text()), 10000);
    }

    @Test
    public void hubStatusMarksWhichOfItsDevicesAnswer() throws Exception {
        // Serials of the two devices the hub reports.
        String heard = "AIQ0000000018C", silent = "AIQ0000000027D";
        // The hub's three arrays line up by index. Slot 0 is heard (ping 1), slot 1 is silent
        // (ping 0), and slot 2 has a zero serial and a zero model.
        Device hub = Devices.add(M.Model.Cowboy, "AIQ000000009").set(SerialNumberArray, heard.getBytes(), silent.getBytes(), "00000000000000".getBytes())
                .set(DeviceModelArray, ByteUtilities.getBytes(M.Model.VectraS1.getValue()), ByteUtilities.getBytes(M.Model.Nero5.getValue()), new byte[2])
                .set(PingPresentArray, new byte[]{1}, new byte[]{0}, new byte[]{0});
        troubleshoot(hub);
        tap(app.getString(R.string.mxm_device_status));
        page(PingPresentFragment.class);
        waitFor("the hub's devices", () -> shows(top().getView(), heard) && shows(top().getView(), silent), 10000);
        // The slot with the all-zero serial must produce no row.
        assertNull("an empty slot is no device", text(top().getView(), "00000000000000"));
        for (String serial : new String[]{heard, silent}) {
            View row = text(top().getView(), serial);
            while (row.findViewById(R.id.successImage) == null) row = (View) row.getParent();
            // The heard device must show the checkmark, and the silent one the grey alert.
            assertEquals(serial.equals(heard) ? R.drawable.icon_checkmark : R.drawable.icon_alert_gray,
                    shadowOf(((ImageView) row.findViewById(R.id.successImage)).getDrawable()).getCreatedFromResId());
        }
    }
}
