/*
 * Runs a firmware downgrade for one device and shows its progress. The target device and the
 * running Otap are static fields shared by every instance, so an activity rebuilt mid-run
 * reattaches itself as delegate and keeps showing the same job. Pressing Start first checks for
 * active networks, then builds a list of legacy image files chosen by the device's model, hands it
 * to a KwOtap and starts it. The delegate callbacks then update the label and progress bar on the
 * UI thread. A Retry menu item shows only after a failed run, and back or up navigation is held
 * while the job is busy.
 */
package com.evletia.mobius.legacy;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.otap.KwOtap;
import com.c2.comm.otap.Otap;
import com.c2.comm.otap.OtapDelegate;
import com.c2.comm.otap.OtapUpdate;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.tankList.MobiusApplication;
import com.evletia.mobius.utilities.BaseActivity;

import java.net.URL;

import org.javatuples.Quintet;
import org.javatuples.Triplet;

public class DowngradeActivity extends BaseActivity implements OtapDelegate {

    private static final String KEY_STARTED = "STARTED";
    /**
     * Static so that a rebuilt or later instance reaches the same running job; startDowngrade
     * replaces it with a fresh KwOtap on each start or retry.
     */
    public static Otap otap;
    /**
     * Must be set before Start or Retry is pressed, because startDowngrade reads its model with no
     * null check.
     */
    public static TDevice device;
    TextView subLabel;
    Button startButton;
    ProgressBar progressView;
    /**
     * Saved and restored across rebuilds so the Start button stays hidden once a run has begun.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downgrade);

        subLabel = findViewById(R.id.subLabel);
        progressView = findViewById(R.id.progressView);

        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener((v) -> {
            startPressed();
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }

        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean(KEY_STARTED, false);
        }

        // After a rebuild the static job still points at the destroyed instance, so its callbacks
        // are pointed at this one.
        if (otap != null) {
            otap.delegate = this;
        }

        if (started) {
            startButton.setVisibility(View.INVISIBLE);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the job is busy the back press is swallowed and only a please-wait dialog
                // is shown, so the activity stays open until the job ends.
                if (otap != null && otap.busy()) {
                    new AlertDialog.Builder(DowngradeActivity.this)
                            .setTitle(R.string.please_wait)
                            .setMessage(R.string.we_are_currently_updating_your_devices_please_wait_until_the_process_has_finished)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                } else {
                    MobiusApplication.quickResume = false;
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set on every pause and cleared just before the activity closes itself through back or
        // up.
        MobiusApplication.quickResume = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_STARTED, started);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (otap != null && otap.busy()) {
            // Sends a busy up press through the back dispatcher so the same please-wait dialog
            // appears; returning false keeps the activity open.
            getOnBackPressedDispatcher().onBackPressed();
            return false;
        } else {
            MobiusApplication.quickResume = false;
            finish();
            return super.onSupportNavigateUp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_retry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_retry) {
            startDowngrade();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem retry = menu.findItem(R.id.action_retry);
        // Retry is hidden until a run exists and reports failure; startDowngrade and the failed
        // branch of otapFinished both invalidate the menu so this is re-evaluated.
        retry.setVisible(otap != null && otap.failed());

        return super.onPrepareOptionsMenu(menu);
    }

    private void startPressed() {
        // Any connected or connecting network makes the user confirm before starting.
        if (haveNetworkConnection()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.please_disable_wifi_and_cellular_to_prevent_interruptions)
                    .setNeutralButton(R.string.cancel, ((dialog, which) -> {

                    }))
                    .setPositiveButton(R.string.start, ((dialog, which) -> {
                        // Start re-runs the whole check rather than starting directly, so with a
                        // network still up the dialog reappears and the downgrade begins only once
                        // no network is connected.
                        startPressed();
                    }))
                    .create()
                    .show();
        } else {
            startDowngrade();
        }
    }

    private void startDowngrade() {
        // Also reached from Retry, so the label, progress and button are reset each time.
        started = true;

        subLabel.setText("");
        progressView.setProgress(0);
        startButton.setVisibility(View.INVISIBLE);

        // Each entry holds firmware type, image file name, image id, a byte array and a URL; only
        // the type, file name and URL are passed on to the KwOtap below.
        List<Quintet<M.FirmwareType, String, M.ImageId, byte[], URL>> otapList = new List<>();

        // Only ETM models in the Flow or Lighting category get entries; any other device leaves
        // the list empty, and the KwOtap is still built and started with it.
        if (device.model.isEtm()) {
            if (device.model.categoryGuess() == M.DeviceCategory.Flow) {
                otapList.add(new Quintet<M.FirmwareType, String, M.ImageId, byte[], URL>(
                        M.FirmwareType.MainMicroOS,
                        "QuietDrive_Driver_OS_1_5_1_LEGACY.otap",
                        M.ImageId.QuietDriveDriver,
                        new byte[]{0, 0, 0}, null
                ));
                otapList.add(new Quintet<M.FirmwareType, String, M.ImageId, byte[], URL>(
                        M.FirmwareType.OS,
                        "RF_Module_KW41_OS_2_1_36_LEGACY.otap",
                        M.ImageId.RfModuleKw41,
                        new byte[]{0, 0, 0}, null
                ));
            } else if (device.model.categoryGuess() == M.DeviceCategory.Lighting) {
                otapList.add(new Quintet<M.FirmwareType, String, M.ImageId, byte[], URL>(
                        M.FirmwareType.MainMicroOS,
                        "Radion_Driver_KL26_OS_2_2_19_LEGACY.otap",
                        M.ImageId.RadionDriverKl26,
                        new byte[]{0, 0, 0}, null
                ));
                otapList.add(new Quintet<M.FirmwareType, String, M.ImageId, byte[], URL>(
                        M.FirmwareType.OS,
                        "RF_Module_KW41_OS_2_1_36_LEGACY.otap",
                        M.ImageId.RfModuleKw41,
                        new byte[]{0, 0, 0}, null
                ));
            }
        }

        // Replaces any earlier job, so a retry starts over with a new KwOtap for the same device
        // and list.
        otap = new KwOtap(getApplicationContext(), device, otapList.map(it -> new Triplet<M.FirmwareType, Object, URL>(it.getValue0(), it.getValue1(), it.getValue4())));
        otap.downgrade = true;
        otap.start(this);

        // Refreshes the menu so a Retry item shown after an earlier failure is re-checked against
        // the new job.
        invalidateOptionsMenu();
    }

    @Override
    public void otapState(TDevice device, M.FirmwareType type, OtapUpdate.State state) {
        runOnUiThread(() -> {
            subLabel.setText(type.name(device.model));
        });
    }

    @Override
    public void otapProgress(TDevice device, M.FirmwareType type, double progress) {
        runOnUiThread(() -> {
            subLabel.setText(type.name(device.model));
            // Progress is scaled by 100 and truncated to whole percent, so 0.456 shows as 45.
            progressView.setProgress((int) (progress * 100));
        });
    }

    @Override
    public void otapFinished(TDevice device, OtapUpdate.FinishState state) {
        // Success pins the bar at 100; on failure the bar keeps its last value and the menu is
        // invalidated so Retry can appear.
        if (state == OtapUpdate.FinishState.SUCCESS) {
            runOnUiThread(() -> {
                subLabel.setText(R.string.finished);

                progressView.setProgress(100);
            });
        } else {
            runOnUiThread(() -> {
                subLabel.setText(R.string.failed);

                invalidateOptionsMenu();
            });
        }
    }

    @Override
    public Context context() {
        // Hands the application context to the Otap, so it does not hold on to this activity.
        return getApplicationContext();
    }

    private boolean haveNetworkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the check reports no network, so Start proceeds without
        // the warning.
        if (connectivityManager == null) {
            return false;
        }

        Network[] allNetworks = connectivityManager.getAllNetworks();
        // Returns true on the first network that is connected or connecting; an empty network list
        // gives false.
        for (Network network : allNetworks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

}
