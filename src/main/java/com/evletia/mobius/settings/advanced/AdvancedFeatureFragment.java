/*
 * Presents one advanced device setting (local control, LED auto-dim timeout, maximum fan speed or
 * fan shutdown) for the selected tank's devices, optionally limited to one group. onResume loads
 * AdvancedFeatures through MultiCommFragment.createGet if any device lacks them. UITableView
 * callbacks then read the same devices() filter to build rows. A tap either toggles a boolean
 * setting and saves at once, or opens a ChooserDialog whose answer comes back through onClose and
 * is written to the devices remembered in _selectedDevices before saving. Comm callbacks (cancel,
 * retry, finished) either pop the screen, resend, or redraw.
 */
package com.evletia.mobius.settings.advanced;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BooleanUtils;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

/**
 * Shows one advanced setting for every device on the selected tank that supports it. When more
 * than one device applies, an "all devices" row comes first and edits every loaded device at once.
 * Device edits are sent through MultiCommFragment, and its request codes KEY_GET and KEY_SAVE
 * arrive in cancel and retry.
 */
public class AdvancedFeatureFragment extends BaseNavFragment implements ChooserDialog.ChooserDialogInterface, MenuProvider, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener {
    
    /**
     * Bundle keys for state that must survive recreation; the constructors' arguments are not
     * restored by the framework, so feature and group are saved here too.
     */
    private static final String         KEY_FIRST_LOAD  = "FIRST_LOAD";
    private static final String         KEY_FEATURE     = "FEATURE";
    private static final String         KEY_GROUP       = "GROUP";
    /**
     * Chooser dialog type, sent back as the request code in onClose and as the key in getAdapter.
     * It must differ from MultiCommFragment.KEY_GET/KEY_SAVE so that a dialog result is never
     * taken for a comm retry.
     */
    private static final int            KEY_AUTO_DIM_OPTION = 24;
    private static final int            KEY_FAN_SPEED_OPTION = 25;
    
    private UITableView                 tableView;
    private Tank                        tank;
    /**
     * The no-argument constructor leaves this default in place; onCreate then replaces it from the
     * saved state when there is one.
     */
    private M.C2Attribute               feature         = M.C2Attribute.LocalControlEnabled;
    private boolean                     firstLoad       = true;
    /**
     * Null means no group filter, so devices() keeps every supporting device; otherwise only
     * devices whose groupMask equals this value are kept.
     */
    private Long                        group           = null;
    /**
     * Set in didSelectRow before any dialog opens so that onClose knows which devices the chosen
     * value applies to; it stays null until the first tap, and onClose ignores results while it is
     * null.
     */
    private List<TDevice>               _selectedDevices;
    
    public AdvancedFeatureFragment() {
        super(R.layout.fragment_tableview);
    }
    
    public AdvancedFeatureFragment(M.C2Attribute feature) {
        super(R.layout.fragment_tableview);
        this.feature = feature;
    }
    
    public AdvancedFeatureFragment(M.C2Attribute feature, Long group) {
        super(R.layout.fragment_tableview);
        this.feature = feature;
        this.group = group;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once here and reused by every devices() call for the life of this
        // fragment.
        tank = TankList.list(getContext()).getSelectedTank();
        
        if (savedInstanceState != null) {
            firstLoad = savedInstanceState.getBoolean(KEY_FIRST_LOAD, firstLoad);
            // The feature is stored as its short value and mapped back through
            // M.C2Attribute.getAttribute.
            feature = M.C2Attribute.getAttribute(savedInstanceState.getShort(KEY_FEATURE));
            
            // The group is only written when non-null, so a missing key restores the null "no
            // filter" state.
            if (savedInstanceState.containsKey(KEY_GROUP)) {
                group = savedInstanceState.getLong(KEY_GROUP);
            }
        }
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
        
        // firstLoad is saved in onSaveInstanceState, so a recreated fragment that already ran its
        // first resume does not start a second load.
        if (firstLoad) {
            firstLoad = false;
            
            // A device whose loaded flag is null or false counts as not loaded, so one missing
            // device triggers a fetch for all of devices().
            if (!isLoaded()) {
                getInfo();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FIRST_LOAD, firstLoad);
        outState.putShort(KEY_FEATURE, feature.getValue());
        
        if (group != null) {
            outState.putLong(KEY_GROUP, group);
        }
    }
    
    @Override
    public String getTitle(Context context) {
        return featureTitle(context, feature);
    }
    
    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
     * so this can be called from comm callbacks as well as lifecycle methods.
     */
    private void updateDisplay() {
        FragmentActivity activity = getActivity();
        
        if (activity != null) {
            activity.runOnUiThread(() -> {
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }
    
    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        MenuItem item = menu.findItem(R.id.action_save);
        
        if (item == null) {
            return;
        }
        
        // The save action is shown only while at least one listed device has unsaved
        // AdvancedFeatures changes.
        item.setVisible(devices().contains(d -> d.advancedFeatures != null && d.advancedFeatures.dirty()));
    }
    
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_save, menu);
    }
    
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        
        return false;
    }
    
    private List<TDevice> devices() {
        // Recomputed on every call rather than cached, so row counts, row contents and saves all
        // see the same current device list. Example: with group 4, a supporting device whose
        // groupMask is null is left out.
        return tank.devices.filter(d -> d.isSupported(feature) && (group == null || (d.groupMask != null && d.groupMask.equals(group))));
    }
    
    private void getInfo() {
        // The anonymous List subclass names the one feature type to fetch for every listed device.
        MultiCommFragment.createGet(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            add(AdvancedFeatures.class);
        }});
    }
    
    private boolean isLoaded() {
        return !devices().contains(d -> BooleanUtils.notTrue(d.loaded(AdvancedFeatures.class)));
    }
    
    @Override
    public String titleForHeader(@NonNull UITableView tableView, int section) {
        return "";
    }
    
    @Override
    public String titleForFooter(@NonNull UITableView tableView, int section) {
        // The description appears only under the last section: section 0 with a single device,
        // section 1 otherwise.
        if (section == numberOfSections(tableView) - 1) {
            return featureDescription(getContext(), feature);
        }
        
        return "";
    }
    
    @Override
    public int numberOfSections(@NonNull UITableView tableView) {
        // With one device, only its own row is shown. Otherwise section 0 holds the single "all
        // devices" row and section 1 lists every device. Zero devices still gives two sections,
        // both empty.
        return devices().size() == 1 ? 1 : 2;
    }
    
    @Override
    public int numberOfRows(@NonNull UITableView tableView, int section) {
        int count = devices().size();
        // Example: 3 devices gives 1 row in section 0 (the "all devices" row) and 3 rows in
        // section 1; 1 device gives 1 row; 0 devices gives 0 rows in both sections.
        return count == 0 ? 0 : count == 1 || section == 0 ? 1 : count;
    }
    
    @Override
    public boolean isScrollEnabled() {
        return true;
    }
    
    @Override
    public int cellLayoutId(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return R.layout.cell_generic;
    }
    
    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, int id) {
        if (id != R.layout.cell_generic) {
            throw new IllegalArgumentException("Layout ID Not Supported: " + id);
        }
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(id, tableView, false);
        return new GenericViewHolder(view);
    }
    
    @Override
    public void updateRow(@NonNull UITableView tableView, @NonNull RecyclerView.ViewHolder holder, @NonNull IndexPath indexPath) {
        if (!(holder instanceof GenericViewHolder)) {
            return;
        }
        
        GenericViewHolder viewHolder = (GenericViewHolder) holder;
        viewHolder.icon.setVisibility(View.GONE);
        
        // With more than one device, section 0 is the combined row and section 1 row N is
        // devices().get(N); with one device the single row falls to the else branch as row 0.
        if (devices().size() > 1 && indexPath.section == 0) {
            viewHolder.label.setText(R.string.all_devices);
            // Only devices whose features finished loading contribute, so an unreachable device
            // does not hide the shared value of the others.
            List<AdvancedFeatures> list = devices().filter(d -> Boolean.TRUE.equals(d.loaded(AdvancedFeatures.class)) && d.advancedFeatures != null).map(d -> d.advancedFeatures);
            
            // The shared status is shown only when every loaded device renders the same text as
            // the first; mixed values, or no loaded device at all, show "---".
            if (list.size() > 0 && !list.contains(p -> !status(getContext(), feature, list.get(0)).equals(status(getContext(), feature, p)))) {
                viewHolder.description.setText(status(getContext(), feature, list.get(0)));
            } else {
                viewHolder.description.setText("---");
            }
        } else {
            TDevice device = devices().get(indexPath.row);
            // loaded is three-state: true shows the value, false means the device could not be
            // reached, and null means the load has not answered yet.
            Boolean loaded = device.loaded(AdvancedFeatures.class);
            // A device with an empty name is shown by its upper-cased serial number.
            viewHolder.label.setText(device.name.isEmpty() ? device.serialNumber.toUpperCase() : device.name);
            
            if (loaded != null && loaded && device.advancedFeatures != null) {
                viewHolder.description.setText(status(getContext(), feature, device.advancedFeatures));
            } else if (!device.isSupported(feature)) {
                viewHolder.description.setText(R.string.not_supported);
            } else {
                // Example: loaded == false shows "not connected"; loaded == null shows an ellipsis
                // while waiting.
                viewHolder.description.setText(loaded != null && !loaded ? R.string.not_connected : R.string.ellipsis);
            }
        }
    }
    
    @Override
    public boolean didSelectRow(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        if (devices().size() > 1 && indexPath.section == 0) {
            // The combined row edits only devices that have loaded features; unloaded devices are
            // left out of both the toggle and a later dialog result.
            _selectedDevices = devices().filter(d -> Boolean.TRUE.equals(d.loaded(AdvancedFeatures.class)) && d.advancedFeatures != null);
            List<AdvancedFeatures> list = _selectedDevices.map(d -> d.advancedFeatures);
            
            // handleEdit returns true only when it already changed the values (the boolean
            // toggles); for dialog features it returns false and saving happens later in onClose.
            if (handleEdit(this, feature, list)) {
                save();
            }
            
            updateDisplay();
        } else {
            TDevice device = devices().get(indexPath.row);
            // Even a single-device tap replaces _selectedDevices, so a dialog opened from this row
            // changes only this device.
            _selectedDevices = new List<TDevice>() {{ add(device); }};
            Boolean loaded = device.loaded(AdvancedFeatures.class);
            
            // Taps on rows whose features are not loaded do nothing, since there is no value to
            // toggle or replace.
            if (loaded != null && loaded && device.advancedFeatures != null) {
                if (handleEdit(this, feature, new List<AdvancedFeatures>() {{ add(device.advancedFeatures); }})) {
                    save();
                }
                
                updateDisplay();
            }
        }
        
        return true;
    }
    
    @Override
    public void cancel(int requestCode) {
        // KEY_GET is used here as the load request. Cancelling it leaves the screen, since nothing
        // can be shown without the data.
        if (requestCode == MultiCommFragment.KEY_GET) {
            navigation.pop();
        }
    }
    
    @Override
    public void retry(int requestCode) {
        // KEY_SAVE re-sends the whole devices() list through save(), not only the devices last
        // edited.
        if (requestCode == MultiCommFragment.KEY_GET) {
            getInfo();
        } else if (requestCode == MultiCommFragment.KEY_SAVE) {
            save();
        }
    }
    
    @Override
    public void finished(int requestCode, Response.ResponseCode response) {
        // Redraws whatever the response code, so labels and the save action's visibility follow
        // the devices' loaded and dirty state after every request.
        updateDisplay();
    }
    
    @Override
    public void onClose(int requestCode, Object object) {
        // requestCode here is the dialog type set in handleEdit; only Short values are applied, so
        // any other option value leaves the devices unchanged.
        if (object instanceof ChooserOption && _selectedDevices != null) {
            ChooserOption option = (ChooserOption) object;
            
            if (option.value instanceof Short) {
                if (requestCode == KEY_AUTO_DIM_OPTION) {
                    for (TDevice device : _selectedDevices) {
                        if (device.advancedFeatures != null) {
                            device.advancedFeatures.autoDimTimeout = (Short) option.value;
                        }
                    }
                    
                    save();
                } else if (requestCode == KEY_FAN_SPEED_OPTION) {
                    for (TDevice device : _selectedDevices) {
                        if (device.advancedFeatures != null) {
                            device.advancedFeatures.maxFanSpeed = (Short) option.value;
                        }
                    }
                    
                    save();
                }
                
                updateDisplay();
            }
        }
    }
    
    @Nullable
    @Override
    public ListAdapter getAdapter(int key) {
        // Without an attached context there is nothing to inflate into, so the dialog receives
        // null.
        Context context = getContext();
        
        if (context != null) {
            if (key == KEY_AUTO_DIM_OPTION) {
                return new ArrayAdapter<ChooserOption>(context, R.layout.spinner_item, timeoutOptions(context));
            } else if (key == KEY_FAN_SPEED_OPTION) {
                return new ArrayAdapter<ChooserOption>(context, R.layout.spinner_item, fanSpeedOptions());
            }
        }
        
        return null;
    }
    
    private void save() {
        // Passes every device in devices(), not just _selectedDevices; the same AdvancedFeatures
        // type is named as in getInfo.
        MultiCommFragment.createSave(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            add(AdvancedFeatures.class);
        }});
    }
    
    /**
     * Values are seconds; status looks a stored timeout up in this list to reuse its label.
     * Example: 300 shows the five-minute label.
     */
    public static List<ChooserOption> timeoutOptions(Context context) {
        return new List<ChooserOption>() {{
            add(new ChooserOption(context.getString(R.string.always_on), (short) 0));
            add(new ChooserOption(context.getString(R.string.thirty_seconds), (short) 30));
            add(new ChooserOption(context.getString(R.string.one_minute), (short) 60));
            add(new ChooserOption(context.getString(R.string.five_minutes), (short) 300));
            add(new ChooserOption(context.getString(R.string.ten_minutes), (short) 600));
            add(new ChooserOption(context.getString(R.string.thirty_minutes), (short) 1800));
            add(new ChooserOption(context.getString(R.string.one_hour), (short) 3600));
        }};
    }
    
    public static List<ChooserOption> fanSpeedOptions() {
        return new List<ChooserOption>() {{
            // The cast stores 0xFFFF as the short -1; status compares against the same cast, so
            // choosing "100%" displays as disabled.
            add(new ChooserOption("100%", (short) 0xFFFF));
            add(new ChooserOption("80%", (short) 800));
            add(new ChooserOption("60%", (short) 600));
            add(new ChooserOption("40%", (short) 400));
            add(new ChooserOption("20%", (short) 200));
            add(new ChooserOption("10%", (short) 100));
        }};
    }
    
    /**
     * Attributes outside the four handled here get an empty title.
     */
    public static String featureTitle(Context context, M.C2Attribute attribute) {
        switch (attribute) {
            case LocalControlEnabled:
                return context.getString(R.string.local_control);
            case AutoDimTimeout:
                return context.getString(R.string.led_auto_dim);
            case MaxFanSpeed:
                return context.getString(R.string.max_fan_speed);
            case FanShutdownEnabled:
                return context.getString(R.string.fan_shutdown_enabled);
        }
        
        return "";
    }
    
    /**
     * Used as the footer text of the last table section; unhandled attributes return an empty
     * string.
     */
    static String featureDescription(Context context, M.C2Attribute attribute) {
        switch (attribute) {
            case LocalControlEnabled:
                return context.getString(R.string.enable_the_use_of_the_buttons_on_the_device);
            case AutoDimTimeout:
                return context.getString(R.string.dim_the_indicator_leds_after_the_specified_number_of_seconds);
            case MaxFanSpeed:
                return context.getString(R.string.limit_the_maximum_allowed_fan_speed_this_could_potentially_reduce_the_maximum_output_of_the_devices_main_leds);
            case FanShutdownEnabled:
                return context.getString(R.string.disabling_fan_shutdown_will_keep_the_fan_running_constantly);
        }
        
        return "";
    }
    
    /**
     * Turns one device's stored value into the row text; a null field is treated as the default
     * (enabled, no auto-dim, or no fan limit).
     */
    public static String status(Context context, M.C2Attribute attribute, AdvancedFeatures features) {
        switch (attribute) {
            case LocalControlEnabled: {
                // Only an explicit false reads as disabled; null and true both read as enabled.
                return context.getString(features.localControlEnabled != null && !features.localControlEnabled ? R.string.disabled : R.string.enabled);
            }
            case AutoDimTimeout: {
                // The lambda needs an effectively final copy of the timeout, and a null timeout is
                // read as 0.
                final short timeout = features.autoDimTimeout == null ? 0 : features.autoDimTimeout;
                ChooserOption option = timeoutOptions(context).find(o -> o.value instanceof Short && (short) o.value == timeout);
                // A timeout with no matching option falls back to a formatted duration of timeout
                // * 1000; the multiplication is done in int, so even 32767 gives 32767000 without
                // overflow. Example: 45 is not an option, so 45000 is passed to formatDuration.
                return (option != null ? option.toString() : TimeUtilities.formatDuration(context, timeout * 1000));
            }
            case MaxFanSpeed: {
                // A null limit is treated as 0xFFFF, the same value the "100%" option stores, so
                // it reads as disabled.
                short speed = features.maxFanSpeed == null ? (short) 0xFFFF : features.maxFanSpeed;
                return (speed == (short) 0xFFFF ? context.getString(R.string.disabled) : NumberUtilities.asPercent(speed));
            }
            case FanShutdownEnabled: {
                return context.getString(features.fanShutdownEnabled != null && !features.fanShutdownEnabled ? R.string.disabled : R.string.enabled);
            }
        }
        
        return "";
    }
    
    /**
     * The first entry decides the new value for every entry, so a mixed selection ends up uniform;
     * an empty list does nothing and returns false. Returns true only when values were changed
     * here and the caller should save.
     */
    public static boolean handleEdit(Fragment fragment, M.C2Attribute feature, List<AdvancedFeatures> list) {
        AdvancedFeatures advanced = list.first();
        
        if (advanced == null) {
            return false;
        }
        
        switch (feature) {
            case LocalControlEnabled: {
                // Toggle rule: null or true becomes false, false becomes true, matching status
                // where null reads as enabled. Example: first device enabled and second disabled
                // makes both false.
                boolean value = advanced.localControlEnabled != null && !advanced.localControlEnabled;
                list.each(a -> a.localControlEnabled = value);
                // Handle Changes Locally
                return true;
            }
            case AutoDimTimeout: {
                ChooserDialog dialog = new ChooserDialog();
                dialog.setTitle(fragment.getString(R.string.auto_dim_timeout));
                dialog.setType(KEY_AUTO_DIM_OPTION);
                dialog.show(fragment.getChildFragmentManager(), "auto_dim_dialog");
                // The dialog finds its options through this fragment's getAdapter and reports back
                // through onClose, which saves, so nothing is saved here.
                return false;
            }
            case MaxFanSpeed: {
                ChooserDialog dialog = new ChooserDialog();
                dialog.setTitle(fragment.getString(R.string.max_fan_speed));
                dialog.setType(KEY_FAN_SPEED_OPTION);
                dialog.show(fragment.getChildFragmentManager(), "fan_speed_dialog");
                return false;
            }
            case FanShutdownEnabled: {
                boolean value = advanced.fanShutdownEnabled != null && !advanced.fanShutdownEnabled;
                list.each(a -> a.fanShutdownEnabled = value);
                // Handle Changes Locally
                return true;
            }
            default:
                return false;
        }
    }
    
}
