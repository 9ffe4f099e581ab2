/*
 * Drives the dosing pump screens end to end in Robolectric. Each test builds a pump through
 * openRoutine, walks from the tank's device list into the routine page, and then presses views,
 * dialogs, sheets and menu items as a user would. After each action the test polls the pump's
 * attribute values until the app has written the expected bytes, so checks rest on what reached
 * the pump and not only on the UI. The helpers share pump and split, which openRoutine sets, so
 * every test runs it first, either directly or through settings. Volumes are stored in thousandths
 * of the shown millilitres: 10000 shows as "10 mL", and typing "20" sends 20000.
 */
package com.evletia.mobius.power;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.power.doseCalibration.DoseCalibrationActivity;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.TankFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

/** The dosing pump's screens, opened from the tank's device list, against a dosing pump stand-in. */
public class DoseTest extends AppTest {
    /**
     * Set by openRoutine; tests read back the attribute values the app wrote to it.
     */
    private Device pump;
    /**
     * The activity hosting the tank fragment; page and backToTank look up and drive fragments in
     * it, so it is null until openRoutine runs.
     */
    private FragmentActivity split;

    /** A dosing pump with one 10 mL dose at 8:00 over 5 minutes, its dose info and calibration, opened from the device list. */
    private RoutineFragment openRoutine() throws Exception {
        pump = Devices.add(M.Model.DosingPump, "VRS000000001");
        DosePrimitive dose = new DosePrimitive();
        dose.set(M.PumpParameterEntry.DoseDuration, 300);
        dose.set(M.PumpParameterEntry.DoseVolume, 10000);
        // The first schedule value is one point at minute 480 carrying the dose; the other three
        // are zero-filled 12-byte arrays.
        pump.set(Schedule1, new Point(480, dose).getData(), new byte[12], new byte[12], new byte[12]);
        DoseInfo info = new DoseInfo();
        info.application = M.DoseApplication.Magnesium;
        // 500000 is a full 500 mL container at the thousandths scale the rest of the test uses.
        info.containerVolume = info.containerCurrentVolume = 500000;
        info.saveCurrentVolume = true;
        write(pump, info);
        // Each remaining attribute the pump screens use gets a zero-filled value of its size, and
        // ConfiguredScenes gets one scene with an empty dose, so all of them hold a value before
        // the tank is opened.
        pump.set(HaltState, new byte[1]).set(DailyDosage, new byte[4]).set(LiveDemoScene, new byte[13]).set(Primed, new byte[1])
                .set(IsCalibrated, new byte[1]).set(LastCalibrationTime, new byte[4]).set(CalibrationCommand, new byte[5])
                .set(ConfiguredScenes, new Scene(0, new DosePrimitive()).getData()).set(CurrentScene, new byte[2]).set(SceneTimer, new byte[2])
                .set(LiveDemoTimer, new byte[2]).set(LiveDemoTimeout, new byte[2]).set(SceneTimeout, new byte[2]);
        TankFragment tank = openTank(pump);
        split = tank.getActivity();
        tank.getView().findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = tank.getView().findViewById(R.id.grid);
        TDevice d = TankList.list(app).getSelectedTank().devices.get(0);
        // The device's primitive type and scenes arrive from the pump asynchronously; the list is
        // clicked only after both have arrived, with up to 10 s allowed.
        waitFor("the pump's basic info and scenes", () -> d.primitive == M.PrimitiveType.DoseV1 && d.scenes != null, 10000);
        waitFor("the device list", () -> grid.getChildCount() > 0, 5000);
        grid.getChildAt(0).performClick();
        RoutineFragment routine = page(RoutineFragment.class);
        // The daily volume label is filled only once the routine has loaded, so non-empty text
        // marks the page as ready; the single 10000 dose makes it "10 mL".
        waitFor("the pump's routine", () -> ((TextView) routine.getView().findViewById(R.id.dailyVolumeValueLabel)).getText().length() > 0, 20000);
        return routine;
    }

    /**
     * Reads an attribute's first value as an int; Arrays.copyOf pads a shorter value with zero
     * bytes or cuts a longer one to 4, so a 4-byte ContainerVolume of 250000 reads back as 250000.
     */
    private static int number(byte[][] v) {
        return ByteUtilities.getInt(Arrays.copyOf(v[0], 4));
    }

    /** Types into the open value or duration entry dialog; returns the dialog. */
    private static Dialog type(Fragment host, String tag, String text) {
        // A one-element array lets the lambda hand the found fragment back, since a lambda can
        // capture only effectively final locals.
        DialogFragment[] d = new DialogFragment[1];
        // The dialog counts as open only when its fragment is found by tag, is added, and its
        // dialog is showing; text typed any earlier could go to a dialog that is not yet built.
        waitFor("the dialog " + tag, () -> (d[0] = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)) != null
                && d[0].isAdded() && d[0].getDialog().isShowing(), 5000);
        Devices.waitFor(() -> false, 200); // a user types once the keyboard is up (the dialog asks for it after 100 ms)
        ((EditText) d[0].getDialog().findViewById(R.id.field)).setText(text);
        return d[0].getDialog();
    }

    /** Types into the open value entry dialog and presses its set button. */
    private static void enter(Fragment host, String tag, String text) {
        // Idling the main looper afterwards runs the callbacks posted by the set button before the
        // caller checks the result.
        type(host, tag, text).findViewById(R.id.set_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void row(UITableView t, int section, int row) {
        IndexPath at = new IndexPath(section, row);
        // Scrolls the row into view and waits for its cell to exist before clicking, so rows lower
        // in the table can still be pressed.
        t.scrollToPosition(t.getPosition(at));
        waitFor("row " + section + "." + row, () -> t.getCell(at) != null, 5000);
        t.getCell(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the bottom sheet that is showing. */
    private static void sheet(int id) {
        // Idles first so a sheet opened by the previous click is showing before getLatestDialog
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends BaseNavFragment> T page(Class<T> type) {
        Object[] f = new Object[1];
        // Returns the page only once it is found in split and resumed, so a page still coming in
        // or one already replaced is not handed back.
        waitFor(type.getSimpleName(), () -> (f[0] = find(split, type)) != null && ((T) f[0]).isResumed(), 5000);
        return type.cast(f[0]);
    }

    private DoseScheduleFragment schedule() {
        // Going through page(RoutineFragment) also waits for the routine to be resumed again,
        // which lets a test reopen the schedule right after saving it.
        page(RoutineFragment.class).getView().findViewById(R.id.scheduleContainerView).performClick();
        return page(DoseScheduleFragment.class);
    }

    private static DosePrimitive dose(byte[] point) {
        return Point.createPoint(M.PrimitiveType.DoseV1, point).getDosePrimitive();
    }

    private static MenuItem item(BaseNavFragment page, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Menu items live on the toolbar of the page's navigation fragment, not on the page's own
        // view; idling first lets the menu be built or refreshed.
        return ((Toolbar) page.navigation.getView().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Types a name into the open text dialog and presses OK. */
    private static void name(FragmentManager fm, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // The text dialog is found by its "name_dialog" tag; button1 is its positive button.
        Dialog d = ((DialogFragment) fm.findFragmentByTag("name_dialog")).getDialog();
        ((EditText) d.findViewById(R.id.name)).setText(text);
        d.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dose of the live demo scene the pump was last sent. */
    private DosePrimitive demo() {
        byte[] b = pump.get(LiveDemoScene)[0];
        // The first 4 bytes of the live demo value are skipped, and the rest is parsed as a DoseV1
        // scene's primitive data.
        return new DosePrimitive(new Scene(0, M.PrimitiveType.DoseV1, Arrays.copyOfRange(b, 4, b.length)).primitiveData);
    }

    /** The tank's activity comes to the front again, as when the activities started over it have finished. */
    private void backToTank() {
        // Takes split through its full lifecycle back to resumed, so its fragments get the same
        // callbacks as when a covering activity finishes.
        controller(split).pause().stop().restart().start().resume();
    }

    private boolean command(M.CalibrationCommand c, int value) {
        byte[] b = pump.get(CalibrationCommand)[0];
        // The command value holds the command's ordinal in byte 0 and an int in bytes 1 to 4;
        // ActualVolume with 2200 matches only when both parts agree.
        return b[0] == c.ordinal() && ByteUtilities.getInt(Arrays.copyOfRange(b, 1, 5)) == value;
    }

    private DoseSettingsFragment settings() throws Exception {
        // Opens settings from the routine's toolbar menu after building the pump.
        menu(openRoutine(), R.id.action_settings);
        return page(DoseSettingsFragment.class);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends one touch event at (1, 1) stamped with the current uptime, so a hold button sees
        // the press and the release as separate events, not as a click.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void routinePausesStopsPlaysPrimesAndSetsTheContainer() throws Exception {
        RoutineFragment routine = openRoutine();
        View page = routine.getView();
        assertEquals("10 mL", ((TextView) page.findViewById(R.id.dailyVolumeValueLabel)).getText().toString());
        // After each halt button, the test polls until the pump's HaltState byte equals that
        // state's ordinal.
        page.findViewById(R.id.pauseButton).performClick();
        waitFor("pause", () -> pump.get(HaltState)[0][0] == M.HaltState.Pause.ordinal(), 5000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.playLeftButton).getVisibility());
        page.findViewById(R.id.stopButton).performClick();
        waitFor("stop", () -> pump.get(HaltState)[0][0] == M.HaltState.Stop.ordinal(), 5000);
        // The right play button resumes from stop, which the pump records as NoHalt.
        page.findViewById(R.id.playRightButton).performClick();
        waitFor("play", () -> pump.get(HaltState)[0][0] == M.HaltState.NoHalt.ordinal(), 5000);

        pump.set(OperationState, new byte[]{9});
        // Holding forward must mark the pump primed and send a free-rotating demo scene without
        // the reverse flag; releasing it must bring OperationState back to Schedule's value.
        touch(page.findViewById(R.id.forwardButton), MotionEvent.ACTION_DOWN);
        waitFor("prime forward", () -> pump.get(Primed)[0][0] == 1 && demo().has(DosePrimitive.FLAG_FREE_ROTATE) && !demo().has(DosePrimitive.FLAG_REVERSE), 5000);
        touch(page.findViewById(R.id.forwardButton), MotionEvent.ACTION_UP);
        waitFor("back to the schedule", () -> pump.get(OperationState)[0][0] == M.OperationState.Schedule.getValue(), 5000);

        page.findViewById(R.id.containerView).performClick();
        // The container sheet's set button opens the volume dialog; 250 typed becomes 250000 for
        // both the full and the current volume.
        sheet(R.id.setButton);
        enter(routine, "volume_dialog", "250");
        waitFor("the new container volume", () -> number(pump.get(ContainerVolume)) == 250000 && number(pump.get(ContainerCurrentVolume)) == 250000, 5000);
        // Lowers the current volume directly on the pump, so the refill shows as the app writing
        // the full 250000 back.
        pump.set(ContainerCurrentVolume, ByteUtilities.getBytes(1000));
        page.findViewById(R.id.containerView).performClick();
        sheet(R.id.refillButton);
        waitFor("the refill", () -> number(pump.get(ContainerCurrentVolume)) == 250000, 5000);
    }

    @Test
    public void scheduleIsEditedInEachModeAndSaved() throws Exception {
        openRoutine();
        DoseScheduleFragment edit = schedule();
        assertEquals(edit.getView().getHeight(), edit.getView().findViewById(R.id.scheduleView).getHeight()); // the graph fills the page under the table
        UITableView table = edit.getView().findViewById(R.id.tableView);
        // Row 1.2 opens the dosage dialog; typing 5000 must show the max volume message, built
        // from 5000 × 300 = 1500000, before set is pressed.
        row(table, 1, 2);
        TextView error = type(edit, "dosage_dialog", "5000").findViewById(R.id.errorLabel);
        assertEquals(app.getString(R.string.max_volume_, RoutineFragment.formatDoseVolume(app, 5000 * 300)), error.getText().toString());
        // Replacing the text with 20 and setting it gives a DoseVolume of 20000.
        enter(edit, "dosage_dialog", "20");
        // Pressing row 1.3 is expected to leave FLAG_CATCHUP set on the saved dose.
        row(table, 1, 3);
        menu(edit, R.id.action_save);
        waitFor("the custom dose", () -> (int) dose(pump.get(Schedule1)[0]).get(M.PumpParameterEntry.DoseVolume) == 20000
                && dose(pump.get(Schedule1)[0]).has(DosePrimitive.FLAG_CATCHUP), 5000);

        // The table is fetched again because each schedule() call returns a new fragment with its
        // own view.
        edit = schedule();
        row(table = edit.getView().findViewById(R.id.tableView), 0, 1);
        sheet(R.id.continuousButton);
        // The schedule type is checked before saving, so the mode choice itself must reach the
        // pump.
        waitFor("continuous mode", () -> pump.get(DoseScheduleType)[0][0] == M.DoseScheduleType.Manual2.ordinal(), 5000);
        row(table, 1, 0);
        // A continuous rate of 6 is saved as 6000 over a DoseDuration of 86400 seconds, one whole
        // day.
        enter(edit, "rate_dialog", "6");
        menu(edit, R.id.action_save);
        waitFor("the continuous rate", () -> (int) dose(pump.get(Schedule1)[0]).get(M.PumpParameterEntry.DoseVolume) == 6000
                && (int) dose(pump.get(Schedule1)[0]).get(M.PumpParameterEntry.DoseDuration) == 86400, 5000);

        edit = schedule();
        row(table = edit.getView().findViewById(R.id.tableView), 0, 1);
        sheet(R.id.smartButton);
        waitFor("smart mode", () -> pump.get(DoseScheduleType)[0][0] == M.DoseScheduleType.Auto.ordinal(), 5000);
        // In smart mode the entered 40 ends up on no point: every schedule point must hold 10000,
        // and the wait keeps failing while any point differs.
        row(table, 0, 2);
        enter(edit, "dosage_dialog", "40");
        menu(edit, R.id.action_save);
        waitFor("the smart doses", () -> {
            for (byte[] p : pump.get(Schedule1)) if ((int) dose(p).get(M.PumpParameterEntry.DoseVolume) != 10000) return false;
            return true;
        }, 5000);
    }

    @Test
    public void instantDoseRefusesTooFastADoseAndDosesTheVolume() throws Exception {
        // Typing 400 must show the over-max-rate error and disable the dose item; 20 is then sent
        // as a demo dose of 20000 over 60 seconds.
        openRoutine().getView().findViewById(R.id.doseButton).performClick();
        InstantDoseFragment dose = page(InstantDoseFragment.class);
        dose.getView().findViewById(R.id.volumeButton).performClick();
        enter(dose, "volume_dialog", "400");
        assertEquals(app.getString(R.string.over_max_dose_rate), ((TextView) dose.getView().findViewById(R.id.errorLabel)).getText().toString());
        assertFalse(item(dose, R.id.action_dose).isEnabled());
        dose.getView().findViewById(R.id.volumeButton).performClick();
        enter(dose, "volume_dialog", "20");
        menu(dose, R.id.action_dose);
        waitFor("the dose", () -> (int) demo().get(M.PumpParameterEntry.DoseVolume) == 20000 && (int) demo().get(M.PumpParameterEntry.DoseDuration) == 60, 5000);
        // Dosing must return to the routine page.
        page(RoutineFragment.class);
    }

    @Test
    public void settingsNameTheLimitsAndResetTheCalibration() throws Exception {
        DoseSettingsFragment settings = settings();
        UITableView table = settings.getView().findViewById(R.id.tableView);
        row(table, 0, 0);
        name(settings.getChildFragmentManager(), "Iodine");
        waitFor("the name", () -> new String(pump.get(Name)[0]).trim().equals("Iodine"), 5000);
        row(table, 0, 0);
        // A name with a non-ASCII letter is compared byte for byte with its default-charset
        // encoding padded with zeros to 32 bytes, so no byte may be dropped or replaced.
        name(settings.getChildFragmentManager(), "Iod\u00e9");
        waitFor("every byte of the name", () -> Arrays.equals(pump.get(Name)[0], Arrays.copyOf("Iod\u00e9".getBytes(), 32)), 5000);
        row(table, 1, 0);
        enter(settings, "dosage_dialog", "100");
        // 100 typed is stored as 100000.
        waitFor("the daily limit", () -> number(pump.get(MaxDosagePerDay)) == 100000, 5000);
        row(table, 1, 1);
        enter(settings, "rate_dialog", "30");
        // 30 typed is stored as 500, which equals 30 × 1000 / 60.
        waitFor("the rate limit", () -> number(pump.get(MaxDoseRate)) == 500, 5000);
        // Row 2.1 sends the calibration reset without any dialog to confirm.
        row(table, 2, 1);
        waitFor("the calibration reset", () -> pump.get(Reset)[0][0] == M.Reset.Calibration.getValue(), 5000);
    }

    @Test
    public void homeTurnsTheHeadAndSetsHome() throws Exception {
        // Row 2.2 of the settings table starts DoseHomeActivity.
        row(settings().getView().findViewById(R.id.tableView), 2, 2);
        DoseHomeActivity home = next(DoseHomeActivity.class);
        touch(home.findViewById(R.id.reverseButton), MotionEvent.ACTION_DOWN);
        waitFor("the head turning back", () -> demo().has(DosePrimitive.FLAG_REVERSE) && demo().has(DosePrimitive.FLAG_FREE_ROTATE), 5000);
        pump.set(OperationState, new byte[]{9});
        touch(home.findViewById(R.id.reverseButton), MotionEvent.ACTION_UP);
        waitFor("back to the schedule", () -> pump.get(OperationState)[0][0] == M.OperationState.Schedule.getValue(), 5000);
        click(home, R.id.homeButton);
        // Pressing home must send a demo scene with FLAG_HOME and then finish the activity.
        waitFor("home set", () -> demo().has(DosePrimitive.FLAG_HOME) && home.isFinishing(), 5000);
    }

    @Test
    public void additiveLabelNameAndColourAreSaved() throws Exception {
        openRoutine();
        DoseScheduleFragment edit = schedule();
        // Row 0.0 of the schedule table starts the additive chooser.
        row(edit.getView().findViewById(R.id.tableView), 0, 0);
        DoseAdditiveSmartActivity smart = next(DoseAdditiveSmartActivity.class);
        // The chooser's grid is the first child of the content view; its last item picks the Other
        // application.
        GridView grid = (GridView) ((android.view.ViewGroup) smart.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        waitFor("the additive Other", () -> pump.get(DoseApplication)[0][0] == M.DoseApplication.Other.ordinal(), 5000);
        DoseAdditiveActivity additive = next(DoseAdditiveActivity.class);
        UITableView table = additive.findViewById(R.id.tableView);
        row(table, 0, 0);
        name(additive.getSupportFragmentManager(), "Iodine");
        waitFor("the name", () -> new String(pump.get(Name)[0]).trim().equals("Iodine"), 5000);
        row(table, 0, 1);
        // Idling lets the colour dialog opened by row 0.1 show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView colours = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // The colour is read from the adapter at position 2, so the expected bytes follow whatever
        // palette the grid holds.
        int colour = (Integer) colours.getAdapter().getItem(2);
        colours.performItemClick(null, 2, 0);
        // Finishing the additive activity and bringing split back resumes the schedule page, so
        // its save item can be pressed.
        additive.finish();
        backToTank();
        menu(edit, R.id.action_save);
        // The expected colour is the first three bytes of the colour's byte form, in reverse
        // order.
        waitFor("the colour", () -> Arrays.equals(pump.get(DoseApplicationColor)[0], ByteUtilities.reverse(Arrays.copyOf(ByteUtilities.getBytes(colour), 3))), 5000);
    }

    @Test
    public void calibrationDosesCountsDownAndSendsTheResult() throws Exception {
        // Row 2.0 of settings starts calibration; its pages are found by the tags page_0 to
        // page_2.
        row(settings().getView().findViewById(R.id.tableView), 2, 0);
        DoseCalibrationActivity first = next(DoseCalibrationActivity.class);
        Fragment setup = first.getSupportFragmentManager().findFragmentByTag("page_0");
        ListView list = setup.getView().findViewById(R.id.tableView);
        list.performItemClick(null, 0, 0);
        // Volume 2 and duration 3 are entered before the activity is recreated, so they must
        // survive recreation for InitialDuration 3 to be sent.
        enter(setup, "volume_dialog", "2");
        list.performItemClick(null, 1, 0);
        enter(setup, "duration_dialog", "3");
        ActivityController<?> turned = controller(first).recreate();
        // Recreation replaces the activity, so later lookups use the new instance from the
        // controller.
        DoseCalibrationActivity calibration = (DoseCalibrationActivity) turned.get();
        click(calibration, R.id.right_button);
        waitFor("the dose to calibrate", () -> command(M.CalibrationCommand.InitialDuration, 3), 5000);
        FragmentManager fm = calibration.getSupportFragmentManager();
        TextView left = fm.findFragmentByTag("page_1").getView().findViewById(R.id.durationLabel);
        // The countdown label must show 1 to 3 seconds left, matching the 3-second dose.
        waitFor("the countdown", () -> left.getText().toString().matches("00:00:0[1-3]"), 5000);
        Fragment result = fm.findFragmentByTag("page_2");
        // The result page reports itself current once the countdown ends; up to 10 s is allowed.
        waitFor("the result page", () -> ((PageDelegate) result).getCurrent(), 10000);
        ListView rows = result.getView().findViewById(R.id.tableView);
        rows.performItemClick(null, 0, 0);
        // 0.5 must add a second row whose footer holds the too-small message.
        enter(result, "volume_dialog", "0.5");
        waitFor("the message", () -> rows.getChildCount() == 2 && ((TextView) rows.getChildAt(1).findViewById(R.id.footer)).getText().toString()
                .equals(app.getString(R.string.volume_too_small_be_sure_to_prime_before_calibrating)), 5000);
        rows.performItemClick(null, 0, 0);
        // 2.2 is then sent as ActualVolume 2200, and the activity finishes.
        enter(result, "volume_dialog", "2.2");
        click(calibration, R.id.right_button);
        waitFor("the dosed volume", () -> command(M.CalibrationCommand.ActualVolume, 2200) && calibration.isFinishing(), 5000);
    }
}
