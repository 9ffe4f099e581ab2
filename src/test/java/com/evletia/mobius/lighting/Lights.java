/*
 * Builds lights from firmware attributes and walks the app from the tank page to a light's
 * lighting page. light() fills a Device with channels, power limits and a schedule rebuilt from
 * the library default. devices() gives each light its own mesh address, opens the tank and waits
 * until every light reports as a visual device. open() then taps the first tile and waits for the
 * schedule. page, row and tap search the activity that devices() stores, so devices() or open()
 * must run first.
 */
package com.evletia.mobius.lighting;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceList.DeviceCollectionFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executors;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** Lights as their firmware keeps them, and the lighting page opened from the tank's device list. */
abstract class Lights extends AppTest {
    FragmentActivity activity;

    /** A background task left waiting by an earlier test (its answer due on a looper no longer run) must not hold up this test's. */
    @Before
    public void ownTaskThreads() {
        // A cached pool starts a fresh thread whenever none is idle, so a task that never finishes
        // ties up only its own thread.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    /** The account may use insolation (permission bit 512). */
    @Override
    protected void loggedIn(String email, String password) {
        super.loggedIn(email, password);
        // Assigned, not or-ed, so this user ends up with exactly this one bit whatever
        // super.loggedIn left in features.
        CloudServer.users.get(email).features = 512;
    }

    /** A light of the model in sub-group 63, with a default schedule, lunar cycle, acclimation and playback. */
    static Device light(M.Model model, String serial) {
        Device d = Devices.add(model, serial);
        List<M.VisualID> ids = new List<>();
        byte[] vis = model.visuals();
        // power and sched always have 24 slots whatever the model. channels has one single-byte
        // entry per visual the model reports.
        byte[][] channels = new byte[vis.length][], power = new byte[24][], sched = new byte[24][];
        for (int i = 0; i < vis.length; i++) {
            channels[i] = new byte[]{vis[i]};
            ids.add(M.VisualID.getVisualID(vis[i]));
        }
        // Slot i gets 5000 only when i is above zero and names a visual the model supports, e.g. a
        // model whose visuals include byte 3 has power[3] = 5000. Slot 0 and every unsupported
        // slot get 0.
        for (int i = 0; i < 24; i++) power[i] = ByteUtilities.getBytes(i > 0 && ids.contains(M.VisualID.getVisualID((byte) i)) ? 5000 : 0);
        PointSchedule s = PointSchedule.defaultSchedule(ids);
        for (int i = 0; i < sched.length; i++) {
            // Each slot starts blank at 3 bytes plus 3 per channel, e.g. 15 bytes for four
            // channels, so slots past the default schedule's points stay zeroed.
            sched[i] = new byte[3 + 3 * vis.length];
            if (i >= s.points.size()) continue;
            LightPrimitive l = new LightPrimitive(new List<>());
            // Rebuilds the point's primitive with only the model's visuals, in ids order, copying
            // each one's intensity from the default point.
            for (M.VisualID v : ids) l.add(v, s.points.get(i).getLightPrimitive().get(v));
            Point q = new Point(s.points.get(i).time, l);
            // The Point constructor takes only time and primitive, so the default point's flags
            // are copied across by hand.
            q.flags = s.points.get(i).flags;
            sched[i] = q.getData();
        }
        // Each set returns the device, so all attributes go on in one chain. Lunar phases start
        // enabled on day 3, while playback and acclimation values are zero-filled at their byte
        // widths.
        return d.set(GroupBitmap, ByteUtilities.getBytes(Tank.createGroupBitmap((byte) 1, (byte) 63))).set(SupportedColorChannels, channels)
                .set(Schedule1, sched).set(Schedule1Intensity, ByteUtilities.getBytes((short) 1000)).set(MaxPower, power)
                .set(LunarPhasesEnabled, new byte[]{1}).set(LunarPhasesCurrentDay, new byte[]{3}).set(SchedulePlayback, new byte[4])
                .set(AcclimationEnabled, new byte[1]).set(AcclimationStartTime, new byte[4]).set(AcclimationPeriod, new byte[1])
                .set(AcclimationStartIntensity, new byte[2]);
    }

    /** The tank holding the lights opened from the launcher; its device list shown once the lights have told what they are. */
    RecyclerView devices(Device... lights) throws Exception {
        byte[][] address = new byte[lights.length][16]; // on one Thread network, as device setup leaves them
        for (int i = 0; i < lights.length; i++) {
            address[i][0] = (byte) 0xFD;
            // Every address shares its first byte and ends in the light's position plus one, e.g.
            // 1 for the first light and 2 for the second, so no two collide.
            address[i][15] = (byte) (i + 1);
            lights[i].set(IsDeviceCommissioned, new byte[]{1}).set(MeshLocalAddresses, address[i]);
        }
        TankFragment tank = openTank(lights);
        // Pairs tank devices with addresses by index, so it relies on the tank listing the devices
        // in the order they were passed.
        for (int i = 0; i < lights.length; i++) TankList.list(app).getSelectedTank().devices.get(i).address = new IPv6(address[i]);
        activity = tank.requireActivity();
        activity.findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = find(activity, DeviceCollectionFragment.class).requireView().findViewById(R.id.grid);
        // Waits up to 10 s until a tile is drawn and no device in the tank still reports a
        // primitive other than VisualV1.
        waitFor("the lights in the device list", () -> grid.getChildCount() > 0 && !TankList.list(app).getSelectedTank().devices
                .contains(d -> d.primitive != M.PrimitiveType.VisualV1), 10000);
        return grid;
    }

    /** Opens the (first) light from the tank's device list; returns its lighting page once the schedule is loaded. */
    LightingFragment open(Device... lights) throws Exception {
        devices(lights).getChildAt(0).performClick();
        LightingFragment[] f = new LightingFragment[1];
        // The one-slot array lets the lambda hand back the fragment it found. The wait also needs
        // the page's view, with its loading view no longer visible, within 20 s.
        waitFor("the light's schedule", () -> (f[0] = find(activity, LightingFragment.class)) != null && f[0].getView() != null
                && f[0].requireView().findViewById(R.id.loadingView).getVisibility() != View.VISIBLE, 20000);
        return f[0];
    }

    /** The page of the type, once it has a view. */
    <T extends BaseNavFragment> T page(Class<T> type) {
        Object[] f = new Object[1];
        // The cast to T inside the lambda is unchecked, so type.cast on return is what actually
        // checks the type.
        waitFor(type.getSimpleName(), () -> (f[0] = find(activity, type)) != null && ((T) f[0]).getView() != null, 5000);
        return type.cast(f[0]);
    }

    /** Taps the row (or cell) of the list that shows the text. */
    static void tap(ViewGroup list, String text) {
        row(list, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of the list that shows the text, once it shows. */
    static View row(ViewGroup list, String text) {
        View[] row = new View[1];
        // Idles first so that rows posted for layout exist before the search starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(text, () -> {
            // Walks from the last child to the first, overwriting the match each time, so the row
            // kept is the lowest-index one that shows the text.
            for (int i = list.getChildCount() - 1; i >= 0; i--) if (shows(list.getChildAt(i), text)) row[0] = list.getChildAt(i);
            return row[0] != null;
        }, 5000);
        return row[0];
    }

    /**
     * Depth-first: a TextView matches on its exact text, a ViewGroup when any descendant matches,
     * and any other view never does.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The stand-in's schedule, as the library reads it. */
    static PointSchedule schedule(Device d) {
        // Parses the Schedule1 values the device holds at the moment of the call, so it reflects
        // what the app last wrote.
        return new PointSchedule(d.get(Schedule1));
    }
}
