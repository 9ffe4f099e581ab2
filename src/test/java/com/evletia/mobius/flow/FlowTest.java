/*
 * Robolectric tests that drive a pump's screens against stub devices, then check both the stub's
 * stored attributes and the app's tank model from TankList. Each test builds a stub pump with
 * pump() or coffee(), opens its tank with openTank, and reaches the flow page through openPump
 * before acting. The helpers below simulate taps, drawing, list choices and table row taps, and
 * each one that acts ends with Devices.pump(). The stub registry and the selected tank are shared
 * state that every helper reads. The calibration tests go through calibration(), which leaves the
 * CalibrationActivity on its off page so the next step can begin.
 */
package com.evletia.mobius.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.calibration.CalibrationActivity;
import com.evletia.mobius.flow.calibration.CalibrationMaxFlowFragment;
import com.evletia.mobius.flow.calibration.CalibrationOffFragment;
import com.evletia.mobius.flow.calibration.CalibrationZeroFlowFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

/** A pump's screens, opened from the tank's device list: schedule and flow, light, schedule editing, settings, calibration. */
public class FlowTest extends AppTest {
    /** A pump of the model whose schedule runs constant speed from midnight and the given mode from noon. */
    static Device pump(M.Model model, String serial, M.PumpMode noon) {
        // The model's guessed primitive fixes the byte size of every schedule slot, and the later
        // PumpV1 and CoffeeV1 decodes rely on that size.
        M.PrimitiveType p = model.primitiveGuess();
        byte[][] schedule = new byte[8][];
        // All eight slots get the same zero-filled length, p.size() + 3, so the unused slots have
        // the shape of a real point.
        for (int i = 0; i < 8; i++) schedule[i] = new byte[p.size() + 3];
        schedule[0] = new Point(0, new PumpPrimitive(p, M.PumpMode.ConstantSpeed)).getData();
        // Minute 720 is 12:00 noon, which the block editor later shows as "12:00P".
        schedule[1] = new Point(720, new PumpPrimitive(p, noon)).getData();
        // set returns the Device, so attribute setup can be chained onto the result as coffee()
        // and the tests do.
        return Devices.add(model, serial).set(C2Attribute.Schedule1, schedule);
    }

    static Device coffee() {
        // The zeroed power-on delay (2 bytes), status intensity (2 bytes) and LED state (1 byte)
        // give the light and settings tests attributes to read back.
        return pump(M.Model.Coffee1, "AIQ000000002", M.PumpMode.Feed).set(C2Attribute.CoffeePowerOnDelay, new byte[2])
                .set(C2Attribute.CoffeeStatusIntensity, new byte[2]).set(C2Attribute.CoffeeLedOn, new byte[1]);
    }

    /**
     * Little-endian encoding, where byte i holds bits 8i to 8i+7 of v and bits beyond the width
     * are dropped. For example, le(1200, 2) gives {0xB0, 0x04}, because 1200 is 0x04B0.
     */
    static byte[] le(int v, int width) {
        byte[] b = new byte[width];
        for (int i = 0; i < width; i++) b[i] = (byte) (v >> 8 * i);
        return b;
    }

    /** Taps the pump's cell in the tank's device list; returns its flow page once the schedule shows. */
    FlowFragment openPump(TankFragment tank, Device d) {
        // The activity is captured before navigating, because the FlowFragment is later looked up
        // in that same activity.
        FragmentActivity a = tank.getActivity();
        tank.getView().findViewById(R.id.devicesButton).performClick();
        // Waits until no device in the selected tank still has an Undefined primitive, so every
        // pump has been identified before the grid is searched.
        waitFor("the pumps' basic info", () -> !TankList.list(app).getSelectedTank().devices.contains(t -> t.primitive == M.PrimitiveType.Undefined), 10000);
        RecyclerView grid = tank.getView().findViewById(R.id.grid);
        View[] cell = new View[1];
        // A cell matches when its model label equals the model name without prefix. The
        // one-element array lets the lambda hand the matching cell back out.
        waitFor("the pump's cell", () -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((TextView) grid.getChildAt(i).findViewById(R.id.modelLabel)).getText().toString().equals(d.model.getNameWithoutPrefix()))
                    return (cell[0] = grid.getChildAt(i)) != null;
            return false;
        }, 5000);
        cell[0].performClick();
        FlowFragment[] f = new FlowFragment[1];
        // The wait also requires the scheduleView to be VISIBLE, because a found fragment may not
        // have shown its schedule yet. It allows up to 20 s.
        waitFor("the pump's schedule", () -> (f[0] = find(a, FlowFragment.class)) != null && f[0].getView() != null
                && f[0].getView().findViewById(R.id.scheduleView).getVisibility() == View.VISIBLE, 20000);
        return f[0];
    }

    static void tap(View v, float x, float y) {
        // Both events share one down time, and the UP comes 50 ms later, so the view receives them
        // as a single short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Devices.pump();
    }

    /** Draws the view tree as the screen would, so views that lay out their touch areas while drawing have them. */
    static void render(View v) {
        // The bitmap matches the view's size, so the view must already be laid out:
        // Bitmap.createBitmap throws when the width or height is 0.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Picks the entry shown with the text in the open list dialog. */
    static void choose(String text) {
        // Every item whose text matches is clicked, so duplicate entries would each be clicked and
        // a missing text clicks nothing.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getListView().getCount(); i++)
            if (list.getListView().getItemAtPosition(i).toString().equals(text)) shadowOf(list).clickOnItem(i);
        Devices.pump();
    }

    static View withText(View v, String text) {
        // Buttons and EditTexts are TextView subclasses, so they match too. The search is
        // depth-first and returns the first exact match, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the table row that shows the text. */
    static void tapRow(View table, String label) {
        View row = withText(table, label);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        Devices.pump();
    }

    @Test
    public void showsTheScheduleAndTheLiveFlow() throws Exception {
        // The second 4-byte PhysicalValues entry, 1200, is what the flow label shows as "1200.0".
        Device nero = pump(M.Model.Nero5, "AIQ000000001", M.PumpMode.Gyre).set(C2Attribute.PhysicalValues, le(0, 4), le(1200, 4));
        FlowFragment f = openPump(openTank(nero), nero);
        f.getView().findViewById(R.id.flowButton).performClick();
        TextView flow = f.getView().findViewById(R.id.current_gph);
        waitFor("the flow", () -> flow.getText().toString().equals("1200.0"), 5000);
        // Changing the stub after the page is open checks that the label follows live values
        // rather than only the first read.
        nero.set(C2Attribute.PhysicalValues, le(0, 4), le(1500, 4));
        waitFor("the new flow", () -> flow.getText().toString().equals("1500.0"), 5000);
    }

    @Test
    public void switchesThePumpsLightOnAndOff() throws Exception {
        Device coffee = coffee();
        FlowFragment f = openPump(openTank(coffee), coffee);
        TextView light = f.getView().findViewById(R.id.lightOnButton);
        // The first click writes 1 to CoffeeLedOn and the second writes 0; after that the button
        // reads light_off.
        light.performClick();
        waitFor("the light on", () -> coffee.get(C2Attribute.CoffeeLedOn)[0][0] == 1, 5000);
        light.performClick();
        waitFor("the light off", () -> coffee.get(C2Attribute.CoffeeLedOn)[0][0] == 0, 5000);
        assertEquals(f.getString(R.string.light_off), light.getText().toString());
    }

    @Test
    public void editsTheScheduleBlockByBlock() throws Exception {
        Device nero = pump(M.Model.Nero5, "AIQ000000001", M.PumpMode.Pulse);
        FlowFragment f = openPump(openTank(nero), nero);
        View round = f.getView().findViewById(R.id.scheduleView);
        // A tap at the centre of the round schedule opens the block editor.
        tap(round, round.getWidth() / 2f, round.getHeight() / 2f);
        EditFlowFragment[] e = new EditFlowFragment[1];
        waitFor("the editor", () -> (e[0] = find(f.getActivity(), EditFlowFragment.class)) != null && e[0].getView() != null, 5000);
        View page = e[0].getView();
        // The page is drawn first, so the block view has laid out its touch areas before the tap.
        render(page);
        View blocks = page.findViewById(R.id.scheduleView);
        // A tap centred horizontally, a quarter of the way down, selects the block that starts at
        // noon, as the "12:00P" start label then confirms.
        tap(blocks, blocks.getWidth() / 2f, blocks.getHeight() / 4f);
        page.findViewById(R.id.next_button).performClick();
        Button start = page.findViewById(R.id.start_time_label);
        assertEquals("12:00P", start.getText().toString());
        start.performClick();
        Devices.pump();
        // Choosing 1:00P moves the block start to minute 780, which is checked after saving.
        choose("1:00P");
        assertEquals("1:00P", start.getText().toString());

        View sliders = page.findViewById(R.id.slider);
        render(page);
        // The tap lands 20 px from the slider's top and opens the duration dialog; the page is
        // redrawn just before it.
        tap(sliders, sliders.getWidth() / 2f, 20);
        AlertDialog duration = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker seconds = duration.findViewById(R.id.picker_two);
        // NumberPicker.setValue does not call the change listener, so the listener is invoked by
        // hand with the old value 1 and the new value 2.
        seconds.setValue(2);
        shadowOf(seconds).getOnValueChangeListener().onValueChange(seconds, 1, 2);
        duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Devices.pump();
        menu(e[0], R.id.action_done);
        menu(e[0], R.id.action_save);
        waitFor("the saved schedule", () -> find(f.getActivity(), EditFlowFragment.class) == null, 5000);
        // Decodes the stub's stored bytes. A value of 2 in the picker comes back as an OnTime of
        // 2000.
        BlockSchedule saved = new BlockSchedule(M.PrimitiveType.PumpV1, nero.get(C2Attribute.Schedule1));
        assertEquals(780, saved.points.get(1).time);
        assertEquals(2000, saved.points.get(1).getPumpPrimitive().get(M.PumpParameterEntry.OnTime));
        // The two sides must hold the same schedule, so the CRC of the stub's schedule must equal
        // the CRC of the app's model, both computed with the same arguments.
        assertEquals(saved.crc(null, (short) -1), TankList.list(app).getSelectedTank().devices.get(0).schedule.crc(null, (short) -1));
    }

    @Test
    public void changesThePumpSettings() throws Exception {
        Device coffee = coffee();
        FlowFragment f = openPump(openTank(coffee), coffee);
        menu(f, R.id.action_settings);
        FlowSettingsFragment[] s = new FlowSettingsFragment[1];
        waitFor("the settings", () -> (s[0] = find(f.getActivity(), FlowSettingsFragment.class)) != null && s[0].getView() != null, 5000);
        View table = s[0].getView();
        // tapRow finds the row by its exact displayed text.
        tapRow(table, M.b4("U2tpbW1lciBMRUQgSW50ZW5zaXR5"));
        choose("50%");
        // 50% is written as 500, so le(500, 2) is {0xF4, 0x01}. The table must also show "50%"
        // again before the wait ends.
        waitFor("the status light at 50%", () -> Arrays.equals(le(500, 2), coffee.get(C2Attribute.CoffeeStatusIntensity)[0]) && withText(table, "50%") != null, 5000);

        tapRow(table, s[0].getString(R.string.power_on_delay));
        Dialog entry = ShadowDialog.getLatestDialog();
        EditText digits = entry.findViewById(R.id.field);
        // Each digit is set as the field's whole text, one digit at a time, the way the field
        // receives typing.
        for (String digit : "20000".split("")) digits.setText(digit);
        entry.findViewById(R.id.set_button).performClick();
        // Five digits give a duration too large to accept, so the dialog shows the error label and
        // stays open.
        assertEquals(s[0].getString(R.string.duration_too_large), ((TextView) entry.findViewById(R.id.errorLabel)).getText().toString());
        // Deleting one digit leaves a 20 minute delay, which is stored as 1200, so le(1200, 2) is
        // {0xB0, 0x04}.
        digits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        entry.findViewById(R.id.set_button).performClick();
        waitFor("a 20 minute power on delay", () -> Arrays.equals(le(1200, 2), coffee.get(C2Attribute.CoffeePowerOnDelay)[0]), 5000);
    }

    @Test
    public void aScheduleWithAModeThePumpLacksIsNotSent() throws Exception {
        // A Gyre point in a CoffeeV1 schedule, which the Coffee1 rejects in the dialog below.
        Device coffee = coffee().set(C2Attribute.Schedule1, new Point(0, new PumpPrimitive(M.PrimitiveType.CoffeeV1, M.PumpMode.Gyre)).getData());
        FlowFragment f = openPump(openTank(coffee), coffee);
        f.getView().findViewById(R.id.lightOnButton).performClick();
        assertEquals(f.getString(R.string.is_not_a_valid_mode_for_the_2_please_remove_the_mode_to_save_the_schedule, "Gyre", "Coffee1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A condition that is never true makes this a plain 500 ms pause, giving any write time to
        // reach the stub before the LED byte is checked.
        Devices.waitFor(() -> false, 500);
        assertEquals(0, coffee.get(C2Attribute.CoffeeLedOn)[0][0]);
    }

    /** A return pump never calibrated: the flow page asks to calibrate it, and the user agrees. */
    CalibrationActivity calibration(Device vectra) throws Exception {
        // These zero-filled attributes include IsCalibrated as 0, and that is what makes the flow
        // page prompt for calibration.
        vectra.set(C2Attribute.PowerOnDelay, new byte[2]).set(C2Attribute.ClosedLoop, new byte[1]).set(C2Attribute.FeedModeReturnDelay, new byte[2])
                .set(C2Attribute.IsCalibrated, new byte[1]).set(C2Attribute.LastCalibrationTime, new byte[4]).set(C2Attribute.MinCalibratedSpeed, new byte[2])
                .set(C2Attribute.MaxCalibratedSpeed, new byte[2]).set(C2Attribute.CalibrationCommand, new byte[5]).set(C2Attribute.CalibrationStatus, new byte[1])
                .set(C2Attribute.MotorSpeed, new byte[2]).set(C2Attribute.PumpOverrideMode, new byte[1]);
        FlowFragment f = openPump(openTank(vectra), vectra);
        waitFor("the calibration prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && f.getString(R.string.this_device_should_be_calibrated_to_operate_at_maximum_efficiency_for_your_system)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Agreeing to the prompt starts a CalibrationActivity, which next returns.
        CalibrationActivity c = next(CalibrationActivity.class);
        click(c, R.id.startButton);
        waitFor("the pump turning off", () -> find(c, CalibrationOffFragment.class).getCurrent(), 5000);
        return c;
    }

    @Test
    public void calibratesThePump() throws Exception {
        Device vectra = pump(M.Model.VectraS1, "AIQ000000003", M.PumpMode.Feed);
        CalibrationActivity c = calibration(vectra);
        click(c, R.id.right_button);
        waitFor("the zero flow page", () -> find(c, CalibrationZeroFlowFragment.class).getCurrent(), 5000);
        click(c, R.id.stopButton);
        waitFor("the zero flow stopped", () -> c.findViewById(R.id.right_button).getVisibility() == View.VISIBLE, 5000);
        click(c, R.id.right_button);
        // The max-flow step runs the motor at 75%, written as 750.
        waitFor("the pump at 75%", () -> Arrays.equals(le(750, 2), vectra.get(C2Attribute.MotorSpeed)[0]), 5000);
        find(c, CalibrationMaxFlowFragment.class).getView().findViewById(R.id.increaseButton).performClick();
        // One press of the increase button raises the speed by 1%, to 760.
        waitFor("the pump at 76%", () -> Arrays.equals(le(760, 2), vectra.get(C2Attribute.MotorSpeed)[0]), 5000);
        click(c, R.id.right_button);
        waitFor("the calibration to finish", c::isFinishing, 10000);
        TDevice pump = TankList.list(app).getSelectedTank().devices.get(0);
        assertEquals(1, vectra.get(C2Attribute.IsCalibrated)[0][0]);
        // The app's stored upper bound must equal the last speed sent, 760.
        assertEquals(760, (short) pump.calibration.upperBound);
        assertTrue(pump.calibration.completed);
    }

    @Test
    public void aPumpThatStopsAnsweringEndsTheCalibration() throws Exception {
        Device vectra = pump(M.Model.VectraS1, "AIQ000000003", M.PumpMode.Feed);
        CalibrationActivity c = calibration(vectra);
        // After answering is set to false the stub gives no further responses, so the next step
        // cannot complete.
        vectra.answering = false;
        click(c, R.id.right_button);
        waitFor("the calibration to end", c::isFinishing, 20000);
        assertEquals(c.getString(R.string.calibration_error), ShadowToast.getTextOfLatestToast());
    }
}
