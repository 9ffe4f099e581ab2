package com.evletia.mobius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.cloud.CloudActivity;
import com.evletia.mobius.cloud.EulaCheckActivity;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.tankList.TankTableFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import stubs.cloud.CloudServer;
import stubs.device.Devices;

/** The start: EULA, login options, and the choice between the tanks and device setup. */
public class StartTest extends AppTest {
    private Activity acceptEula() throws Exception {
        // The launcher activity is CloudActivity, which starts the EULA check on a new install and
        // comes back after acceptance.
        assertEquals(CloudActivity.class, launch().getClass());
        Activity eula = next(EulaCheckActivity.class);
        click(eula, R.id.acceptButton);
        return next(CloudActivity.class);
    }

    @Test
    public void newInstallShowsTheEulaThenTheLoginOptions() throws Exception {
        Activity cloud = acceptEula();
        // Waits up to 5 seconds for the login button to show before checking the create-account
        // button.
        waitFor("login options", () -> cloud.findViewById(R.id.login_button).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.create_account_button).getVisibility());
    }

    /** A logged-in user whose cloud can't be reached: the app goes on offline with the tanks saved on the phone. */
    private Activity startOffline() throws Exception {
        acceptEula();
        HttpCookie auth = new HttpCookie("auth", "session");
        auth.setDomain("localhost");
        auth.setPath("/");
        auth.setMaxAge(3600);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(URI.create("https://localhost/api/login"), auth);
        // The cloud stays down only for the relaunch, and finally restores it even when the wait
        // fails, so teardown can reach it.
        CloudServer.down = true;
        try {
            launch();
            return next("the page after the login options");
        } finally {
            CloudServer.down = false;
        }
    }

    @Test
    @Config(qualifiers = "large-land")
    public void offlineWithTanksOpensTheTankTableAndTheTank() throws Exception {
        Devices.add(M.Model.values()[1], "AIQ000000001");
        List<TDevice> devices = new List<>();
        devices.add(new TDevice("AIQ000000001", M.Model.values()[1]));
        TankList.list(app).addTank(app, new Tank("Reef", devices, (short) 1, (byte) 0));

        FragmentActivity split = (FragmentActivity) startOffline();
        assertEquals(MainSplitActivity.class, split.getClass());
        waitFor("tank table and tank page", () -> find(split, TankTableFragment.class) != null && find(split, TankFragment.class) != null, 5000);
    }

    @Test
    public void offlineWithNoTanksOpensDeviceSetup() throws Exception {
        // With no stored tanks, the offline start goes straight to device setup.
        assertEquals(DeviceSetupActivity.class, startOffline().getClass());
    }
}
