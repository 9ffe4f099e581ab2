/*
 * Reuses the location-service layout for a not-connected screen with two buttons, one to retry and
 * one to open settings. The message is chosen in onResume rather than onCreate, so coming back
 * from the settings screen shows the current cause.
 */
package com.evletia.mobius.tankList;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.evletia.mobius.R;
import com.evletia.mobius.databinding.ActivityLocationServiceBinding;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.utilities.BaseActivity;

/**
 * Shown in place of the tank when its devices can't be reached: says why (Bluetooth off,
 * location off, or the connection failed), opens the matching system settings, or tries again.
 */
public class FailedActivity extends BaseActivity {
    private ActivityLocationServiceBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLocationServiceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.title.setText(R.string.not_connected);
        binding.continueButton.setText(R.string.retry);
        // Retry makes the same DeviceSetupActivity.showIfNoDevices call that TankTableFragment
        // makes after selecting a tank.
        binding.continueButton.setOnClickListener(v -> DeviceSetupActivity.showIfNoDevices(this));
        binding.notNowButton.setText(R.string.settings);
        // Location settings open only when Bluetooth is on and location is off. In every other
        // case, including both being off, Bluetooth settings open, in the same order as the
        // message checks.
        binding.notNowButton.setOnClickListener(v -> startActivity(new Intent(
                BluetoothCentral.isBluetoothEnabled() && !Comm.isLocationEnabled() ? Settings.ACTION_LOCATION_SOURCE_SETTINGS : Settings.ACTION_BLUETOOTH_SETTINGS)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.message.setText(!BluetoothCentral.isBluetoothEnabled() ? R.string.ERROR_BLE_DISABLED
                : !Comm.isLocationEnabled() ? R.string.ERROR_LOCATION_DISABLED : R.string.ERROR_FAILED_TO_CONNECT);
    }
}
