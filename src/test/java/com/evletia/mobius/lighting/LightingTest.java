/*
 * Tests a light's lighting page against a stub light: dragging sunrise, the lunar toggle, resuming
 * after a scene, templates, acclimation, and both point editors. Each test checks what the stub
 * light ends up holding. at() converts a minute of the day into a point on the schedule circle,
 * using the view's private frame and stroke width, and drag() sends touches through those points.
 * points() turns a schedule into text, so the stub's schedule and the app model can be compared as
 * strings.
 */
package com.evletia.mobius.lighting;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.RScheduleView;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.uitableview.UITableView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

/** A light's lighting page and what it opens: schedule, lunar cycle, scene end, templates, acclimation, point editors. */
public class LightingTest extends Lights {
    /** Drags the schedule circle's handle from one minute of the day to another, as a finger does. */
    static void drag(RScheduleView v, int from, int to) throws Exception {
        float[] a = at(v, from), b = at(v, to);
        // DOWN is sent at the start point, and both MOVE and UP are sent at the end point.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? a[0] : b[0], action == MotionEvent.ACTION_DOWN ? a[1] : b[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static float[] at(RScheduleView v, int minute) throws Exception {
        java.lang.reflect.Field frame = RScheduleView.class.getDeclaredField("mCircleFrame"), stroke = RScheduleView.class.getDeclaredField("CIRCLE_STROKE");
        frame.setAccessible(true);
        stroke.setAccessible(true);
        RectF f = (RectF) frame.get(v);
        // Minute 1080 sits at angle 0, to the right of centre; for other minutes, (2520 - minute)
        // % 1440 counts minutes back from 1080. For example, minute 480 gives 600 and an angle of
        // -150°, which lies left of and above the centre. The radius is half the frame width minus
        // the stroke, so the point falls in the middle of the ring.
        double angle = Math.toRadians(-((2520 - minute) % 1440) * 360.0 / 1440), r = (f.width() - stroke.getFloat(v)) / 2;
        return new float[]{(float) (r * Math.cos(angle) + f.centerX()), (float) (r * Math.sin(angle) + f.centerY())};
    }

    static String points(Schedule s) {
        StringBuilder b = new StringBuilder();
        // Each point's raw bytes are appended, so two schedules match only if every point's data
        // and the point order are equal.
        for (Point p : s.points) b.append(Arrays.toString(p.getData()));
        return b.toString();
    }

    @Test
    public void draggingSunriseSavesTheScheduleOnTheLight() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        LightingFragment f = open(d);
        // Moves sunrise from minute 480 (8:00) to minute 420 (7:00).
        drag(f.requireView().findViewById(R.id.scheduleView), 480, 420);
        waitFor("the new sunrise on the light", () -> schedule(d).getSunrisePoint().time == 420, 10000);
        assertEquals(points(schedule(d)), points(TankList.list(app).getSelectedTank().devices.get(0).schedule));
    }

    @Test
    public void tappingTheLunarCycleTurnsItOffOnTheLight() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        View page = open(d).requireView();
        page.findViewById(R.id.lunarContainer).performClick();
        waitFor("lunar cycle off on the light", () -> d.get(LunarPhasesEnabled)[0][0] == 0, 10000);
        waitFor("Disabled", () -> app.getString(R.string.disabled).contentEquals(((TextView) page.findViewById(R.id.lunarStatusLabel)).getText()), 5000);
        page.findViewById(R.id.lunarContainer).performClick();
        waitFor("lunar cycle on again", () -> d.get(LunarPhasesEnabled)[0][0] == 1, 10000);
    }

    @Test
    public void resumeEndsTheSceneOnTheLight() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        View page = open(d).requireView();
        // Setting OperationState to 1 takes the stub off its schedule, so the resume button has
        // something to end.
        d.set(OperationState, new byte[]{1});
        page.findViewById(R.id.resume_button).performClick();
        waitFor("the light back on its schedule", () -> d.get(OperationState)[0][0] == M.OperationState.Schedule.getValue(), 10000);
    }

    @Test
    public void aLightThatStopsAnsweringKeepsTheChangeToSaveAndSaysWhy() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        LightingFragment f = open(d);
        // The light stops answering before the drag, so the save of the new sunrise cannot reach
        // it.
        d.answering = false;
        drag(f.requireView().findViewById(R.id.scheduleView), 480, 420);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains(d.serial), 30000);
        assertEquals(app.getString(R.string.BLE_CONNECTION_TIMEOUT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The save button stays visible, and the stub still holds the old sunrise at 480.
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.saveButton).getVisibility());
        assertEquals(480, schedule(d).getSunrisePoint().time);
    }

    @Test
    public void aTemplateChosenForTheLightIsWrittenToIt() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        open(d).requireView().findViewById(R.id.template_button).performClick();
        TankSetup2Activity setup = next(TankSetup2Activity.class);
        tap(setup.findViewById(R.id.templateSegmentControl), "Lighting");
        View table = setup.findViewById(R.id.tableView1);
        // The template may be in either table, so the one that is visible is used.
        tap(table.getVisibility() == View.VISIBLE ? (UITableView) table : setup.findViewById(R.id.tableView2), "Reef Blue");
        DialogFragment info = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("KEY_TEMPLATE_INFO_DIALOG");
        info.requireDialog().findViewById(R.id.activateButton).performClick();
        // Reef Blue's points at minutes 480, 600, 1080 and 1200 are 8:00, 10:00, 18:00 and 20:00.
        waitFor("the template on the light", () -> schedule(d).points.map(p -> p.time).equals(Arrays.asList(480, 600, 1080, 1200)), 20000);
        waitFor("the templates closed", setup::isFinishing, 5000);
    }

    @Test
    public void acclimationTurnedOnIsWrittenAndAPeriodOutOfRangeIsRefused() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        open(d).requireView().findViewById(R.id.acclimationContainer).performClick();
        AcclimationFragment a = page(AcclimationFragment.class);
        UITableView table = a.requireView().findViewById(R.id.tableView);
        tap(table, app.getString(R.string.acclimation));
        // Turning acclimation on also writes a period of 30.
        waitFor("acclimation on the light", () -> d.get(AcclimationEnabled)[0][0] == 1 && d.get(AcclimationPeriod)[0][0] == 30, 10000);
        tap(table, app.getString(R.string.period));
        Dialog entry = ((DialogFragment) a.getChildFragmentManager().findFragmentByTag("period_dialog")).requireDialog();
        EditText field = entry.findViewById(R.id.field);
        Devices.waitFor(() -> false, 300); // a person takes this long to start typing
        field.setText("300");
        // A period of 300 is out of range, so the set button is disabled; 45 is accepted.
        assertFalse(entry.findViewById(R.id.set_button).isEnabled());
        field.setText("45");
        entry.findViewById(R.id.set_button).performClick();
        waitFor("the period on the light", () -> d.get(AcclimationPeriod)[0][0] == 45, 10000);
    }

    /** Opens the schedule's editor by tapping the middle of the schedule circle. */
    static void edit(LightingFragment f) {
        View v = f.requireView().findViewById(R.id.scheduleView);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // A DOWN and an UP at the same centre point make one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointEditorPreviewsOnTheLightAndSavesADeletedPoint() throws Exception {
        Device d = light(M.Model.RadionXR30wG4, "AIQ000000002");
        int points = schedule(d).points.size();
        edit(open(d));
        EditLightingFragment e = page(EditLightingFragment.class);
        View v = e.requireView();
        v.findViewById(R.id.playButton).performClick();
        // The preview must write exactly these four bytes to SchedulePlayback.
        waitFor("the preview on the light", () -> Arrays.equals(d.get(SchedulePlayback)[0], new byte[]{0, 0, 30, 0}), 5000);
        v.findViewById(R.id.stopButton).performClick();
        // Stopping writes the Stop value into the last SchedulePlayback byte.
        waitFor("the preview stopped", () -> d.get(SchedulePlayback)[0][3] == M.SchedulePlaybackAction.Stop.getValue(), 5000);
        // Three steps forward select the 8:30 point, minute 510, which is then deleted.
        for (int i = 0; i < 3; i++) v.findViewById(R.id.nextButton).performClick();
        v.findViewById(R.id.deleteButton).performClick();
        menu(e, R.id.action_save);
        waitFor("the schedule without 8:30", () -> schedule(d).points.size() == points - 1 && !schedule(d).points.contains(p -> p.time == 510), 10000);
    }

    @Test
    public void simpleEditorPreviewsOnTheLightAndSavesADeletedPoint() throws Exception {
        Device d = light(M.Model.PrimeSixteenHD, "AIQ000000002");
        int points = schedule(d).points.size();
        edit(open(d));
        SimpleEditLightingFragment e = page(SimpleEditLightingFragment.class);
        View v = e.requireView();
        v.findViewById(R.id.playButton).performClick();
        waitFor("the preview on the light", () -> Arrays.equals(d.get(SchedulePlayback)[0], new byte[]{0, 0, 30, 0}), 5000);
        v.findViewById(R.id.stopButton).performClick();
        // In the simple editor, two steps to the right reach the same 8:30 point.
        for (int i = 0; i < 2; i++) v.findViewById(R.id.rightBarButton).performClick();
        v.findViewById(R.id.removeButton).performClick();
        menu(e, R.id.action_save);
        waitFor("the schedule without 8:30", () -> schedule(d).points.size() == points - 1 && !schedule(d).points.contains(p -> p.time == 510), 10000);
    }
}
