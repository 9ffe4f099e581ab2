/*
 * Edits one dosing device's schedule in three modes: Auto (shown as smart), Manual1 (custom) and
 * Manual2 (continuous). It shows a block timeline view above a sectioned table. Dialog callbacks
 * and timeline delegate callbacks change the device's SparseSchedule and DoseInfo in place. Each
 * change then calls scheduleChanged, which saves the tank list locally and refreshes the menu, and
 * updateDisplay, which recomputes the rate flags, the layout and the rows. Writes to the device go
 * through MultiCommFragment, keyed by request codes. A successful schedule write pops the screen.
 * Per-mode schedules survive mode switches and recreation through oldSchedules, and the device is
 * found again by serial.
 */
package com.evletia.mobius.power;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M.DoseApplication;
import com.c2.comm.M.DoseScheduleType;
import com.c2.comm.M.PumpParameterEntry;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.VBlockScheduleViewDelegate;
import com.evletia.mobius.power.views.VBlockDoseScheduleView;
import com.evletia.mobius.tankSetup.TankSetupModel;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import org.javatuples.Pair;
import org.javatuples.Quartet;

/**
 * The fragment is its own delegate for the table, the timeline view, every dialog, the menu and
 * the save flow, so every edit path meets in the private helpers below.
 */
public class DoseScheduleFragment extends BaseNavFragment implements ValueEntryDialog.Listener, VBlockScheduleViewDelegate, DurationEntryDialog.Listener, TextEditDialog.OnClose, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener, MenuProvider
{
    /**
     * Set by the second constructor, or found again by serial in onCreate after recreation; every
     * accessor dereferences it, so it must be set before onViewCreated runs.
     */
    private TDevice device;

    /**
     * Dialog keys: one ValueEntryDialog or DurationEntryDialog listener serves several dialogs,
     * and onValueChanged, onDurationChanged, format, unformat and info dispatch on these strings.
     */
    private static final String KEY_VOLUME = "VOLUME";
    private static final String KEY_BLOCK_START = "START";
    private static final String KEY_BLOCK_END = "END";
    private static final String KEY_DAILY_DOSAGE = "DAILY_DOSAGE";
    private static final String KEY_DOSE_RATE = "DOSE_RATE";
    /**
     * Bundle key for the JSON form of oldSchedules.
     */
    private static final String KEY_OLD_SCHEDULE = "TAB_SCHEDULES";
    /**
     * Used both as a saved-state key and as the intent extra that tells DoseAdditiveSmartActivity
     * which device to open.
     */
    public static final String KEY_SERIAL = "SERIAL";

    /**
     * Request codes handed to MultiCommFragment; retry and finished use them to tell a
     * DoseInfo-only write from a full schedule write.
     */
    private static final int KEY_SAVE_INFO = 21;
    private static final int KEY_SAVE_SCHEDULE = 22;

    private UITableView tableView;
    private VBlockDoseScheduleView scheduleView;
    private View addInfo;
    private View newButton;
    /**
     * Written by updateDisplay and read by the footer and the row colouring; isOverRate only
     * matters while isInvalidRate is true.
     */
    private boolean isInvalidRate = false;
    private boolean isOverRate = false;

    /**
     * Pixels per dp, filled in onViewCreated; layout margins and icon sizes multiply by it.
     */
    private float px = 1;
    /**
     * Uses the default locale's time style for the From and To rows.
     */
    private final DateFormat timeFormatter = SimpleDateFormat.getTimeInstance();
    /**
     * Makes the add-button tip appear at most once per fragment instance.
     */
    private boolean hasShownTips = false;

    /**
     * Holds a copy of the schedule last used in each mode, so that switching away and back
     * restores earlier points instead of rebuilding defaults.
     */
    private Hashtable<DoseScheduleType, SparseSchedule> oldSchedules = new Hashtable<>();

    /**
     * Row kinds for the table; cells() decides which appear and in which sections for the current
     * mode.
     */
    enum TABLE_CELLS
    {
        Additive,
        Mode,
        DailyDosage,
        BlockStart,
        BlockEnd,
        BlockDosage,
        BlockRate,
        BlockCatchup,
        MaxDailyDosage
    }

    /**
     * No-argument form needed when the framework recreates the fragment; device then comes from
     * the saved state in onCreate.
     */
    public DoseScheduleFragment()
    {
        super(R.layout.fragment_dose_schedule);
    }

    public DoseScheduleFragment(TDevice device) {
        super(R.layout.fragment_dose_schedule);
        this.device = device;
    }

    /**
     * The cast assumes the device holds a SparseSchedule; block() is the selected point and can be
     * null, which many handlers check.
     */
    private SparseSchedule schedule() { return (SparseSchedule)device.schedule; }
    private DoseInfo doseInfo() { return device.doseInfo; }
    private Point block() { return schedule().getSelected(); }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the device is looked up by serial among the selected tank's devices, and
        // oldSchedules is parsed back with a TypeToken so Gson keeps the generic key and value
        // types.
        if (savedInstanceState != null) {
            Tank tank = TankList.list(getContext()).getSelectedTank();
            String serial = savedInstanceState.getString(KEY_SERIAL);
            device = tank.devices.find(device -> device.serialNumber.equals(serial));
            oldSchedules = (Hashtable) TankList.getGson().fromJson(savedInstanceState.getString(KEY_OLD_SCHEDULE),
                    new TypeToken<Hashtable<DoseScheduleType, SparseSchedule>>(){}.getType());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Example: on a screen with density 2.0, px becomes 2, so a 110 dp margin is 220 pixels.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        tableView = view.findViewById(R.id.tableView);
        scheduleView = view.findViewById(R.id.scheduleView);
        addInfo = view.findViewById(R.id.addInfo);
        newButton = view.findViewById(R.id.newButton);

        tableView.delegate = this;
        // The view reads doseInfo and the schedule directly, so both must be attached before the
        // first updateDisplay.
        scheduleView.doseInfo = doseInfo();
        scheduleView.setDelegate(this);

        scheduleView.setSchedule(schedule());
        // Selects the first point when nothing is selected, so the segment rows have a point to
        // show in Manual1.
        if (schedule().getSelected() == null) {
            schedule().setSelected(schedule().points.first());
        }

        updateDisplay();
    }

    @Override
    public void onResume() {
        // Refreshes when the fragment returns to the foreground, for example after the additive
        // activity started from didSelectRow closes.
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores what onCreate needs to rebuild state: the serial to find the device again and the
        // per-mode schedule cache.
        outState.putString(KEY_SERIAL, device.serialNumber);
        outState.putString(KEY_OLD_SCHEDULE, TankList.getGson().toJson(oldSchedules));
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.schedule);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater)
    {
        // Clears whatever the menu held before adding this fragment's save and share items.
        menu.clear();
        menuInflater.inflate(R.menu.menu_dose_schedule, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_save) {
            saveSchedule();
            return true;
        } else if (menuItem.getItemId() == R.id.action_share) {
            sharePressed();
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareMenu(Menu menu)
    {
        MenuProvider.super.onPrepareMenu(menu);

        MenuItem save = menu.findItem(R.id.action_save);
        MenuItem share = menu.findItem(R.id.action_share);

        // Does nothing until both items exist in the menu.
        if (save == null || share == null) return;

        // Unsaved edits in either the schedule or the dose info show Save and hide Share;
        // otherwise only Share is visible, so exactly one of them shows.
        boolean dirty = schedule().dirty() || doseInfo().dirty();
        save.setVisible(dirty);
        share.setVisible(!dirty);
    }

    //region Export/Share

    private void sharePressed()
    {
        TankSetupModel.sharePressed(this, (ViewGroup)getView(), schedule());
    }

    @Override
    public void onClose(int code, Object object)
    {
        // file name entered for sharing
        if (code == TankSetupModel.KEY_TEMPLATE_NAME) {
            if (object instanceof String) TankSetupModel.enteredName(getContext(), (String)object);
        }
    }

    //endregion

    private void scheduleTypeChanged(DoseScheduleType type)
    {
        // Saves a copy of the current points under the mode being left before switching. The new
        // points are then chosen in order: a stored non-empty schedule for the target mode; else,
        // when entering Manual1 with nothing stored for it, the stored Auto schedule; else
        // defaults built by the switch below.
        oldSchedules.put(doseInfo().scheduleType, new SparseSchedule(schedule()));
        doseInfo().scheduleType = type;

        SparseSchedule newSchedule = oldSchedules.get(type);
        SparseSchedule smartSchedule = oldSchedules.get(DoseScheduleType.Auto);

        if (newSchedule != null && newSchedule.points.size() > 0) {
            // Works on a copy so later edits do not change the cached entry.
            SparseSchedule newSparseSchedule = new SparseSchedule(newSchedule);
            schedule().points = newSparseSchedule.points;
            schedule().setSelected(schedule().points.get(0));
        } else if (type == DoseScheduleType.Manual1 && newSchedule == null && smartSchedule != null && smartSchedule.points.size() > 0)  {
            // For when transitioning from smart to manual 1, we copy the current schedule.
            SparseSchedule newSparseSchedule = new SparseSchedule(smartSchedule);
            schedule().points = newSparseSchedule.points;
            schedule().setSelected(schedule().points.get(0));
        } else {
            // Defaults: Auto builds one zero-volume catch-up point per (start, duration) pair from
            // the application; Manual2 builds one point at start 0 lasting 86400 seconds (a full
            // day) with volume 1000; Manual1 starts empty.
            switch (doseInfo().scheduleType) {
                case Auto: {
                    schedule().points.clear();

                    for (Pair<Integer, Integer> start_end : doseInfo().application.autoSchedule()) {
                        DosePrimitive primitive = new DosePrimitive();
                        primitive.set(PumpParameterEntry.DoseDuration, start_end.getValue1());
                        primitive.set(PumpParameterEntry.DoseVolume, 0);
                        primitive.set(DosePrimitive.FLAG_CATCHUP);
                        Point point = new Point(start_end.getValue0(), primitive);
                        schedule().add(point);
                    }

                    break;
                }
                case Manual2: {
                    schedule().points.clear();
                    DosePrimitive primitive = new DosePrimitive();
                    // Volumes are in thousandths of a millilitre, as unformat's ×1000 for ml
                    // shows, and Manual2 treats volume as a per-minute amount, so 1000 means 1 ml
                    // per minute.
                    primitive.set(PumpParameterEntry.DoseDuration, 86400);
                    primitive.set(PumpParameterEntry.DoseVolume, 1000);
                    primitive.set(DosePrimitive.FLAG_CONSTANT);
                    Point point = new Point(0, primitive);
                    schedule().add(point);
                    schedule().setSelected(point);
                    break;
                }
                default: {
                    schedule().points.clear();
                    break;
                }
            }
        }

        // Sends only the DoseInfo, including the new scheduleType, to the device; the points are
        // saved locally here and reach the device only through saveSchedule.
        save();

        if (getContext() != null) {
            TankList.list(getContext()).save(getContext());
        }

        updateDisplay();
        scheduleChanged();
    }

    // Returns (rate out of range, rate above maximum)
    private Pair<Boolean, Boolean> checkPointRate(Point point)
    {
        // Missing volume or duration counts as 0. Rate is volume per second, for example 6000 over
        // 600 s gives 10. Manual2 converts its per-minute volume instead, so 1000 gives 16.67.
        Object volumeObj = point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
        Object durationObj = point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);

        int duration = durationObj != null ? (int)durationObj : 0;
        int volume = volumeObj != null ? (int)volumeObj : 0;

        double rate = ((double)volume / duration);
        if (doseInfo().scheduleType == DoseScheduleType.Manual2) rate = volume/60.0;

        // A zero duration with positive volume gives an infinite rate, which counts as over the
        // maximum.
        boolean invalid = (rate > maxDoseRate() || rate < minDoseRate());

        // The second value is true only when the rate is out of range and on the high side.
        return new Pair<>(invalid, invalid && rate > maxDoseRate());
    }

    private void updateDisplay()
    {
        // Skips all work while detached from an activity.
        if (getActivity() == null) return;

        // Posts to the UI thread because it is also called from save callbacks, not only from view
        // events.
        getActivity().runOnUiThread(() -> { navigation.invalidateOptionsMenu();

            isInvalidRate = false;
            Point point = block();

            // Manual1 judges only the selected point; other modes scan every point, and the last
            // invalid point decides isOverRate.
            if (doseInfo().scheduleType == DoseScheduleType.Manual1 && point != null) {
                Pair<Boolean, Boolean> rateCheck = checkPointRate(point);
                isInvalidRate = rateCheck.getValue0();
                isOverRate = rateCheck.getValue1();
            } else {
                for(Point point1: schedule().points) {
                    Pair<Boolean, Boolean> rateCheck = checkPointRate(point1);
                    if (rateCheck.getValue0()) {
                        isInvalidRate = true;
                        isOverRate = rateCheck.getValue1();
                    }
                }
            }

            // Builds fresh layout params on each call. Auto and Manual1 leave margins for the
            // timeline view around the table. Manual2 hides the timeline and lets the table fill
            // the space.
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            switch (doseInfo().scheduleType) {
                case Auto: {
                    scheduleView.setEnabled(false);
                    scheduleView.setVisibility(View.VISIBLE);
                    // Auto points are generated, not edited, so the selection is cleared and the
                    // segment rows have nothing to show.
                    schedule().setSelected(null);
                    tableView.setLight(true);
                    layout.topMargin = (int)(32 * px);
                    layout.leftMargin = (int)(110 * px);
                    layout.bottomMargin = (int)(80 * px);
                    break;
                }
                case Manual2: {
                    scheduleView.setEnabled(false);
                    scheduleView.setVisibility(View.GONE);
                    tableView.setLight(false);
                    break;
                }
                default: {
                    scheduleView.setEnabled(true);
                    scheduleView.setVisibility(View.VISIBLE);
                    tableView.setLight(true);
                    layout.topMargin = (int) (32 * px);
                    layout.leftMargin = (int) (110 * px);
                    layout.bottomMargin = (int) (80 * px);
                    break;
                }
            }

            tableView.setLayoutParams(layout);
            tableView.reloadData();
            // The add hint shows only in Manual1 while the timeline is in its adding state.
            addInfo.setVisibility((doseInfo().scheduleType == DoseScheduleType.Manual1 && scheduleView.getCurrentState() == VBlockDoseScheduleView.State.ADDING) ? View.VISIBLE : View.INVISIBLE);

            // Outside Manual1 the timeline cannot edit, so any adding or dragging state is reset
            // to idle.
            if (doseInfo().scheduleType != DoseScheduleType.Manual1) {
                if (scheduleView.getCurrentState() != VBlockDoseScheduleView.State.IDLE) {
                    scheduleView.setCurrentState(VBlockDoseScheduleView.State.IDLE);
                }
            }

            scheduleView.hasHandles = true;
            // The timeline uses the same limits as checkPointRate to draw which blocks are out of
            // range.
            scheduleView.rateRange = new Pair<>(minDoseRate(), maxDoseRate());
            scheduleView.SCHEDULE_COLOR = doseInfo().uicolor();
            scheduleView.invalidate();

            // Shows the tip for the add button the first time Manual1 is displayed in this
            // instance.
            if (doseInfo().scheduleType == DoseScheduleType.Manual1 && !hasShownTips) {
                hasShownTips = true;
                InfoViewManager.show(getContext(), new List<Quartet<View, String, String, Integer>>() {{
                    add(new Quartet<>(newButton, "DOSE_SCHEDULE_ADD_BUTTON", getString(R.string.tap_to_add_new_points), Gravity.END));
                }});
            }
        });
    }

    //region DurationEntryDialog Listener

    @Override
    public void onDurationChanged(String key, int value) {
        // Both keys edit the selected block, so with no selection the result is dropped.
        Point point = block();
        if (point == null) return;

        switch (key) {
            case KEY_BLOCK_START: {
                // Start times are in minutes; the schedule snaps them with its INTERVAL_SM step.
                schedule().updateStart(point, value, schedule().INTERVAL_SM());

                scheduleChanged();
                updateDisplay();
                break;
            }
            case KEY_BLOCK_END: {
                // The dialog returns seconds. The end is set in whole minutes, then the remaining
                // seconds are added back to DoseDuration. Example: 37230 passes minute 620 and
                // adds 30 seconds.
                schedule().setPointTimes(point, null, value / 60);
                Integer duration = (Integer)point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
                point.getDosePrimitive().set(PumpParameterEntry.DoseDuration, duration + value % 60 % 60);

                scheduleChanged();
                updateDisplay();
                break;
            }
        }
    }

    //endregion

    //region ValueEntryDialog Listener

    @Override
    public void onValueChanged(String key, double value)
    {
        Point point = block();

        if (key.equals(KEY_DAILY_DOSAGE)) {
            // The dialog works in whole ml and the field stores thousandths, so 25 becomes 25000;
            // save() then writes the DoseInfo.
            doseInfo().maxPerDay = (int)(1000.0 * value);
            save();
        } else if (key.equals(KEY_DOSE_RATE) && point != null) {
            // The rate value arrives in thousandths of a ml per second, already converted by
            // unformat.
            int dose = (int)point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);

            if (doseInfo().scheduleType == DoseScheduleType.Manual2) {
                // Manual2 stores a per-minute volume. Example: 1 ml/min arrives as 16.67 and is
                // stored as 1000, capped at the model's maximum times 60.
                point.getDosePrimitive().set(PumpParameterEntry.DoseVolume, Math.min((int)(value * 60), (int)(device.model.maxDoseRate() * 60)));
            } else {
                // In other modes the dose is kept and the duration becomes dose divided by rate,
                // at least 1 second. It is capped at the seconds available before the valid range
                // bound, or at 1440 minutes times 60 when the point is the only one. Example: dose
                // 6000 at rate 10 gives 600 s.
                android.util.Pair<Integer, Integer> range = schedule().getValidEndRange(point);
                int max = (schedule().points.size() == 1) ? 1440 : TimeUtilities.minuteDifference(range.first, point.getStart());
                max *= 60;

                double duration = Math.max(1.0, (double)dose / value);
                if (duration >= max) {
                    point.getDosePrimitive().set(PumpParameterEntry.DoseDuration, max);
                } else {
                    point.getDosePrimitive().set(PumpParameterEntry.DoseDuration, Math.max((int) duration, 1));
                }

                // When getDuration reports 1440, the full-day value used for the cap, the start
                // moves to 0 so the block covers the day.
                if (point.getDuration() == 1440) {
                    point.setStart(0);
                }
            }

            scheduleChanged();
            updateDisplay();
        } else if (key.equals(KEY_VOLUME)) {
            if (doseInfo().scheduleType == DoseScheduleType.Manual1) {
                if (point != null) {
                    // constantRate is true only when volumePressed was called from blockAdded;
                    // then the duration comes from the volume instead of staying fixed.
                    if (constantRate) {
                        // Duration derived from a fixed nominal rate
                        double duration = value / 333.33;

                        android.util.Pair<Integer, Integer> range = schedule().getValidEndRange(point);
                        int max = (schedule().points.size() == 1) ? 1440 : TimeUtilities.minuteDifference(range.second, point.getStart());
                        max *= 60;

                        if (duration >= max) {
                            point.getDosePrimitive().set(PumpParameterEntry.DoseDuration, max);
                        } else {
                            point.getDosePrimitive().set(PumpParameterEntry.DoseDuration, Math.max((int) duration, 1));
                        }

                        if (point.getDuration() == 1440) {
                            point.setStart(0);
                        }
                    }

                    // The volume is set last, after any duration change, so the rate matches the
                    // new volume.
                    point.getDosePrimitive().set(PumpParameterEntry.DoseVolume, (int)value);
                }
            }  else {
                // Outside Manual1 the total is split among points by their share of the daily
                // duration. Example: 12000 over blocks of 600 s and 1800 s gives 3000 and 9000.
                double totalSeconds = schedule().dailyDuration(null);

                for (Point volNow : schedule().points) {
                    int duration = (int)volNow.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
                    duration = Math.max(1, duration);

                    double pointSecondsFraction = (double)duration / totalSeconds;
                    double pointValue = value * pointSecondsFraction;

                    volNow.getDosePrimitive().set(PumpParameterEntry.DoseVolume, (int)Math.round(pointValue));
                }
            }

            scheduleChanged();
            updateDisplay();
        }
    }

    //endregion

    //region UITableView

    @Override
    public int numberOfSections(UITableView view) { return cells().size(); }

    @Override
    public int numberOfRows(UITableView view, int section) { return cells().get(section).size(); }

    @Override
    public String titleForHeader(UITableView view, int section)
    {
        // Only the Manual1 segment section, the one holding BlockStart, gets a heading.
        if (cells().get(section).contains(TABLE_CELLS.BlockStart)) {
            return getString(R.string.edit_segment);
        } else return "";
    }

    @Override
    public String titleForFooter(UITableView view, int section)
    {
        // Explanatory text goes only under the last section.
        int lastSection = cells().size() - 1;
        if (lastSection != section) return "";

        Point point = block();
        String info = "";

        if (cells().get(section).contains(TABLE_CELLS.BlockCatchup)) {
            info = getString(R.string.catchup_will_complete_the_full_dose_even_if_interrupted) + "\n\n";
        }


        // Auto describes the whole day, with total duration and the average rate. Other modes
        // describe the selected point, and with no selection the text stays empty apart from the
        // catch-up note.
        if (point == null || doseInfo().scheduleType == DoseScheduleType.Auto) {
            if (doseInfo().scheduleType == DoseScheduleType.Auto) {
                int volume = schedule().dailyDosage(null);
                int duration = schedule().dailyDuration(null);
                // Durations are kept in seconds and formatDuration is given milliseconds, hence
                // the ×1000.
                String durationStr = TimeUtilities.formatDuration(getContext(), duration * 1000);
                String rateStr = RoutineFragment.formatDoseRate(getContext(), (double)volume / duration);
                info = info + getString(R.string.duration_n, durationStr);
                info = info + getString(R.string.rate_n, rateStr);
                if (isInvalidRate) info += (isOverRate) ? getString(R.string.over_max_dose_rate) : getString(R.string.below_min_dose_rate);
            }
        } else {
            int volume = (int) point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
            int duration = (int) point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
            String durationStr = TimeUtilities.formatDuration(getContext(), duration * 1000);
            String rateStr = RoutineFragment.formatDoseRate(getContext(), (double)volume / duration);
            String volumeStr = RoutineFragment.formatDoseVolume(getContext(),schedule().dailyDosage(null));

            // Manual1 shows the block's duration and rate. Manual2 shows the daily total of the
            // schedule instead.
            if (doseInfo().scheduleType == DoseScheduleType.Manual1) {
                info +=  getString(R.string.duration_n, durationStr);
                info +=  getString(R.string.rate_n, rateStr);

            } else {
                info +=  getString(R.string.daily_dosage_n, volumeStr);
            }

            if (isInvalidRate) {
                // In Manual1 the user edits volume against a fixed duration, so the warning speaks
                // of volume; other modes speak of rate.
                if (doseInfo().scheduleType == DoseScheduleType.Manual1) {
                    info += (isOverRate) ? getString(R.string.volume_too_large) : getString(R.string.volume_too_small);
                } else {
                    info += (isOverRate) ? getString(R.string.over_max_dose_rate) : getString(R.string.below_min_dose_rate);
                }
            }
        }

        return info;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) { return R.layout.cell_generic; }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView view, int id)
    {
        // Every row uses the one generic cell layout; any other id throws.
        if (id == R.layout.cell_generic) {
            View cell = LayoutInflater.from(getContext()).inflate(id, view, false);
            return new GenericViewHolder(cell);
        } else throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public void updateRow(UITableView view, RecyclerView.ViewHolder h, IndexPath indexPath)
    {
        if (!(h instanceof GenericViewHolder)) return;
        GenericViewHolder holder = (GenericViewHolder)h;
        TABLE_CELLS type = cells().get(indexPath.section).get(indexPath.row);
        Point point = block();

        // Holders are recycled, so colour, accessory and icon are reset before each row sets its
        // own.
        holder.description.setTextColor(getResources().getColor(R.color.foreground40, null));
        holder.accessory.setVisibility(View.GONE);
        holder.accessory.setImageResource(R.drawable.icon_checkmark);
        holder.icon.setVisibility(View.GONE);

        switch (type) {
            case Additive: {
                holder.label.setText(R.string.additive);
                // For the Other application the device name is shown, or the generic label when
                // the name is empty.
                holder.description.setText((doseInfo().application == DoseApplication.Other) ? (device.name.isEmpty() ? getString(DoseApplication.Other.label()) : device.name) : getString(doseInfo().application.label()));

                Bitmap icon = DoseAdditiveSmartActivity.create(getContext(), device);
                if (icon != null && getContext() != null) {
                    // The icon is scaled to 20 dp square and placed left of the description text.
                    icon = ImageUtilities.scaleBitmap(icon, (int)(px * 20), (int)(px * 20));
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), icon);
                    holder.description.setCompoundDrawablePadding((int)(8 * px));
                    holder.description.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                break;
            }
            case Mode: {
                holder.label.setText(R.string.mode);

                switch (doseInfo().scheduleType) {
                    case Auto:
                        holder.description.setText(R.string.smart);
                        break;
                    case Manual1:
                        holder.description.setText(R.string.custom);
                        break;
                    case Manual2:
                        holder.description.setText(R.string.continuous);
                        break;
                }

                break;
            }
            case DailyDosage: {
                holder.label.setText(R.string.daily_dosage);
                holder.description.setText(RoutineFragment.formatDoseVolume(getContext(), schedule().dailyDosage(null)));
                if (isInvalidRate) holder.description.setTextColor(Color.RED);
                break;
            }
            case BlockStart: {
                holder.label.setText(R.string.from);

                if (point != null) {
                    Date date = TimeUtilities.dateFromMinute(point.getStart());
                    holder.description.setText(timeFormatter.format(date));
                }
                break;
            }
            case BlockEnd: {
                holder.label.setText(R.string.to);

                if (point != null) {
                    // The end is kept to the second, so it is formatted from getSecondEnd rather
                    // than from a minute value.
                    Date date = TimeUtilities.dateFromSecond(point.getSecondEnd());
                    holder.description.setText(timeFormatter.format(date));
                }

                break;
            }
            case BlockDosage: {
                if (point != null) {
                    Object object = point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
                    // A missing volume is shown as 0.
                    if (object == null) object = 0;
                    holder.label.setText(R.string.dosage);
                    if (object instanceof Integer) holder.description.setText(RoutineFragment.formatDoseVolume(getContext(), (int)object));
                    if (isInvalidRate) holder.description.setTextColor(Color.RED);
                }
                break;
            }
            case BlockRate: {
                if (point != null) {
                    Integer volumeInt = (Integer)point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
                    Integer durationInt = (Integer)point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
                    if (volumeInt == null) volumeInt = 0;
                    if (durationInt == null) durationInt = 0;
                    // Same rate rule as checkPointRate, including the per-minute reading for
                    // Manual2.
                    double rate = (double)volumeInt / durationInt;

                    if (doseInfo().scheduleType == DoseScheduleType.Manual2) rate = volumeInt/60.0;

                    holder.label.setText(R.string.rate);
                    holder.description.setText(RoutineFragment.formatDoseRate(getContext(), rate));
                    if (isInvalidRate) holder.description.setTextColor(Color.RED);
                }
                break;
            }
            case BlockCatchup: {
                holder.label.setText(R.string.catchup);

                // Attribute 1 is the catch-up flag
                if (point != null && point.getDosePrimitive().has(DosePrimitive.FLAG_CATCHUP)) {
                    // A checkmark accessory marks a block that has the catch-up flag.
                    holder.accessory.setVisibility(View.VISIBLE);
                }

                break;
            }
            case MaxDailyDosage: {
                holder.label.setText(R.string.max_daily_dosage);
                // A limit of 0 means no daily maximum.
                if (doseInfo().maxPerDay == 0) {
                    holder.description.setText(R.string.none);
                } else {
                    holder.description.setText(RoutineFragment.formatDoseVolume(getContext(), doseInfo().maxPerDay));
                }
                break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView view, IndexPath indexPath)
    {
        TABLE_CELLS type = cells().get(indexPath.section).get(indexPath.row);
        Point point = block();

        switch (type) {
            case Mode: selectMode(); break;
            case Additive: {
                Intent intent = new Intent(getContext(), DoseAdditiveSmartActivity.class);
                intent.putExtra(KEY_SERIAL, device.serialNumber);
                // Passes the serial so the activity can find the same device.
                getActivity().startActivity(intent);
                break;
            }
            case BlockStart: {
                if (point == null) return false;

                // The start picker is limited to the minutes that keep this block from overlapping
                // its neighbours.
                android.util.Pair<Integer, Integer> range = schedule().getValidStartRange(point);

                DurationEntryDialog dialog = DurationEntryDialog.create(KEY_BLOCK_START, point.getStart(), range.first, range.second, false, false, R.string.start_time, R.string.overlapping_points);
                dialog.show(getChildFragmentManager(), "time_picker");
                break;
            }
            case BlockEnd: {
                if (point == null) return false;

                android.util.Pair<Integer, Integer> range = schedule().getValidEndRange(point);
                // Minute bounds become seconds, and the lower bound drops by 59 so any second in
                // the minute before it can be picked. Example: (600, 700) becomes (35941, 42000).
                range = new android.util.Pair<>(range.first * 60, range.second * 60);
                range = new android.util.Pair<>(range.first - 59, range.second);

                DurationEntryDialog dialog = DurationEntryDialog.create(KEY_BLOCK_END, point.getSecondEnd(), range.first, range.second, false, true, R.string.end_time, R.string.overlapping_points);
                dialog.show(getChildFragmentManager(), "time_picker");
                break;
            }
            case BlockDosage:
            case DailyDosage: {
                boolean smartRate = false;
                // For the WaterChange application the volume dialog works in litres (the second
                // argument) instead of ml.
                if (doseInfo().application == DoseApplication.WaterChange) smartRate = true;
                volumePressed(false, smartRate);
                break;
            }
            case MaxDailyDosage: {
                String label = getString(R.string.max_daily_dosage);
                String title = getString(R.string.ml_per_day);
                String units = getString(R.string.ml);
                // Shown in ml from 0 to 10000, starting from the stored value divided by 1000.
                ValueEntryDialog dialog = ValueEntryDialog.create(KEY_DAILY_DOSAGE, label, title, units, (double)doseInfo().maxPerDay/1000.0, 0.0, 10000.0);
                dialog.show(getChildFragmentManager(), "dosage_dialog");
                break;
            }
            case BlockRate: {
                ratePressed();
                break;
            }
            case BlockCatchup: {
                if (point == null) return false;
                // Toggles the catch-up flag on the selected block, then saves locally.
                if (point.getDosePrimitive().has(DosePrimitive.FLAG_CATCHUP)) {
                    point.getDosePrimitive().unset(DosePrimitive.FLAG_CATCHUP);
                } else {
                    point.getDosePrimitive().set(DosePrimitive.FLAG_CATCHUP);
                }

                scheduleChanged();
                updateDisplay();
                break;
            }
            default: break;
        }

        // Rows that need a selected block return false when there is none; all other rows return
        // true.
        return true;
    }

    //endregion

    //region Number Formatting

    @Override
    public String format(String key, double value)
    {
        switch (key) {
            case KEY_VOLUME: {
                // Litre mode shows the fewest decimals that keep the value exact. Example:
                // 2,500,000 shows 2.5 and 1,234,000 shows 1.234.
                if (useLiters) {
                    final double amount = 1000000.0;
                    double integral = 0;
                    if ((value % amount) == integral) return String.format(Locale.getDefault(), "%.0f", value / 1000000.0);
                    if ((value % (amount/10)) == integral) return String.format(Locale.getDefault(), "%.1f", value / 1000000.0);
                    if ((value % (amount/100)) == integral) return String.format(Locale.getDefault(), "%.2f", value / 1000000.0);
                    return String.format(Locale.getDefault(), "%.3f", value / 1000000.0);
                } else {
                    return RoutineFragment.formatDoseVolume(getContext(), value, false);
                }
            }
            case KEY_DAILY_DOSAGE:
                // The daily dosage dialog works in ml while the formatter expects thousandths,
                // hence the ×1000.
                return RoutineFragment.formatDoseVolume(getContext(), value * 1000.0, false);
            case KEY_DOSE_RATE:
                return RoutineFragment.formatDoseRate(getContext(), value, false);
            default:
                return String.valueOf((int)Math.round(value));
        }
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException
    {
        switch (key) {
            case KEY_VOLUME:
                int mult = useLiters ? 1000000 : 1000;
                // A comma is accepted as the decimal mark. Example: "1,5" in ml mode gives 1500.
                return Double.parseDouble(value.replace(',', '.')) * mult;
            case KEY_DAILY_DOSAGE:
                // Daily dosage accepts whole numbers only; bad text throws NumberFormatException
                // to the dialog.
                return Integer.parseInt(value);
            case KEY_DOSE_RATE:
                // Turns ml per minute into thousandths per second. Example: "1.2" gives 1200 / 60
                // = 20.
                return (Double.parseDouble(value.replace(',', '.')) * 1000.0) / 60.0;
            default:
                return Integer.parseInt(value);
        }
    }

    @Override
    public String info(String key, double value)
    {
        switch (key) {
            case KEY_VOLUME: {
                Point point = block();
                // Shows the rate the entered volume would give. In constant-rate entry the
                // duration follows the volume, so nothing is shown; outside Manual1 the volume is
                // spread over the daily duration.
                if (doseInfo().scheduleType == DoseScheduleType.Manual1 && point != null) {
                    if (constantRate) return "";
                    int duration = (int) point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
                    return RoutineFragment.formatDoseRate(getContext(), (double) value / duration);
                } else {
                    return RoutineFragment.formatDoseRate(getContext(), (double) value / (double) schedule().dailyDuration(null));
                }
            }
            default:
                return "";
        }
    }

    //endregion

    //region Misc

    private List<List<TABLE_CELLS>> cells()
    {
        List<List<TABLE_CELLS>> mCells = new List<>();

        switch (doseInfo().scheduleType) {
            case Auto: {
                // In Auto the daily dosage row appears only when the application produced points.
                if (schedule().points.size() > 0) {
                    mCells.add(new List<TABLE_CELLS>() {{
                        add(TABLE_CELLS.Additive);
                        add(TABLE_CELLS.Mode);
                        add(TABLE_CELLS.DailyDosage);
                    }});
                } else {
                    mCells.add(new List<TABLE_CELLS>() {{
                        add(TABLE_CELLS.Additive);
                        add(TABLE_CELLS.Mode);
                    }});
                }
                break;
            }
            case Manual1: {
                mCells.add(new List<TABLE_CELLS>()
                {{
                    add(TABLE_CELLS.Additive);
                    add(TABLE_CELLS.Mode);
                }});

                // The segment section appears only while a block is selected.
                if (block() != null) {
                    mCells.add(new List<TABLE_CELLS>()
                    {{
                        add(TABLE_CELLS.BlockStart);
                        add(TABLE_CELLS.BlockEnd);
                        add(TABLE_CELLS.BlockDosage);
                        add(TABLE_CELLS.BlockCatchup);
                    }});
                }

                break;
            }
            case Manual2: {
                mCells.add(new List<TABLE_CELLS>()
                {{
                    add(TABLE_CELLS.Additive);
                    add(TABLE_CELLS.Mode);
                }});

                mCells.add(new List<TABLE_CELLS>() {{
                    add(TABLE_CELLS.BlockRate);
                }});

                mCells.add(new List<TABLE_CELLS>() {{
                    add(TABLE_CELLS.MaxDailyDosage);
                }});

                break;
            }
        }

        return mCells;
    }

    /**
     * Set by volumePressed just before its dialog opens, then read by that dialog's callbacks in
     * onValueChanged, format, unformat and info.
     */
    private boolean constantRate;
    private boolean useLiters;

    private void selectMode()
    {
        // Opens a bottom sheet with one button per mode; choosing one calls scheduleTypeChanged
        // and closes the sheet.
        Pair<BottomSheetDialog, View> comps = BottomSheetHelper.create(getActivity(), (ViewGroup)getView(), R.layout.fragment_dose_schedule_sheet_dialog);

        BottomSheetDialog dialog = comps.getValue0();
        View sheetView = comps.getValue1();
        Button smartButton = sheetView.findViewById(R.id.smartButton);
        Button customButton = sheetView.findViewById(R.id.customButton);
        Button continuousButton = sheetView.findViewById(R.id.continuousButton);
        Button cancelButton = sheetView.findViewById(R.id.cancelButton);

        // The current mode's button is disabled. Smart also needs the application to offer at
        // least one auto-schedule entry. Disabled buttons are dimmed to 30% opacity.
        smartButton.setEnabled((doseInfo().scheduleType != DoseScheduleType.Auto) && (doseInfo().application.autoSchedule().size() > 0));
        customButton.setEnabled(doseInfo().scheduleType != DoseScheduleType.Manual1);
        continuousButton.setEnabled(doseInfo().scheduleType != DoseScheduleType.Manual2);

        smartButton.setAlpha(smartButton.isEnabled() ? 1f : 0.3f);
        customButton.setAlpha(customButton.isEnabled() ? 1f : 0.3f);
        continuousButton.setAlpha(continuousButton.isEnabled() ? 1f : 0.3f);

        smartButton.setOnClickListener(view -> { scheduleTypeChanged(DoseScheduleType.Auto); dialog.dismiss(); });
        customButton.setOnClickListener(view -> { scheduleTypeChanged(DoseScheduleType.Manual1); dialog.dismiss(); });
        continuousButton.setOnClickListener(view -> { scheduleTypeChanged(DoseScheduleType.Manual2); dialog.dismiss(); });
        cancelButton.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Opens the volume dialog. By default it covers the whole day, with limits equal to the min
     * and max rate times the daily duration in seconds. Example: max rate 50 over 600 s allows
     * 30000.
     */
    private void volumePressed(boolean constant, boolean liters)
    {
        constantRate = constant;
        useLiters = liters;

        SparseSchedule schedule = schedule();
        int dose = schedule.dailyDosage(null);
        String label = getString(R.string.daily_dosage);
        String title = getString(useLiters ? R.string.l_per_day : R.string.ml_per_day);
        String units = getString(useLiters ? R.string.liter : R.string.ml);
        double minimum = (minDoseRate() * schedule.dailyDuration(null));
        // Keeps the maximum within int range.
        double maximum = Math.min((maxDoseRate() * schedule.dailyDuration(null)), Integer.MAX_VALUE);

        // In Manual1 with a selected block the dialog edits that block instead, with limits from
        // its duration.
        if (doseInfo().scheduleType == DoseScheduleType.Manual1) {
            Point point = schedule.getSelected();

            if (point != null) {
                dose = (int) point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
                int duration = (int) point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);

                label = getString(R.string.dose);
                title = useLiters ? getString(R.string.liter) : getString(R.string.ml);

                android.util.Pair<Integer, Integer> range = schedule.getValidEndRange(point);
                int max = (schedule.points.size() == 1) ? 1440 : TimeUtilities.minuteDifference(range.second, point.getStart());
                max *= 60;

                minimum = (minDoseRate() * duration);
                // In constant mode the duration will be derived from the volume, so the upper
                // limit uses the full window up to the next bound instead of the current duration.
                maximum = (constant ? Math.min(maxDoseRate() * max, Integer.MAX_VALUE) : (maxDoseRate() * duration));
            }
        }

        String error = getString(R.string.min_volume_, RoutineFragment.formatDoseVolume(getContext(), minimum));
        String info = getString(R.string.max_volume_, RoutineFragment.formatDoseVolume(getContext(), maximum));
        ValueEntryDialog dialog = ValueEntryDialog.create(KEY_VOLUME, label, title, units, dose, minimum, maximum, error, info);
        dialog.show(getChildFragmentManager(), "dosage_dialog");
    }

    private double minDoseRate()
    {
        // The model's minimum rate, in thousandths of a ml per second like the other rates here.
        return device.model.minDoseRate();
    }

    private double maxDoseRate()
    {
        // A positive maxRate in DoseInfo can lower the device limit, and Manual2 also caps it at
        // 3334.0. Example: maxRate 20 with a device limit of 50 gives 20; maxRate 0 gives 50.
        double rate = doseInfo().maxRate;
        double deviceRate = (doseInfo().scheduleType == DoseScheduleType.Manual2) ? Math.min(device.model.maxDoseRate(), 3334.0) : device.model.maxDoseRate();
        return (rate > 0) ? Math.min(rate, deviceRate) : deviceRate;
    }

    private void ratePressed()
    {
        Point point = block();

        // Only manual modes with a selected block can edit the rate; otherwise the tap does
        // nothing.
        if ((doseInfo().scheduleType == DoseScheduleType.Manual1 || doseInfo().scheduleType == DoseScheduleType.Manual2) && point != null) {
            Integer volume = (Integer)point.getDosePrimitive().get(PumpParameterEntry.DoseVolume);
            Integer duration = (Integer)point.getDosePrimitive().get(PumpParameterEntry.DoseDuration);
            double rate = (doseInfo().scheduleType == DoseScheduleType.Manual2) ? volume / 60.0 : (double)volume / duration;
            String title = getString(R.string.ml_per_minute);
            String units = getString(R.string.ml_min);

            String error = getString(R.string.min_rate_, RoutineFragment.formatDoseRate(getContext(), minDoseRate()));
            String info = getString(R.string.max_rate_, RoutineFragment.formatDoseRate(getContext(), maxDoseRate()));
            ValueEntryDialog dialog = ValueEntryDialog.create(KEY_DOSE_RATE, getString(R.string.dose_rate), title, units, rate, minDoseRate(), maxDoseRate(), error, info);
            dialog.show(getChildFragmentManager(), "rate_dialog");
        }
    }

    //endregion

    //region VBlockScheduleViewDelegate

    @Override
    public void selectionChanged() { updateDisplay(); scheduleChanged(); }

    @Override
    public void selectedBlockTimeChanging() { updateDisplay(); }

    @Override
    public void selectedBlockTimeChanged() { updateDisplay(); scheduleChanged(); }

    @Override
    public void blockMoved() { scheduleChanged(); }

    @Override
    public void blockDeleted() { selectionChanged(); scheduleChanged(); }

    /**
     * A new block immediately opens the volume dialog in constant-rate mode, so its duration
     * follows the entered volume.
     */
    @Override
    public void blockAdded(Point point) { updateDisplay(); scheduleChanged(); volumePressed(true, doseInfo().application == DoseApplication.WaterChange); }

    /**
     * Refreshes the menu so Save and Share follow the dirty state, and saves the tank list
     * locally; nothing is sent to the device here.
     */
    private void scheduleChanged()
    {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> navigation.invalidateOptionsMenu());
        }

        if (getContext() != null) {
            TankList.list(getContext()).save(getContext());
        }
    }

    //endregion

    //region Feature Save Commands

    private void save()
    {
        // Writes only the DoseInfo feature to the device, tagged KEY_SAVE_INFO.
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
            add(device);
        }}, new List<Class<? extends Feature>>() {{
            add(DoseInfo.class);
        }}, KEY_SAVE_INFO);
    }

    /**
     * Refuses to write while any point's rate is out of range; the first such point chooses the
     * over or under message. Otherwise it writes both DoseInfo and the schedule, tagged
     * KEY_SAVE_SCHEDULE.
     */
    private void saveSchedule()
    {
        boolean invalidRate = false;
        boolean invalidOverRate = false;

        for (Point point: schedule().points) {
            Pair<Boolean, Boolean> rateCheck = checkPointRate(point);
            if (rateCheck.getValue0()) {
                invalidRate = true;
                invalidOverRate = rateCheck.getValue1();
                break;
            }
        }

        if (invalidRate)
        {
            if (invalidOverRate)
                Toast.makeText(getContext(), R.string.your_schedule_operates_the_pump_above_the_maximum_rate_please_modify_your_schedule,
                        Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), R.string.your_schedule_operates_the_pump_below_the_minimum_rate_please_modify_your_schedule,
                        Toast.LENGTH_LONG).show();
        }
        else
            MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
                add(device);
            }}, new List<Class<? extends Feature>>() {{
                add(DoseInfo.class);
                add(Schedule.class);
            }}, KEY_SAVE_SCHEDULE);
    }

    @Override
    public void cancel(int code) {

    }

    @Override
    public void retry(int code)
    {
        // Retrying repeats the same write, so saveSchedule checks the rates again.
        if (code == KEY_SAVE_INFO) {
            save();
        } else if (code == KEY_SAVE_SCHEDULE) {
            saveSchedule();
        }
    }

    @Override
    public void finished(int code, Response.ResponseCode result)
    {
        // After a DoseInfo write the screen refreshes. After a successful schedule write it is
        // closed; on failure it stays open with the edits.
        if (code == KEY_SAVE_INFO) {
            updateDisplay();
        } else if (code == KEY_SAVE_SCHEDULE) {
            if (result == Response.ResponseCode.NO_ERROR && getActivity() != null) {
                getActivity().runOnUiThread(() -> navigation.pop());
            }
        }
    }

    @Override
    public boolean isLargeTitle()
    {
        return false;
    }

    @Override
    public TDevice getDevice()
    {
        return device;
    }

    //endregion

}
