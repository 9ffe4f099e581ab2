/*
 * Shows and edits one shared acclimation setting for those devices of the selected tank that
 * support it and whose group mask matches the given group. A table shows an on/off toggle. When
 * the setting is on, the table also shows a period row and a start-intensity slider. Each edit
 * changes the held AcclimationInfo, and save() copies its fields onto each matching device before
 * handing the devices to MultiCommFragment.createSave. When that save reports back, updateDisplay
 * reloads the table and menu, where the save action shows only while some device's acclimation is
 * dirty. The held info and group are kept across recreation in the saved state.
 */
package com.evletia.mobius.lighting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AcclimationFragment extends BaseNavFragment implements
        UITableView.UITableViewDelegate, MenuProvider,
        ValueEntryDialog.Listener,
        MultiCommFragment.FeatureListener {
    private static final String KEY_ACCLIMATION = "KEY_ACCLIMATION";
    private static final String KEY_GROUP = "KEY_GROUP";
    /**
     * Also tags the period dialog, so onValueChanged, format and unformat act only when this key
     * comes back to them.
     */
    private static final String KEY_REQUEST_PERIOD = "KEY_PERIOD";

    private UITableView tableView;
    /**
     * Filled once in onCreate; save writes into these devices, and onPrepareMenu checks them for
     * unsaved changes.
     */
    private List<TDevice> devices = new List<>();
    private AcclimationInfo acclimation;
    private Tank tank;
    /**
     * Null selects only devices without a group mask, not all devices.
     */
    private Long group = null;

    public AcclimationFragment() {
        super(R.layout.fragment_tableview);
    }

    /**
     * Holds the caller's acclimation as the shared edit buffer; the devices' own acclimation
     * objects are changed only in save().
     */
    public AcclimationFragment(AcclimationInfo acclimation, Long group) {
        super(R.layout.fragment_tableview);

        this.acclimation = acclimation;
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on each creation, so the device list follows whichever tank is selected at that
        // time.
        tank = TankList.list(getContext()).getSelectedTank();

        if (savedInstanceState != null) {
            // Restored values replace anything from the constructor, since a recreated fragment is
            // built with the empty constructor.
            acclimation = TankList.getGson().fromJson(savedInstanceState.getString(KEY_ACCLIMATION), AcclimationInfo.class);
            // Checked first because getLong returns 0 for a missing key, which would turn "no
            // group" into group 0.
            if (savedInstanceState.containsKey(KEY_GROUP))
                group = savedInstanceState.getLong(KEY_GROUP);
        }

        // A device is kept when it supports acclimation and both masks are null, or its mask
        // equals group; with group 3, only devices whose mask is 3 are kept.
        devices = tank.devices.filter(d -> AcclimationInfo.checkSupport(d)
                && ((d.groupMask == null && group == null)
                    || (d.groupMask != null && d.groupMask.equals(group)))
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        // From here on the table asks this fragment for its sections, rows and cells.
        tableView.delegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ACCLIMATION, TankList.getGson().toJson(acclimation, AcclimationInfo.class));
        if (group != null)
            outState.putLong(KEY_GROUP, group);
    }

    @Override public String getTitle(Context context) {
        return getString(R.string.acclimation);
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


    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        // Any single device with unsaved acclimation changes is enough to show the save action.
        boolean save = devices.contains(device -> device.acclimation != null && device.acclimation.dirty());

        MenuItem item = menu.findItem(R.id.action_save);
        if (item != null)
            item.setVisible(save);
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Runs on the UI thread so it can be called from the save callback; nothing happens
            // while the fragment has no activity.
            getActivity().runOnUiThread(() -> {
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ValueEntryDialog.Listener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public void onValueChanged(String key, double value) {
        if (key.equals(KEY_REQUEST_PERIOD)) {
            // The dialog allows 0 to 255, so the cast wraps larger values: 200 is stored as -56,
            // and didSelectRow reads it back as unsigned.
            byte period = (byte)value;

            if (period != 0) {
                // A new nonzero period restarts the ramp from today. It takes the intensity
                // computed for the tank's clock, or the phone's clock when the tank has none, as
                // the new start, and begins at that day's midnight.
                Date today = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();
                acclimation.startIntensity = acclimation.currentIntensity(today);
                acclimation.period = period;
                acclimation.startTime = (int)(beginningOfDay().getTime() / 1000);
            } else {
                // A period of zero switches acclimation off entirely and clears its timing.
                acclimation.period = 0;
                acclimation.startTime = 0;
                acclimation.enabled = false;
            }

            // Each accepted value is sent to the devices at once, with no separate confirm step.
            save();
        }
    }

    @Override public String format(String key, double value) {
        if (key.equals(KEY_REQUEST_PERIOD)) {
            // Rounds for display, so 29.6 shows as "30".
            return String.valueOf((int)Math.round(value));

        }
        return "";
    }

    @Override public String info(String key, double value) { return ""; }

    @Override public double unformat(String key, String value) {
        // Integer.parseInt throws on text that is not a whole number.
        if (key.equals(KEY_REQUEST_PERIOD))
            return Integer.parseInt(value);
        return 0;
    }

    @Override public void cancel(int i) { }



    /**
     * Returns local midnight of the tank's date, or of the phone's date when the tank has no time.
     * Calendar.set leaves milliseconds in place, but callers divide by 1000, which drops them.
     */
    private Date beginningOfDay() {
        Date today = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();

        // Convert current time to beginning of the day
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        return calendar.getTime();
    }

    /**
     * The copy must come before createSave, because the devices' own acclimation objects are what
     * get sent. Devices without one are skipped in the copy but are still passed on.
     */
    private void save() {
        for (TDevice device : devices) {
            if (device.acclimation != null) {
                device.acclimation.startTime = acclimation.startTime;
                device.acclimation.startIntensity = acclimation.startIntensity;
                device.acclimation.enabled = acclimation.enabled;
                device.acclimation.period = acclimation.period;
            }
        }

        // Limits the save to the acclimation feature of each device.
        MultiCommFragment.createSave(
                getChildFragmentManager(),
                devices,
                new List<Class<? extends Feature>>() {{ add(AcclimationInfo.class); }});
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MultiCommFragment.FeatureListener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public void retry(int tag) {
        // Retrying repeats the copy as well, so it sends the current edit buffer.
        save();
    }

    @Override public void finished(int tag, Response.ResponseCode communicationSuccessful) {
        updateDisplay();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK - UITableViewDelegate
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override public String titleForHeader(UITableView tableView, int section) {
        // Only the slider section has a header.
        if (section == 1) {
            return getString(R.string.start_intensity);
        }

        return "";
    }
    @Override public String titleForFooter(UITableView tableView, int section) { return ""; }
    @Override public boolean isScrollEnabled() { return true; }
    /**
     * When off, only the toggle row is shown. When on, section 0 holds the toggle and the period
     * row, and section 1 holds the slider.
     */
    @Override public int numberOfSections(UITableView tableView) { return acclimation.enabled ? 2 : 1; }

    @Override public int numberOfRows(UITableView tableView, int section) {
        return (acclimation.enabled && section == 0) ? 2 : 1;
    }

    /**
     * The layout depends only on the section: section 1 is the slider and every other cell is
     * generic.
     */
    @Override public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        if (indexPath.section == 1) {
            return R.layout.list_item_slider;
        }

        return R.layout.cell_generic;
    }

    @SuppressWarnings("RedundantCast")
    @Override public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        if (layoutId == R.layout.cell_generic) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new GenericViewHolder(view);

        } else if (layoutId == R.layout.list_item_slider) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new SliderViewHolder(view);
        }

        // Any layout not returned by cellLayoutId is rejected.
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof GenericViewHolder) {
            GenericViewHolder v = (GenericViewHolder)viewHolder;

            // Generic cells appear only in section 0, so the row index alone picks toggle or
            // period.
            switch (indexPath.row) {
                case 0: {
                    v.label.setText(R.string.acclimation);
                    v.description.setText(acclimation.enabled ? R.string.on : R.string.off);
                    break;
                }
                case 1: {
                    v.label.setText(R.string.period);
                    Date today = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();
                    v.description.setText(status(getContext(), acclimation, today));
                    break;
                }
            }

        } else if (viewHolder instanceof SliderViewHolder) {
            final SliderViewHolder v = (SliderViewHolder)viewHolder;

            // Intensity runs 0 to 1000 in tenths of a percent, so 500 shows as "50%".
            v.slider.setMax(1000);
            v.slider.setProgress(acclimation.startIntensity);
            v.description.setText(
                    String.format(Locale.getDefault(), "%.0f%%", acclimation.startIntensity / 10.f));

            // The listener is replaced on each bind, so a recycled holder writes only to this
            // fragment's acclimation.
            v.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; the value is stored when the touch ends.
                    v.description.setText(String.format(Locale.getDefault(), "%.0f%%", progress / 10.f));
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    // Storing and saving on release sends one save per drag instead of one per
                    // step.
                    AcclimationFragment.this.acclimation.startIntensity = (short)seekBar.getProgress();
                    save();

                }
            });
        }
    }

    @Override public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        if (indexPath.section == 0) {
            switch (indexPath.row) {
                case 0: {
                    // Turning on resets the setting to 30 days from today's midnight, starting at
                    // 50%. Turning off keeps the period and start but clears the enabled flag.
                    acclimation.enabled = !acclimation.enabled;
                    if (acclimation.enabled) {
                        acclimation.period = 30;
                        acclimation.startTime = (int) (beginningOfDay().getTime() / 1000);
                        acclimation.startIntensity = 500;
                    }
                    save();

                    break;
                }
                case 1: {
                    // The stored byte is read as unsigned for the dialog's 0 to 255 range, and the
                    // result returns through onValueChanged.
                    ValueEntryDialog.create(
                            KEY_REQUEST_PERIOD,
                            getString(R.string.period),
                            getString(R.string.days_remaining),
                            getString(R.string.days),
                            NumberUtilities.getUnsignedByte(acclimation.period),
                            0, 255)
                            .show(getChildFragmentManager(), "period_dialog");
                    break;
                }
            }
        }

        // Every row counts as handled, including rows in the slider section.
        return true;
    }

    /**
     * The checks run in order: off, finished, not yet started, then days left. A ramp that is both
     * complete and in the future therefore shows as finished. Exactly one day left uses the
     * singular string.
     */
    public static String status(Context context, AcclimationInfo acclimation, Date date) {
        if (!acclimation.enabled)
            return context.getString(R.string.disabled);
        else if (acclimation.isComplete(date))
            return context.getString(R.string.finished);
        else if (acclimation.isFuture(date))
            return context.getString(R.string.not_started);
        else if (acclimation.enabled) {
            return acclimation.daysRemaining(date) == 1
                    ? context.getString(R.string.day_remaining)
                    : context.getString(R.string.i_days_remaining, acclimation.daysRemaining(date));
        }
        else
            return "";
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK - Inner Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static class SliderViewHolder extends RecyclerView.ViewHolder {
        public final SeekBar slider;
        public final TextView description;

        ////////////////////////////////////////////////////////////////////////////////////////////
        // MARK - Constructors
        ////////////////////////////////////////////////////////////////////////////////////////////
        public SliderViewHolder(View v) {
            super(v);
            this.slider = v.findViewById(R.id.slider);
            this.description = v.findViewById(R.id.description);
        }
    }
}
