/*
 * Tests the tank dashboard's widgets against a stub pump whose reported flow the test can change.
 * shownFlow() reads the first MiniPumpSpeedView in the widget grid, and it is how each test sees a
 * widget appear, update or disappear. Widgets are added either straight into the selected tank's
 * list or through the add-widget pages. They are then reordered and deleted through a long press
 * and a simulated drag.
 */
package com.evletia.mobius.dashboard;

import static com.c2.comm.M.C2Attribute.*;
import static com.c2.comm.utilities.ByteUtilities.getBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.MiniPumpSpeedView;
import com.evletia.mobius.dashboard.views.WidgetView;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

/** The tank's dashboard: widgets polled from the devices, added, reordered and deleted. */
public class DashboardTest extends Screens {
    /** A pump reporting its flow range and its current flow (gallons per hour). */
    static Device pump(String serial, int gph) {
        // The range is set as shorts, 300 to 3000, and PhysicalValues gets two values, 0 and then
        // the flow, so pump(serial, 900) makes the gauge show 900.
        return Devices.add(M.Model.VorTechMP40wQD, serial).set(MinimumGallonsPerHour, getBytes((short) 300))
                .set(MaximumGallonsPerHour, getBytes((short) 3000)).set(PhysicalValues, getBytes(0), getBytes(gph));
    }

    /** The flow shown by the first widget's gauge, or -1 while it has none. */
    static float shownFlow(TankFragment tank) {
        MiniPumpSpeedView gauge = first(tank.getView().findViewById(R.id.widgetView), MiniPumpSpeedView.class);
        // -1 never matches a flow the tests wait for, so it marks the gauge's absence.
        return gauge == null ? -1 : gauge.value;
    }

    @Test
    public void widgetsShowWhatTheDevicesReportAndKeepPolling() throws Exception {
        Device pump = pump("VTM000000001", 1200);
        TankFragment tank = openTank(pump);
        // A widget the tank already has.
        TankList.list(app).getSelectedTank().widgets.add(new WidgetItem(WidgetItem.WidgetType.FlowRate, new List<String>() {{ add(pump.serial); }}));
        waitFor("the flow widget", () -> shownFlow(tank) == 1200, 20000);
        // Only the device's value changes here, so the widget showing 1500 proves it reads the
        // device again rather than keeping the first value.
        pump.set(PhysicalValues, getBytes(0), getBytes(1500));
        waitFor("the polled flow", () -> shownFlow(tank) == 1500, 20000);
    }

    @Test
    public void addAWidgetThroughItsCategoryAndDevice() throws Exception {
        Device pump = pump("VTM000000001", 900);
        TankFragment tank = openTank(pump);
        loaded(tank);
        menu(tank, R.id.action_add_widget);
        // The label tapped on each page leads on to the next: the flow category, then the
        // pump-flow widget, then AddWidgetFragment.
        row(page(tank, WidgetCategoryFragment.class), app.getString(R.string.flow));
        row(page(tank, ChooseWidgetFragment.class), app.getString(R.string.pump_flow));
        AddWidgetFragment add = page(tank, AddWidgetFragment.class);
        waitFor("the preview", () -> first(add.getView(), MiniPumpSpeedView.class) != null, 10000);
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(add.getView().findViewById(R.id.addButton).performClick());
        // Adding returns to the same tank fragment, now topmost.
        assertEquals(tank, page(tank, TankFragment.class));
        WidgetItem widget = TankList.list(app).getSelectedTank().widgets.get(0);
        assertEquals(WidgetItem.WidgetType.FlowRate, widget.type);
        assertEquals(pump.serial, widget.devices().get(0).serialNumber);
        waitFor("the new widget", () -> shownFlow(tank) == 900, 20000);
    }

    @Test
    public void reorderAndDeleteWidgetsFromTheirSheet() throws Exception {
        Device pump = pump("VTM000000001", 900);
        TankFragment tank = openTank(pump);
        List<WidgetItem> widgets = TankList.list(app).getSelectedTank().widgets;
        WidgetItem flow = new WidgetItem(WidgetItem.WidgetType.FlowRate, new List<String>() {{ add(pump.serial); }}), time = new WidgetItem(WidgetItem.WidgetType.Time);
        widgets.add(flow);
        widgets.add(time);
        WidgetView grid = loaded(tank).widgetView;
        waitFor("the widgets", () -> shownFlow(tank) == 900, 20000);

        // A long press on the first cell makes its pump identify itself through the Signal
        // attribute and opens the sheet with the edit and delete buttons.
        assertTrue(cell(grid, 0).performLongClick());
        waitFor("the pump to identify itself", () -> pump.get(Signal)[0][0] == M.Signal.Identify.getValue(), 5000);
        tap(R.id.editButton);
        // Dragging the time cell onto the flow cell swaps them, and after Done the tank's list
        // reads time, flow.
        drag(grid, cell(grid, 1), cell(grid, 0));
        menu(tank, R.id.action_done);
        assertEquals(Arrays.asList(time, flow), widgets);

        // After the swap, position 1 holds the flow widget, so deleting it leaves only time, and
        // the gauge is gone (shownFlow gives -1).
        assertTrue(cell(grid, 1).performLongClick());
        tap(R.id.deleteButton);
        assertEquals(Arrays.asList(time), widgets);
        waitFor("the deleted widget gone", () -> grid.getChildCount() == 1 && shownFlow(tank) == -1, 5000);
    }

    static View cell(RecyclerView grid, int position) {
        // The holder is null for a position that is not laid out, and this then throws.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Presses on one view of the list until it lifts, drags it a little past the other and lets go. */
    static void drag(RecyclerView list, View from, View to) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the centre of the dragged view and aims at 1.3 times the offset to
        // the target, past its centre: cells 100 px apart give a 130 px move.
        float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        float dx = (to.getX() - from.getX()) * 1.3f, dy = (to.getY() - from.getY()) * 1.3f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for twice the long-press timeout lets the list treat the press as a long press
        // and lift the item before it moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        // Ten moves of a tenth each, with 20 ms of looper time between them, give the list a
        // steady drag to follow.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger lifts at the full offset, past the target, and idling then lets the drop
        // settle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }
}
