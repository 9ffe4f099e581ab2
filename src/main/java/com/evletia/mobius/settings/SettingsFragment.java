/*
 * Builds the settings table in three sections: tank rows that depend on the selected tank's
 * devices, app rows for units, clock and help tools, and account rows. The section lists are
 * cached in shown and rebuilt only after updateDisplay clears the cache. That happens on resume,
 * after a toggle and around a reboot, so drawing and taps use the same lists. Metric and 24-hour
 * choices are kept in private shared preferences and fall back to locale and phone defaults until
 * toggled. Reboot broadcasts a soft reset to the tank's devices, then reconnects after a delay and
 * clears the busy flag. Static helpers let other screens read the unit and clock choices, log out
 * and open the support page.
 */
package com.evletia.mobius.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.http.Http;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.PIN;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.AnnouncementSettingsFragment;
import com.evletia.mobius.cloud.AppInfoFragment;
import com.evletia.mobius.cloud.CloudActivity;
import com.evletia.mobius.cloud.CloudTarParseFragment;
import com.evletia.mobius.cloud.UserFragment;
import com.evletia.mobius.deviceSetup.wifi.WifiSetupActivity;
import com.evletia.mobius.settings.advanced.AdvancedFeaturesFragment;
import com.evletia.mobius.settings.diagnostics.DiagnosticsFragment;
import com.evletia.mobius.settings.firmwareUpdate.UpdateFragment;
import com.evletia.mobius.settings.passcode.PasscodeFragment;
import com.evletia.mobius.settings.time.TimeFragment;
import com.evletia.mobius.settings.troubleshoot.TroubleshootFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings of the selected tank and of the app: the screens for the tank's devices, the unit and
 * clock choices, the help tools and the account.
 */
public class SettingsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    enum SettingsItem {
        Devices(R.string.devices),
        Time(R.string.time_date),
        Passcode(R.string.passcode),
        Wifi(R.string.wifi_setup),
        Advanced(R.string.advanced),
        Notifications(R.string.notifications),
        Reboot(R.string.reboot_devices),
        Metric(R.string.metric_units),
        Clock(R.string.clock_24_hour),
        Troubleshoot(R.string.troubleshooting),
        Diagnostics(R.string.diagnostics),
        Configs(R.string.parse_configs),
        Support(R.string.start_live_chat),
        Account(R.string.account_info),
        AppInfo(R.string.app_info),
        Logout(R.string.log_out);

        final int label;

        SettingsItem(int label) {
            this.label = label;
        }
    }

    /**
     * Private preferences file holding the metric and 24-hour toggles under the two keys below.
     */
    private static final String PREFS = "mobius.PREFS_SETTINGS";
    private static final String KEY_METRIC = "METRIC";
    private static final String KEY_24_HOUR = "24_HOUR";
    private static final String SUPPORT_LINK = "https://support.app-maker.example/hc/en-us/articles/360045469554-Contact-Us";

    /**
     * Makes the Reboot row read please-wait; set in reboot() and cleared from the reconnect
     * callback, which runs off the UI thread.
     */
    public boolean rebooting = false;
    private Tank tank;
    private UITableView tableView;
    /**
     * Cached sections; null means the next sections() call rebuilds them from the tank and the
     * account.
     */
    private List<List<SettingsItem>> shown;

    public SettingsFragment() {
        super(R.layout.fragment_tableview);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Until chosen here, metric everywhere but in the United States.
     */
    public static boolean isMetric(Context context) {
        // Once a value is stored, it alone counts; e.g. a phone with country US and nothing stored
        // gives false.
        return prefs(context).getBoolean(KEY_METRIC, !"US".equals(Locale.getDefault().getCountry()));
    }

    /**
     * Until chosen here, the phone's own clock setting.
     */
    public static boolean is24HourClock(Context context) {
        return prefs(context).getBoolean(KEY_24_HOUR, DateFormat.is24HourFormat(context));
    }

    public static void logout(Activity activity) {
        logout(activity, false);
    }

    /**
     * Ends the session and returns to the login options in a new task; with exitToList the new
     * login opens the tank table.
     */
    public static void logout(Activity activity, boolean exitToList) {
        // Device connections and the HTTP session end before the login screen starts.
        Comm.disconnectAll();
        Http.logout();
        Intent intent = new Intent(activity, CloudActivity.class).putExtra(CloudActivity.KEY_EXIT_TO_LIST, exitToList);
        // NEW_TASK with CLEAR_TASK removes every existing activity, so Back cannot return to the
        // logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The app has no chat service of its own: this opens the support contact page.
     */
    public static void showLiveChat(Context context) {
        // NEW_TASK lets this run from a non-activity context such as the application.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_LINK)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Can be called from the reboot timer thread, so clearing the cache and reloading run
            // on the UI thread; with no attached activity nothing happens.
            getActivity().runOnUiThread(() -> {
                shown = null;
                tableView.reloadData();
            });
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * The rows as the table last loaded them, so that a tap acts on the row shown.
     */
    private List<List<SettingsItem>> sections() {
        if (shown != null) {
            return shown;
        }
        List<SettingsItem> tankRows = new List<>();
        // Every tank row except Notifications needs at least one device; with no tank or no
        // devices, only Notifications shows in the first section.
        if (tank != null && tank.devices.size() > 0) {
            tankRows.add(SettingsItem.Devices);
            if (tank.getDateTime() != null) {
                tankRows.add(SettingsItem.Time);
            }
            // Passcode, Wifi and Advanced each appear when any one device of the tank passes its
            // check.
            if (tank.devices.contains(PIN::checkSupport)) {
                tankRows.add(SettingsItem.Passcode);
            }
            if (tank.devices.contains(TDevice::supportsWifi)) {
                tankRows.add(SettingsItem.Wifi);
            }
            if (tank.devices.contains(AdvancedFeatures::checkSupport)) {
                tankRows.add(SettingsItem.Advanced);
            }
            tankRows.add(SettingsItem.Reboot);
        }
        tankRows.add(SettingsItem.Notifications);

        List<SettingsItem> appRows = new List<SettingsItem>() {{
            add(SettingsItem.Metric);
            add(SettingsItem.Clock);
            add(SettingsItem.Troubleshoot);
            add(SettingsItem.Diagnostics);
        }};
        // The configs check is a developer tool, shown with the same permission as the others.
        if (AccountSettings.hasPermission(64L)) {
            appRows.add(SettingsItem.Configs);
        }
        appRows.add(SettingsItem.Support);

        // Assigns the cache and returns it in one step, so later calls reuse these exact lists.
        return shown = new List<List<SettingsItem>>() {{
            add(tankRows);
            add(appRows);
            add(new List<SettingsItem>() {{
                add(SettingsItem.Account);
                add(SettingsItem.AppInfo);
                add(SettingsItem.Logout);
            }});
        }};
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return sections().get(section).size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath index) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        return new GenericViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index) {
        if (!(holder instanceof GenericViewHolder)) {
            return;
        }
        GenericViewHolder cell = (GenericViewHolder) holder;
        SettingsItem item = sections().get(index.section).get(index.row);
        cell.label.setText(item.label);
        if (item == SettingsItem.Metric || item == SettingsItem.Clock) {
            // Toggle rows show the effective value, whether stored or defaulted.
            boolean on = item == SettingsItem.Metric ? isMetric(getContext()) : is24HourClock(getContext());
            cell.description.setText(on ? R.string.enabled : R.string.disabled);
        } else {
            // Every other row has an empty description, except Reboot while a reboot is running.
            cell.description.setText(item == SettingsItem.Reboot && rebooting ? getString(R.string.please_wait) : "");
        }
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath index) {
        switch (sections().get(index.section).get(index.row)) {
            case Devices:
                navigation.push(new UpdateFragment(tank));
                break;
            case Time:
                navigation.push(new TimeFragment());
                break;
            case Passcode: {
                // Uses the first device that has a PIN, otherwise a new PIN built from (short) -1.
                TDevice device = tank.devices.find(d -> d.pin != null);
                navigation.push(new PasscodeFragment(device != null ? device.pin : new PIN((short) -1), false));
                break;
            }
            case Wifi:
                startActivity(new Intent(getActivity(), WifiSetupActivity.class));
                break;
            case Advanced:
                navigation.push(new AdvancedFeaturesFragment());
                break;
            case Notifications:
                navigation.push(new AnnouncementSettingsFragment());
                break;
            case Reboot:
                reboot();
                break;
            case Metric:
                // Writes the opposite of the effective value, so the first tap on a default stores
                // its inverse. The editor updates the in-memory preferences at once, so the reload
                // shows the new value.
                prefs(getContext()).edit().putBoolean(KEY_METRIC, !isMetric(getContext())).apply();
                updateDisplay();
                break;
            case Clock:
                prefs(getContext()).edit().putBoolean(KEY_24_HOUR, !is24HourClock(getContext())).apply();
                updateDisplay();
                break;
            case Troubleshoot:
                navigation.push(new TroubleshootFragment());
                break;
            case Diagnostics:
                navigation.push(new DiagnosticsFragment());
                break;
            case Configs:
                navigation.push(new CloudTarParseFragment());
                break;
            case Support:
                showLiveChat(getContext());
                break;
            case Account:
                navigation.push(new UserFragment());
                break;
            case AppInfo:
                navigation.push(new AppInfoFragment());
                break;
            case Logout:
                logout(getActivity());
                break;
        }
        return true;
    }

    /**
     * Soft-resets every device of the tank, then reconnects the tank after the 9 s a reboot takes.
     */
    private void reboot() {
        // A second tap while a reboot is running is ignored.
        if (rebooting) {
            return;
        }
        rebooting = true;
        updateDisplay();
        // Reboot is only listed when the tank has devices, so get(0) has an element. The request
        // carries the tank's group and is broadcast to the tank, and its reply is ignored.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(tank.devices.get(0), response -> { });
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Soft.getValue()}});
        request.setGroup(tank.group);
        Comm.broadcast(tank, request);
        // After 9000 ms Connector.create reconnects the tank; its callback clears rebooting and
        // redraws the rows.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Connector.create(tank, device -> {
                    rebooting = false;
                    updateDisplay();
                });
            }
        }, 9000);
    }
}
