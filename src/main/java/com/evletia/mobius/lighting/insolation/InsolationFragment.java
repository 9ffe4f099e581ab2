/*
 * Lets the user view and edit a per-day schedule of sunrise, sunset, moonrise, moonset and sun and
 * moon intensity for the selected tank's devices that support insolation and belong to one group.
 * onCreate picks those devices. onResume copies the first device's schedule into a local working
 * copy, writes it back to every device through sync, and reloads a nine-row table for the day at
 * index. Every edit (flag toggle, time picker, intensity slider) changes the working entry at
 * index, then sync copies it into the devices and updateDisplay redraws. Save sends the schedule
 * to the devices, and a picked CSV file can replace the working copy.
 */
package com.evletia.mobius.lighting.insolation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.FileUtils;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.settings.advanced.ChooserOption;
import com.evletia.mobius.tankList.MobiusApplication;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.utilities.SliderFragment;
import com.evletia.mobius.utilities.TimePickerFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormatSymbols;

import org.javatuples.Pair;

public class InsolationFragment extends BaseNavFragment implements SliderFragment.SliderListener, UITableView.UITableViewDelegate, TimePickerFragment.TimerPickerListener, ChooserDialog.ChooserDialogInterface, MultiCommFragment.FeatureListener, MenuProvider
{
    /**
     * Preferences file that keeps the last viewed day index, so reopening the screen shows the
     * same day.
     */
    private static final String KEY_PREFS_INSOLATION = "mobius.PREFS_INSOLATION";
    private static final String KEY_INDEX = "mobius.INDEX";
    private static final String KEY_GROUP = "KEY_GROUP";
    private static final String KEY_LAST_INDEX = "mobius.LAST_INDEX";
    /**
     * Chooser type codes passed to ChooserDialog.setType, then matched again in getAdapter and
     * onClose to tell the month and day dialogs apart.
     */
    private static final int KEY_MONTH = 650;
    private static final int KEY_DAY = 651;
    private static final String KEY_TIME = "mobius.TIME";
    private static final String KEY_INTENSITY = "mobius.INTENSITY";
    private static final String KEY_VARIABLE = "mobius.VARIABLE";

    /**
     * Devices chosen in onCreate; the first one is the source of the schedule in updateInsolation,
     * and all of them receive it in sync.
     */
    List<TDevice> devices = new List<>();

    /**
     * Working copy that every edit changes; devices only see a change once sync copies it into
     * them.
     */
    private Insolation insolation = new Insolation(false);

    /**
     * Position in insolation.table, turned into a zero-based (month, day) pair by
     * Insolation.getDate and back by Insolation.getIndex.
     */
    private int index = 0;
    /**
     * Null selects devices with no group mask; otherwise only devices whose mask equals this
     * value.
     */
    private Long group = null;

    /**
     * Target of the open time picker or slider; selectedVariable is kept in saved state under
     * KEY_VARIABLE, but selectedItem is not, so the result callbacks fall back to the entry at
     * index when it is null.
     */
    InsolationEntry selectedItem;
    InsolationEntry.InsolationVariable selectedVariable;

    public InsolationFragment()
    {
        super(R.layout.fragment_tableview);
    }

    /**
     * The group is also written to saved state, because Android rebuilds a fragment through the
     * no-argument constructor, which leaves group null.
     */
    public InsolationFragment(Long group)
    {
        super(R.layout.fragment_tableview);
        this.group = group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tank selected = TankList.list(getContext()).getSelectedTank();

        // With no saved group, group keeps its constructor value, which is null after the
        // no-argument constructor.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GROUP))
        {
            this.group = savedInstanceState.getLong(KEY_GROUP);
        }

        if (savedInstanceState != null)
        {
            selectedVariable = (InsolationEntry.InsolationVariable) savedInstanceState.getSerializable(KEY_VARIABLE);
        }

        // && binds tighter than ||, so a device is kept when it supports insolation and either
        // both its mask and group are null or its mask equals group; for example, group 2 keeps
        // only devices with groupMask 2.
        devices = selected.devices.filter(x -> Insolation.checkSupport(x) && (x.groupMask == null && group == null || x.groupMask != null && x.groupMask.equals(group)));
    }

    private UITableView tableView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The last index from preferences is the default, and saved state, when present, overrides
        // it.
        index = getContext().getSharedPreferences(KEY_PREFS_INSOLATION, 0).getInt(KEY_LAST_INDEX, 0);
        if (savedInstanceState != null)
        {
            index = savedInstanceState.getInt(KEY_INDEX);
        }

        tableView = view.findViewById(R.id.tableView);
        // Setting the delegate makes the table ask this fragment for its sections, rows and cells.
        tableView.delegate = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Order matters: the working copy is loaded from the first device, sync makes all devices
        // match it, and only then is the table redrawn.
        updateInsolation();
        sync();
        updateDisplay();
    }

    private void updateInsolation()
    {
        TDevice master = devices.first();

        // If there is no first device or it has no schedule, the working copy keeps its earlier
        // contents.
        if (master != null && master.insolation != null)
        {
            this.insolation.enabled = master.insolation.enabled;
            // New InsolationEntry objects are built from each master entry's data() instead of
            // holding the master's entry references.
            this.insolation.table = master.insolation.table.map(x -> new InsolationEntry(x.data()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INDEX, index);

        if (group != null)
        {
            outState.putLong(KEY_GROUP, group);
        }

        if (selectedVariable != null)
        {
            outState.putSerializable(KEY_VARIABLE, selectedVariable);
        }

        // The index also goes to preferences, so a fresh start of the screen opens on the same
        // day.
        SharedPreferences prefs = getContext().getSharedPreferences(KEY_PREFS_INSOLATION, 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(KEY_LAST_INDEX, index);
        editor.apply();
    }

    @Override
    public String getTitle(Context context) { return context.getString(R.string.insolation); }

    /**
     * Request code for the file chooser; onActivityResult handles only results carrying it.
     */
    private static final int KEY_FILE_SELECT_CODE = 3815;

    private void updateDisplay()
    {
        if (getActivity() != null)
        {
            // The redraw is posted to the UI thread; without an activity nothing is redrawn.
            getActivity().runOnUiThread(() -> {
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        MenuItem save = menu.findItem(R.id.action_save);
        MenuItem choose = menu.findItem(R.id.action_choose);

        if (save != null && choose != null)
        {
            // Save is visible only while some device reports its schedule as dirty, which sync can
            // cause after any edit.
            save.setVisible(devices.contains(x -> x.insolation != null && x.insolation.dirty()));
            choose.setVisible(true);
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_insolation, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_save)
        {
            save();
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_choose)
        {
            selectFile();
            return true;
        }

        return false;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        return getString(R.string.insolation);
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public boolean isScrollEnabled()
    {
        return true;
    }

    @Override
    public int numberOfSections(UITableView table)
    {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView table, int section)
    {
        // Fixed rows: month, day, enabled, sunrise, sunset, sun intensity, moonrise, moonset, moon
        // intensity; updateRow and didSelectRow switch on the same row numbers, so they must be
        // changed together.
        return 9;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView table, int id)
    {
        if (id == R.layout.cell_generic)
        {
            View view = LayoutInflater.from(getContext()).inflate(id, table, false);
            return new GenericViewHolder(view);
        }

        // cellLayoutId only ever returns cell_generic, so no other id reaches this method.
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public int cellLayoutId(UITableView table, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView table, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
        if (!(viewHolder instanceof GenericViewHolder))
        {
            return;
        }

        GenericViewHolder cell = (GenericViewHolder) viewHolder;
        cell.icon.setVisibility(View.GONE);
        // Every row reads the same entry, the one at index, and date holds its zero-based month
        // and day.
        InsolationEntry entry = insolation.table.get(index);
        Pair<Integer, Integer> date = Insolation.getDate(index);

        switch (indexPath.row)
        {
            case 0:
                DateFormatSymbols dateFormat = new DateFormatSymbols();
                cell.label.setText(R.string.month);
                // value0 is a zero-based month that indexes the locale's month names directly.
                cell.description.setText(dateFormat.getMonths()[date.getValue0()]);
                break;
            case 1:
                cell.label.setText(R.string.day);
                // value1 is zero-based, so 0 is shown as "1".
                cell.description.setText(String.valueOf(date.getValue1() + 1));
                break;
            case 2:
                // Flag 1 marks the day as enabled
                cell.label.setText(R.string.enabled);
                cell.description.setText(entry.has(InsolationEntry.FLAG_ACTIVE) ? R.string.on : R.string.off);
                break;
            case 3:
                cell.label.setText(R.string.sunrise);
                // Times are stored as minutes since midnight; 390 is 6:30, shown in 12- or 24-hour
                // form by the app setting.
                cell.description.setText(TimeUtilities.convertMinuteToTime(entry.get(InsolationEntry.InsolationVariable.Sunrise), false, SettingsFragment.is24HourClock(getContext())));
                break;
            case 4:
                cell.label.setText(R.string.sunset);
                cell.description.setText(TimeUtilities.convertMinuteToTime(entry.get(InsolationEntry.InsolationVariable.Sunset), false, SettingsFragment.is24HourClock(getContext())));
                break;
            case 5:
                cell.label.setText(R.string.sun_intensity);
                // Intensities are edited on a 0 to 1000 slider and shown as a percent.
                cell.description.setText(NumberUtilities.asPercent(entry.get(InsolationEntry.InsolationVariable.SunIntensity)));
                break;
            case 6:
                cell.label.setText(R.string.moonrise);
                cell.description.setText(TimeUtilities.convertMinuteToTime(entry.get(InsolationEntry.InsolationVariable.Moonrise), false, SettingsFragment.is24HourClock(getContext())));
                break;
            case 7:
                cell.label.setText(R.string.moonset);
                cell.description.setText(TimeUtilities.convertMinuteToTime(entry.get(InsolationEntry.InsolationVariable.Moonset), false, SettingsFragment.is24HourClock(getContext())));
                break;
            case 8:
                cell.label.setText(R.string.moon_intensity);
                cell.description.setText(NumberUtilities.asPercent(entry.get(InsolationEntry.InsolationVariable.MoonIntensity)));
                break;
        }
    }

    @Override
    public boolean didSelectRow(UITableView table, IndexPath indexPath)
    {
        InsolationEntry entry = insolation.table.get(index);

        switch (indexPath.row)
        {
            case 0:
                // The dialog gets its options from getAdapter with KEY_MONTH and returns the
                // choice through onClose.
                ChooserDialog month = new ChooserDialog();
                month.setTitle(getString(R.string.month));
                month.setType(KEY_MONTH);
                month.show(getChildFragmentManager(), "month_dialog");
                break;
            case 1:
                ChooserDialog day = new ChooserDialog();
                day.setTitle(getString(R.string.day));
                day.setType(KEY_DAY);
                day.show(getChildFragmentManager(), "day_dialog");
                break;
            case 2:
                // Toggling only changes the working copy and the devices in memory; nothing is
                // sent until the user saves.
                if (entry.has(InsolationEntry.FLAG_ACTIVE))
                {
                    entry.unset(InsolationEntry.FLAG_ACTIVE);
                }
                else
                {
                    entry.set(InsolationEntry.FLAG_ACTIVE);
                }

                sync();
                updateDisplay();
                break;
            case 3:
                pickTime(entry, InsolationEntry.InsolationVariable.Sunrise);
                break;
            case 4:
                pickTime(entry, InsolationEntry.InsolationVariable.Sunset);
                break;
            case 5:
                chooseIntensity(entry, InsolationEntry.InsolationVariable.SunIntensity);
                break;
            case 6:
                pickTime(entry, InsolationEntry.InsolationVariable.Moonrise);
                break;
            case 7:
                pickTime(entry, InsolationEntry.InsolationVariable.Moonset);
                break;
            case 8:
                chooseIntensity(entry, InsolationEntry.InsolationVariable.MoonIntensity);
                break;
        }

        return true;
    }

    @Override
    public void onClose(int type, Object object)
    {
        // The current date is read before index changes, so the part not being chosen is kept;
        // picking April (3) while on day 14 gives getIndex(3, 14).
        Pair<Integer, Integer> date = Insolation.getDate(index);

        // Results that are not a ChooserOption with an Integer value are ignored and preferences
        // are left alone.
        if (object instanceof ChooserOption && ((ChooserOption) object).value instanceof Integer)
        {
            switch (type)
            {
                case KEY_MONTH:
                    index = Insolation.getIndex((Integer)((ChooserOption) object).value, date.getValue1());
                    updateDisplay();
                    break;
                case KEY_DAY:
                    index = Insolation.getIndex(date.getValue0(), (Integer)((ChooserOption) object).value);
                    updateDisplay();
                    break;
            }

            // The new index is stored at once so it survives even if saved state is never written.
            SharedPreferences prefs = getContext().getSharedPreferences(KEY_PREFS_INSOLATION, 0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(KEY_LAST_INDEX, index);
            editor.apply();
        }
    }

    @Override
    public ListAdapter getAdapter(int type)
    {
        List<ChooserOption> options = new List<>();
        Pair<Integer, Integer> date = Insolation.getDate(index);

        switch (type)
        {
            case KEY_MONTH:
                DateFormatSymbols format = new DateFormatSymbols();
                String[] months = format.getMonths();

                for (int month = 0; month < months.length; month++)
                {
                    options.add(new ChooserOption(months[month], month));
                }
                break;
            case KEY_DAY:
                // Day options depend on the month currently shown; a month with 30 days gives
                // values 0 to 29 labelled 1 to 30.
                for (int day = 0; day < Insolation.daysInMonth[date.getValue0()]; day++)
                {
                    options.add(new ChooserOption(String.valueOf(day + 1), day));
                }
                break;
        }

        return new ArrayAdapter<>(getContext(), R.layout.spinner_item, options);
    }

    private void pickTime(InsolationEntry entry, InsolationEntry.InsolationVariable option)
    {
        this.selectedItem = entry;
        this.selectedVariable = option;

        // The stored minutes are split for the picker; 1125 becomes hour 18 and minute 45.
        short time = entry.get(option);
        // KEY_TIME comes back as the type in onTimeChanged, which ignores any other type.
        TimePickerFragment timePicker = TimePickerFragment.create(KEY_TIME, time / 60, time % 60, false, 1, DateFormat.is24HourFormat(getContext()));
        timePicker.show(getChildFragmentManager(), "time_picker");
    }

    @Override
    public void onTimeChanged(String type, int hour, int minute)
    {
        if (type.equals(KEY_TIME))
        {
            // After the fragment is rebuilt selectedItem is null, so the entry at index is used,
            // with selectedVariable restored from saved state.
            if (selectedItem == null)
            {
                selectedItem = insolation.table.get(index);
            }
            // Hour and minute are joined back into minutes; 18:45 gives 18 * 60 + 45 = 1125.
            selectedItem.set(selectedVariable, (short)((hour * 60) + minute));
            sync();
            updateDisplay();
        }
    }

    private void chooseIntensity(InsolationEntry entry, InsolationEntry.InsolationVariable option)
    {
        this.selectedItem = entry;
        this.selectedVariable = option;

        // The slider spans 0 to 1000, starts at the stored value and uses format() for its label.
        SliderFragment slider = SliderFragment.create(KEY_INTENSITY, getString(R.string.intensity), 0, 1000, entry.get(option));
        slider.show(getChildFragmentManager(), "intensity_dialog");
    }

    /**
     * Closing a chooser without choosing leaves the index and data unchanged.
     */
    @Override
    public void cancel(int type) { }

    /**
     * selectedItem and selectedVariable were set by chooseIntensity just before the slider was
     * shown, or are restored from the current index and saved state after recreation.
     */
    @Override
    public void onSliderChanged(String type, int value)
    {
        // Same fallback as onTimeChanged when selectedItem was lost on recreation.
        if (selectedItem == null)
        {
            selectedItem = insolation.table.get(index);
        }
        // Slider values run from 0 to 1000, which fits in a short.
        selectedItem.set(selectedVariable, (short)value);
        sync();
        updateDisplay();
    }

    @Override
    public String format(String type, int value)
    {
        // Uses the same percent formatting as the intensity rows.
        return NumberUtilities.asPercent((short)value);
    }

    /**
     * Replaces each device's enabled flag and table with rebuilt entries from the working copy;
     * devices with no schedule are skipped, and nothing is sent.
     */
    private void sync()
    {
        for (TDevice device : devices)
        {
            if (device.insolation != null)
            {
                device.insolation.enabled = insolation.enabled;
                device.insolation.table = insolation.table.map(x -> new InsolationEntry(x.data()));
            }
        }
    }

    private void save()
    {
        // Syncing first makes sure the devices hold the latest edits before they are sent.
        sync();

        // Only the Insolation feature is sent; the outcome comes back through finished, and retry
        // starts the whole save again.
        MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>()
        {{
            add(Insolation.class);
        }});
    }

    @Override
    public void retry(int type) { save(); }

    @Override
    public void finished(int type, Response.ResponseCode responseCode)
    {
        // The redraw re-evaluates Save visibility against the devices' dirty state after the save.
        updateDisplay();
    }

    private void selectFile()
    {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);

        chooseFile.setType("text/csv");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

        try
        {
            // The flag is set just before control passes to the external chooser.
            MobiusApplication.quickResume = true;
            startActivityForResult(Intent.createChooser(chooseFile, getString(R.string.select_a_file_to_upload)), KEY_FILE_SELECT_CODE);
        }
        catch (ActivityNotFoundException ex)
        {
            // Shown when no app can handle the chooser intent.
            Toast.makeText(getActivity(), getString(R.string.please_install_a_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == KEY_FILE_SELECT_CODE && resultCode == Activity.RESULT_OK)
        {
            try
            {
                Uri fileUri = data.getData();

                // The content Uri is copied to a local file first, so it can be read with a plain
                // FileInputStream.
                File file = FileUtils.copyFile(getContext(), "temporary_insolation_data", fileUri);
                FileInputStream insolation = new FileInputStream(file);

                byte[] buffer = new byte[insolation.available()];
                insolation.read(buffer);

                // parse returns null for content it cannot read as an insolation CSV, which leads
                // to the error message below.
                Insolation parsed = Insolation.parse(buffer);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setNeutralButton(R.string.okay, (dialog, which) -> { });

                if (parsed != null)
                {
                    // The imported schedule replaces the working copy and is synced to the
                    // devices, but is only sent once the user saves.
                    this.insolation = parsed;
                    sync();
                    updateDisplay();
                    // The message counts the imported days that have the active flag set.
                    builder.setMessage(String.format(getString(R.string.imported_i_days_of_data), parsed.table.count(x -> x.has(InsolationEntry.FLAG_ACTIVE))));
                }
                else
                {
                    builder.setMessage(R.string.not_a_valid_insolation_csv_file);
                }

                builder.create().show();
            }
            catch (Exception exception)
            {
                // Any failure while reading or parsing is only logged, and no dialog is shown.
                exception.printStackTrace();
            }
        }

        // The superclass still gets every result, including ones for other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
