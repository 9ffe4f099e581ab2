/*
 * Hosts the main screen as one or two navigation stacks: when the layout has a tank table pane,
 * the table and a TankFragment each get their own stack side by side; otherwise a single stack
 * holds the table with a TankFragment pushed over it. On a fresh start it opens device setup when
 * no tanks exist, and otherwise requests Bluetooth permissions, makes sure a tank is selected and
 * builds the stacks. Back presses, tank selection and the busy checks all look up the
 * NavigationFragment tagged "container" and act on its top screen.
 */
package com.evletia.mobius.vitals;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.BluetoothService;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.tankList.FailedActivity;
import com.evletia.mobius.tankList.TankTableFragment;
import com.evletia.mobius.utilities.BaseActivity;

import java.util.ArrayList;

public class MainSplitActivity extends BaseActivity {
    /**
     * Null when the layout has no table pane; this decides single-pane versus two-pane handling in
     * populateContainers and selectTank.
     */
    private FragmentContainerView tankTable;
    /**
     * May be absent from the layout; toggleMargin and updateExpandButton return at once without
     * it.
     */
    private ImageButton expandButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_split);

        tankTable = findViewById(R.id.tankTable);
        expandButton = findViewById(R.id.expandButton);
        if (expandButton != null) {
            expandButton.setOnClickListener(view -> {
                toggleMargin();
            });
        }

        TankList tankList = TankList.list(getApplicationContext());
        // With no saved tanks only setup is started and no stacks are added, so back later reaches
        // the null branch below and finishes.
        if (tankList.count() == 0) {
            startActivity(new Intent(MainSplitActivity.this, DeviceSetupActivity.class));
        } else if (savedInstanceState == null) {
            if (!BluetoothCentral.hasPermissions(getApplicationContext())) {
                ActivityCompat.requestPermissions(this, BluetoothCentral.getRequiredPermissions(), BluetoothService.REQUEST_BLUETOOTH_PERMISSION);
            }
            // Falls back to the first tank so a selection exists before the tank screen is
            // created.
            if (tankList.getSelectedTank() == null) {
                tankList.selectTank(getApplicationContext(), tankList.get(0));
            }
            populateContainers();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always acts on the "container" stack, even in two-pane mode; the table
                // pane's stack is never popped here.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("container");
                if (fragment instanceof NavigationFragment && fragment.isAdded()) {
                    // With entries on the child back stack the top screen may refuse the pop by
                    // returning false; nothing happens either when getCurrentFragment gives null
                    // because the stack is not resumed. At the stack root back closes the
                    // activity.
                    if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                        NavigationFragment navigation = ((NavigationFragment) fragment);
                        BaseNavFragment baseNav = navigation.getCurrentFragment();
                        if (baseNav != null && baseNav.onBackPressed()) {
                            navigation.pop();
                        }
                    } else {
                        MainSplitActivity.this.finish();
                    }
                } else if (fragment == null) {
                    // No containers were created, so back closes the activity.
                    MainSplitActivity.this.finish();
                }
            }
        });
    }

    /**
     * Single-pane: one stack with TankTableFragment as root and TankFragment pushed on top, so
     * back returns to the table. Two-pane: separate stacks, and only the "container" one controls
     * orientation so the two never fight over it.
     */
    private void populateContainers() {
        if (tankTable == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NavigationFragment(new ArrayList<BaseNavFragment>() {{
                        add(new TankTableFragment());
                        add(new TankFragment());
                     }}, true), "container")
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tankTable, new NavigationFragment(new TankTableFragment(), false), "tankTable")
                    .add(R.id.container, new NavigationFragment(new TankFragment(), true), "container")
                    .commit();
        }
    }

    /**
     * Slides the table pane by animating its start margin between 0 (shown) and minus its width
     * (hidden). Example: width 300, margin 0 gives target -300; at interpolatedTime 0.5 the margin
     * is -150.
     */
    private void toggleMargin() {
        if (expandButton == null) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                tankTable.getLayoutParams();
        // Captured once so every frame blends from the same starting margin rather than the one
        // already changed by earlier frames.
        float oldLeftMargin = params.getMarginStart();
        float newLeftMargin = params.getMarginStart() == 0 ? -params.width : 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear blend of start and target; setting the params again each frame makes the
                // pane lay out at the new margin.
                params.setMarginStart((int) ((oldLeftMargin) * (1.0f - interpolatedTime)
                        + (newLeftMargin) * interpolatedTime));
                tankTable.setLayoutParams(params);
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) { updateExpandButton(); }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        a.setDuration(200);
        tankTable.startAnimation(a);
    }

    /**
     * Chooses the table stack while the pane is shown (margin 0) and the "container" stack while
     * it is hidden, then tints the button white when that stack's top screen has a transparent
     * toolbar and blue otherwise; a stack that is not resumed leaves the tint unchanged.
     */
    public void updateExpandButton() {
        if (expandButton == null) {
            return;
        }
        Fragment fragment;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tankTable.getLayoutParams();
        if (params.getMarginStart() == 0) {
            fragment = getSupportFragmentManager().findFragmentByTag("tankTable");
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("container");
        }
        if (fragment instanceof NavigationFragment && fragment.isAdded()) {
            NavigationFragment navigation = (NavigationFragment) fragment;
            BaseNavFragment baseNav = navigation.getCurrentFragment();
            if (baseNav != null) {
                if (baseNav.isTransparentToolbar()) {
                    expandButton.getDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                } else {
                    expandButton.getDrawable().setColorFilter(getResources().getColor(R.color.selected_blue, null), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * True while the container's top screen is an UpdateFragment whose state is not IDLE or which
     * is fixing a serial; selectTank refuses to switch tanks then.
     */
    public boolean deviceListIsBusy() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("container");
        if (fragment instanceof NavigationFragment && fragment.isAdded()) {
            BaseNavFragment baseNav = ((NavigationFragment) fragment).getCurrentFragment();
            if (baseNav instanceof UpdateFragment) {
                UpdateFragment update = (UpdateFragment) baseNav;
                if (update.state() != UpdateFragment.State.IDLE || update.fixingSerial) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the rebooting flag only when a SettingsFragment is on top of the "container" stack;
     * any other case gives false.
     */
    public boolean isRebooting() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("container");
        if (fragment instanceof NavigationFragment && fragment.isAdded()) {
            BaseNavFragment baseNav = ((NavigationFragment) fragment).getCurrentFragment();
            if (baseNav instanceof SettingsFragment) {
                SettingsFragment settings = (SettingsFragment) baseNav;
                return settings.rebooting;
            }
        }
        return false;
    }

    /**
     * Looks only at the "container" stack, not the table pane, and gives false while that stack is
     * not resumed.
     */
    public boolean isInTankList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("container");
        if (fragment instanceof NavigationFragment && fragment.isAdded()) {
            BaseNavFragment baseNav = ((NavigationFragment) fragment).getCurrentFragment();
            return baseNav instanceof TankTableFragment;
        }
        return false;
    }

    /**
     * Ignored while a firmware update is busy. The comparison is by reference, so a distinct Tank
     * object counts as a different tank.
     */
    public void selectTank(Tank tank) {
        if (deviceListIsBusy()) {
            return;
        }

        TankList tankList = TankList.list(getApplicationContext());
        if (tank != tankList.getSelectedTank()) {
            // Clearing the selection and disconnecting everything first keeps no connection from
            // the previous tank alive when the new one is selected.
            tankList.selectTank(getApplicationContext(), null);
            Comm.disconnectAll();
        }
        tankList.selectTank(getApplicationContext(), tank);

        // Goes on when Bluetooth and location are both on, or when the account passes
        // hasPermission(16L) and at least one of the tank's devices supports Wi-Fi; otherwise
        // FailedActivity is opened.
        if ((BluetoothCentral.isBluetoothEnabled() && Comm.isLocationEnabled())
                || (AccountSettings.hasPermission(16L)
                    && tank.devices.contains(x -> x.supportsWifi())
        ))
        {
            // Single-pane pushes a TankFragment onto the existing stack; two-pane replaces the
            // whole "container" stack with a fresh one rooted at TankFragment, dropping any
            // screens pushed inside the old one.
            if (tankTable == null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("container");
                if (fragment instanceof NavigationFragment && fragment.isAdded()) {
                    ((NavigationFragment) fragment).push(new TankFragment());
                }
            } else {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.container, new NavigationFragment(new TankFragment(), true), "container")
                        .commit();
            }
        } else {
            Intent failedActivity = new Intent(MainSplitActivity.this, FailedActivity.class);
            // These flags start FailedActivity in a new task and clear the current one, so this
            // activity goes away.
            failedActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(failedActivity);
        }

        // In portrait the table pane is slid after any selection attempt; toggleMargin does
        // nothing when there is no expand button.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleMargin();
        }
    }
}
