/*
 * Test base that drives a tank's settings screens through their real views. It opens Settings from
 * the navigation fragment's toolbar, then finds pages, rows, buttons and alerts by polling with
 * waitFor until they appear. The nav field, set by settings(TankFragment), is state that top(),
 * page(), tap(), grant() and menu() all read, so one of the settings methods must run first. Each
 * test starts with the cloud's and the app's firmware lists empty and the downloader count at
 * zero.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.http.AvailableFirmwareList;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.AccountSettings;
import com.evletia.mobius.AppTest;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.UserFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.vitals.NavigationFragment;
import com.evletia.mobius.vitals.TankFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;
import stubs.device.Device;

/** The settings pages of a tank, driven as a user drives them: rows, buttons and alerts. */
public abstract class SettingsPages extends AppTest {
    protected NavigationFragment nav;

    @Before
    public void noReleases() {
        CloudServer.firmware.clear();
        AvailableFirmwareList.list(app).list.clear();
        // The count is static, so without this reset a value left by an earlier test in the same
        // JVM would carry over.
        FirmwareDownloader.running = 0;
    }

    /** Opens the tank, then Settings. */
    protected void settings(Device... d) throws Exception {
        settings(openTank(d));
    }

    protected void settings(TankFragment tank) {
        nav = tank.navigation;
        Toolbar bar = nav.getView().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the item exists and handles the action,
        // so the assert fails if Settings is not on the toolbar.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        page(SettingsFragment.class);
    }

    /** The cloud grants the account features; the app learns them when the account page loads. */
    protected void grant(long features) {
        CloudServer.users.get("reefer@example.com").features = features;
        // Opening the account page is what makes the app load the account; the wait then polls
        // until the granted bits show in AccountSettings.
        tap(app.getString(R.string.account_info));
        page(UserFragment.class);
        waitFor("the permission", () -> AccountSettings.hasPermission(features), 10000);
        // Pops back so later calls start from Settings again.
        nav.pop();
        page(SettingsFragment.class);
    }

    /** Opens the tank, then Settings, then Devices. */
    protected UpdateFragment devices(Device... d) throws Exception {
        settings(d);
        return devices();
    }

    protected UpdateFragment devices() {
        tap(app.getString(R.string.devices));
        return (UpdateFragment) page(UpdateFragment.class);
    }

    protected Fragment page(Class<?> type) {
        // Both checks are needed: a fragment can be on top before its view exists, and callers
        // such as tap() and row() dereference getView().
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null, 10000);
        return top();
    }

    protected Fragment top() {
        java.util.List<Fragment> f = nav.getChildFragmentManager().getFragments();
        // The last fragment in the child manager counts as the visible page; with none it returns
        // null, which isInstance rejects, so page() keeps waiting.
        return f.isEmpty() ? null : f.get(f.size() - 1);
    }

    /** Taps the row of the top page's table that shows the text. */
    protected void tap(String text) {
        RecyclerView table = top().getView().findViewById(R.id.tableView);
        for (int p = 0; p < table.getAdapter().getItemCount(); p++) {
            // RecyclerView binds holders only for rows on screen, so each row is scrolled into
            // view and the main looper idled before its holder is looked up; otherwise rows off
            // screen give null.
            table.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = table.findViewHolderForAdapterPosition(p);
            if (h != null && shows(h.itemView, text)) {
                assertTrue(h.itemView.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row shows the text, including when the table is empty.
        fail("no row " + text);
    }

    public static boolean shows(View v, String text) {
        return text(v, text) != null;
    }

    /** The first visible view of the id under root. */
    public static View visible(View root, int id) {
        // isShown needs the view and all its ancestors visible, so a hidden match is skipped and
        // the depth-first search goes on; the first match in child order wins.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = visible(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }

    /** The top page's view of the id, once it shows (e.g. a button of the device's row). */
    protected View row(int id) {
        View[] v = new View[1];
        // The one-element array lets the lambda hand the found view out of the wait.
        waitFor("the row's " + app.getResources().getResourceEntryName(id), () -> (v[0] = visible(top().getView(), id)) != null, 30000);
        return v[0];
    }

    /** Waits for an alert with the message, and presses its button (if any). */
    public static AlertDialog alert(String message, int button, long ms) {
        AlertDialog[] d = new AlertDialog[1];
        // Only the latest dialog is checked, so an older alert is missed once a newer one opens;
        // String.valueOf turns a null message into "null" so equals never throws.
        waitFor("the alert " + message, () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && message.equals(String.valueOf(shadowOf(d[0]).getMessage())), ms);
        // Button 0 means wait only; otherwise it is a DialogInterface constant such as
        // BUTTON_POSITIVE.
        if (button != 0) d[0].getButton(button).performClick();
        return d[0];
    }


    /** Chooses the toolbar's menu item, which must be showing. */
    protected void menu(int id) {
        Toolbar bar = nav.getView().findViewById(R.id.toolbar);
        // Menu items can be added or shown later as the page updates, so this waits until the item
        // exists and is visible.
        waitFor("the menu item", () -> bar.getMenu().findItem(id) != null && bar.getMenu().findItem(id).isVisible(), 10000);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
    }
}
