/*
 * Tests a light's settings page. Insolation is turned on, one day is edited and saved, and CSV
 * files are imported through a file chooser; the test then checks the light's tables. A second
 * test picks a maximum fan speed and checks the value written to the light. pick() has to follow a
 * menu action that started the chooser, because it answers the most recent started-for-result
 * intent.
 */
package com.evletia.mobius.lighting;

import static com.c2.comm.M.C2Attribute.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.M;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.utilities.ByteUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.insolation.InsolationFragment;
import com.evletia.mobius.lighting.insolation.LightSettingsFragment;
import com.evletia.mobius.settings.advanced.AdvancedFeatureFragment;
import com.evletia.uitableview.UITableView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.device.Device;

/** A light's settings page: insolation with its day table and CSV import, and the advanced features. */
public class LightSettingsTest extends Lights {
    static UITableView table(LightSettingsFragment f) {
        return f.requireView().findViewById(R.id.tableView);
    }

    /** Picks a CSV file in the chooser that the page started. */
    void pick(String csv) throws Exception {
        // The CSV goes into a file in the app cache, so its Uri can be returned as the chooser's
        // result.
        File file = new File(app.getCacheDir(), "sun.csv");
        Files.write(file.toPath(), csv.getBytes());
        // Takes the intent the page started for a result and answers it with RESULT_OK and the
        // file, as a picker would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void insolationTurnedOnEditedAndImportedReachesTheLight() throws Exception {
        // The two tables have 255 and 110 rows of 9 bytes, 365 days in all, so day n of the year
        // is row n - 1 of InsolationTable1 while n is at most 255.
        Device d = light(M.Model.RadionXR30wG5Pro, "AIQ000000002").set(InsolationEnabled, new byte[1])
                .set(InsolationTable1, new byte[255][9]).set(InsolationTable2, new byte[110][9]);
        menu(open(d), R.id.action_settings);
        LightSettingsFragment settings = page(LightSettingsFragment.class);
        tap(table(settings), app.getString(R.string.enabled));
        waitFor("insolation on the light", () -> d.get(InsolationEnabled)[0][0] == 1, 20000);

        tap(table(settings), app.getString(R.string.data));
        InsolationFragment days = page(InsolationFragment.class);
        // The first day's row, 1 January, is tapped on before saving.
        tap(days.requireView().findViewById(R.id.tableView), app.getString(R.string.enabled)); // 1 January on
        menu(days, R.id.action_save);
        waitFor("1 January on, on the light", () -> new InsolationEntry(d.get(InsolationTable1)[0]).has((byte) 1), 20000);

        menu(days, R.id.action_choose);
        // The header line and month 13 make this file invalid, so it is refused with that message.
        pick("month,day,sunrise\n13,1,06:30,18:45,80,20:00,05:00,10\n");
        assertEquals(app.getString(R.string.not_a_valid_insolation_csv_file), message());
        menu(days, R.id.action_choose);
        // One data row imports one day, 1 February, which is row 31 since January has 31 days.
        pick("2,1,06:30,18:45,80,20:00,05:00,10\n");
        assertEquals(String.format(app.getString(R.string.imported_i_days_of_data), 1), message());
        menu(days, R.id.action_save);
        // A sunrise of 06:30 is stored as minute 390 (6 × 60 + 30).
        waitFor("1 February's sunrise on the light", () -> new InsolationEntry(d.get(InsolationTable1)[31]).get(InsolationEntry.InsolationVariable.Sunrise) == 390, 20000);
    }

    @Test
    public void maxFanSpeedChosenReachesTheLight() throws Exception {
        Device d = light(M.Model.RadionXR30wG5Pro, "AIQ000000002").set(LocalControlEnabled, new byte[]{1})
                .set(MaxFanSpeed, ByteUtilities.getBytes((short) -1));
        menu(open(d), R.id.action_settings);
        tap(table(page(LightSettingsFragment.class)), app.getString(R.string.max_fan_speed));
        AdvancedFeatureFragment fan = page(AdvancedFeatureFragment.class);
        UITableView rows = fan.requireView().findViewById(R.id.tableView);
        tap(rows, app.getString(R.string.disabled));
        AlertDialog speeds = (AlertDialog) ((DialogFragment) fan.getChildFragmentManager().findFragmentByTag("fan_speed_dialog")).requireDialog();
        // The third entry in the speed list is 60%, which is written as 600.
        shadowOf(speeds).clickOnItem(2);
        waitFor("60% on the light", () -> ByteUtilities.getShort(d.get(MaxFanSpeed)[0]) == 600, 10000);
        // The row is then found by its new "60%" text, so the page must show the stored value.
        tap(rows, "60%");
    }
}
