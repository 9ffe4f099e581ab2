/*
 * Tests opening an existing tank: identifying a device from the tank's device grid over Bluetooth
 * and over the cloud, and the failure screen shown when the tank's only device never answers. Each
 * test builds stub devices, opens or adds a tank through the inherited helpers, and checks either
 * the device's Signal attribute or the screen that follows.
 */
package com.evletia.mobius.deviceSetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.tankList.FailedActivity;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Test;

import stubs.device.Device;
import stubs.device.Devices;

/** Opening a tank: identifying one of its devices, and a tank whose devices don't answer. */
public class OpenTankTest extends AppTest {
    @Test
    public void holdingADeviceInTheTankIdentifiesIt() throws Exception {
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000011");
        TankFragment tank = openTank(d);
        tank.getView().findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = tank.getView().findViewById(R.id.grid);
        // The grid fills asynchronously, so the first cell is used only once it exists.
        waitFor("the device cell", () -> grid.getChildCount() > 0, 5000);
        grid.getChildAt(0).performLongClick();
        // Waiting for two bytes confirms a signal arrived before its exact bytes are compared.
        waitFor("the identify signal", () -> d.get(M.C2Attribute.Signal)[0].length == 2, 5000);
        assertArrayEquals(new byte[]{1, 3}, d.get(M.C2Attribute.Signal)[0]);
    }

    @Test
    public void aTankWhoseDevicesDontAnswerShowsWhy() throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        // The device carries the same PAN id as the tank saved below, but with answering off the
        // app cannot connect to it.
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000012").set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x1234));
        d.answering = false;
        List<TDevice> devices = new List<>();
        devices.add(new TDevice(d.serial, d.model));
        // The tank is saved straight into the local list, with PAN id 0x1234 and group 1, instead
        // of going through device setup.
        TankList.list(app).addTank(app, new Tank("Reef", devices, (short) 0x1234, (byte) 1));
        launch();
        next(MainSplitActivity.class);
        // The main screen opens first, then hands off to the failure screen showing the connection
        // error.
        FailedActivity failed = next(FailedActivity.class);
        assertEquals(app.getString(R.string.ERROR_FAILED_TO_CONNECT), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTankOutOfBluetoothReachOpensOverTheCloud() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000013");
        TankFragment tank = openTankOverTheCloud(d);
        // Opening over the cloud must leave the cloud manager connected to the tank's device.
        assertTrue(Comm.cloudManager.isConnected(TankList.list(app).getSelectedTank().devices.get(0)));
        tank.getView().findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = tank.getView().findViewById(R.id.grid);
        waitFor("the device cell", () -> grid.getChildCount() > 0, 5000);
        grid.getChildAt(0).performLongClick();
        // The identify request travels over the cloud this time and gets ten seconds.
        waitFor("the identify signal over the cloud", () -> d.get(M.C2Attribute.Signal)[0].length == 2, 10000);
        Comm.disconnectAll(); // as choosing another tank or logging out closes it
        // After disconnectAll the cloud manager holds no connection.
        assertTrue(Comm.cloudManager.connections.isEmpty());
    }
}
