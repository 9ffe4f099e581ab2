/*
 * Tests the cloud copies of the user's files against the stub server's per-user file map. The tank
 * list is uploaded after launch and read again after a background round trip. A list stamped with
 * a newer format version sends the app to UpdateAppActivity and leaves the local list alone. A
 * template file opened through ACTION_VIEW is imported and uploaded.
 */
package com.evletia.mobius.cloud;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Template;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.tankList.UpdateAppActivity;
import com.evletia.mobius.vitals.MainSplitActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.cloud.CloudServer;

/** The user's files on the cloud: the tank list both ways, and a template file opened from another app. */
public class SyncTest extends AccountTest {
    private String cloudFile(String name) {
        Map<String, byte[]> files = CloudServer.users.get(EMAIL).files;
        // A missing file reads as "", so contains() stays false until the upload lands.
        return files.containsKey(name) ? new String(files.get(name)) : "";
    }

    @Test
    public void tankFilesSyncBothWays() throws Exception {
        loggedIn(EMAIL, PASSWORD);
        TankList.list(app).addTank(app, new Tank("Reef", new List<TDevice>(), (short) 0x1234, (byte) 2));
        launch();
        reach(MainSplitActivity.class);
        // The name is matched with its quotes, so it must appear as a whole JSON string.
        waitFor("the phone's tanks on the cloud", () -> cloudFile("config.json").contains("\"Reef\""), 10000);

        serverTank("Lagoon");
        // The app goes to the background and comes back: it syncs again, and shows the tanks anew as they changed.
        for (ActivityController<?> c : started) c.pause().stop();
        started.get(1).start();
        // Coming back passes through CloudActivity before the tank view, and the list found there
        // is the server's "Lagoon", replacing the phone's "Reef".
        reach(CloudActivity.class);
        reach(MainSplitActivity.class);
        assertEquals("Lagoon", tankNames());
    }

    @Test
    public void aTankListFromANewerAppVersionAsksForTheUpdateAndIsNotAdopted() throws Exception {
        loggedIn(EMAIL, PASSWORD);
        TankList.list(app).addTank(app, new Tank("Reef", new List<TDevice>(), (short) 0x1234, (byte) 2));
        serverTank("Lagoon");
        Map<String, byte[]> files = CloudServer.users.get(EMAIL).files;
        // The version field is raised to TankList.VERSION + 1; the replace only matches the exact
        // text "version":N with no space, and otherwise the file stays as it was.
        files.put("config.json", cloudFile("config.json").replace("\"version\":" + TankList.VERSION, "\"version\":" + (TankList.VERSION + 1)).getBytes());
        launch();
        reach(UpdateAppActivity.class);
        // The phone keeps "Reef", so the newer file was not adopted.
        assertEquals("Reef", tankNames());
    }

    @Test
    public void aTemplateFileOpenedFromAnotherAppIsImported() throws Exception {
        loggedIn(EMAIL, PASSWORD);
        Template sunrise = new Template();
        sunrise.name = app.getString(R.string.my_template); // unnamed: it takes the file's name
        File file = new File(app.getCacheDir(), "Tidepool Glow.xml.mob");
        // The template's downloadable file is copied under a name ending in .xml.mob, and the base
        // name is what the imported template is expected to take.
        Files.copy(sunrise.getDownloadableFilePath(app).toPath(), file.toPath());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        // The package manager picks the activity that handles this view intent, and that activity
        // is then started explicitly by class name.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        start(view.setClassName(app, handler.activityInfo.name));
        waitFor("the template on the cloud", () -> cloudFile("templates.json").contains("\"Tidepool Glow\""), 10000);
        // The saved message is the latest toast once the upload has been seen.
        assertEquals(app.getString(R.string.the_new_template_has_been_saved), ShadowToast.getTextOfLatestToast());
        // the login's tank list sync ends within this test, not into the next test's account
        waitFor("the tank list synced", () -> TankList.isSynced, 10000);
    }
}
