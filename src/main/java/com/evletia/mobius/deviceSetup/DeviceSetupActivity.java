/*
 * show passes a tank id, so the pages add devices to that tank; without an id, a new tank is named
 * first. Each page change goes through prepareForPageChange, which pushes the shared state
 * forward. The tank and name go into the choose page, the chosen devices into the static
 * UpdateFragment.entries, and the entries that qualify into the progress page. showIfNoDevices and
 * close decide where the user goes, based on the privacy policy and whether any tank is saved.
 */
package com.evletia.mobius.deviceSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.cloud.PrivacyActivity;
import com.evletia.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.evletia.mobius.deviceSetup.progress.DeviceSetupProgressFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateEntry;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.vitals.MainSplitActivity;

/**
 * Device setup: a new tank's name (skipped when devices are added to an existing tank), the
 * devices to add, their firmware check and update, then the setup itself.
 */
public class DeviceSetupActivity extends PagerActivity {
    private static final String KEY_TANK_ID = "TANK_ID";

    /**
     * Null for a new tank; both pages() and prepareForPageChange branch on it.
     */
    private Tank tank = null;

    public static void show(Activity activity, Tank tank) {
        Intent intent = new Intent(activity, DeviceSetupActivity.class);
        // Only the id is passed; onCreate looks the tank up again in the saved list.
        intent.putExtra(KEY_TANK_ID, tank.getId());
        activity.startActivity(intent);
    }

    public static void showIfNoDevices(Activity activity) {
        showIfNoDevices(activity, false);
    }

    /**
     * Starts a new task on the privacy policy while the account's latest version is not accepted;
     * otherwise on the tanks, or on device setup when there are none or a device is to be added.
     */
    public static void showIfNoDevices(Activity activity, boolean showDeviceAdd) {
        AccountSettings settings = AccountSettings.getInstance(activity);
        Class<?> next = DeviceSetupActivity.class;
        // The privacy check comes first and wins even when showDeviceAdd is true.
        if (settings.privacy_policy_accepted_version < settings.privacy_policy_version) {
            next = PrivacyActivity.class;
        } else if (!showDeviceAdd && TankList.list(activity).count() > 0) {
            next = MainSplitActivity.class;
        }
        Intent intent = new Intent(activity, next);
        // Clearing the task leaves the chosen screen alone in it, so Back leaves the app instead
        // of returning to the screen that called this.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which builds the pages.
        if (getIntent().hasExtra(KEY_TANK_ID)) {
            int id = getIntent().getIntExtra(KEY_TANK_ID, 0);
            // A tank deleted since show was called is not found, so tank stays null and the flow
            // treats it as a new tank.
            tank = TankList.list(this).tanks.find(t -> t.getId() == id);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<Fragment> pages() {
        List<Fragment> pages = new List<>();
        if (tank == null) {
            // Without AddTankFragment, the first page is the device choice.
            pages.add(new AddTankFragment());
        }
        pages.add(new ChooseDevicesFragment());
        pages.add(new UpdateFragment());
        pages.add(new DeviceSetupProgressFragment());
        return pages;
    }

    @Override
    public void close() {
        // Alone in its task with tanks saved, cancelling goes to the tanks instead of leaving.
        if (isTaskRoot() && TankList.list(this).count() > 0) {
            // Restarts routing in a cleared task. Since the count is above zero, this lands on the
            // tanks unless the privacy policy is pending.
            showIfNoDevices(this);
        } else {
            finish();
        }
    }

    @Override
    public void prepareForPageChange(Class<? extends Fragment> page, boolean didChange) {
        super.prepareForPageChange(page, didChange);

        // Any of these may be missing; AddTankFragment is missing when an existing tank is used.
        AddTankFragment addTank = (AddTankFragment) mPages.find(item -> item instanceof AddTankFragment);
        ChooseDevicesFragment choose = (ChooseDevicesFragment) mPages.find(item -> item instanceof ChooseDevicesFragment);
        DeviceSetupProgressFragment progress = (DeviceSetupProgressFragment) mPages.find(item -> item instanceof DeviceSetupProgressFragment);
        if (choose == null || progress == null) {
            return;
        }

        // An existing tank's name wins over a typed one, and an empty string is used when neither
        // exists.
        String name = tank != null ? tank.getName() : addTank != null ? addTank.tankName() : "";
        choose.currentTank = tank;
        choose.tankName = name;

        // Entries are rebuilt from the current selection only when didChange is true; otherwise
        // the existing entries and their update state are kept.
        if (page == UpdateFragment.class && didChange) {
            UpdateFragment.entries = choose.getSelectedDevices().map(UpdateEntry::new);
        } else if (page == DeviceSetupProgressFragment.class) {
            // Only devices that are up to date and answered are set up.
            progress.currentTank = tank;
            progress.tankName = name;
            // loaded returns a Boolean that may be null, and Boolean.TRUE.equals counts null as
            // not loaded.
            progress.devices = UpdateFragment.entries.filter(entry -> !entry.needsUpdate() && Boolean.TRUE.equals(entry.device.loaded(BasicInfoProcess.class))).map(entry -> entry.device);
        }
    }
}
