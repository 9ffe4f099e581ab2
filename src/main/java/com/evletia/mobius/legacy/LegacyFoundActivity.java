/*
 * Lists nearby legacy devices that the signed-in account may update and sends the chosen ones to
 * the legacy update screen. The activity hosts a FoundDevicesFragment in a container it adds in
 * code, and acts as that fragment's delegate, deciding which devices are valid and refreshing the
 * Next item when the selection changes. Scanning runs from resume to pause. Pressing Next stops
 * the scan, prepares each selected device's firmware record, fills the update fragment's shared
 * entry list and opens LegacyUpdateActivity.
 */
package com.evletia.mobius.legacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.foundDevices.FoundDevicesFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateEntry;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.utilities.BaseActivity;

public class LegacyFoundActivity extends BaseActivity implements FoundDevicesFragment.FoundDevicesDelegate {

    FoundDevicesFragment foundDevicesFragment;
    /**
     * Saved in onSaveInstanceState so a rebuilt activity gives its new container the same id the
     * restored fragment expects.
     */
    private int fragmentContainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_setup);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        RelativeLayout parent = findViewById(R.id.parent);
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);

        titleText.setText(R.string.legacy_devices);
        subtitleText.setText(R.string.ecotech_devices_that_have_not_yet_been_updated_to_the_mobius_platform_will_appear_here);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a rebuild the fragment manager restores the fragment by tag; making another would
        // show the list twice.
        // Container is added in code, placed below the progress bar, with an id generated at
        // run time and kept across a rebuild so the restored fragment finds its container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.progressBar);

        FrameLayout fragmentContainer = new FrameLayout(this);
        fragmentContainer.setLayoutParams(layoutParams);
        fragmentContainerId = savedInstanceState != null && savedInstanceState.containsKey("fragment_container_id")
                ? savedInstanceState.getInt("fragment_container_id") : ViewCompat.generateViewId();
        fragmentContainer.setId(fragmentContainerId);
        parent.addView(fragmentContainer);

        Fragment fragment = fragmentManager.findFragmentByTag("found_devices");
        if (fragment instanceof FoundDevicesFragment) {
            foundDevicesFragment = (FoundDevicesFragment) fragment;
        } else {
            foundDevicesFragment = new FoundDevicesFragment();
            fragmentManager
                    .beginTransaction()
                    .add(fragmentContainer.getId(), foundDevicesFragment, "found_devices")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragment_container_id", fragmentContainerId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment is assigned in onCreate, so it is always set by the time scanning starts
        // here and stops in onPause.
        foundDevicesFragment.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();

        foundDevicesFragment.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_next, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            nextPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem nextItem = menu.findItem(R.id.action_next);
        // Next shows only while at least one device is selected; devicesChanged invalidates the
        // menu so this is re-evaluated.
        nextItem.setVisible(foundDevicesFragment.getSelectedDevices().size() > 0);

        return super.onPrepareOptionsMenu(menu);
    }

    private void nextPressed() {
        // Stops the scan before leaving; onPause will call unregister a second time as the next
        // activity opens.
        foundDevicesFragment.unregister();

        // The entry list is static and shared with the update screen, so old entries are cleared
        // before the current selection is added.
        UpdateFragment.entries.clear();
        for (TDevice device : foundDevicesFragment.getSelectedDevices()) {
            device.installableImages().each(it -> {
                device.firmwareVersion.put(it.getValue0(), new byte[]{0, 0, 0});
            });
            device.firmwareVersion.put(M.FirmwareType.MainMicroBootloader, new byte[]{0, 0, 0});
            // Each selected device has its image and main-micro bootloader versions overwritten,
            // is marked as having basic info loaded and gets its primitive from the model's guess
            // before it is wrapped in an entry.
            device.loaded(BasicInfoProcess.class, true);
            device.primitive = device.model.primitiveGuess();
            UpdateFragment.entries.add(new UpdateEntry(device));
        }

        startActivity(new Intent(this, LegacyUpdateActivity.class));
    }

    @Override
    public boolean isDeviceValid(TDevice device) {
        // A device must carry the legacy flag, then match a category the account holds permission
        // for: permission 1 allows Flow and permission 2 allows Lighting. A legacy Lighting device
        // under an account with only permission 1 fails both checks and is rejected.
        if (!device.flags.legacy) {
            return false;
        }

        if (AccountSettings.hasPermission(1L)) {
            if (device.model.categoryGuess() == M.DeviceCategory.Flow) {
                return true;
            }
        }

        if (AccountSettings.hasPermission(2L)) {
            if (device.model.categoryGuess() == M.DeviceCategory.Lighting) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isDeviceEnabled(TDevice tDevice) {
        // Every valid device is enabled, and a null tank name is passed to the fragment.
        return true;
    }

    @Override
    public String getTankName() {
        return null;
    }

    @Override
    public void devicesChanged() {
        // Rebuilds the menu so the Next item tracks the current selection.
        invalidateOptionsMenu();
    }

    @Override
    public void longPressed(List<TDevice> selectedDevices) {

    }
}
