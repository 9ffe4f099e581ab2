package com.c2.comm;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.device.Device;
import stubs.device.Devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * A one-element array lets the callback lambdas store the reply. Reads and the write share it,
     * so it is nulled before each request.
     */
    private final Response[] got = new Response[1];

    @After
    public void tearDown() {
        BluetoothCentral.disconnectAll();
        Devices.reset();
    }

    private GetC2AttrFsciResponse read(CommDevice device, M.C2Attribute attribute) {
        got[0] = null;
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, r -> got[0] = r);
        request.addAttribute(attribute);
        Comm.sendRequest(Comm.context(), request);
        // The wait is bounded at 5000 ms, and a timeout fails the test instead of returning a null
        // reply.
        assertTrue(Devices.waitFor(() -> got[0] != null, 5000));
        return new GetC2AttrFsciResponse(got[0]);
    }

    @Test
    public void scanConnectReadWrite() {
        // The permissions BluetoothCentral reports it needs are granted before scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BluetoothCentral.getRequiredPermissions());
        Device light = Devices.add(M.Model.Quesarito, "AIQ000000001");

        BluetoothCentral.startScan(5000);
        assertTrue(Devices.waitFor(() -> BluetoothCentral.getPeripherals().contains(p -> p.getDevice().serialNumber.equals(light.serial)), 5000));
        Peripheral peripheral = BluetoothCentral.getPeripherals().find(p -> p.getDevice().serialNumber.equals(light.serial));
        CommDevice device = peripheral.getDevice();
        assertEquals(M.Model.Quesarito, device.model);

        CommDevice[] connected = new CommDevice[1];
        Connector.create(device, M.Connection.BLE, d -> connected[0] = d);
        assertTrue(Devices.waitFor(() -> connected[0] != null, 10000));
        assertTrue(BluetoothCentral.isConnected(device));

        GetC2AttrFsciResponse model = read(device, M.C2Attribute.Model);
        assertEquals(Response.ResponseCode.NO_ERROR, model.getResponseCode());
        assertEquals(M.Model.Quesarito.getValue(), ByteUtilities.getShort(model.getAttributeValue(M.C2Attribute.Model).get(0)));

        // Pads "Reef" with 28 zero bytes to a 32-byte value.
        byte[] name = Arrays.copyOf("Reef".getBytes(), 32);
        got[0] = null;
        SetC2AttrFsciRequest write = new SetC2AttrFsciRequest(device, r -> got[0] = r);
        write.addAttribute(M.C2Attribute.Name, name);
        Comm.sendRequest(Comm.context(), write);
        assertTrue(Devices.waitFor(() -> got[0] != null, 5000));
        assertEquals(Response.ResponseCode.NO_ERROR, new FsciConfirmResponse(got[0]).getResponseCode());
        assertArrayEquals(name, light.get(M.C2Attribute.Name)[0]);
        assertArrayEquals(name, read(device, M.C2Attribute.Name).getAttributeValue(M.C2Attribute.Name).get(0));
    }
}
