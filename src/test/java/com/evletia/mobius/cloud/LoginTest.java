/*
 * Two login tests against the stub cloud. One logs in and then restarts, and each time the tank
 * list must come from the server. The other checks how the login page treats a missing password
 * and a wrong one.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.c2.comm.http.Http;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.MainSplitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;

/** Logging in, and the session restored at the next start; each time the tanks come from the server. */
public class LoginTest extends AccountTest {
    @Test
    public void loginThenRestartGetsTheServersTanks() throws Exception {
        account(EMAIL, PASSWORD);
        // Marking the current policy version as accepted keeps the login from stopping at the
        // privacy page, so it reaches MainSplitActivity.
        CloudServer.users.get(EMAIL).accepted = CloudServer.policyVersion;
        serverTank("Reef");
        CloudActivity a = options();
        login(a, EMAIL, PASSWORD);
        reach(MainSplitActivity.class);
        assertEquals("Reef", tankNames());

        // The server's file now differs from what the phone holds, so seeing "Lagoon" after the
        // restart shows the list was fetched again rather than kept.
        serverTank("Lagoon");
        CloudServer.sessions.clear(); // the cloud forgot the session: the app logs in again with the saved credentials
        launch();
        reach(MainSplitActivity.class);
        assertEquals("Lagoon", tankNames());
        assertTrue(Http.loggedIn());
    }

    @Test
    public void emptyPasswordSendsNothingAndAWrongOneShowsTheError() throws Exception {
        account(EMAIL, PASSWORD);
        CloudActivity a = options();
        click(a, R.id.login_button);
        LoginFragment login = (LoginFragment) page(a);
        type(login, R.id.field1, EMAIL);
        // With only the e-mail typed, pressing must open no dialog at all, which the null latest
        // dialog confirms.
        press(login, R.id.main_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(login, R.id.field2, "wrong-one");
        press(login, R.id.main_button);
        assertEquals(a.getString(R.string.ERROR_INVALID_PASSWORD), message());
        // A failed login must leave no session behind.
        assertFalse(Http.loggedIn());
    }
}
