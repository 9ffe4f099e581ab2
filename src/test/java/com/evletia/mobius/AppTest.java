package com.evletia.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.cloud.LoginRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.mobius.vitals.TankFragment;
import com.c2.comm.http.FileSync;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.http.Http;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** Base of the app's tests: the cloud and device stand-ins running, the app started from its launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the cloud stand-in speaks
public abstract class AppTest {
    protected Application app;
    protected final java.util.List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Http.setCloudLocation(app, CloudServer.start());
        shadowOf(app).grantPermissions(BluetoothCentral.getRequiredPermissions());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopStandIns() {
        for (ActivityController<?> c : started) try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        // A firmware check still in flight answers within this test, not into the next test's start.
        Devices.waitFor(() -> FirmwareDownloader.running == 0, 5000);
        BluetoothCentral.disconnectAll();
        Devices.reset();
        CloudServer.users.clear();
        CloudServer.online.clear();
        TankList.list(app).clear(app);
        FileSync.clearPending(); // no throttled upload of this test's files fires into the next test's account
        TankList.isSynced = false; // as in a new process: the next start syncs before the tank list is saved
    }

    /** Runs the main looper and the stand-ins until the condition holds, failing after the time given. */
    protected static void waitFor(String what, BooleanSupplier condition, long ms) {
        assertTrue("timed out waiting for " + what, Devices.waitFor(condition, ms));
    }

    /** Starts an activity as the system would start it from an intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The controller of an activity that the test started, to turn, pause or stop it as the system would. */
    protected ActivityController<?> controller(Activity activity) {
        return started.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** The launcher activity, started as the home screen starts it. */
    protected Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /** Waits for the app to start its next activity, and starts it. */
    protected Activity next(String what) throws ClassNotFoundException {
        Intent[] intent = new Intent[1];
        waitFor(what, () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        return start(intent[0]);
    }

    /** Waits for the app to start an activity of the given class, and starts it. */
    protected <T extends Activity> T next(Class<T> type) throws ClassNotFoundException {
        Activity a = next(type.getSimpleName());
        assertEquals(type, a.getClass());
        return type.cast(a);
    }

    /** Starts the next activity of the type that the app starts, passing over others it started before (a tank without devices fails to connect). */
    protected <T extends Activity> T reach(Class<T> type) throws ClassNotFoundException {
        Intent[] i = new Intent[1];
        waitFor(type.getSimpleName(), () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(type.getName()), 20000);
        return type.cast(start(i[0]));
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A user past the EULA and logged in to the cloud stand-in with the app's own login request. */
    protected void loggedIn(String email, String password) {
        app.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(app), 0).edit().putBoolean("EULA_KEY1", true).commit();
        account(email, password);
        CloudServer.users.get(email).accepted = CloudServer.policyVersion;
        Response[] got = new Response[1];
        Comm.sendRequest(app, new LoginRequest(email, password, r -> got[0] = r));
        waitFor("login", () -> got[0] != null, 10000);
        assertTrue(Http.loggedIn());
    }

    /**
     * The user's tank holding the given stand-in devices, opened as the user opens it: logged in, the app started
     * from its launcher, which goes on to the tanks; returns the tank page once it has connected and read the time.
     */
    protected TankFragment openTank(Device... devices) throws ClassNotFoundException {
        loggedIn("reefer@example.com", "coral-reef");
        List<TDevice> tankDevices = new List<>();
        for (Device d : devices) {
            d.set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x1234));
            tankDevices.add(new TDevice(d.serial, d.model));
        }
        return openTank(tankDevices, (byte) 1);
    }

    /**
     * The user's tank "Reef" (PAN 0x1234, the group given) of the devices, stored as the app stores it, then the app
     * started from its launcher, which goes on to the tanks; returns the tank page once it has connected.
     */
    protected TankFragment openTank(List<TDevice> devices, byte group) throws ClassNotFoundException {
        TankList.list(app).addTank(app, new Tank("Reef", devices, (short) 0x1234, group));
        launch();
        FragmentActivity split = (FragmentActivity) next("the tanks");
        assertEquals(MainSplitActivity.class, split.getClass());
        TankFragment[] tank = new TankFragment[1];
        waitFor("the tank to connect", () -> (tank[0] = find(split, TankFragment.class)) != null && tank[0].connected, 30000);
        return tank[0];
    }

    /**
     * The tank of a Wi-Fi device, opened out of Bluetooth reach (Bluetooth off): the account may reach Wi-Fi devices
     * through the cloud, where the device is online; returns the tank page once it has connected over the cloud.
     */
    protected TankFragment openTankOverTheCloud(Device d) throws ClassNotFoundException {
        loggedIn("reefer@example.com", "coral-reef");
        CloudServer.users.get("reefer@example.com").features = 16;
        d.set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x1234));
        CloudServer.online.put("panid=" + 0x1234, (address, frame) -> d.answer(frame));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TDevice t = new TDevice(d.serial, d.model);
        t.hardwareInfo.put(M.HardwareInfo.RadioType, new byte[]{M.RadioType.QCA4020.getValue()}); // as read when it was set up
        List<TDevice> devices = new List<>();
        devices.add(t);
        return openTank(devices, (byte) 1);
    }

    /** The first fragment of the type among the activity's fragments and theirs. */
    protected static <T> T find(FragmentActivity a, Class<T> type) {
        java.util.ArrayDeque<Fragment> todo = new java.util.ArrayDeque<>(a.getSupportFragmentManager().getFragments());
        while (!todo.isEmpty()) {
            Fragment f = todo.poll();
            if (type.isInstance(f)) return type.cast(f);
            if (f.isAdded()) todo.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** Chooses an item of the page's toolbar menu, once the page shows it. */
    protected static void menu(BaseNavFragment page, int id) {
        Toolbar bar = page.navigation.requireView().findViewById(R.id.toolbar);
        waitFor("menu item", () -> bar.getMenu().findItem(id) != null && bar.getMenu().findItem(id).isVisible(), 10000);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Adds an account to the cloud stand-in, as registering does. */
    protected static void account(String email, String password) {
        CloudServer.users.put(email.toLowerCase(), new CloudServer.User(email.toLowerCase(), password));
    }

    /** Stores a feature in the stand-in's table in the form the library's save writes it. */
    protected static void write(Device d, Feature f) {
        SetC2AttrFsciRequest r = new SetC2AttrFsciRequest(new TDevice(d.serial, d.model), x -> { });
        f.save(r, 0);
        ByteBuffer b = ByteBuffer.wrap(r.getDataObject()).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            M.C2Attribute a = M.C2Attribute.getAttribute(b.getShort());
            b.get();
            byte[][] v = new byte[b.get()][b.get()];
            for (byte[] e : v) b.get(e);
            d.set(a, v);
        }
    }

    /** The first view under root showing the text. */
    protected static View text(View root, String s) {
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = text(((ViewGroup) root).getChildAt(i), s);
                if (v != null) return v;
            }
        return null;
    }
}
