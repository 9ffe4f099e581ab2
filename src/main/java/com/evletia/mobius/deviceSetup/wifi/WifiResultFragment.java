/*
 * The page of the Wi-Fi setup flow that lists scanned networks in a single-section table. It lets
 * the user pick one or, during initial setup, skip the step. While the page is current, a Timer
 * asks the host activity for Wi-Fi status every second. The answer comes back through
 * updateStatus, which stores the connection state and reloads the table on the UI thread, so the
 * connected network shows in bold. Picking a row moves forward two pages when no password is
 * needed, and one page otherwise.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c2.comm.M;
import com.c2.comm.responses.indications.WifiScanResult;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageBaseFragment;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.util.Timer;
import java.util.TimerTask;

public class WifiResultFragment extends PageBaseFragment implements UITableView.UITableViewDelegate
{
    /**
     * A cancelled java.util.Timer cannot be scheduled again. Every restart therefore cancels this
     * timer and replaces it with a new one.
     */
    private Timer statusTimer = new Timer();

    private SwipeRefreshLayout refreshControl;

    private UITableView tableView;

    /**
     * Together with connectedNetwork, this decides which row is shown in bold. Both are written
     * only by updateStatus.
     */
    private M.WifiStatus state = M.WifiStatus.Disconnected;

    private String connectedNetwork = null;

    /**
     * This is the list the table renders, with row index equal to list index. This class only
     * reads it.
     */
    List<WifiScanResult> results = new List<>();

    WifiScanResult selectedNetwork = null;

    /**
     * Set on every row selection. Nothing in this class ever resets it.
     */
    boolean newNetwork = false;


    @Override
    public void setCurrent(boolean _current)
    {
        super.setCurrent(_current);
        if (current)
        {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setEnabled(true);
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getLeftButton().setOnClickListener(v -> {
                delegate.close();
            });

            // Skip is offered only when the host is a WifiSetupActivity in setup mode. In every
            // other case, the right button is hidden.
            if (delegate instanceof WifiSetupActivity && ((WifiSetupActivity)delegate).isInSetup)
            {
                delegate.getRightButton().setText(R.string.skip);
                delegate.getRightButton().setEnabled(true);
                delegate.getRightButton().setVisibility(View.VISIBLE);
                delegate.getRightButton().setOnClickListener(v -> {
                    skipStep();
                });
            }
            else
            {
                delegate.getRightButton().setVisibility(View.INVISIBLE);
            }

            statusTimer.cancel();
            statusTimer = new Timer();
            // The first status poll runs one second after the page becomes current, then once
            // every second. These run on the Timer's thread, not the UI thread.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run()
                {
                    getStatus();
                }
            }, 1000, 1000);

            updateDisplay();
        }
        else
        {
            statusTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_wifi_result, container, false);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.hasHeader = false;
        tableView.hasFooter = false;

        refreshControl = view.findViewById(R.id.refreshControl);
        // Pull-to-refresh goes back one page instead of reloading in place. updateDisplay later
        // stops the spinner.
        refreshControl.setOnRefreshListener(() -> {
            delegate.backward(1);
        });

        return view;
    }

    @Override
    public void pauseCurrent()
    {
        super.pauseCurrent();
        // Polling stops while the page is paused. resumeCurrent restarts it with a new Timer.
        statusTimer.cancel();
    }

    @Override
    public void resumeCurrent() {
        super.resumeCurrent();

        statusTimer.cancel();
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                getStatus();
            }
        }, 1000, 1000);
    }

    private void updateDisplay()
    {
        // If we no longer have a getActivity(), the view is gone and we definitely do not need to update the display
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() ->
        {
            // Callers may be on the timer thread, so view work is posted to the UI thread.
            refreshControl.setRefreshing(false);
            tableView.reloadData();
        });
    }

    private void skipStep()
    {
        if (delegate instanceof WifiSetupActivity)
        {
            if (((WifiSetupActivity)delegate).isInSetup)
            {
                // Leaving for tank setup happens only when the host is in setup mode. It passes
                // the host tank's devices along.
                TankSetup2Activity.setup(getActivity(), ((WifiSetupActivity) delegate).tank.devices, true);
            }
        }
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        return 1;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return results.size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId)
    {
        if (layoutId == R.layout.cell_generic)
        {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new GenericViewHolder(view);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: "+layoutId);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
        if (viewHolder instanceof GenericViewHolder)
        {
            GenericViewHolder cell = (GenericViewHolder) viewHolder;

            WifiScanResult result = results.get(indexPath.row);

            cell.label.setText(result.ssid);

            cell.icon.setVisibility(View.VISIBLE);

            cell.accessory.setImageResource(R.drawable.icon_disclosure);
            cell.accessory.setVisibility(View.VISIBLE);

            // A row is bold only when its SSID matches connectedNetwork and the state is
            // Connected. A matching SSID while disconnected stays normal.
            if (result.ssid.equals(connectedNetwork) && state == M.WifiStatus.Connected)
            {
                cell.label.setTypeface(null, Typeface.BOLD);
            }
            else
            {
                cell.label.setTypeface(null, Typeface.NORMAL);
            }

            // The thresholds are strict. An rssi of 60 shows the 75% icon, and exactly 75 also
            // gets the 75% icon, not the full one.
            if (result.rssi > 75)
            {
                cell.icon.setImageResource(R.drawable.icon_wifi_100);
            }
            else if (result.rssi > 50)
            {
                cell.icon.setImageResource(R.drawable.icon_wifi_75);
            }
            else if (result.rssi > 25)
            {
                cell.icon.setImageResource(R.drawable.icon_wifi_50);
            }
            else
            {
                cell.icon.setImageResource(R.drawable.icon_wifi_25);
            }

            cell.image.setImageResource(R.drawable.icon_wifi_lock);
            // The lock icon is hidden only when the security code equals the ordinal of
            // M.Security.None.
            cell.image.setVisibility((result.security == M.Security.None.ordinal() ? View.INVISIBLE : View.VISIBLE));
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        selectedNetwork = results.get(indexPath.row);

        newNetwork = true;  // we always set this to true since the user has moved past this step

        // forward(2) skips the password page. It is used for the network that is already connected
        // and for open networks, while secured networks go to the password page.
        if (selectedNetwork.ssid.equals(connectedNetwork) && state == M.WifiStatus.Connected)
        {
            // If the selected network is the current network, we do not need to select a password
            delegate.forward(2);
        }
        else  if (selectedNetwork.security == M.Security.None.ordinal())
        {
            // Open WiFi network does not need a password
            delegate.forward(2);
        }
        else
        {
            delegate.forward(1);
        }
        return true;
    }


    /**
     * The status is always stored. The table is reloaded only while this page is current.
     */
    void updateStatus(M.WifiStatus _state, String _connectedNetwork)
    {
        state = _state;
        connectedNetwork = _connectedNetwork;

        if (current)
        {
            updateDisplay();
        }
    }

    /**
     * Called from the timer thread. It does nothing unless the host is a WifiSetupActivity.
     */
    private void getStatus()
    {
        if (delegate instanceof WifiSetupActivity)
        {
            ((WifiSetupActivity) delegate).getStatus();
        }
    }


    @Override
    public int getSubtitleId() {
        return R.string.select_your_preferred_wifi_network_from_the_list;
    }

    @Override
    public int getTitleId() {
        return R.string.wifi_setup;
    }
}
