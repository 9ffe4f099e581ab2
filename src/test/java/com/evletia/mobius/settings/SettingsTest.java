/*
 * Walks the settings page, a device's settings page and the screens they, the tank page, the
 * pump's pages and device setup open. settings() opens the tank, picks Settings in its toolbar
 * menu and keeps its navigation fragment in nav. page() and top() treat the last child fragment of
 * nav as the page on top, and tap scrolls a table row by row until one shows the text. Tests then
 * check the effect on device attributes, the cloud user's data, preferences or the intents
 * started. menu, page, top, tap and opens all need nav to have been set first.
 */
package com.evletia.mobius.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.http.Http;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementSettingsFragment;
import com.evletia.mobius.cloud.AppInfoFragment;
import com.evletia.mobius.cloud.CloudActivity;
import com.evletia.mobius.cloud.CloudTarParseFragment;
import com.evletia.mobius.cloud.UserFragment;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.evletia.mobius.deviceSetup.foundDevices.SingleUpdateActivity;
import com.evletia.mobius.lighting.calibration.LightCalibrationActivity;
import com.evletia.mobius.liveDemo.LiveDemoActivity;
import com.evletia.mobius.power.DoseAdditiveActivity;
import com.evletia.mobius.power.DoseAdditiveSmartActivity;
import com.evletia.mobius.power.DoseHomeActivity;
import com.evletia.mobius.power.DoseScheduleFragment;
import com.evletia.mobius.power.DoseSettingsFragment;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.scenes.EditSceneFragment;
import com.evletia.mobius.scenes.SceneListFragment;
import com.evletia.mobius.settings.troubleshoot.AttributeDumpFragment;
import com.evletia.mobius.settings.advanced.AdvancedFeaturesFragment;
import com.evletia.mobius.settings.diagnostics.DiagnosticsFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.settings.passcode.PasscodeFragment;
import com.evletia.mobius.settings.time.TimeFragment;
import com.evletia.mobius.settings.troubleshoot.TroubleshootFragment;
import com.evletia.mobius.vitals.NavigationFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/**
 * The settings page and a device's settings page, opened from the tank page, and the screens they link; the
 * screens and dialogs that the tank page, the pump's pages, the devices list and device setup open.
 */
public class SettingsTest extends AppTest {
    /**
     * Set by settings(), routine() or a test directly. Everything that reads the page stack goes
     * through it.
     */
    NavigationFragment nav;

    /** Opens the tank and chooses Settings in its menu. */
    void settings(Device... devices) throws Exception {
        nav = openTank(devices).navigation;
        menu(R.id.action_settings);
        page(SettingsFragment.class);
    }

    /** Chooses the item in the toolbar's menu of the page on top. */
    void menu(int id) {
        // performIdentifierAction returns false when no item has the id, so a missing menu item
        // fails here.
        assertTrue(((Toolbar) nav.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top page of the tank's stack, once it is of the type and shown. */
    Fragment page(Class<?> type) {
        // Passes only once the top page is of the type and has a view, within 5 s.
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null, 5000);
        return top();
    }

    Fragment top() {
        java.util.List<Fragment> f = nav.getChildFragmentManager().getFragments();
        // Null while nav has no child fragments. page() then keeps polling rather than failing.
        return f.isEmpty() ? null : f.get(f.size() - 1);
    }

    /** Taps the row of the current page's table that shows the text. */
    void tap(String text) {
        tap(top().getView().findViewById(R.id.tableView), text);
    }

    static void tap(RecyclerView table, String text) {
        for (int p = 0; p < table.getAdapter().getItemCount(); p++) {
            // Only rows laid out on screen have view holders, so each position is scrolled to and
            // idled before its holder is looked up.
            table.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = table.findViewHolderForAdapterPosition(p);
            // h can still be null when the row is not laid out. The first row whose view holds the
            // text is clicked, and the click must be handled.
            if (h != null && text(h.itemView, text) != null) {
                assertTrue(h.itemView.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** Taps the row, checks the page it opens, and goes back. */
    void opens(int row, Class<?> type) {
        tap(app.getString(row));
        page(type);
        // Pops the opened page and waits for the settings page, so the next opens() starts from
        // the same place.
        nav.pop();
        page(SettingsFragment.class);
    }

    @Test
    public void settingsPageOpensEachLinkedScreen() throws Exception {
        // The PIN code and local control are set before the settings page opens, so its rows read
        // them from the start.
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001")
                .set(M.C2Attribute.PINCode, ByteUtilities.getBytes((short) -1)).set(M.C2Attribute.LocalControlEnabled, new byte[]{1});
        settings(light);
        CloudServer.User user = CloudServer.users.get("reefer@example.com");
        // Replaces the user's whole feature mask, after the page is open and before the rows that
        // depend on it are tapped.
        user.features = 64;
        user.data.addProperty("country", "Australia");
        opens(R.string.devices, UpdateFragment.class);
        opens(R.string.time_date, TimeFragment.class);
        opens(R.string.passcode, PasscodeFragment.class);
        opens(R.string.advanced, AdvancedFeaturesFragment.class);
        opens(R.string.notifications, AnnouncementSettingsFragment.class);
        opens(R.string.troubleshooting, TroubleshootFragment.class);
        opens(R.string.diagnostics, DiagnosticsFragment.class);
        tap(app.getString(R.string.account_info));
        page(UserFragment.class);
        waitFor("the country's states", () -> "Australia".equals(AccountSettings.getInstance(app).country), 10000);
        tap(app.getString(R.string.state));
        // Picks the eighth state in the list. The wait below expects it to reach the cloud as
        // Western Australia.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        waitFor("the state on the cloud", () -> "Western Australia".equals(user.data.get("state").getAsString()), 10000);
        nav.pop();
        page(SettingsFragment.class);
        tap(app.getString(R.string.parse_configs));
        View configs = page(CloudTarParseFragment.class).getView();
        configs.findViewById(R.id.parse).performClick();
        // Parsing must leave exactly three files in the app's configs cache folder.
        assertEquals(3, new File(app.getCacheDir(), "configs").list().length);
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        System.setOut(new PrintStream(report, true));
        // System.out is swapped only for the start click, and the finally restores it even if the
        // click throws.
        try {
            configs.findViewById(R.id.start).performClick();
        } finally {
            System.setOut(out);
        }
        // The report doubles as the failure message, so a failed check prints what was parsed.
        assertTrue(report.toString(), report.toString().contains("File Count: 3") && report.toString().contains("Zero Tanks: 1") && !report.toString().contains("Target"));
        nav.pop();
        page(SettingsFragment.class);
        opens(R.string.app_info, AppInfoFragment.class);
        // Both settings are read before the taps, so each assert checks that its tap flipped the
        // stored value.
        boolean metric = SettingsFragment.isMetric(app), clock = SettingsFragment.is24HourClock(app);
        tap(app.getString(R.string.metric_units));
        tap(app.getString(R.string.clock_24_hour));
        assertNotEquals(metric, SettingsFragment.isMetric(app));
        assertNotEquals(clock, SettingsFragment.is24HourClock(app));
        tap(app.getString(R.string.start_live_chat));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTapActsOnTheRowShownWhenARowJoinsAfterThePageIsDrawn() throws Exception {
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001");
        settings(light);
        View reboot = text(top().getView().findViewById(R.id.tableView), app.getString(R.string.reboot_devices));
        while (!reboot.isClickable()) reboot = (View) reboot.getParent();
        // The light's radio info arrives: it has Wi-Fi, which the page's rows now include.
        TankList.list(app).getSelectedTank().devices.get(0).hardwareInfo.put(M.HardwareInfo.RadioType, new byte[]{M.RadioType.QCA4020.getValue()});
        // The row view found before the radio info arrived is the one clicked, and it must still
        // reboot the light.
        reboot.performClick();
        waitFor("the light to reboot", () -> light.get(M.C2Attribute.Reset)[0][0] == M.Reset.Soft.getValue(), 5000);
    }

    @Test
    public void deviceSettingsPageOpensItsScreens() throws Exception {
        Device pump = doser(), light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001")
                .set(M.C2Attribute.NumberOfChannelsForCalibration, new byte[]{7});
        for (Device d : new Device[]{pump, light}) {
            byte[] address = new byte[16];
            address[0] = (byte) 0xFD;
            // The last byte comes from the serial's first letter, V for the pump and A for the
            // light, so the two addresses differ.
            address[15] = (byte) d.serial.charAt(0);
            d.set(M.C2Attribute.IsDeviceCommissioned, new byte[]{1}).set(M.C2Attribute.NetworkMasterKey, new byte[]{7}).set(M.C2Attribute.MeshLocalAddresses, address);
        }
        TankFragment tank = openTank(pump, light);
        // The light's mesh address, as device setup stores it in the tank.
        TankList.list(app).getSelectedTank().devices.get(1).address = new IPv6(light.get(M.C2Attribute.MeshLocalAddresses)[0]);
        // The pump's own page loads its dose info, as a user sees the pump before its settings.
        routine(tank, pump);
        // Back to the tank page, then to Settings through its menu.
        nav.pop();
        page(TankFragment.class);
        menu(R.id.action_settings);
        page(SettingsFragment.class);
        tap(app.getString(R.string.devices));
        // Waits up to 20 s for both devices to be listed and every entry's loaded value set.
        waitFor("the devices", () -> UpdateFragment.entries.size() == 2 && !UpdateFragment.entries.contains(e -> e.loaded == null), 20000);

        tap(light.serial);
        page(DeviceSettingsFragment.class);
        tap(app.getString(R.string.identify));
        waitFor("the light to identify itself", () -> light.get(M.C2Attribute.Signal)[0][0] == M.Signal.Identify.getValue(), 5000);
        tap(app.getString(R.string.calibration));
        // The calibration activity is checked, and the next tap still goes to the device settings
        // page under it.
        next(LightCalibrationActivity.class);
        tap(app.getString(R.string.settings_dump));
        page(AttributeDumpFragment.class);
        nav.pop();
        page(DeviceSettingsFragment.class);
        nav.pop();
        page(UpdateFragment.class);
        tap(pump.serial);
        page(DeviceSettingsFragment.class);
        tap(app.getString(R.string.additive));
        next(DoseAdditiveActivity.class);
    }

    /** A dosing pump with one 10 mL dose at 8:00 and its dose info. */
    static Device doser() {
        // Unlike openRoutine in the pump tests, the dose lasts 600 and no additive or halt
        // attributes are set.
        Device pump = Devices.add(M.Model.DosingPump, "VRS000000001");
        DosePrimitive dose = new DosePrimitive();
        dose.set(M.PumpParameterEntry.DoseDuration, 600);
        dose.set(M.PumpParameterEntry.DoseVolume, 10000);
        // One dose point at 480 and three blank 12-byte entries, plus a zeroed live demo scene.
        pump.set(M.C2Attribute.Schedule1, new Point(480, dose).getData(), new byte[12], new byte[12], new byte[12]).set(M.C2Attribute.LiveDemoScene, new byte[13]);
        DoseInfo info = new DoseInfo();
        info.containerVolume = info.containerCurrentVolume = 500000;
        info.saveCurrentVolume = true;
        write(pump, info);
        return pump;
    }

    /** Opens the pump's page from the tank's device list, once it shows the dose info. */
    RoutineFragment routine(TankFragment tank, Device pump) {
        nav = tank.navigation;
        tank.getView().findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = tank.getView().findViewById(R.id.grid);
        waitFor("the device list", () -> grid.getChildCount() > 0, 5000);
        // The pump's tile is found by its model name without prefix.
        tap(grid, pump.model.getNameWithoutPrefix());
        RoutineFragment routine = (RoutineFragment) page(RoutineFragment.class);
        // Reads device 0, so it relies on the pump being the first device the tank lists.
        waitFor("the dose info", () -> TankList.list(app).getSelectedTank().devices.get(0).doseInfo != null, 20000);
        return routine;
    }

    @Test
    public void doserPagesOpenTheAdditiveChoiceAndSetHome() throws Exception {
        Device pump = doser();
        TankFragment tank = openTank(pump);
        RoutineFragment routine = routine(tank, pump);
        // The schedule must have loaded before its page is opened.
        waitFor("the schedule", () -> TankList.list(app).getSelectedTank().devices.get(0).schedule != null, 10000);
        routine.getView().findViewById(R.id.scheduleContainerView).performClick();
        page(DoseScheduleFragment.class);
        tap(app.getString(R.string.additive));
        Activity additive = next(DoseAdditiveSmartActivity.class);
        GridView choices = (GridView) ((ViewGroup) additive.findViewById(android.R.id.content)).getChildAt(0);
        // The view passed is the adapter's own view for item 0, and the wait below expects the
        // first of DoseApplication.items().
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        waitFor("the additive on the pump", () -> pump.get(M.C2Attribute.DoseApplication)[0][0] == M.DoseApplication.items()[0].ordinal(), 10000);
        waitFor("the choice to close", additive::isFinishing, 5000);

        // Back from the schedule editor to the routine page, where the settings menu opens the
        // pump's own settings.
        nav.pop();
        page(RoutineFragment.class);
        menu(R.id.action_settings);
        page(DoseSettingsFragment.class);
        tap(app.getString(R.string.set_home));
        Activity home = next(DoseHomeActivity.class);
        click(home, R.id.homeButton);
        waitFor("the home set", home::isFinishing, 10000);
    }

    @Test
    public void loggingOutFromSettingsReturnsToTheLoginOptions() throws Exception {
        settings(Devices.add(M.Model.Cowboy, "AIQ000000001"));
        tap(app.getString(R.string.log_out));
        Activity cloud = next(CloudActivity.class);
        // The login button must become visible, and Http must no longer count as logged in.
        waitFor("login options", () -> cloud.findViewById(R.id.login_button).getVisibility() == View.VISIBLE, 5000);
        assertFalse(Http.loggedIn());
    }

    @Test
    public void tankPageOpensItsScenesLiveDemoPictureAndSupportWidget() throws Exception {
        Scene storm = new Scene(0, new DosePrimitive());
        storm.id = M.SceneID.Thunderstorm.getValue();
        storm.timeout = 60;
        storm.name = "Storm";
        // The scene's timers and current scene are zeroed two-byte values, and its live demo data
        // comes from the scene itself.
        Device pump = Devices.add(M.Model.DosingPump, "VRS000000001").set(M.C2Attribute.ConfiguredScenes, storm.getData())
                .set(M.C2Attribute.LiveDemoScene, storm.getLiveDemoData()).set(M.C2Attribute.CurrentScene, new byte[2]).set(M.C2Attribute.LiveDemoTimer, new byte[2])
                .set(M.C2Attribute.SceneTimer, new byte[2]).set(M.C2Attribute.LiveDemoTimeout, new byte[2]).set(M.C2Attribute.SceneTimeout, new byte[2]);
        TankFragment tank = openTank(pump);
        nav = tank.navigation;
        tap(tank.getView().findViewById(R.id.widgetView), app.getString(R.string.start_live_chat));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        menu(R.id.action_image);
        // Chooses the second entry of the picture dialog. A picture request must then be pending
        // for receiveResult below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The picture library's answer: a picture behind a content address.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid blue 40×30 picture, so any pixel read back shows whether the saved image is this
        // one.
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Activity split = tank.getActivity();
        // Answers the pending picture request with RESULT_OK and the content address.
        shadowOf(split).receiveResult(shadowOf(split).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // getImage is checked for null before its pixel is read, and the wait allows 5 s.
        waitFor("the tank picture", () -> TankList.list(app).getSelectedTank().getImage(app) != null && TankList.list(app).getSelectedTank().getImage(app).getPixel(1, 1) == Color.BLUE, 5000);
        assertEquals(40, TankList.list(app).getSelectedTank().getImage(app).getWidth()); // a small picture is not scaled up

        menu(R.id.action_scenes);
        page(SceneListFragment.class);
        // The scene is found by the name given to it above.
        tap("Storm");
        page(EditSceneFragment.class);
        tap(app.getString(R.string.configured));
        next(LiveDemoActivity.class);
    }

    @Test
    public void aDeviceReportingAnInvalidSerialIsGivenItsOwn() throws Exception {
        // The device reports a serial unlike the one it was added with, so the devices page offers
        // to fix it.
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001").set(M.C2Attribute.SerialNumber, "AIQ-BLANK".getBytes());
        settings(light);
        tap(app.getString(R.string.devices));
        View[] fix = new View[1];
        // The button must both exist and be shown, which can take up to 20 s while the devices
        // load.
        waitFor("the fix serial button", () -> (fix[0] = top().getView().findViewById(R.id.fixSerialButton)) != null && fix[0].isShown(), 20000);
        fix[0].performClick();
        // The fix writes the device's own serial back into its SerialNumber attribute.
        waitFor("the serial written", () -> light.serial.equals(new String(light.get(M.C2Attribute.SerialNumber)[0])), 5000);
        // Passes once the fixer's child fragment is gone from the top page, and the tank must then
        // carry no alternate serial.
        waitFor("the tank reconnected", () -> top().getChildFragmentManager().findFragmentByTag("serial_fixer_process") == null, 20000);
        assertNull(TankList.list(app).getSelectedTank().devices.get(0).alternateSerial);
    }

    @Test
    public void deviceSetupUpdatesAFoundDeviceAfterConnectingToIt() throws Exception {
        Device light = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001");
        // Logs in without opening a tank, so launch() leads straight to device setup.
        loggedIn("reefer@example.com", "coral-reef");
        launch();
        Activity setup = next(DeviceSetupActivity.class);
        click(setup, R.id.right_button);
        View[] tile = new View[1];
        waitFor("the found light", () -> find((FragmentActivity) setup, ChooseDevicesFragment.class) != null
                && (tile[0] = text(find((FragmentActivity) setup, ChooseDevicesFragment.class).getView(), light.serial)) != null, 20000);
        while (!tile[0].isLongClickable()) tile[0] = (View) tile[0].getParent();
        // Climbs from the serial's label to the view that takes the long press, which opens the
        // dialog with the update button.
        assertTrue(tile[0].performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.updateButton).performClick());
        next(SingleUpdateActivity.class);
        // The update list's first entry must be the found light.
        assertEquals(light.serial, UpdateFragment.entries.get(0).device.serialNumber);
    }
}
