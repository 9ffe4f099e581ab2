/*
 * Runs the Wi-Fi setup flow for the selected tank's first Wi-Fi capable device as a four-page
 * pager: search, result list, password, then connection status. On each page change the activity
 * copies scan results, the chosen network and the password forward into later pages, so the pages
 * share data only through it. getStatus asks the device for Wi-Fi status and SSID, and
 * handleStatus decodes the reply and pushes it to the result and status pages, or shows an error
 * dialog. Closing either returns to device setup or just finishes, depending on whether it was
 * opened during setup.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.deviceSetup.PagerActivity;

import java.util.Arrays;

import org.javatuples.Triplet;

public class WifiSetupActivity extends PagerActivity {

    public static final String KEY_IN_SETUP = "IN_SETUP";

    /**
     * True when opened as part of device setup; decides where close, and the status page's finish,
     * go next.
     */
    public boolean isInSetup;
    public Tank tank;
    /**
     * First device of the tank whose supportsWifi is true; may be null, which getStatus checks.
     */
    public TDevice device;

    /**
     * Kept so showError can avoid opening a second dialog over one already showing.
     */
    private AlertDialog errorDialog;

    public WifiSetupActivity() {
        this.isInSetup = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate, so code run by the superclass during
        // creation already sees them.
        tank = TankList.list(this).getSelectedTank();
        device = tank.devices.find(TDevice::supportsWifi);

        // A recreated activity takes the flag from saved state; a fresh launch reads the intent
        // extra; both default to false.
        if(savedInstanceState != null) {
            isInSetup = savedInstanceState.getBoolean(KEY_IN_SETUP, false);
        } else {
            isInSetup = getIntent().getBooleanExtra(KEY_IN_SETUP, false);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<Fragment> pages() {
        // The order of this list is the page order.
        List<Fragment> pages = new List<>();
        pages.add(new WifiSearchFragment());
        pages.add(new WifiResultFragment());
        pages.add(new WifiPasswordFragment());
        pages.add(new WifiStatusFragment());

        return pages;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IN_SETUP, isInSetup);
    }

    @Override
    public void close() {
        if(isInSetup) {
            DeviceSetupActivity.showIfNoDevices(this);
        } else {
            finish();
        }
    }

    @Override
    public void prepareForPageChange(Class<? extends Fragment> pageType, boolean forward) {
        super.prepareForPageChange(pageType, forward);

        // Pages are found by type, not index; data is shared only when all four are present.
        WifiSearchFragment searchFragment = (WifiSearchFragment)mPages.find(item -> item instanceof WifiSearchFragment);
        WifiResultFragment resultFragment = (WifiResultFragment)mPages.find(item -> item instanceof WifiResultFragment);
        WifiPasswordFragment passwordFragment = (WifiPasswordFragment)mPages.find(item -> item instanceof WifiPasswordFragment);
        WifiStatusFragment statusFragment = (WifiStatusFragment)mPages.find(item -> item instanceof WifiStatusFragment);

        if(searchFragment != null && resultFragment != null && passwordFragment != null && statusFragment != null) {
            // Share results
            resultFragment.results = searchFragment.results;

            // Clear password if new network.
            if(resultFragment.newNetwork) {
                // Clearing once per new selection and then resetting the flag keeps a typed
                // password across later back and forth page changes.
                passwordFragment.password = "";

                // Reset this boolean to false
                resultFragment.newNetwork = false;
            }

            // Runs on every page change in either direction, so the status page holds the latest
            // selection and password.
            passwordFragment.setSelectedNetwork(resultFragment.selectedNetwork);
            statusFragment.selectedNetwork = resultFragment.selectedNetwork;
            statusFragment.password = passwordFragment.password;
        }
    }

    public void showError(Response.ResponseCode responseCode) {
        // Show the error if still active / visible.
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Posted to the UI thread so it works from any caller; nothing is shown below STARTED.
            runOnUiThread(() -> {
                // A later error is dropped while one dialog is already open.
                if(errorDialog != null && errorDialog.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetupActivity.this);
                builder.setTitle(R.string.error)
                        .setMessage(responseCode.string())
                        .setPositiveButton(R.string.okay, (dialog, which) -> {
                            // Acknowledging the error ends the whole flow through close.
                            close();
                        });

                errorDialog = builder.create();
                errorDialog.show();
            });
        }
    }

    public void getStatus() {
        if(device == null) return;
        // Both attributes are asked for in one request; the raw reply is wrapped and handed to
        // handleStatus.
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> handleStatus(new GetC2AttrFsciResponse(response)));
        request.addAttribute(M.C2Attribute.WifiStatus);
        request.addAttribute(M.C2Attribute.SSID);

        Comm.sendRequest(this, request);
    }

    private void handleStatus(GetC2AttrFsciResponse response) {
        // Replies arriving while the activity is not active are ignored.
        if (active) runOnUiThread(() -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                // Get Status & SSID
                List<Triplet<M.C2Attribute, Integer, List<byte[]>>> attributes = response.getAttributeValues();

                Triplet<M.C2Attribute, Integer, List<byte[]>> statusAttr =
                        attributes.find(item -> item.getValue0() == M.C2Attribute.WifiStatus);
                Triplet<M.C2Attribute, Integer, List<byte[]>> ssidAttr =
                        attributes.find(item -> item.getValue0() == M.C2Attribute.SSID);

                if (statusAttr != null && ssidAttr != null) {
                    // Status is decoded from the first byte of the first WifiStatus value.
                    M.WifiStatus status = M.WifiStatus.get(statusAttr.getValue2().get(0)[0]);

                    // The SSID is zero-padded; cut it at the first zero byte
                    List<Byte> ssidBytes = ByteUtilities.classify(ssidAttr.getValue2().get(0));
                    // Example: bytes 'H','o','m','e',0,0 give nullIndex 4 and ssid "Home". If the
                    // first byte is zero, or no zero byte exists, ssid stays null.
                    Integer nullIndex = ssidBytes.firstIndex(item -> (byte)item == 0);
                    String ssid = null;
                    if (nullIndex != null && nullIndex > 0) {
                        ssid = new String(Arrays.copyOfRange(ssidAttr.getValue2().get(0), 0, nullIndex));
                    }

                    WifiResultFragment resultFragment = (WifiResultFragment) mPages.find(item -> item instanceof WifiResultFragment);
                    WifiStatusFragment statusFragment = (WifiStatusFragment) mPages.find(item -> item instanceof WifiStatusFragment);

                    if (resultFragment != null && statusFragment != null) {
                        resultFragment.updateStatus(status, ssid);
                        statusFragment.updateStatus(status, ssid);
                    }
                }
            } else {
                // Any code other than NO_ERROR ends in the error dialog.
                showError(response.response_code);
            }
        });
    }
}
