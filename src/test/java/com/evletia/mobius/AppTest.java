package com.evletia.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.Http;
import com.c2.comm.model.TankList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;
import stubs.device.Devices;

/** Base of the app's tests: the cloud and device stand-ins running, the app started from its launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the cloud stand-in speaks
public abstract class AppTest {
    protected Application app;
    protected final List<ActivityController<?>> started = new ArrayList<>();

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
        BluetoothCentral.disconnectAll();
        Devices.reset();
        CloudServer.users.clear();
        TankList.list(app).clear(app);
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

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Adds an account to the cloud stand-in, as registering does. */
    protected static void account(String email, String password) {
        CloudServer.User u = new CloudServer.User();
        u.password = password;
        CloudServer.users.put(email.toLowerCase(), u);
    }
}
