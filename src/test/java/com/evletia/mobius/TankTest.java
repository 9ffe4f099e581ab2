/*
 * Opens a tank on one device of the model at index 1 of M.Model, added under a fixed serial, and
 * checks that the returned tank fragment has built its view.
 */
package com.evletia.mobius;

import static org.junit.Assert.assertNotNull;

import com.c2.comm.M;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;

import stubs.device.Devices;

/** Opening a tank: the app connects to its devices and reads their clock. */
public class TankTest extends AppTest {
    @Test
    public void openingATankConnectsAndReadsTheTime() throws Exception {
        TankFragment tank = openTank(Devices.add(M.Model.values()[1], "AIQ000000001"));
        assertNotNull(tank.getView());
    }
}
