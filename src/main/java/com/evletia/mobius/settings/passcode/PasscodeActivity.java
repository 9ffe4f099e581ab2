/*
 * Hosts the passcode screen: it shows a PasscodeFragment in setup mode inside a frame layout with
 * a back-arrow action bar. Both the system back action and the Up arrow go to
 * DeviceSetupActivity.showIfNoDevices instead of the default back handling.
 */
package com.evletia.mobius.settings.passcode;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.model.PIN;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.utilities.BaseActivity;

@SuppressWarnings("ALL")
public class PasscodeActivity extends BaseActivity {
    PasscodeFragment passcodeFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout);

        findViewById(R.id.parent).setBackgroundColor(getResources().getColor(R.color.colorBackground, null));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused with its state rather than being added twice.
        Fragment fragment = manager.findFragmentByTag("passcode_fragment");
        if (fragment instanceof PasscodeFragment) {
            passcodeFragment = (PasscodeFragment) fragment;
        } else {
            // -1 is the same value PasscodeFragment.pin() builds when the passcode is disabled.
            passcodeFragment = new PasscodeFragment(new PIN((short) -1), true);
            manager.beginTransaction()
                    .add(R.id.fragment_container, passcodeFragment, "passcode_fragment")
                    .commit();
        }

        // Registered for this activity's lifecycle and enabled from the start, so it replaces the
        // default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DeviceSetupActivity.showIfNoDevices(PasscodeActivity.this);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        DeviceSetupActivity.showIfNoDevices(this);
        return true;
    }
}
