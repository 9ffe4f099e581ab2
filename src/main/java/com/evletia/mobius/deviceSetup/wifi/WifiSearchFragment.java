/*
 * The page of the Wi-Fi setup flow that asks the device to scan for networks and waits for the
 * result. While the page is current, startSearch starts a 30-second timeout and asks the host for
 * status. It then registers a broadcast receiver for unsolicited responses and sends a scan
 * request. The receiver accepts the first successful scan-result response, unregisters itself,
 * sorts the networks by signal strength and moves the flow forward one page. Leaving the page or
 * pausing it cancels the timeout and removes the receiver. A search cut off by a pause is
 * restarted on resume.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.indications.WifiScanResult;
import com.c2.comm.responses.indications.WifiScanResultResponse;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageBaseFragment;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class WifiSearchFragment extends PageBaseFragment
{
    /**
     * Scan results, strongest signal first, replaced whole on each accepted response.
     */
    List<WifiScanResult> results = new List<>();

    Timer timeoutTimer = new Timer();

    /**
     * Remembers whether this page was current when paused, so onResume can restart the search that
     * the pause stopped.
     */
    private boolean searchPaused = false;

    @Override
    public void setCurrent(boolean _current)
    {
        super.setCurrent(_current);
        if (current)
        {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setEnabled(true);
            delegate.getLeftButton().setVisibility(View.VISIBLE);

            delegate.getRightButton().setVisibility(View.INVISIBLE);

            delegate.getLeftButton().setOnClickListener(v -> {
                delegate.close();
            });

            startSearch();
        }
        else
        {
            timeoutTimer.cancel();
            unregister();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_wifi_search, container, false);

        ImageView background = view.findViewById(R.id.loadingViewBackground);

        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.signal_search_rotate);
        // With the triangle-wave interpolator, the rotation runs forward and then back in each
        // cycle.
        rotateAnim.setInterpolator(new ReverseInterpolator());
        background.startAnimation(rotateAnim);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The search must restart only if this page was current at the moment of pausing.
        searchPaused = current;
        timeoutTimer.cancel();
        unregister();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (searchPaused && current)
        {
            startSearch();
        }
        searchPaused = false;
    }


    /// Private
    private final BroadcastReceiver responseReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String responseStr = intent.getStringExtra("com.aquaillumination.comm.bluetooth.KEY_RESPONSE");
            // Responses are ignored unless the page is current and visible, the activity is
            // attached and the extra is present.
            if (current && responseStr != null && isVisible() && getActivity() != null)
            {
                Response response = new Gson().fromJson(responseStr, Response.class);
                // Only a response with this exact op group and op code is parsed as a scan result.
                // A response with an error code leaves the receiver registered, so it keeps
                // waiting.
                if (response.getOpGroup() == -33 && response.getOpCode() == 42)
                {
                    WifiScanResultResponse resultResponse = new WifiScanResultResponse(response);
                    if (resultResponse.response_code == Response.ResponseCode.NO_ERROR)
                    {
                        // The receiver is unregistered first so a second result cannot move the
                        // flow forward again.
                        unregister();

                        results = resultResponse.results(false);

                        // Sorting is descending by rssi. Values 40, 80, 65 become 80, 65, 40.
                        results.sort((lhs, rhs) -> Integer.compare(rhs.rssi, lhs.rssi));

                        getActivity().runOnUiThread(() -> {
                            delegate.forward(1);
                        });
                    }
                }
            }
        }
    };

    private void startSearch()
    {
        // A search needs a WifiSetupActivity host that has a device. Otherwise nothing starts, not
        // even the timeout.
        if (!(delegate instanceof WifiSetupActivity) || ((WifiSetupActivity)delegate).device == null)
        {
            return;
        }

        // The timeout Timer is replaced because a cancelled Timer cannot be scheduled again.
        timeoutTimer.cancel();
        timeoutTimer = new Timer();
        // If no scan result arrives within 30 seconds, a timeout error is shown; the timer is
        // cancelled when the page stops being current or is paused.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if (delegate instanceof WifiSetupActivity)
                {
                    ((WifiSetupActivity)delegate).showError(Response.ResponseCode.REQUEST_TIMED_OUT);
                }
            }
        }, 30000);

        ((WifiSetupActivity)delegate).getStatus();

        // Android 13 and above must specify if the receiver is exported or not
        if (Build.VERSION.SDK_INT >= 33)
        {
            getContext().registerReceiver(responseReceived, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getContext().registerReceiver(responseReceived, new IntentFilter("com.aquaillumination.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));
        }

        // The callback only reports failures. A successful send is followed by waiting for the
        // broadcast.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((WifiSetupActivity)delegate).device, (completion) -> {
            if (completion.response_code != Response.ResponseCode.NO_ERROR && delegate instanceof WifiSetupActivity)
            {
                ((WifiSetupActivity)delegate).showError(completion.response_code);
            }
        });
        // The action attribute has one value, a single byte holding the ordinal of ScanNetworks.
        request.addAttribute(M.C2Attribute.WifiAction, new byte[][] {{(byte)M.WifiAction.ScanNetworks.ordinal()}});
        Comm.sendRequest(getContext(), request);
    }


    /**
     * Unregistering a receiver that is not registered throws an exception, which is swallowed
     * here. Repeated calls, such as after a result and again on pause, therefore have no effect.
     */
    private void unregister()
    {
        System.out.println("Unregister");
        try
        {
            if (getContext() != null)
            {
                getContext().unregisterReceiver(responseReceived);
            }
        } catch (Exception ignored){}
    }

    @Override
    public int getSubtitleId() {
        return R.string.please_wait_while_we_search_for_the_nearest_wifi_networks;
    }

    @Override
    public int getTitleId() {
        return R.string.wifi_setup;
    }
}
