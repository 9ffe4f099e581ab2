package com.evletia.mobius.deviceSetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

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

import stubs.cloud.CloudServer;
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
        waitFor("the device cell", () -> grid.getChildCount() > 0, 5000);
        grid.getChildAt(0).performLongClick();
        waitFor("the identify signal", () -> d.get(M.C2Attribute.Signal)[0].length == 2, 5000);
        assertArrayEquals(new byte[]{1, 3}, d.get(M.C2Attribute.Signal)[0]);
    }

    @Test
    public void aTankWhoseDevicesDontAnswerShowsWhy() throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        Device d = Devices.add(M.Model.VectraS1, "AIQ000000012").set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x1234));
        d.answering = false;
        List<TDevice> devices = new List<>();
        devices.add(new TDevice(d.serial, d.model));
        TankList.list(app).addTank(app, new Tank("Reef", devices, (short) 0x1234, (byte) 1));
        launch();
        next(MainSplitActivity.class);
        FailedActivity failed = next(FailedActivity.class);
        assertEquals(app.getString(R.string.ERROR_FAILED_TO_CONNECT), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTankOutOfBluetoothReachOpensOverTheCloud() throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        CloudServer.users.get("reefer@example.com").features = 16; // the account may reach Wi-Fi devices through the cloud
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000013").set(M.C2Attribute.PanID, ByteUtilities.getBytes((short) 0x1234));
        CloudServer.online.put("panid=" + 0x1234, (address, frame) -> d.answer(frame));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TDevice t = new TDevice(d.serial, d.model);
        t.hardwareInfo.put(M.HardwareInfo.RadioType, new byte[]{(byte) M.RadioType.QCA4020.getValue()}); // as read when it was set up
        List<TDevice> devices = new List<>();
        devices.add(t);
        TankList.list(app).addTank(app, new Tank("Reef", devices, (short) 0x1234, (byte) 1));
        launch();
        MainSplitActivity split = next(MainSplitActivity.class);
        TankFragment[] tank = new TankFragment[1];
        waitFor("the tank to connect over the cloud", () -> (tank[0] = find(split, TankFragment.class)) != null && tank[0].connected, 30000);
        assertTrue(Comm.cloudManager.isConnected(TankList.list(app).getSelectedTank().devices.get(0)));
        tank[0].getView().findViewById(R.id.devicesButton).performClick();
        RecyclerView grid = tank[0].getView().findViewById(R.id.grid);
        waitFor("the device cell", () -> grid.getChildCount() > 0, 5000);
        grid.getChildAt(0).performLongClick();
        waitFor("the identify signal over the cloud", () -> d.get(M.C2Attribute.Signal)[0].length == 2, 10000);
    }
}
