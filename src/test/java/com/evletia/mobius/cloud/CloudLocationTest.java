/*
 * Opens the host dialog with five logo clicks, checks it shows the current host, saves a different
 * host and waits for a login through it.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.c2.comm.http.Http;
import com.evletia.mobius.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hidden setting: five quick taps on the logo edit the cloud's host, which the next requests use. */
public class CloudLocationTest extends AccountTest {
    @Test
    public void fiveTapsOnTheLogoChangeTheHost() throws Exception {
        account(EMAIL, PASSWORD);
        CloudActivity a = options();
        // The five clicks run back to back with no idling between them, so they count as quick
        // taps; the looper runs only afterwards.
        for (int i = 0; i < 5; i++) a.findViewById(R.id.logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String host = Http.CLOUD_LOCATION(app);
        assertEquals(host, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name)).getText().toString());
        String other = host.replace("localhost", "127.0.0.1");
        enter(other);
        assertEquals(other, Http.CLOUD_LOCATION(app));
        login(a, EMAIL, PASSWORD);
        waitFor("a login at the new host", Http::loggedIn, 10000);
    }
}
