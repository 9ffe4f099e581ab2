/*
 * Shows the device's progress joining the network chosen on earlier pages and ends the Wi-Fi flow
 * on success, failure or timeout. Becoming the current page sends the SSID, passphrase, security
 * type and a connect action to the device, then a timer asks the activity for status once a
 * second. The activity answers through updateStatus, which records the state, counts down the
 * timeout and redraws. A final result stops polling and, after 1.5 seconds, either continues to
 * tank setup or closes the activity.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.indications.WifiScanResult;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageBaseFragment;
import com.evletia.mobius.tankSetup.TankSetup2Activity;

import java.util.Timer;
import java.util.TimerTask;

public class WifiStatusFragment extends PageBaseFragment {

    private SignalSearchView loadingView;
    /**
     * selectedNetwork and password are filled in by WifiSetupActivity on each page change.
     */
    WifiScanResult selectedNetwork;
    private TextView subLabel;
    private TextView mainLabel;
    private ImageView successImage;
    private M.WifiStatus state = M.WifiStatus.Disconnected;
    /**
     * SSID last reported by the device; lets setCurrent skip reconnecting when already joined to
     * the selected network.
     */
    private String connectedNetwork;
    String password;
    /**
     * Counts status updates received while current, not seconds; with one poll per second, 30
     * lasts about thirty seconds if each poll is answered.
     */
    private int timeout;
    /**
     * A cancelled java.util.Timer takes no new tasks, so each restart below creates a fresh one.
     */
    private Timer statusTimer;

    public WifiStatusFragment() {
        this.password = "";
        this.timeout = 30;
        this.statusTimer = new Timer();
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);

        if(this.current) {
            // Both navigation buttons are hidden so the user cannot leave mid-connect; only the
            // dismiss path ends the page.
            delegate.getRightButton().setVisibility(View.INVISIBLE);
            delegate.getLeftButton().setVisibility(View.INVISIBLE);

            // If not connected or not connecting to the same network, then connect
            if (state != M.WifiStatus.Connected || selectedNetwork == null || !selectedNetwork.ssid.equals(connectedNetwork)) {
                // Example: state Connected, connectedNetwork "Home" and selected "Home" only
                // redraws; every other case sends a fresh connect.
                connect();
            } else {
                updateDisplay();
            }
        } else {
            // Leaving the page stops polling.
            statusTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_wifi_status, container, false);

        loadingView = v.findViewById(R.id.loadingView);
        mainLabel = v.findViewById(R.id.mainLabel);
        subLabel = v.findViewById(R.id.subLabel);
        successImage = v.findViewById(R.id.successImage);

        ImageView loadingImage = v.findViewById(R.id.loadingViewBackground);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.signal_search_rotate);
        animation.setInterpolator(new ReverseInterpolator());

        loadingImage.startAnimation(animation);

        return v;
    }

    @Override
    public int getTitleId() { return R.string.wifi_setup; }

    @Override
    public int getSubtitleId() { return R.string.please_wait_while_the_device_connects_to_your_network; }

    @Override
    public void pauseCurrent() {
        super.pauseCurrent();

        statusTimer.cancel();
    }

    @Override
    public void resumeCurrent() {
        super.resumeCurrent();
        // Cancelling first keeps a single polling timer; the first poll comes after 1000 ms, then
        // every 1000 ms.
        statusTimer.cancel();
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getStatus();
            }
        }, 1000, 1000);
    }

    private void updateDisplay() {
        // Posted to the UI thread so any caller can use it; skipped once the fragment is detached.
        if(getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            successImage.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.INVISIBLE);

            // Timeout is checked before state, so an expired countdown shows failure even if the
            // last state was Connected.
            if(timeout <= 0) {
                // Give up
                delayedDismiss();

                mainLabel.setText(R.string.failed_to_connect);
                subLabel.setText(R.string.timed_out);
            } else if(state == M.WifiStatus.Connected) {
                delayedDismiss();
                successImage.setVisibility(View.VISIBLE);

                mainLabel.setText(R.string.connected);
                subLabel.setText("");
            } else if(state == M.WifiStatus.FailedGetIp) {
                delayedDismiss();

                mainLabel.setText(R.string.failed_to_connect);
                subLabel.setText(state.status());
            } else {
                // Any other state keeps the spinner and shows that state's text.
                loadingView.setVisibility(View.VISIBLE);

                mainLabel.setText(R.string.connecting_to_network);
                subLabel.setText(state.status());
            }
        });

    }

    private void connect() {
        // Each connect attempt restarts the countdown at 30 updates.
        timeout = 30;
        statusTimer.cancel();

        // Pad the SSID to 32 bytes and the passphrase to 64 bytes
        if(selectedNetwork != null && delegate instanceof WifiSetupActivity) {
            // Example: "Home" is 4 bytes, so 28 zero bytes follow; a value already at or over the
            // length is sent unchanged.
            List<Byte> ssidBytes = ByteUtilities.classify(selectedNetwork.ssid.getBytes());
            while(ssidBytes.size() < 32) {
                ssidBytes.add((byte) 0);
            }

            List<Byte> passwordBytes = ByteUtilities.classify(password.getBytes());
            while(passwordBytes.size() < 64) {
                passwordBytes.add((byte) 0);
            }

            // The reply is ignored; the outcome is read through the status polling started below.
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((WifiSetupActivity)delegate).device, (response)->{});
            request.addAttribute(M.C2Attribute.SSID, new byte[][]{ByteUtilities.declassify(ssidBytes)});
            request.addAttribute(M.C2Attribute.Passphrase, new byte[][]{ByteUtilities.declassify(passwordBytes)});
            request.addAttribute(M.C2Attribute.Security, new byte[][]{{selectedNetwork.security}});
            // The action byte is the ordinal of WifiAction.Connect, so it depends on that enum's
            // order.
            request.addAttribute(M.C2Attribute.WifiAction, new byte[][]{{(byte) M.WifiAction.Connect.ordinal()}});

            Comm.sendRequest(getContext(), request);

            statusTimer.cancel();
            statusTimer = new Timer();
            // Polling starts only when a request was sent; without a selected network or this host
            // activity, nothing happens.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getStatus();
                }
            }, 1000, 1000);
        }
    }

    private void delayedDismiss() {
        // Stopping polling here stops new status requests during the 1500 ms wait.
        statusTimer.cancel();
        Timer delay = new Timer();
        delay.schedule(new TimerTask() {
            @Override
            public void run() {
                // The delay fires on a timer thread, so finish is posted to the UI thread and
                // skipped once detached.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(()->{
                        finish();
                    });
                }
            }
        }, 1500);
    }

    private void finish() {
        // In device setup the flow moves on to tank setup with the tank's devices; otherwise it
        // closes the host activity.
        if(delegate instanceof WifiSetupActivity && ((WifiSetupActivity)delegate).isInSetup) {
            TankSetup2Activity.setup(getActivity(), ((WifiSetupActivity)delegate).tank.devices, true);
        } else if(getActivity() != null) {
            getActivity().finish();
        }
    }

    void updateStatus(M.WifiStatus status, String connectedNetwork) {
        // A Connected reply for a network other than the selected one still counts as not connected.
        this.state = (status == M.WifiStatus.Connected && selectedNetwork != null && connectedNetwork != null
                && !selectedNetwork.ssid.equals(connectedNetwork)) ? M.WifiStatus.Disconnected : status;
        // A null connectedNetwork leaves the status as reported and is stored as null.
        this.connectedNetwork = connectedNetwork;

        if(current) {
            // Only updates received while this page is current use up the timeout.
            timeout--;
            updateDisplay();
        }
    }

    private void getStatus() {
        // Does nothing when hosted by any other activity.
        if(delegate instanceof WifiSetupActivity) {
            ((WifiSetupActivity)delegate).getStatus();
        }
    }
}
