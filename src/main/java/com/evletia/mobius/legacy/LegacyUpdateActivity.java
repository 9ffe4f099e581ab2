/*
 * Shows the shared firmware update fragment in legacy mode for the entries filled in by the device
 * list screen. A new fragment is created only when none is restored under its tag, and only then
 * are its legacy and go-back-when-finished flags set. Back and up both ask the fragment first and
 * close the activity only when it agrees.
 */
package com.evletia.mobius.legacy;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.utilities.BaseActivity;

public class LegacyUpdateActivity extends BaseActivity {

    UpdateFragment updateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame_layout);

        findViewById(R.id.parent).setBackgroundColor(UIColor.create(0xF5F5F5));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reusing the restored fragment avoids adding a second copy after a rebuild.
        Fragment fragment = fragmentManager.findFragmentByTag("update_fragment");
        if (fragment instanceof UpdateFragment) {
            updateFragment = (UpdateFragment) fragment;
        } else {
            updateFragment = new UpdateFragment();
            updateFragment.goBackWhenFinished = true;
            updateFragment.legacy = true;

            fragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, updateFragment, "update_fragment")
                    .commit();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The fragment decides whether leaving is allowed; when it returns false the press
                // is consumed and the activity stays open.
                if (updateFragment.onBackPressed()) {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same check as the back callback; returning false leaves the activity open.
        if (updateFragment.onBackPressed()) {
            finish();
            return true;
        } else {
            return false;
        }
    }

}
