/*
 * Shared helpers for scene and dashboard tests: view-tree searches, waits for pages, list items
 * and loaded devices, taps on table rows and dialogs, and builders for stub devices that carry
 * scene attributes. The builders chain: light gives a light its colour channels and hands it to
 * scenes, which fills the scene slots and timers, and openMesh then joins such devices into one
 * tank network before opening it. The view helpers nest too: row uses item, which uses withText,
 * and each tap runs the main looper afterwards so the next lookup sees the result.
 */
package com.evletia.mobius.dashboard;

import static com.c2.comm.M.C2Attribute.*;
import static com.c2.comm.utilities.ByteUtilities.getBytes;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.utilities.List;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.Hashtable;

import stubs.device.Device;
import stubs.device.Devices;

/** Helpers for driving the tank's pages as a user (menus, table rows, sheets) and devices with scenes. */
abstract class Screens extends AppTest {
    /** The first view of the type in the tree, depth first. */
    static <T> T first(View v, Class<T> type) {
        // Checks the view itself before its children, so a matching ViewGroup wins over any
        // matching descendant; returns null when nothing in the tree matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The view in the tree showing the text (or holding a view that shows it), null if none. */
    static View withText(View v, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // its plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (withText(((ViewGroup) v).getChildAt(i), text) != null) return v;
        return null;
    }

    static void idle() {
        // Runs all tasks pending on Robolectric's main looper, so work posted by clicks, such as
        // dialogs and fragment changes, completes before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the dashboard has read every device's features. */
    static DashboardFragment loaded(TankFragment tank) {
        DashboardFragment d = find(tank.getActivity(), DashboardFragment.class);
        // Waits up to twenty seconds until as many devices are finished as the dashboard holds,
        // that is, until every device's features have been read.
        waitFor("the devices' features", () -> d.finishedDevices.size() == d.devices.size(), 20000);
        return d;
    }

    /** Waits until the page on top of the tank's stack is of the type. */
    static <T extends BaseNavFragment> T page(BaseNavFragment any, Class<T> type) {
        BaseNavFragment[] top = new BaseNavFragment[1];
        // The one-element array lets the lambda keep the top fragment it checked; a page counts
        // only once its view exists, so callers can search that view at once.
        waitFor(type.getSimpleName(), () -> type.isInstance(top[0] = any.navigation.getCurrentFragment()) && top[0].getView() != null, 10000);
        return type.cast(top[0]);
    }

    /** Waits for the list's item that shows the text. */
    static View item(ViewGroup list, String text) {
        View[] item = new View[1];
        waitFor("item " + text, () -> {
            // Returns the list's direct child whose subtree shows the text, so clicks land on the
            // row itself; the array carries that child out of the lambda.
            for (int i = 0; i < list.getChildCount(); i++)
                if (withText(list.getChildAt(i), text) != null) return (item[0] = list.getChildAt(i)) != null;
            return false;
        }, 10000);
        return item[0];
    }

    /** Taps the row of the page's table that shows the text. */
    static void row(BaseNavFragment page, String text) {
        // Fails the test if the row's click has no listener, then idles so the page or dialog it
        // opens is ready.
        assertTrue(item(page.getView().findViewById(R.id.tableView), text).performClick());
        idle();
    }

    /** A lights' scene at full brightness. */
    static Scene scene(M.SceneID id, String name, int seconds) {
        // The id is passed to the constructor and also set on the field; every scene gets one
        // light primitive holding only brightness 1000.
        Scene s = new Scene(id.getValue(), M.PrimitiveType.VisualV1);
        s.id = id.getValue();
        s.name = name;
        s.timeout = (short) seconds;
        LightPrimitive light = new LightPrimitive(new Hashtable<>());
        light.add(M.VisualID.Brightness, (short) 1000);
        s.setLightPrimitive(light);
        return s;
    }

    /** The scene attributes: four slots holding the scenes, none running, and a demo scene of the primitive. */
    static Device scenes(Device d, Primitive demo, Scene... scenes) {
        // A cleared scene of the demo's primitive fills the slots not given, so all four slots
        // always hold data; scenes past the fourth are ignored.
        Scene empty = new Scene(0, demo);
        empty.clear();
        byte[][] slots = new byte[4][];
        for (int i = 0; i < slots.length; i++) slots[i] = (i < scenes.length ? scenes[i] : empty).getData();
        // CurrentScene starts as four zero bytes, scene id 0 with 0 seconds, and each timer and
        // timeout attribute as two zero bytes.
        return d.set(ConfiguredScenes, slots).set(LiveDemoScene, new Scene(0, demo).getLiveDemoData()).set(CurrentScene, new byte[4])
                .set(SceneTimer, new byte[2]).set(SceneTimeout, new byte[2]).set(LiveDemoTimer, new byte[2]).set(LiveDemoTimeout, new byte[2]);
    }

    /** A light with its colour channels and scenes. */
    static Device light(String serial, Scene... scenes) {
        Device d = Devices.add(M.Model.RadionXR30wG4, serial);
        // Gives one single-byte channel entry for each visual id the model reports.
        byte[] ids = d.model.visuals();
        byte[][] channels = new byte[ids.length][];
        for (int i = 0; i < ids.length; i++) channels[i] = new byte[]{ids[i]};
        return scenes(d.set(SupportedColorChannels, channels), new LightPrimitive(new Hashtable<>()), scenes);
    }

    /**
     * The tank of devices on one Thread network, opened as openTank opens it; as device setup leaves them, the devices are
     * in the tank's group (lights in sub-group 63) and the tank knows their mesh addresses.
     */
    TankFragment openMesh(Device... devices) throws ClassNotFoundException {
        loggedIn("reefer@example.com", "coral-reef");
        List<TDevice> tankDevices = new List<>();
        for (int i = 0; i < devices.length; i++) {
            byte[] address = new byte[16];
            // Each address starts with 0xFD and ends in the device's position plus one, so the
            // first device ends in 1 and the second in 2; the same bytes go to the device and to
            // the tank's record of it.
            address[0] = (byte) 0xFD;
            address[15] = (byte) (i + 1);
            devices[i].set(PanID, getBytes((short) 0x1234)).set(IsDeviceCommissioned, new byte[]{1}).set(MeshLocalAddresses, address)
                    .set(GroupBitmap, getBytes(Tank.createGroupBitmap((byte) 1, (byte) (devices[i].model.primitiveGuess() == M.PrimitiveType.VisualV1 ? 63 : 0))));
            TDevice t = new TDevice(devices[i].serial, devices[i].model);
            t.address = new IPv6(address);
            tankDevices.add(t);
        }
        return openTank(tankDevices, (byte) 1);
    }

    /** Taps a view of the dialog on top (a bottom sheet or an alert). */
    static void tap(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing dialog or view fails with a message rather than a null pointer.
        assertNotNull("no dialog", d);
        View v = d.findViewById(id);
        assertNotNull("no view in dialog", v);
        assertTrue(v.performClick());
        idle();
    }
}
