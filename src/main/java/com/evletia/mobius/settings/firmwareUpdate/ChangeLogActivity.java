/*
 * Hosts ChangeLogFragment in a frame layout, with an up arrow in the action bar that simply
 * finishes the activity.
 */
package com.evletia.mobius.settings.firmwareUpdate;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

public class ChangeLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame_layout);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag reuses the fragment the FragmentManager restores after recreation, so
        // a new one is added only when none of the right type exists.
        Fragment fragment = fm.findFragmentByTag("change_log_fragment");

        if (!(fragment instanceof ChangeLogFragment)) {
            fragment = new ChangeLogFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, "change_log_fragment")
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this activity rather than navigating to a parent activity.
        finish();
        return true;
    }
}
