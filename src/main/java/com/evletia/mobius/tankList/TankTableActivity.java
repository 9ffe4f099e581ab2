/*
 * Hosts the tank table alone, placed inside a NavigationFragment only on first creation; on
 * recreation the fragment manager restores the existing one.
 */
package com.evletia.mobius.tankList;

import android.os.Bundle;

import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;
import com.evletia.mobius.vitals.NavigationFragment;

/**
 * The tank table on its own; choosing a tank opens the tanks' main screen.
 */
public class TankTableActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout);

        // Adding the fragment again after recreation would stack a second copy on top of the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NavigationFragment(new TankTableFragment(), true), "container")
                    .commit();
        }
    }
}
