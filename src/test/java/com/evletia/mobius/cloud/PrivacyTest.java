/*
 * Logs in to an account that has not accepted the current policy version, accepts it on
 * PrivacyActivity, then waits for device setup and for the stub cloud to record that version.
 */
package com.evletia.mobius.cloud;

import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;

import org.junit.Test;

import stubs.cloud.CloudServer;

/** A new privacy-policy version: shown after login until accepted, then on to the devices. */
public class PrivacyTest extends AccountTest {
    @Test
    public void acceptingThePolicyTellsTheCloudAndGoesOn() throws Exception {
        account(EMAIL, PASSWORD);
        login(options(), EMAIL, PASSWORD);
        PrivacyActivity policy = reach(PrivacyActivity.class);
        click(policy, R.id.acceptButton);
        reach(DeviceSetupActivity.class);
        waitFor("the cloud to record it", () -> CloudServer.users.get(EMAIL).accepted == CloudServer.policyVersion, 10000);
    }
}
