/*
 * Runs firmware update flows reached from device setup in Robolectric, using the CloudServer and
 * Devices classes from the stubs packages. search logs in, sets the account's feature bits and
 * opens setup on its search page. tile, sheet, button and update then find a device by its serial,
 * open its sheet, and press and confirm an update, and the update tests check the firmware version
 * written to the device. The last test builds a camera frame of a Data Matrix label, which the
 * FrameEncoder shadow lets the serial fixer turn into a JPEG on the host. noReleases runs before
 * every test.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.c2.comm.M;
import com.c2.comm.http.AvailableFirmwareList;
import com.c2.comm.http.FirmwareDownloader;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.evletia.mobius.deviceSetup.foundDevices.FoundDevicesFragment;
import com.evletia.mobius.deviceSetup.foundDevices.SingleUpdateActivity;
import com.evletia.mobius.legacy.DowngradeActivity;
import com.evletia.mobius.legacy.LegacyFoundActivity;
import com.evletia.mobius.legacy.LegacyUpdateActivity;

import android.Manifest;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.evletia.mobius.deviceSetup.SerialFixer.SerialFixerActivity;
import com.evletia.mobius.deviceSetup.SerialFixer.SerialFixerPage2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudServer;
import stubs.device.Device;
import stubs.device.Devices;

/** Updates started from device setup: one found device, a downgrade to the bundled images, older (legacy) devices. */
public class SetupUpdateTest extends AppTest {
    @Before
    public void noReleases() {
        // CloudServer.firmware and FirmwareDownloader.running are static, so without this,
        // releases and download counts from one test would carry into the next.
        CloudServer.firmware.clear();
        AvailableFirmwareList.list(app).list.clear();
        FirmwareDownloader.running = 0;
    }

    /** Logged in with the account's features and no tanks: device setup, on its search page. */
    DeviceSetupActivity search(long features) throws Exception {
        loggedIn("reefer@example.com", "coral-reef");
        // The features are set on the server's user after login and before launch.
        CloudServer.users.get("reefer@example.com").features = features;
        launch();
        DeviceSetupActivity a = next(DeviceSetupActivity.class);
        // The right button moves from the first setup page to the search page; the wait needs
        // ChooseDevicesFragment to be resumed.
        click(a, R.id.right_button);
        waitFor("the search page", () -> find(a, ChooseDevicesFragment.class) != null && find(a, ChooseDevicesFragment.class).isResumed(), 5000);
        return a;
    }

    /** The found device's tile. */
    static View tile(FragmentActivity a, Device d) {
        View[] v = new View[1];
        // Finds the serial as text inside the found devices page, allowing up to 10 s because
        // devices appear as the search finds them.
        waitFor(d.serial, () -> (v[0] = text(find(a, FoundDevicesFragment.class).getView(), d.serial)) != null, 10000);
        return v[0];
    }

    /** Long-presses the found device and chooses the button of its sheet. */
    static void sheet(FragmentActivity a, Device d, int button) {
        View v = tile(a, d);
        while (!v.isLongClickable()) v = (View) v.getParent();
        assertTrue(v.performLongClick());
        // Idles so the bottom sheet opened by the long press is showing before its button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The update page's visible button of the id, once the page shows it. */
    static View button(FragmentActivity a, int id) {
        View[] b = new View[1];
        // SettingsPages.visible returns the button only while it is visible, so a hidden button
        // keeps the wait going for up to 30 s.
        waitFor("the button " + a.getResources().getResourceEntryName(id), () -> find(a, UpdateFragment.class) != null
                && (b[0] = SettingsPages.visible(find(a, UpdateFragment.class).getView(), id)) != null, 30000);
        return b[0];
    }

    /** Presses Update on the update page's row and confirms the warning. */
    static void update(FragmentActivity a) {
        button(a, R.id.updateButton).performClick();
        SettingsPages.alert(a.getString(R.string.the_update_may_take_a_while_do_not_close_the_app_or_unplug_your_devices_during_the_update), DialogInterface.BUTTON_POSITIVE, 5000);
    }

    @Test
    public void updatesOneFoundDevice() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        // Puts a 4.3.0 RF module release with the change text "Faster ramps" on the server.
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", UpdateTest.image(M.ImageId.RfModuleKw41, 4, 3, 0, 2000), "Faster ramps");
        DeviceSetupActivity a = search(0);
        sheet(a, d, R.id.updateButton);
        SingleUpdateActivity s = next(SingleUpdateActivity.class);
        // Outside the tank's pages, the release's change log opens in its own activity.
        button(s, R.id.infoButton).performClick();
        ChangeLogActivity log = next(ChangeLogActivity.class);
        // The change log shows each change as a bullet, four spaces and the text, followed by a
        // newline.
        waitFor("the change", () -> SettingsPages.shows(find(log, ChangeLogFragment.class).getView(), "\u2022    Faster ramps\n"), 10000);
        // Navigating up must be handled and must finish the activity.
        assertTrue(log.onSupportNavigateUp() && log.isFinishing());
        update(s);
        SettingsPages.alert(app.getString(R.string.updates_successful), DialogInterface.BUTTON_POSITIVE, 90000);
        // Slot 0 of the firmware versions must now hold the release's 4.3.0.
        assertArrayEquals(new byte[]{4, 3, 0}, d.get(M.C2Attribute.FirmwareVersion)[0]);
    }

    @Test
    public void downgradesToTheBundledImagesOffline() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        DeviceSetupActivity a = search(0);
        sheet(a, d, R.id.downgradeButton);
        // The screen turns while the device connects.
        controller(a).recreate();
        // DowngradeActivity must still start even though setup was recreated during the
        // connection.
        DowngradeActivity g = next(DowngradeActivity.class);
        // The user turns off Wi-Fi and mobile data, as the activity asks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        click(g, R.id.startButton);
        TextView status = g.findViewById(R.id.subLabel);
        // The status label and the progress view are expected to share one width.
        assertEquals(status.getWidth(), g.findViewById(R.id.progressView).getWidth());
        waitFor("the downgrade", () -> app.getString(R.string.finished).contentEquals(status.getText()), 90000);
        // With no release on the server and no network, the expected versions are those of the
        // images shipped with the app, one checked in the main micro OS slot and one in slot 0.
        assertArrayEquals(new byte[]{2, 2, 19}, d.get(M.C2Attribute.FirmwareVersion)[M.FirmwareType.MainMicroOS.ordinal()]);
        assertArrayEquals(new byte[]{2, 1, 36}, d.get(M.C2Attribute.FirmwareVersion)[0]);
    }

    @Test
    public void updatesAnOlderDeviceFromTheLegacyList() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG4, "AIQ000000001");
        d.flags = 0;
        CloudServer.addFirmware(M.ImageId.RfModuleKw41.getValue(), "4.3.0", UpdateTest.image(M.ImageId.RfModuleKw41, 4, 3, 0, 2000), "Mobius");
        DeviceSetupActivity a = search(2);
        // add_legacy opens the list of older devices.
        click(a, R.id.add_legacy);
        LegacyFoundActivity l = next(LegacyFoundActivity.class);
        View v = tile(l, d);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // The next menu item moves on to the update activity.
        shadowOf(l).clickMenuItem(R.id.action_next);
        LegacyUpdateActivity u = next(LegacyUpdateActivity.class);
        update(u);
        SettingsPages.alert(app.getString(R.string.updates_successful), DialogInterface.BUTTON_POSITIVE, 90000);
        assertArrayEquals(new byte[]{4, 3, 0}, d.get(M.C2Attribute.FirmwareVersion)[0]);
        // Exactly one update entry must remain after the update.
        assertEquals(1, UpdateFragment.entries.size());
    }

    /** A camera frame (YUV, VU interleaved, as the phone's camera gives it) of a Data Matrix label printed with the text. */
    static ImageProxy frame(String text) throws Exception {
        // The 160 × 160 code is drawn into a 240 × 240 frame at an offset of 40, leaving a
        // 40-pixel white margin all round (40 + 160 + 40 = 240).
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 160, 160);
        int w = 240;
        // The VU plane holds one V and one U byte for each 2 × 2 block, so it has 2 × 120 × 120 =
        // 28800 bytes, half the luma size.
        byte[] y = new byte[w * w], vu = new byte[w * w / 2];
        Arrays.fill(y, (byte) 255);
        // 128 is the zero point of chroma, so the frame holds only grey levels: white background
        // and black modules.
        Arrays.fill(vu, (byte) 128);
        // BitMatrix.get(i, j) takes x then y, so i is the column and j the row in the row-major
        // luma array.
        for (int i = 0; i < m.getWidth(); i++) for (int j = 0; j < m.getHeight(); j++) if (m.get(i, j)) y[(j + 40) * w + i + 40] = 0;
        // The U plane is empty, and the interleaved VU data goes in the third plane.
        Image.Plane[] planes = {plane(y), plane(new byte[0]), plane(vu)};
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return w; }
            public int getHeight() { return w; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        ClassLoader l = ImageProxy.class.getClassLoader();
        // Dynamic proxies implement ImageInfo and ImageProxy: ImageInfo answers 0 for
        // getRotationDegrees, ImageProxy returns the image and the info, and every other method
        // returns null.
        Object info = Proxy.newProxyInstance(l, new Class<?>[]{ImageInfo.class}, (p, f, a) -> f.getName().equals("getRotationDegrees") ? 0 : null);
        return (ImageProxy) Proxy.newProxyInstance(l, new Class<?>[]{ImageProxy.class}, (p, f, a) -> f.getName().equals("getImage") ? image : f.getName().equals("getImageInfo") ? info : null);
    }

    static Image.Plane plane(byte[] b) {
        return new Image.Plane() {
            public int getRowStride() { return 0; }
            // Each call wraps the array in a new ByteBuffer, with a pixel stride of 1.
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(b); }
        };
    }

    /** The phone's JPEG encoder for camera frames (NV21 to RGB, then JPEG), which the host's graphics lack. */
    @Implements(YuvImage.class)
    public static class FrameEncoder {
        @RealObject
        YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            // Rebuilds an RGB pixel array from the YUV data and lets Bitmap write the JPEG.
            int w = yuv.getWidth(), h = yuv.getHeight();
            byte[] d = yuv.getYuvData();
            int[] px = new int[w * h];
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    // In NV21 the chroma follows the w × h luma bytes, with one V and U pair per 2
                    // × 2 block; for w = 240, pixel (5, 3) reads V at 57600 + 1 × 240 + 4 = 57844
                    // and U at 57845.
                    int c = w * h + j / 2 * w + (i & ~1), y = d[j * w + i] & 255, v = (d[c] & 255) - 128, u = (d[c + 1] & 255) - 128;
                    // These are the usual BT.601 YUV to RGB coefficients; with u = v = 0 each
                    // channel equals y, so the label's grey levels pass through unchanged.
                    px[j * w + i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
                }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }

        static int clamp(double x) {
            // Limits the value to 0..255 and then truncates toward zero: 300.4 gives 255 and 12.9
            // gives 12.
            return (int) Math.max(0, Math.min(255, x));
        }
    }

    @Test
    @Config(shadows = FrameEncoder.class)
    public void readsTheSerialOffALabelPictureAndSetsIt() throws Exception {
        Device d = Devices.add(M.Model.RadionXR30wG5Blue, "AIQ000000001ZZ");
        // The serial is the 12 characters followed by two uppercase hex digits of the sum of their
        // character codes modulo 256.
        String serial = "AIQ000000009" + String.format("%02X", "AIQ000000009".chars().sum() % 256);
        // Granted before the serial sheet opens, so the activity can use the camera without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sheet(search(0), d, R.id.serialButton);
        SerialFixerActivity s = next(SerialFixerActivity.class);
        ImageProxy label = frame(serial);
        waitFor("the label to be read", () -> {
            // The same frame is analysed on every poll until page 2 shows the decoded serial in
            // its text field.
            s.analyze(label);
            SerialFixerPage2 p = find(s, SerialFixerPage2.class);
            return p != null && p.getView() != null && serial.equals(((TextView) p.getView().findViewById(R.id.textField)).getText().toString());
        }, 20000);
        find(s, SerialFixerPage2.class).getView().findViewById(R.id.setButton).performClick();
        // Setting the serial finishes the activity; the device must then hold the new serial, and
        // the result intent must report success.
        waitFor("the serial to be set", s::isFinishing, 30000);
        assertEquals(serial, new String(d.get(M.C2Attribute.SerialNumber)[0]));
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("KEY_ACTIVITY_UPDATE_SERIAL_SUCCESS", false));
    }
}
