/*
 * Robolectric tests that drive the app's device-settings screens against a simulated aquarium
 * device made by Devices.add, then poll that device's attribute table until the value the screen
 * should write appears. Each test adds one RadionXR30wG4, opens a page with the inherited
 * navigation helpers, acts as a user would, and waits with a timeout. Setting the device's
 * answering flag to false makes it ignore every frame, which the timeout and error-dialog tests
 * rely on. The last test walks the tank page's tooltips and checks the preference that records
 * their dismissal.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.M;
import com.c2.comm.bluetooth.BleDiagnostics;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.DeviceSettingsFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.advanced.AdvancedFeatureFragment;
import com.evletia.mobius.settings.advanced.AdvancedFeaturesFragment;
import com.evletia.mobius.settings.diagnostics.DiagnosticsFragment;
import com.evletia.mobius.settings.passcode.PasscodeFragment;
import com.evletia.mobius.settings.time.TimeFragment;
import com.evletia.mobius.settings.time.TimezoneFragment;
import com.evletia.mobius.settings.troubleshoot.AttributeDumpFragment;
import com.evletia.mobius.utilities.ErrorDialogFragment;
import com.evletia.mobius.utilities.InfoViewManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import stubs.device.Device;
import stubs.device.Devices;

/** The tank's device settings: time and zone, passcode, advanced features, diagnostics, a device's attribute dump. */
public class TankSettingsTest extends SettingsPages {
    /**
     * Reads the first element of Epoch as a little-endian 4-byte value and masks it, so it is read
     * as unsigned seconds: bytes FF FF FF FF give 4294967295, not -1.
     */
    static long epoch(Device d) {
        return ByteBuffer.wrap(d.get(M.C2Attribute.Epoch)[0]).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    @Test
    public void setsTheClockToNowAndTheTimeZone() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        settings(d);
        // The device starts with its clock at now, so it is pushed three hours back; the check
        // below can then pass only after the app writes the current time.
        d.set(M.C2Attribute.Epoch, ByteUtilities.getBytes((int) (System.currentTimeMillis() / 1000 - 3 * 3600)));
        tap(app.getString(R.string.time_date));
        page(TimeFragment.class);
        text(top().getView(), app.getString(R.string.set_to_current_time)).performClick();
        // The app's write is accepted when it is within 5 seconds of the test's own clock.
        waitFor("the device's clock", () -> Math.abs(epoch(d) - System.currentTimeMillis() / 1000) < 5, 10000);
        tap(app.getString(R.string.timezone));
        SearchView search = page(TimezoneFragment.class).getView().findViewById(R.id.searchView);
        // Filters the zone list so the Tokyo entry can be found and tapped.
        search.setQuery("Tokyo", false);
        tap(app.getString(R.string.tokyo_japan));
        // The zone attribute is a 40-byte field padded with zero bytes, which trim strips before
        // the comparison.
        waitFor("the zone", () -> new String(d.get(M.C2Attribute.OlsonTimeZoneLocation)[0]).trim().equals("Asia/Tokyo"), 10000);
        page(TimeFragment.class);
    }

    @Test
    public void setsAPasscode() throws Exception {
        // The passcode starts at -1, so the wait below cannot pass before the save.
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001").set(M.C2Attribute.PINCode, ByteUtilities.getBytes((short) -1));
        settings(d);
        tap(app.getString(R.string.passcode));
        View p = page(PasscodeFragment.class).getView();
        int[] ids = {R.id.pass1, R.id.pass2, R.id.pass3, R.id.pass4};
        // Fills the four single-digit boxes with 1, 2, 3 and 4, giving each focus before its
        // digit.
        for (int i = 0; i < 4; i++) {
            EditText e = p.findViewById(ids[i]);
            e.requestFocus();
            e.setText(String.valueOf(i + 1));
        }
        menu(R.id.action_save);
        waitFor("the passcode", () -> ByteUtilities.getShort(d.get(M.C2Attribute.PINCode)[0]) == 1234, 10000);
    }

    @Test
    public void turnsLocalControlOff() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001").set(M.C2Attribute.LocalControlEnabled, new byte[]{1});
        settings(d);
        tap(app.getString(R.string.advanced));
        page(AdvancedFeaturesFragment.class);
        tap(app.getString(R.string.local_control));
        page(AdvancedFeatureFragment.class);
        // Waits until the page shows the current state, so the tap below changes a value that has
        // been read.
        waitFor("the setting", () -> shows(top().getView(), app.getString(R.string.enabled)), 10000);
        // The feature page lists the device by its serial; tapping that row switches local
        // control.
        tap(d.serial);
        waitFor("local control off", () -> d.get(M.C2Attribute.LocalControlEnabled)[0][0] == 0, 10000);
    }

    @Test
    public void diagnosticsCountTheRequestsThatTimedOut() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        settings(d);
        // Settings has already loaded, so only the requests sent after this point go unanswered.
        d.answering = false;
        tap(app.getString(R.string.time_date));
        text(page(TimeFragment.class).getView(), app.getString(R.string.set_to_current_time)).performClick();
        // The rate reads as answered/sent: "3/4" splits to "4", does not start with "4/", and
        // passes; "4/4" keeps waiting.
        waitFor("a timeout", () -> !BleDiagnostics.allRequestRate(app).startsWith(BleDiagnostics.allRequestRate(app).split("/")[1] + "/"), 20000);
        nav.pop();
        page(SettingsFragment.class);
        tap(app.getString(R.string.diagnostics));
        page(DiagnosticsFragment.class);
        // The diagnostics page must show the same rate string as the library reports.
        assertTrue(shows(top().getView(), BleDiagnostics.allRequestRate(app)));
    }

    @Test
    public void dumpsADevicesAttributesAndSharesThem() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        devices(d);
        tap(d.serial);
        page(DeviceSettingsFragment.class);
        tap(app.getString(R.string.settings_dump));
        page(AttributeDumpFragment.class);
        // A one-slot array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] sent = new Intent[1];
        waitFor("the dump", () -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        // The share goes out as a chooser intent; the send intent with the dump text sits in its
        // EXTRA_INTENT.
        String text = sent[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        // Masking with 0xFFFF prints the serial number's attribute id as unsigned; the text is the
        // assertion message, so a failure shows the whole dump.
        assertTrue(text, text.contains((M.C2Attribute.SerialNumber.getValue() & 0xFFFF) + ": 0\n\t" + ByteUtilities.prettyPrint(d.serial.getBytes())));
    }

    @Test
    public void anErrorShowingWhenTheScreenTurnsStaysUnanswered() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        devices(d);
        tap(d.serial);
        page(DeviceSettingsFragment.class);
        // Turned off after the settings page has loaded, so only the dump's requests go unanswered
        // and end in the error dialog.
        d.answering = false;
        tap(app.getString(R.string.settings_dump));
        Fragment dump = page(AttributeDumpFragment.class);
        waitFor("the error", () -> dump.getChildFragmentManager().findFragmentByTag("error") != null, 30000);
        // Recreating the activity stands for the screen turning; the dialog must survive it.
        FragmentActivity turned = (FragmentActivity) controller(dump.getActivity()).recreate().get();
        assertNotNull(find(turned, ErrorDialogFragment.class));
    }

    @Test
    public void tooltipsShowOneByOneAndATouchDismissesEach() throws Exception {
        android.app.Activity a = openTank(Devices.add(M.Model.RadionXR30wG4, "AIQ000000001")).getActivity();
        waitFor("the first tip", () -> InfoViewManager.tooltip != null && InfoViewManager.tooltip.isShowing(), 5000);
        // Each pass dismisses the tip showing; the i < 5 check fails the test rather than loop
        // forever if tips keep coming.
        for (int i = 0; InfoViewManager.tooltip != null && InfoViewManager.tooltip.isShowing(); i++) {
            assertTrue(i < 5);
            SimpleTooltip tip = InfoViewManager.tooltip;
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertTrue(!tip.isShowing());
            // A condition that never holds just waits 200 ms, giving the next tip time to appear.
            Devices.waitFor(() -> false, 200);
        }
        // Dismissing the tips must be recorded, with the tank title among the dismissed names.
        assertTrue(app.getSharedPreferences("mobius.INFO_VIEW_PREFS", 0).getString("DISMISSED_INFO_LIST", "").contains("DASHBOARD_TANK_TITLE"));
    }
}
