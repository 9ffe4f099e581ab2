/*
 * Shows one device's settings as a sectioned table and writes the user's edits back to the device.
 * rows() builds the sections from the device's loaded feature objects, and the table delegate
 * methods read it to draw and route each row. A tapped row opens a dialog or acts at once. The
 * dialog callbacks store the new value in the matching feature object and call save(), which
 * passes the device and a list of feature classes to MultiCommFragment.createSave. While the
 * fragment is resumed, getMode polls the operation mode, which decides whether boosted-battery
 * rows can be edited and whether BoostedBattery is included in the save.
 */
package com.evletia.mobius.flow;

import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.BatterySpeed;
import com.c2.comm.model.BoostedBattery;
import com.c2.comm.model.CoffeeInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.VectraInfo;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.calibration.CalibrationActivity;
import com.evletia.mobius.settings.advanced.ChooserOption;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own table delegate, its own dialog listener for every dialog it opens, its own menu
 * provider and its own save listener, so every callback reads and writes the same device and mode
 * fields.
 */
public
class FlowSettingsFragment extends BaseNavFragment implements
    UITableView.UITableViewDelegate,
    TextEditDialog.OnClose,
    DurationEntryDialog.Listener,
    ValueEntryDialog.Listener,
    MultiCommFragment.FeatureListener,
    MenuProvider,
    ChooserDialog.ChooserDialogInterface
{
    /**
     * Each key is used both as the dialog's fragment tag and as the key that onDurationChanged or
     * onValueChanged compares to find which field to update.
     */
    private static final String KEY_POWER_ON_DELAY = "POWER_ON_DELAY";
    private static final String KEY_FEED_MODE_RETURN = "FEED_MODE_RETURN";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_BOOSTED_BATTERY_POWER = "BOOSTED_BATTERY_POWER";
    private static final String KEY_BOOSTED_BATTERY_ON_TIME = "BOOSTED_BATTERY_ON_TIME";
    private static final String KEY_BOOSTED_BATTERY_OFF_TIME = "BOOSTED_BATTERY_OFF_TIME";
    private static final String KEY_BATTERY_BACKUP_SPEED = "BATTERY_BACKUP_SPEED";
    private static final String KEY_COFFEE_POWER_ON_DELAY = "COFFEE_POWER_ON_DELAY";

    /**
     * Set in onViewCreated; updateDisplay reloads it on the UI thread.
     */
    private UITableView tableView;
    /**
     * Comes from the second constructor, or is found again by serial in onCreate after the
     * fragment is re-created.
     */
    private TDevice device;
    private DateFormat dateFormat;
    /**
     * Replaced with a new Timer before each reschedule, because a java.util.Timer cannot schedule
     * tasks once it has been cancelled.
     */
    private Timer modeTimer = new Timer();
    /**
     * Cleared in onPause, so a mode response that arrives after pausing does not schedule another
     * poll.
     */
    private boolean continueMode = true;
    /**
     * Integer type codes passed to TextEditDialog and ChooserDialog; onClose and getAdapter tell
     * the dialogs apart by these codes, so the two values must differ.
     */
    private static final int KEY_COFFEE_STATUS_INTENSITY = 128;
    private static final int KEY_NAME = 127;

    /**
     * Stays null until a successful response gives a mode byte that getOperationMode recognises,
     * and goes back to null when it does not.
     */
    private M.OperationMode mode = null;

    /**
     * Option values are in tenths of a percent (1000 is 100%, 250 is 25%), which matches how
     * statusIntensity is stored. They are boxed as Short so the instanceof Short check in onClose
     * accepts them.
     */
    public static
    List<ChooserOption> coffeeStatusOptions(Context context)
    {
        return new List<ChooserOption>()
        {{
            add(new ChooserOption("100%", (short)1000));
            add(new ChooserOption("75%", (short)750));
            add(new ChooserOption("50%", (short)500));
            add(new ChooserOption("25%", (short)250));
            add(new ChooserOption(context.getString(R.string.off), (short)0));
        }};
    }

    /**
     * Used when the framework re-creates the fragment; device is then restored in onCreate from
     * the saved serial.
     */
    public
    FlowSettingsFragment()
    {
        super(R.layout.fragment_tableview);
    }

    public
    FlowSettingsFragment(TDevice device)
    {
        super(R.layout.fragment_tableview);
        this.device = device;
    }

    @Override
    public
    void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Locale-default date format used to show the last calibration time.
        dateFormat = SimpleDateFormat.getDateInstance();

        // On re-creation, only the currently selected tank's device list is searched for the
        // serial saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            String serial = savedInstanceState.getString(KEY_SERIAL);

            device = TankList.list(getContext()).getSelectedTank().devices.find(device -> device.serialNumber.equals(serial));
        }
    }

    @Override
    public
    void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        // The delegate must be set before updateDisplay reloads the table, so the table can query
        // this fragment for sections and cells.
        tableView.delegate = this;

        updateDisplay();
    }

    /**
     * A feature counts as dirty only if loaded() returns a non-null true and the feature object
     * exists. Boosted battery changes count only in BatteryBackup mode, the same condition under
     * which save() includes BoostedBattery.
     */
    private
    boolean isDirty()
    {
        Boolean vIsLoaded = device.loaded(VectraInfo.class);
        Boolean cIsLoaded = device.loaded(CoffeeInfo.class);
        Boolean batIsLoaded = device.loaded(BatterySpeed.class);
        Boolean boostedIsLoaded = device.loaded(BoostedBattery.class);

        return ((vIsLoaded != null && vIsLoaded && device.vectraInfo != null && device.vectraInfo.dirty()) ||
                (cIsLoaded != null && cIsLoaded && device.coffeeInfo != null && device.coffeeInfo.dirty()) ||
                (batIsLoaded != null && batIsLoaded && device.batterySpeed != null && device.batterySpeed.dirty()) ||
                (boostedIsLoaded != null && boostedIsLoaded && device.boostedBattery != null && device.boostedBattery.dirty() && mode == M.OperationMode.BatteryBackup));
    }

    @Override
    public
    void onPrepareMenu(@NonNull final Menu menu)
    {
        // Runs after each invalidateOptionsMenu call from updateDisplay, so the save item's
        // visibility follows isDirty after every refresh.
        MenuProvider.super.onPrepareMenu(menu);

        MenuItem save = menu.findItem(R.id.action_save);
        // Returns early if menu_save has not been inflated into this menu.
        if (save == null) return;

        boolean visible = isDirty();
        save.setVisible(visible);
    }

    @Override
    public
    void onCreateMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public
    boolean onMenuItemSelected(@NonNull final MenuItem item)
    {
        // Only the save action is handled; returning false leaves other items to other providers.
        if (item.getItemId() == R.id.action_save)
        {
            save();
            return true;
        }

        return false;
    }

    @Override
    public
    void onResume()
    {
        super.onResume();
        // Set again before getMode so polling restarts after a pause.
        continueMode = true;
        getMode();

        updateDisplay();
    }

    @Override
    public
    void onPause()
    {
        super.onPause();
        // Cancelling drops the pending tick. Clearing continueMode stops a response that is
        // already in flight from scheduling another tick.
        modeTimer.cancel();
        continueMode = false;
    }

    @Override
    public
    void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the serial is saved; onCreate uses it to find the device again.
        outState.putString(KEY_SERIAL, device.serialNumber);
    }

    @Override
    public
    String getTitle(Context context)
    {
        return context.getString(R.string.settings);
    }

    private
    void updateDisplay()
    {
        // Skipped when the fragment is detached. Posting to the UI thread lets request callbacks
        // call this from any thread.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                // Triggers onPrepareMenu, which shows or hides the save item.
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    /**
     * Rebuilt on every call from the current feature objects, so sections appear once their
     * feature is loaded. Index paths map to rows by position, so order matters. For example, a
     * device with only vectraInfo and a calibration whose dateOfLast is 0 gives [Name,
     * SerialNumber], [ClosedLoop, PowerOnDelay, FeedModeReturnDelay], [IsCalibrated].
     */
    private
    List<List<M.C2Attribute>> rows()
    {
        List<List<M.C2Attribute>> rows = new List<List<M.C2Attribute>>() {{
            add(new List<M.C2Attribute>() {{
                add(M.C2Attribute.Name);
                add(M.C2Attribute.SerialNumber);
            }});
        }};

        if (device.batterySpeed != null)
        {
            rows.add(new List<M.C2Attribute>() {{
                add(M.C2Attribute.BatteryBackupMaxSpeed);
                add(M.C2Attribute.BatteryBackupSpeed);
            }});
        }

        if (device.vectraInfo != null)
        {
            rows.add(new List<M.C2Attribute>() {{
                add(M.C2Attribute.ClosedLoop);
                add(M.C2Attribute.PowerOnDelay);
                add(M.C2Attribute.FeedModeReturnDelay);
            }});
        }

        if (device.coffeeInfo != null)
        {
            rows.add(new List<M.C2Attribute>() {{
                add(M.C2Attribute.CoffeePowerOnDelay);
                add(M.C2Attribute.CoffeeStatusIntensity);
            }});
        }

        if (device.boostedBattery != null)
        {
            rows.add(new List<M.C2Attribute>() {{
                add(M.C2Attribute.BoostedBatteryPower);
                add(M.C2Attribute.BoostedBatteryPowerOnTime);
                add(M.C2Attribute.BoostedBatteryPowerOffTime);
            }});
        }

        if (device.calibration != null)
        {
            // The last-calibrated row is added only when there is a calibration time to show.
            if (device.calibration.dateOfLast > 0)
            {
                rows.add(new List<M.C2Attribute>() {{
                    add(M.C2Attribute.IsCalibrated);
                    add(M.C2Attribute.LastCalibrationTime);
                }});
            }
            else
            {
                rows.add(new List<M.C2Attribute>() {{
                    add(M.C2Attribute.IsCalibrated);
                }});
            }
        }

        return rows;
    }

    @Override
    public
    String titleForHeader(UITableView tableView, int section)
    {
        // Each section is identified by its first attribute. Sections with no matching case, such
        // as the name and battery speed sections, get an empty header.
        switch (rows().get(section).get(0))
        {
            case ClosedLoop:
                return getString(R.string.vectra_options);
            case BoostedBatteryPower:
                return getString(R.string.boosted_battery);
            case CoffeePowerOnDelay:
                return M.b4("UXVhbnR1bSBPcHRpb25z");
        }

        return "";
    }

    @Override
    public
    String titleForFooter(UITableView tableView, int section)
    {
        // Explains why the boosted battery rows are drawn disabled and ignore taps outside
        // BatteryBackup mode.
        if (rows().get(section).get(0) == M.C2Attribute.BoostedBatteryPower)
        {
            return getString(R.string.boosted_battery_settings_can_only_be_changed_while_the_device_is_in_battery_backup_mode);
        }

        return "";
    }

    @Override
    public
    int numberOfSections(UITableView tableView)
    {
        return rows().size();
    }

    @Override
    public
    int numberOfRows(UITableView tableView, int section)
    {
        return rows().get(section).size();
    }

    @Override
    public
    RecyclerView.ViewHolder cellForId(UITableView tableView, int viewId)
    {
        // cellLayoutId always returns cell_generic, so this is the only layout that needs
        // supporting.
        switch (viewId)
        {
            case R.layout.cell_generic:
                View view = LayoutInflater.from(getContext()).inflate(viewId, tableView, false);
                return new GenericViewHolder(view);
            default: throw new IllegalArgumentException("Layout ID Not Supported: " + viewId);
        }
    }

    @Override
    public
    void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath)
    {
        // Views are recycled, so the icon, description and colours are reset first. Otherwise a
        // row could keep a disabled background or description from an earlier row.
        if (!(holder instanceof GenericViewHolder)) return;
        GenericViewHolder cell = (GenericViewHolder)holder;
        cell.icon.setVisibility(View.GONE);
        cell.description.setVisibility(View.GONE);
        cell.label.setTextColor(getResources().getColor(R.color.textColorPrimary, null));
        cell.itemView.setBackgroundColor(getResources().getColor(R.color.colorBackground, null));

        M.C2Attribute rowType = rows().get(indexPath.section).get(indexPath.row);
        switch (rowType)
        {
            case Name:
                cell.label.setText(R.string.device_name);
                cell.description.setVisibility(View.VISIBLE);
                cell.description.setText(device.name);
                break;
            case SerialNumber:
                cell.label.setText(R.string.serial_number);
                cell.description.setVisibility(View.VISIBLE);
                cell.description.setText(device.serialNumber.toUpperCase());
                break;
            case PowerOnDelay:
                cell.label.setText(R.string.power_on_delay);
                if (device.vectraInfo != null)
                {
                    // powerOnDelay is stored in seconds and formatDuration takes milliseconds, so
                    // 90 becomes 90000.
                    cell.description.setText(TimeUtilities.formatDuration(getContext(), device.vectraInfo.powerOnDelay * 1000));
                    cell.description.setVisibility(View.VISIBLE);
                }
                break;
            case FeedModeReturnDelay:
                cell.label.setText(R.string.feed_mode_return_delay);
                if (device.vectraInfo != null)
                {
                    cell.description.setText(TimeUtilities.formatDuration(getContext(), device.vectraInfo.feedModeReturnDelay * 1000));
                    cell.description.setVisibility(View.VISIBLE);
                }
                break;
            case ClosedLoop:
                cell.label.setText(R.string.mode);
                if (device.vectraInfo != null)
                {
                    cell.description.setText(device.vectraInfo.closedLoop ? R.string.closed_loop : R.string.return_pump);
                    cell.description.setVisibility(View.VISIBLE);
                }
                break;
            case CoffeePowerOnDelay:
                cell.label.setText(R.string.power_on_delay);
                if (device.coffeeInfo != null)
                {
                    cell.description.setText(TimeUtilities.formatDuration(getContext(), device.coffeeInfo.powerOnDelay * 1000));
                    cell.description.setVisibility(View.VISIBLE);
                }
                break;
            case CoffeeStatusIntensity:
                cell.label.setText(M.b4("U2tpbW1lciBMRUQgSW50ZW5zaXR5"));
                // Shown as 100% when coffeeInfo is missing.
                short status_intensity = 1000;
                if (device.coffeeInfo != null)
                {
                    status_intensity = device.coffeeInfo.statusIntensity;
                }
                cell.description.setVisibility(View.VISIBLE);
                // Zero shows the same text as the Off chooser option instead of a percentage.
                if (status_intensity == 0)
                {
                    cell.description.setText(R.string.off);
                }
                else
                {
                    cell.description.setText(NumberUtilities.asPercent(status_intensity));
                }
                break;
            case BoostedBatteryPower:
                cell.label.setText(R.string.power);
                if (device.boostedBattery != null)
                {
                    cell.description.setText(NumberUtilities.asPercent(device.boostedBattery.boostedBatteryPower));
                    cell.description.setVisibility(View.VISIBLE);
                }
                // The disabled background marks rows that didSelectRow will not edit outside
                // BatteryBackup mode.
                if (mode != M.OperationMode.BatteryBackup)
                {
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case BoostedBatteryPowerOnTime:
                cell.label.setText(R.string.on_time);
                if (device.boostedBattery != null)
                {
                    cell.description.setText(TimeUtilities.formatDuration(getContext(), device.boostedBattery.boostedBatteryPowerOnTime * 1000));
                    cell.description.setVisibility(View.VISIBLE);
                }
                if (mode != M.OperationMode.BatteryBackup)
                {
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case BoostedBatteryPowerOffTime:
                cell.label.setText(R.string.off_time);
                if (device.boostedBattery != null)
                {
                    cell.description.setText(TimeUtilities.formatDuration(getContext(), device.boostedBattery.boostedBatteryPowerOffTime * 1000));
                    cell.description.setVisibility(View.VISIBLE);
                }
                if (mode != M.OperationMode.BatteryBackup)
                {
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case IsCalibrated:
                cell.label.setText(R.string.calibrate);
                // The calibration rows are disabled in closed-loop mode, the same condition under
                // which didSelectRow does not launch calibration.
                if (device.vectraInfo != null && device.vectraInfo.closedLoop)
                {
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case LastCalibrationTime:
                cell.label.setText(R.string.last_calibrated);
                if (device.calibration != null)
                {
                    // Multiplying by a long avoids int overflow, since any value above about 2.1
                    // million seconds overflows an int once multiplied by 1000.
                    Date date = new Date(device.calibration.dateOfLast * (long) 1000);
                    cell.description.setText(dateFormat.format(date));
                    cell.description.setVisibility(View.VISIBLE);
                }
                if (device.vectraInfo != null && device.vectraInfo.closedLoop)
                {
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case BatteryBackupMaxSpeed:
                cell.label.setText(R.string.battery_backup_max_speed);
                if (device.batterySpeed != null)
                {
                    cell.description.setText(NumberUtilities.asPercent(device.batterySpeed.batteryBackupMaxSpeed));
                    cell.description.setVisibility(View.VISIBLE);
                    // Always drawn disabled; didSelectRow has no case for BatteryBackupMaxSpeed,
                    // so tapping it does nothing.
                    cell.itemView.setBackgroundColor(getResources().getColor(R.color.cell_disabled, null));
                }
                break;
            case BatteryBackupSpeed:
                cell.label.setText(R.string.battery_backup_speed);
                if (device.batterySpeed != null)
                {
                    cell.description.setText(NumberUtilities.asPercent(device.batterySpeed.batteryBackupSpeed));
                    cell.description.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public
    boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        // Uses the same rows() mapping as updateRow, so the tapped cell and the attribute acted on
        // stay the same. Every path returns true.
        M.C2Attribute rowType = rows().get(indexPath.section).get(indexPath.row);
        switch (rowType)
        {
            case Name:
            {
                TextEditDialog dialog = new TextEditDialog();
                // Names are limited to 32 characters. The KEY_NAME type sends the result to the
                // first branch of onClose.
                dialog.setMaxLength(32);
                dialog.setStartText(device.name);
                dialog.setTitle(getString(R.string.device_name));
                dialog.setType(KEY_NAME);
                dialog.show(getChildFragmentManager(), "name_dialog");
            }
            break;
            case PowerOnDelay:
                if (device.vectraInfo != null)
                {
                    // Durations are entered in seconds, from 0 to 3600. Any result fits in a short
                    // when onDurationChanged narrows it.
                    DurationEntryDialog durationDialog = DurationEntryDialog.create(KEY_POWER_ON_DELAY, device.vectraInfo.powerOnDelay, 0, 3600);
                    durationDialog.show(getChildFragmentManager(), KEY_POWER_ON_DELAY);
                }
                break;
            case FeedModeReturnDelay:
                if (device.vectraInfo != null)
                {
                    DurationEntryDialog durationDialog = DurationEntryDialog.create(KEY_FEED_MODE_RETURN, NumberUtilities.getUnsignedShort(device.vectraInfo.feedModeReturnDelay), 0, 3600);
                    durationDialog.show(getChildFragmentManager(), KEY_FEED_MODE_RETURN);
                }
                break;
            case CoffeePowerOnDelay:
                if (device.coffeeInfo != null)
                {
                    DurationEntryDialog durationDialog = DurationEntryDialog.create(KEY_COFFEE_POWER_ON_DELAY, device.coffeeInfo.powerOnDelay, 0, 3600);
                    durationDialog.show(getChildFragmentManager(), KEY_COFFEE_POWER_ON_DELAY);
                }
                break;
            case CoffeeStatusIntensity:
            {
                // The chooser gets its options through getAdapter using this type code, and
                // returns the chosen ChooserOption to onClose.
                ChooserDialog chooserDialog = new ChooserDialog();
                chooserDialog.setTitle(M.b4("U2tpbW1lciBMRUQgSW50ZW5zaXR5"));
                chooserDialog.setType(KEY_COFFEE_STATUS_INTENSITY);
                chooserDialog.show(getChildFragmentManager(), "status_intensity_dialog");
            }
                break;
            case ClosedLoop:
                if (device.vectraInfo != null)
                {
                    // Toggled at once with no dialog, then saved immediately.
                    device.vectraInfo.closedLoop = !device.vectraInfo.closedLoop;
                }
                save();
                break;
            case BoostedBatteryPower:
                // Editing is allowed only in BatteryBackup mode. The range 0 to 1000 is in tenths
                // of a percent; format and unformat convert it to whole percent for display.
                if (mode == M.OperationMode.BatteryBackup && device.boostedBattery != null)
                {
                    ValueEntryDialog valueEntryDialog = ValueEntryDialog.create(KEY_BOOSTED_BATTERY_POWER, getString(R.string.battery_power), "", "%", device.boostedBattery.boostedBatteryPower, 0.0, 1000.0);
                    valueEntryDialog.show(getChildFragmentManager(), KEY_BOOSTED_BATTERY_POWER);
                }
                break;
            case BoostedBatteryPowerOnTime:
                if (mode == M.OperationMode.BatteryBackup && device.boostedBattery != null)
                {
                    DurationEntryDialog durationDialog = DurationEntryDialog.create(KEY_BOOSTED_BATTERY_ON_TIME, NumberUtilities.getUnsignedShort(device.boostedBattery.boostedBatteryPowerOnTime), 0, 3600);
                    durationDialog.show(getChildFragmentManager(), KEY_BOOSTED_BATTERY_ON_TIME);
                }
                break;
            case BoostedBatteryPowerOffTime:
                if (mode == M.OperationMode.BatteryBackup && device.boostedBattery != null)
                {
                    DurationEntryDialog durationDialog = DurationEntryDialog.create(KEY_BOOSTED_BATTERY_OFF_TIME, NumberUtilities.getUnsignedShort(device.boostedBattery.boostedBatteryPowerOffTime), 0, 3600);
                    durationDialog.show(getChildFragmentManager(), KEY_BOOSTED_BATTERY_OFF_TIME);
                }
                break;
            case IsCalibrated:
                // Calibration opens only when the device is not in closed-loop mode or has no
                // vectraInfo. The activity gets the device by serial through the DEVICE extra.
                if (device.vectraInfo == null || !device.vectraInfo.closedLoop)
                {
                    Intent intent = new Intent(getContext(), CalibrationActivity.class);
                    intent.putExtra("DEVICE", device.serialNumber);
                    startActivity(intent);
                }
                break;
            case BatteryBackupSpeed:
                if (device.batterySpeed != null)
                {
                    // The upper limit is the device's reported maximum battery backup speed.
                    ValueEntryDialog valueEntryDialog = ValueEntryDialog.create(KEY_BATTERY_BACKUP_SPEED, getString(R.string.battery_backup_speed), "", "%", device.batterySpeed.batteryBackupSpeed, 0.0, device.batterySpeed.batteryBackupMaxSpeed);
                    valueEntryDialog.show(getChildFragmentManager(), KEY_BATTERY_BACKUP_SPEED);
                }
                break;
        }
        return true;
    }

    @Override
    public
    void onClose(int type, Object object)
    {
        // The name goes through device.saveName with an empty callback, and the tank list is saved
        // locally. It does not go through save(), so no MultiCommFragment save is started.
        if (type == KEY_NAME && object instanceof String)
        {
            String name = (String)object;
            device.saveName(getContext(), name, (r) -> {});
            TankList.list(getContext()).save(getContext());

            updateDisplay();
        }
        else if (type == KEY_COFFEE_STATUS_INTENSITY && object instanceof ChooserOption)
        {
            ChooserOption status_intensity = (ChooserOption)object;
            // Only Short values are accepted, which coffeeStatusOptions always provides.
            if (status_intensity.value instanceof Short)
            {
                if (device.coffeeInfo != null)
                {
                    device.coffeeInfo.statusIntensity = (Short)status_intensity.value;
                    save();
                }
            }
        }
    }

    @Override
    public
    void onDurationChanged(String key, int duration)
    {
        // Each branch updates its field and saves only if that feature object exists; an unknown
        // key does nothing.
        if (key.equals(KEY_FEED_MODE_RETURN))
        {
            if (device.vectraInfo != null)
            {
                // Narrowing to short is lossless here because the dialogs limit durations to 3600.
                device.vectraInfo.feedModeReturnDelay = (short) duration;

                save();
            }
        }
        else if (key.equals(KEY_POWER_ON_DELAY))
        {
            if (device.vectraInfo != null)
            {
                device.vectraInfo.powerOnDelay = (short) duration;

                save();
            }
        }
        else if (key.equals(KEY_BOOSTED_BATTERY_ON_TIME))
        {
            if (device.boostedBattery != null)
            {
                device.boostedBattery.boostedBatteryPowerOnTime = (short) duration;

                save();
            }
        }
        else if (key.equals(KEY_BOOSTED_BATTERY_OFF_TIME))
        {
            if (device.boostedBattery != null)
            {
                device.boostedBattery.boostedBatteryPowerOffTime = (short) duration;

                save();
            }
        }
        else if (key.equals(KEY_COFFEE_POWER_ON_DELAY))
        {
            if (device.coffeeInfo != null)
            {
                device.coffeeInfo.powerOnDelay = (short) duration;

                save();
            }
        }
    }

    @Override
    public
    void onValueChanged(String key, double value)
    {
        if (key.equals(KEY_BOOSTED_BATTERY_POWER))
        {
            if (device.boostedBattery != null)
            {
                // The double is cut toward zero before narrowing, so 755.9 becomes 755. The dialog
                // range of 0 to 1000 fits in a short.
                device.boostedBattery.boostedBatteryPower = (short) (int) value;

                save();
            }
        }
        else if (key.equals(KEY_BATTERY_BACKUP_SPEED))
        {
            if (device.batterySpeed != null)
            {
                device.batterySpeed.batteryBackupSpeed = (short) (int) value;

                save();
            }
        }
    }

    @Nullable
    @Override
    public
    ListAdapter getAdapter(int type)
    {
        // Returns null when detached or when the type is not the status-intensity chooser.
        if (getContext() != null)
        {
            if (type == KEY_COFFEE_STATUS_INTENSITY)
            {
                return new ArrayAdapter<>(getContext(), R.layout.spinner_item, coffeeStatusOptions(getContext()));
            }
        }

        return null;
    }

    // Stored values are in tenths of a percent; the entry dialog shows whole percent.
    @Override
    public
    String format(String key, double value)
    {
        // For example, a stored 755 becomes 75.5, which rounds to 76 and is shown as "76".
        return String.format(Locale.getDefault(), "%d", Math.round(value / 10));
    }

    @Override
    public
    double unformat(String key, String formatted) throws NumberFormatException
    {
        // The reverse of format: "75" becomes 750. Text that is not a number makes parseDouble
        // throw NumberFormatException to the dialog.
        return Double.parseDouble(formatted) * 10;
    }

    // Polls the device's operation mode once a second while the fragment is resumed.
    private
    void getMode()
    {
        // Polls only when a boosted battery section exists, since only those rows and save()
        // depend on mode. Otherwise no request or timer is started and mode keeps its value.
        if (rows().contains(list -> list.contains(rowType -> rowType == M.C2Attribute.BoostedBatteryPower)))
        {
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response ->
            {
                GetC2AttrFsciResponse fResponse = new GetC2AttrFsciResponse(response);

                // On an error response, mode is left as it was, but the display still refreshes
                // and polling continues.
                if (fResponse.response_code == Response.ResponseCode.NO_ERROR)
                {
                    List data = fResponse.getAttributeValue(M.C2Attribute.OperationMode);
                    // The mode comes from the first byte of the attribute's first value; an
                    // unrecognised byte makes mode null.
                    if (data != null && M.OperationMode.getOperationMode(((byte[]) data.get(0))[0]) != null)
                    {
                        mode = M.OperationMode.getOperationMode(((byte[]) data.get(0))[0]);
                    }
                    else
                    {
                        mode = null;
                    }
                }

                updateDisplay();

                // Scheduling from inside the response callback means the next request is sent only
                // after the previous response arrives, about a second later.
                if (continueMode)
                {
                    modeTimer.cancel();
                    modeTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            getMode();
                        }
                    };
                    modeTimer.schedule(task, 1000);
                }
            });
            // The attribute is added after the callback is built but before the request is sent.
            request.addAttribute(M.C2Attribute.OperationMode);
            Comm.sendRequest(getContext(), request);
        }
    }

    private
    void save()
    {
        // VectraInfo, BatterySpeed and CoffeeInfo are always listed.
        List<Class<? extends Feature>> features = new List<Class<? extends Feature>>() {{
            add(VectraInfo.class);
            add(BatterySpeed.class);
            add(CoffeeInfo.class);
        }};

        // BoostedBattery is added only in BatteryBackup mode, to match the rule shown in the
        // boosted battery footer.
        if (mode != null && mode == M.OperationMode.BatteryBackup)
        {
            features.add(BoostedBattery.class);
        }

        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
            add(FlowSettingsFragment.this.device);
        }}, features);
    }

    /**
     * Retrying calls save() again, which rebuilds the feature list with the current mode.
     */
    @Override
    public
    void retry(int requestId)
    {
        save();
    }

    /**
     * Refreshes whatever the response code, so the table and the save item show the device's
     * current values.
     */
    @Override
    public
    void finished(int requestId, Response.ResponseCode responseCode)
    {
        updateDisplay();
    }

    /**
     * Does nothing; edited values stay in the device's feature objects.
     */
    @Override
    public
    void cancel(int requestId)
    {

    }

    @Override
    public
    int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * Returns empty text for every key and value.
     */
    @Override
    public
    String info(String key, double value)
    {
        return "";
    }
}
