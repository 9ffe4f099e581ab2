/*
 * Tests of the firmware flows on the tank's devices page. Each test builds a firmware file, either
 * a KW OTAP image or a gzip tar QCA release, and registers it with CloudServer.addFirmware so that
 * the cloud's check offers it. It then presses Update, confirms the warning and waits up to 90 s
 * for the result alert. Finally it reads the FirmwareVersion attribute back from the device, and
 * in one test from the app's TankList, as bytes {major, minor, build}.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;


import com.c2.comm.M;
import com.c2.comm.http.AvailableFirmwareList;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** The tank's devices page: a firmware check against the cloud, and updates sent to the devices over the air. */
public class UpdateTest extends SettingsPages {
    /** A KW OTAP image: the 58-byte header with image id and version, then a random body. */
    public static byte[] image(M.ImageId id, int major, int minor, int build, int size) {
        byte[] body = new byte[size];
        // The random body makes each file's bytes, and so its md5, differ between runs.
        new Random().nextBytes(body);
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the header fields in order from offset 0: the int at 0, the short 0x100 at 4, the
        // header length 58 at 6, an int 0 at 8 and the image id at 12.
        b.putInt(0x0B1EF11E).putShort((short) 0x100).putShort((short) 58).putInt(0).putShort(id.getValue());
        // The version is written build, minor, major at offsets 14 to 16, and the total size goes
        // in absolutely at offset 54. For example, image(id, 4, 3, 0, 3000) gives bytes 0, 3, 4 at
        // 14 to 16 and B8 0B 00 00 at 54. A size below 58 makes the absolute putInt throw. Header
        // bytes 17 to 53 keep their random values.
        b.put((byte) build).put((byte) minor).put((byte) major).putInt(54, size);
        return body;
    }

    /** Presses Update on the device's row and confirms the warning. */
    protected void update() {
        row(R.id.updateButton).performClick();
        alert(app.getString(R.string.the_update_may_take_a_while_do_not_close_the_app_or_unplug_your_devices_during_the_update), DialogInterface.BUTTON_POSITIVE, 5000);
    }

    @Test
    public void updatesALightOverTheAirBlockByBlock() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        // The cloud offers a release only when its version compares above the one the app sends,
        // so 4.3.0 is offered over the device's 4.2.0.
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", image(M.ImageId.RfModuleKw41, 4, 3, 0, 3000), "Faster ramps");
        devices(d);
        update();
        alert(app.getString(R.string.updates_successful), 0, 90000);
        // The device's attribute and the app's model of device 0 must both report 4.3.0.
        assertArrayEquals(new byte[]{4, 3, 0}, d.get(M.C2Attribute.FirmwareVersion)[0]);
        assertArrayEquals(new byte[]{4, 3, 0}, TankList.list(app).getSelectedTank().devices.get(0).firmwareVersion.get(M.FirmwareType.OS));
    }

    @Test
    public void aDownloadWhoseMd5DoesNotMatchIsNotOffered() throws Exception {
        byte[] file = image(M.ImageId.RfModuleKw41, 4, 3, 0, 3000);
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", file, "Faster ramps");
        // The md5 was taken in addFirmware, and the cloud serves this same array, so flipping one
        // bit now makes the downloaded file fail the advertised md5.
        file[100] ^= 1;
        UpdateFragment f = devices(Devices.add(M.Model.RadionXR30wG4, "AIQ000000001"));
        waitFor("the check", () -> FirmwareDownloader.running == 0 && UpdateFragment.entries.get(0).loaded != null, 20000);
        // The condition never holds, so this gives a late offer 2 s to appear before the checks
        // that none did.
        Devices.waitFor(() -> false, 2000);
        assertEquals(null, visible(f.getView(), R.id.updateButton));
        assertTrue(AvailableFirmwareList.list(app).list.isEmpty());
        assertTrue(!UpdateFragment.entries.get(0).needsUpdate() && f.state() == UpdateFragment.State.IDLE);
    }

    @Test
    public void aDeviceThatStopsAnsweringFailsAfterOneRetry() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", image(M.ImageId.RfModuleKw41, 4, 3, 0, 3000), "Faster ramps");
        devices(d);
        // The device stops answering after the page has loaded, so only the transfer goes
        // unanswered.
        d.answering = false;
        update();
        // The result alert must read 0 succeeded and 1 failed.
        alert(app.getString(R.string.format_succeeded_failed, 0, 1), DialogInterface.BUTTON_POSITIVE, 60000);
        assertEquals(1, UpdateFragment.entries.get(0).otap.retries);
        row(R.id.retryButton);
        // A failed transfer leaves the device on its starting 4.2.0.
        assertArrayEquals(new byte[]{4, 2, 0}, d.get(M.C2Attribute.FirmwareVersion)[0]);
    }

    /** A QCA release: a .tar.gz holding the radio image named by firmware type and version. */
    static byte[] qcaRelease(String name, int size) throws Exception {
        byte[] img = new byte[size];
        new Random().nextBytes(img);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Closing the tar stream in this try block writes the tar end and finishes the gzip
        // stream, which the bytes need before toByteArray reads them.
        try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(out))) {
            // A single entry with the given name and size, mode 0644 and the current time in
            // seconds.
            tar.putNextEntry(new TarEntry(TarHeader.createHeader(name, size, System.currentTimeMillis() / 1000, false, 0644)));
            tar.write(img);
        }
        return out.toByteArray();
    }

    @Test
    public void updatesAQcaLightFileByFile() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001");
        CloudServer.addFirmware(M.ImageId.RadionQCA4020.getValue(), "4.3.0", qcaRelease("QCA4020Firmware_4.3.0", 6000), "Sunrise fix");
        devices(d);
        update();
        alert(app.getString(R.string.updates_successful), 0, 90000);
        // FirmwareVersion holds one value per firmware type, so the QCA4020 firmware's value is
        // read by that type's ordinal.
        assertArrayEquals(new byte[]{4, 3, 0}, d.get(M.C2Attribute.FirmwareVersion)[M.FirmwareType.QCA4020Firmware.ordinal()]);
    }

    @Test
    public void updatesAWifiLightThroughTheCloud() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001");
        CloudServer.addFirmware(M.ImageId.RadionQCA4020.getValue(), "4.3.0", qcaRelease("QCA4020Firmware_4.3.0", 6000), "Sunrise fix");
        // Over the cloud, starting the install makes the cloud set the QCA4020 FirmwareVersion on
        // the device (CloudServer.install). The attribute therefore reaches 4.3.0 with no transfer
        // from the app.
        settings(openTankOverTheCloud(d)); // Bluetooth off: the cloud has the device install the release
        devices();
        update();
        alert(app.getString(R.string.updates_successful), 0, 90000);
        assertArrayEquals(new byte[]{4, 3, 0}, d.get(M.C2Attribute.FirmwareVersion)[M.FirmwareType.QCA4020Firmware.ordinal()]);
    }

    @Test
    public void showsTheChangeLogOfTheOfferedRelease() throws Exception {
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", image(M.ImageId.RfModuleKw41, 4, 3, 0, 3000), "Faster ramps");
        devices(Devices.add(M.Model.RadionXR30wG4, "AIQ000000001"));
        row(R.id.infoButton).performClick();
        ChangeLogFragment log = (ChangeLogFragment) page(ChangeLogFragment.class);
        // The changelog lists each release of the same image up to 4.3.0 with its note. The page
        // must show the note as a bullet, four spaces, the text and a line break.
        waitFor("the change", () -> shows(log.getView(), "\u2022    Faster ramps\n"), 10000);
    }

    @Test
    public void picksAnOlderReleaseAndInstallsIt() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.1.0", image(M.ImageId.RfModuleKw41, 4, 1, 0, 2000), "Older");
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", image(M.ImageId.RfModuleKw41, 4, 3, 0, 2000), "Newer");
        settings(d);
        grant(2048);
        devices();
        row(R.id.pickUpdateButton).performClick();
        page(ChooseUpdateFragment.class);
        // A check with list=true returns every release of the image except the device's current
        // version, so both 4.1.0 and 4.3.0 can appear.
        waitFor("the releases", () -> shows(top().getView(), "4.1.0"), 10000);
        tap("4.1.0");
        page(UpdateFragment.class);
        update();
        // Back on 4.1.0, the newest release is offered again.
        alert(app.getString(R.string.there_is_another_update_that_needs_to_be_installed_please_install_now), DialogInterface.BUTTON_NEGATIVE, 90000);
        // Declining the newer offer leaves the device on the release that was picked.
        assertArrayEquals(new byte[]{4, 1, 0}, d.get(M.C2Attribute.FirmwareVersion)[0]);
    }

    @Test
    public void writesTheTanksSerialIntoADeviceThatLostIt() throws Exception {
        // The device's serial attribute starts as fourteen zero characters, not the device's
        // serial.
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001").set(M.C2Attribute.SerialNumber, "00000000000000".getBytes());
        devices(d);
        row(R.id.fixSerialButton).performClick();
        // The fix is done once the attribute's text equals the device's serial.
        waitFor("the serial", () -> d.serial.equals(new String(d.get(M.C2Attribute.SerialNumber)[0])), 10000);
        // The tank must then settle: the entry no longer carries an alternate serial and the
        // SerialFixer page has closed.
        waitFor("the tank to reconnect", () -> UpdateFragment.entries.get(0).device.alternateSerial == null && find(nav.getActivity(), com.evletia.mobius.deviceSetup.SerialFixer.SerialFixerProcessFragment.class) == null, 30000);
    }
}
