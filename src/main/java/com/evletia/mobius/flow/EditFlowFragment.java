/*
 * Lets the user edit one pump device's block schedule: a timeline view shows the blocks, a grid of
 * mode tiles feeds new blocks by drag, and a child info panel edits the selected block. The
 * timeline, the info panel and the chooser and text dialogs call back into this fragment, which
 * keeps the panels, the menu and the live-demo preview in step with the shared BlockSchedule. The
 * schedule is backed up when editing starts, so leaving can compare the two and offer save,
 * discard or cancel. Saving first checks every same-type device's schedule for sync conflicts and
 * unsupported modes, then hands this device to a MultiCommFragment save and leaves the screen only
 * when that reports no error.
 */
package com.evletia.mobius.flow;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;

import com.c2.comm.IPv6;
import com.c2.comm.M.PumpMode;
import com.c2.comm.M.PumpParameterEntry;
import com.c2.comm.M.PumpSliderSettings;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.ModeListItemView;
import com.evletia.mobius.flow.view.VBlockScheduleView;
import com.evletia.mobius.flow.view.VBlockScheduleViewDelegate;
import com.evletia.mobius.liveDemo.LiveDemoHandler;
import com.evletia.mobius.tankSetup.TankSetupModel;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.vitals.BaseNavFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class EditFlowFragment extends BaseNavFragment implements VBlockScheduleViewDelegate, BlockInfoFragmentDelegate,
        ChooserDialog.ChooserDialogInterface, TextEditDialog.OnClose, LiveDemoHandler.LiveDemoHandlerDelegate, MultiCommFragment.FeatureListener, MenuProvider {

    /**
     * Bundle key under which the device's serial number is saved, so onCreate can find the same
     * device again after recreation.
     */
    public static final String KEY_SERIAL = "SERIAL";
    /**
     * Keys shared by getAdapter, onClose and the chooser dialog type, telling which list a dialog
     * shows and which result it returns.
     */
    static final int KEY_START_TIME = 36;
    static final int KEY_END_TIME = 37;
    static final int KEY_MASTER = 122;

    private VBlockScheduleView mScheduleView;
    private BlockInfoFragment mBlockInfoFragment;
    private ScrollView mListContainer;
    private FrameLayout mBlockInfoContainer;
    private LinearLayout mListView;
    private TextView mListHeader;

    private LiveDemoHandler liveDemoHandler;

    private MenuItem mActionDone;
    private MenuItem mActionSave;
    private MenuItem mActionShare;
    private TDevice mDevice;
    private BlockSchedule mSchedule;
    private Tank tank;

    /**
     * True while the mode list is open to replace the selected block's mode; false while it only
     * serves as a drag source for new blocks.
     */
    private boolean mPickingMode = false;

    /**
     * Used when the fragment is recreated; mDevice and mSchedule are then restored from the saved
     * serial in onCreate.
     */
    public EditFlowFragment() {
        super(R.layout.fragment_edit_flow);
    }

    public EditFlowFragment(TDevice device) {
        super(R.layout.fragment_edit_flow);
        mDevice = device;
        mSchedule = (BlockSchedule) mDevice.schedule;
        // Resets the backup list and stores the current schedule, which onBackPressed later
        // compares against.
        mSchedule.previousSettings = new List<>();
        mSchedule.backUpCurrentSettings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is looked up in the selected tank by serial; if no device matches, mDevice
        // stays null and updateDisplay draws nothing.
        tank = TankList.list(getContext()).getSelectedTank();
        liveDemoHandler = new LiveDemoHandler(this);
        if (savedInstanceState != null) {
            String serial = savedInstanceState.getString(KEY_SERIAL);
            mDevice = tank.devices.find(d -> d.serialNumber.equals(serial));
            if (mDevice != null) {
                mSchedule = (BlockSchedule) mDevice.schedule;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBlockInfoContainer = view.findViewById(R.id.block_info_container);
        mListView = view.findViewById(R.id.list_view);
        mListContainer = view.findViewById(R.id.list_container);
        mListHeader = view.findViewById(R.id.list_header);
        mScheduleView = view.findViewById(R.id.scheduleView);
        // The block info panel is a child fragment placed in the layout, so it is found by
        // container id rather than created here.
        mBlockInfoFragment = (BlockInfoFragment) getChildFragmentManager().findFragmentById(R.id.block_info_container);
        mBlockInfoFragment.setDevice(mDevice);
        mBlockInfoFragment.setArguments(savedInstanceState);

        updateDisplay();
        selectionChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
        selectionChanged();

        // Runs after the display is rebuilt so an invalid block can be selected and its master
        // chooser shown at once.
        checkForBadPoints();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_SERIAL, mDevice.serialNumber);
    }

    @NonNull
    @Override
    public String getTitle(Context context) {
        return getString(R.string.customize);
    }

    @Override
    public boolean onBackPressed() {
        // Compares the first backed-up settings with the current schedule by CRC; no backup, or
        // equal CRCs, lets the back press go through by returning true.
        Schedule previous = mSchedule.previousSettings.first();
        if (previous != null && previous.crc(mDevice, (short) -1) != mSchedule.crc(mDevice, (short) -1)) {
            // They changed the schedule, ask them to save, throw it away or cancel
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.discard_changes_to_the_schedule)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveSchedule())
                    .setNeutralButton(R.string.cancel, (dialog, which) -> {
                    })
                    .setNegativeButton(R.string.discard, (dialog, which) -> {
                        // Discard restores the backup before popping, so the shared device
                        // schedule does not keep the unsaved edits.
                        mSchedule.revertToPreviousSetting();
                        navigation.pop();
                    });
            builder.create().show();

            // Returns false while the dialog is up; only the discard button pops the screen
            // itself, and save leaves through finished once the save succeeds.
            return false;
        }

        return true;
    }

    private void updateDisplay() {
        // Skips the rebuild when the device could not be restored or the fragment is detached from
        // its activity.
        if (mDevice != null && mSchedule != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mScheduleView.setSchedule(mSchedule);
                mScheduleView.setDelegate(this);
                mListView.removeAllViews();
                // closedLoop is only read when vectraInfo exists; otherwise null is passed on to
                // supportedModes.
                Boolean vectra = mDevice.vectraInfo == null ? null : mDevice.vectraInfo.closedLoop;
                ArrayList<PumpMode> modes = PumpMode.supportedModes(mDevice.primitive, vectra);
                // Restart the scan from the beginning after each removal
                for (int i = 0; i < modes.size(); i++)
                    if ((modes.get(i).isSlaveMode() && modes.get(i) != PumpMode.Sync) ||
                            (PumpPrimitive.validMasters(mDevice).size() == 0 && modes.get(i).isSlaveMode())) {
                        // Slave modes other than Sync are dropped, and when the device has no
                        // valid master, Sync is dropped too. Setting i to -1 makes the loop's
                        // increment restart the scan at index 0.
                        modes.remove(i);
                        i = -1;
                    }
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int pixels = metrics.widthPixels;
                int desiredPixels = 400;
                float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                // Tiles per row is the screen width divided by 400 dp in pixels, never less than
                // 1. At 2560 px and a density scale of 2, that is 2560 / 800 = 3 per row; at 1080
                // px and scale 2.625 it is 1080 / 1050 = 1.
                int numPerRow = Math.max(pixels / (int) (desiredPixels * scale), 1);
                // Rows are the mode count divided by tiles per row, rounded up; for example 7
                // modes at 3 per row give 3 rows.
                for (int row = 0; row < Math.ceil((float) modes.size() / (float) numPerRow); row++) {
                    // Create a new row
                    LinearLayout layout = new LinearLayout(getContext());
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    for (int i = row * numPerRow; i < (row + 1) * numPerRow; i++) {

                        // Width 0 with weight 1 gives each cell an equal share of the row; each
                        // cell is 138 dp high with a 6 dp bottom margin.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (138 * scale), 1.0f);
                        params.setMargins(0, 0, 0, (int) (6 * scale));

                        // Add the modes
                        if (i < modes.size()) {
                            PumpMode mode = modes.get(i);
                            ModeListItemView modeView = new ModeListItemView(getContext());
                            modeView.setLayoutParams(params);
                            modeView.setMode(mode);
                            modeView.setOnTouchListener(mDragListener);
                            layout.addView(modeView);
                        } else {
                            // Add empty space
                            Space space = new Space(getContext());
                            space.setLayoutParams(params);
                            layout.addView(space);
                        }
                    }
                    mListView.addView(layout);
                }
            });
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Clears the menu before inflating so repeated calls do not add the items twice, then sets
        // their visibility at once through scheduleChanged.
        menu.clear();
        menuInflater.inflate(R.menu.menu_edit_flow, menu);
        mActionDone = menu.findItem(R.id.action_done);
        mActionSave = menu.findItem(R.id.action_save);
        mActionShare = menu.findItem(R.id.action_share);
        scheduleChanged();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            doneEditingBlock();
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            saveSchedule();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            sharePressed();
            return true;
        }
        return false;
    }

    /**
     * Sends the selected block's pump primitive to the device as a live preview, with the fixed
     * value 30; nothing is sent when no block is selected.
     */
    private void sendLiveDemo() {
        Point selected = mSchedule.getSelected();
        if (selected != null)
            liveDemoHandler.send(selected.getPumpPrimitive(), (short) 30, mDevice);
    }

    /**
     * Shared path after any selection change: refreshes the info panel, shows it in place of the
     * mode list when a block is selected, otherwise shows the list and ends picking mode, and
     * finally updates the menu and stores the tank list.
     */
    @Override
    public void selectionChanged() {
        if (mBlockInfoFragment != null)
            mBlockInfoFragment.blockUpdated();
        // Both containers are null until onViewCreated runs, so panel switching is skipped when
        // this is called earlier.
        if (mListContainer != null && mBlockInfoContainer != null) {
            if (mSchedule.getSelected() != null) {
                mListContainer.setVisibility(View.INVISIBLE);
                mBlockInfoContainer.setVisibility(View.VISIBLE);
                sendLiveDemo();
            } else {
                mListContainer.setVisibility(View.VISIBLE);
                mBlockInfoContainer.setVisibility(View.INVISIBLE);
                setPickingMode(false);
            }
        }
        scheduleChanged();
    }

    /**
     * Called repeatedly while a block's times are dragged, so it only refreshes the time fields
     * and the preview; the full selection refresh waits for selectedBlockTimeChanged.
     */
    @Override
    public void selectedBlockTimeChanging() {
        mBlockInfoFragment.blockTimesUpdated();
        sendLiveDemo();
    }

    @Override
    public void selectedBlockTimeChanged() {
        mBlockInfoFragment.blockTimesUpdated();
        selectionChanged();
    }

    @Override
    public void blockDeleted() {
        selectionChanged();
    }

    @Override
    public void blockMoved() {
        selectionChanged();
    }

    @Override
    public void blockAdded(Point point) {
        // A newly added slave-mode block has no master yet, so the master chooser is opened at
        // once.
        if (point != null && point.getPumpPrimitive().getMode().isSlaveMode())
            forceMasterSelection();
    }

    @Override
    public void blockChanging() {
        mScheduleView.invalidate();
        sendLiveDemo();
    }

    /**
     * Unlike blockChanging, a finished change also updates the menu and stores the tank list.
     */
    @Override
    public void blockChanged() {
        mScheduleView.invalidate();
        sendLiveDemo();
        scheduleChanged();
    }

    @Override
    public void pickMode() {
        setPickingMode(true);
        animateListView(true);
    }

    @Override
    public void deleteBlock() {
        mScheduleView.deleteSelectedBlock();
        setPickingMode(false);
    }

    @Override
    public void selectNext() {
        mSchedule.selectNext();
        mScheduleView.invalidate();
        selectionChanged();
    }

    @Override
    public void selectPrev() {
        mSchedule.selectPrev();
        mScheduleView.invalidate();
        selectionChanged();
    }


    /**
     * Selects only the first bad point and asks for its master; once a master is chosen, onClose
     * calls this again, so the remaining bad points are handled one by one.
     */
    private void checkForBadPoints() {
        ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);
        if (badPoints.size() > 0) {
            // Select this point, and prompt for changes
            mSchedule.setSelected(badPoints.get(0));
            selectionChanged();
            forceMasterSelection();
        }
    }

    @Override
    public void onClose(int key, Object data) {
        // KEY_TEMPLATE_NAME with a String is routed to the template-name handler instead of any
        // block edit.
        if (key == TankSetupModel.KEY_TEMPLATE_NAME && data instanceof String)
            TankSetupModel.enteredName(getContext(), (String) data);
        else {
            // Every block edit below needs a selected block; with none, the result is ignored.
            Point point = mSchedule.getSelected();
            if (point != null) {
                if (key == KEY_START_TIME && data instanceof TimeSpinnerEntry) {
                    TimeSpinnerEntry value = (TimeSpinnerEntry) data;
                    // The chosen time is applied through the schedule with its interval, so
                    // updateStart and updateEnd decide how neighbouring blocks are kept valid.
                    mSchedule.updateStart(point, value.getTime(), mSchedule.INTERVAL_SM());
                    mBlockInfoFragment.blockTimesUpdated();
                    blockChanged();
                } else if (key == KEY_END_TIME && data instanceof TimeSpinnerEntry) {
                    TimeSpinnerEntry value = (TimeSpinnerEntry) data;
                    mSchedule.updateEnd(point, value.getTime(), mSchedule.INTERVAL_SM());
                    mBlockInfoFragment.blockTimesUpdated();
                    blockChanged();
                } else {
                    if (key == KEY_MASTER && data instanceof TDevice) {
                        TDevice value = (TDevice) data;
                        if (value.address != null) {
                            IPv6 master = value.address;
                            // The master parameter stores the last 8 of the chosen device's IPv6
                            // address. The early return skips the deletion check below, and
                            // checkForBadPoints then moves on to the next invalid block.
                            point.getPumpPrimitive().set(PumpParameterEntry.Master, master.last8());
                            mScheduleView.invalidate();
                            selectionChanged();
                            checkForBadPoints();
                            return;
                        }
                    }
                    // Any other close, including a master choice whose device has no address,
                    // deletes the selected block when it still resolves no master, so such a block
                    // is removed rather than left unconfigured.
                    if (point.getPumpPrimitive().master(mDevice) == null)
                        mScheduleView.deleteSelectedBlock();
                }
            }
        }
    }

    /**
     * Retrying a failed communication simply runs the whole save again, including its checks.
     */
    @Override
    public void retry(int code) {
        saveSchedule();
    }

    @Nullable
    @Override
    public ListAdapter getAdapter(int key) {
        if (getContext() == null) return null;
        Point selectedBlock = mSchedule.getSelected();
        // Both time lists span the valid range for the selected block, stepping by the schedule
        // interval from a start rounded to that interval.
        if (key == KEY_START_TIME && selectedBlock != null && mSchedule != null) {
            ArrayList<TimeSpinnerEntry> times = new ArrayList<>();
            Pair<Integer, Integer> minutes = mSchedule.getValidStartRange(selectedBlock);
            // A range that crosses midnight is unwrapped by adding 1440 minutes to its end; for
            // 1380 to 60 the loop runs from 1380 to 1500, and i % 1440 turns the values past 1440
            // back into 0 to 60.
            if (minutes.second < minutes.first)
                minutes = new Pair<>(minutes.first, minutes.second + 1440);
            for (int i = (int) (Math.round(minutes.first / mSchedule.INTERVAL_SM()) * mSchedule.INTERVAL_SM()); i <= minutes.second; i += mSchedule.INTERVAL_SM())
                times.add(new TimeSpinnerEntry(i % 1440, DateFormat.is24HourFormat(getContext())));
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, times);
        } else if (key == KEY_END_TIME && selectedBlock != null && mSchedule != null) {
            ArrayList<TimeSpinnerEntry> times = new ArrayList<>();
            Pair<Integer, Integer> minutes = mSchedule.getValidEndRange(selectedBlock);
            if (minutes.second < minutes.first)
                minutes = new Pair<>(minutes.first, minutes.second + 1440);
            for (int i = (int) (Math.round(minutes.first / mSchedule.INTERVAL_SM()) * mSchedule.INTERVAL_SM()); i <= minutes.second; i += mSchedule.INTERVAL_SM())
                times.add(new TimeSpinnerEntry(i % 1440, DateFormat.is24HourFormat(getContext())));
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, times);
        } else if (key == KEY_MASTER && selectedBlock != null) {
            // The master list is whatever validMasters returns for this device, shown through each
            // device's toString.
            ArrayList<TDevice> validMasters = PumpPrimitive.validMasters(mDevice);
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, validMasters);
        }
        return null;
    }

    private void forceMasterSelection() {
        // The tag lookup stops a second master chooser from opening while one is already showing.
        if (mSchedule.getSelected() != null && getChildFragmentManager().findFragmentByTag("master_dialog") == null) {
            if (PumpPrimitive.validMasters(mDevice).size() > 0) {
                ChooserDialog dialog = new ChooserDialog();
                dialog.setTitle(getString(R.string.parent));
                dialog.setType(KEY_MASTER);
                dialog.show(getChildFragmentManager(), "master_dialog");
            } else {
                // With no valid master the selected block cannot be kept and is deleted, through
                // the view when it exists so the timeline updates, otherwise straight from the
                // schedule.
                if (mScheduleView != null)
                    mScheduleView.deleteSelectedBlock();
                else
                    mSchedule.delete(mSchedule.getSelected());
            }
        }
    }

    @Override
    public void cancel(int key) {
    }

    /**
     * Menu has three states: while a block is selected only Done shows, with unsaved changes only
     * Save, otherwise only Share.
     */
    private void scheduleChanged() {
        if (mActionSave != null && mActionDone != null && mActionShare != null) {
            if (mSchedule.getSelected() != null) {
                mActionDone.setVisible(true);
                mActionSave.setVisible(false);
                mActionShare.setVisible(false);
            } else if (mSchedule.dirty()) {
                mActionDone.setVisible(false);
                mActionSave.setVisible(true);
                mActionShare.setVisible(false);
            } else {
                mActionDone.setVisible(false);
                mActionSave.setVisible(false);
                mActionShare.setVisible(true);
            }
        }

        // Every call also stores the whole tank list, so edits persist locally even before the
        // schedule is sent to the device.
        if (getContext() != null)
            TankList.list(getContext()).save(getContext());
    }

    private void saveSchedule() {
        // The supported mode list is used by the last check, which rejects blocks whose mode this
        // device cannot run.
        List<PumpMode> modes = PumpMode.supportedModes(mDevice.primitive, mDevice.vectraInfo == null ? null : mDevice.vectraInfo.closedLoop);
        List<org.javatuples.Pair<TDevice, BlockSchedule>> schedules = new List<>();
        // Collapsed schedules are gathered for every tank device of the same primitive, so sync
        // conflicts with devices that follow this one can be found too.
        for (TDevice scheduleDevice : tank.devices.filter(d -> d.primitive == mDevice.primitive)) {
            if (scheduleDevice.schedule instanceof BlockSchedule)
                schedules.add(new org.javatuples.Pair<>(scheduleDevice, ((BlockSchedule) scheduleDevice.schedule).collapsedSchedule(scheduleDevice)));
        }
        // First check: this device's own collapsed schedule has invalid points; the first of them
        // and its problem parameter's slider settings supply the minimum time for the message.
        org.javatuples.Pair<TDevice, BlockSchedule> conflictingPair = schedules.find(p -> p.getValue0().equals(mDevice) && p.getValue1().checkForInvalidPoints(p.getValue0()).size() > 0);
        Point point = conflictingPair == null ? null : conflictingPair.getValue1().checkForInvalidPoints(conflictingPair.getValue0()).get(0);
        PumpSliderSettings point_settings = null;
        if (point != null && point.problemParam != null)
            point_settings = point.problemParam.sliderSettings(mDevice.primitive,
                    point.getPumpPrimitive().getMode(), mDevice.model);
        // Second check: any same-type device has an invalid point whose parent is this device,
        // meaning this device's pulses are too quick for that follower.
        org.javatuples.Pair<TDevice, BlockSchedule> conflictingPair2 = schedules.find(p -> p.getValue1().checkForInvalidPoints(p.getValue0())
                .contains(point1 -> mDevice.equals(point1.parentDevice)));
        Point point2 = conflictingPair2 == null ? null :
                conflictingPair2.getValue1().checkForInvalidPoints(conflictingPair2.getValue0()).find(point1 -> mDevice.equals(point1.parentDevice));
        PumpSliderSettings point_settings2 = null;
        if (point2 != null && point2.problemParam != null)
            point_settings2 = point2.problemParam.sliderSettings(conflictingPair2.getValue0().primitive,
                    point2.getPumpPrimitive().getMode(), conflictingPair2.getValue0().model);
        // The first message is only shown when the invalid point has a parent and slider settings;
        // otherwise the second check is tried. Names fall back to model short name plus serial
        // when a device name is empty.
        if (point != null && point.parentDevice != null && point_settings != null) {
            String firstDeviceName = !point.parentDevice.name.isEmpty() ?
                    point.parentDevice.name : (point.parentDevice.model.getShortName() + "(" + point.parentDevice.serialNumber + ")");
            String secondDeviceName = !mDevice.name.isEmpty() ?
                    mDevice.name : (mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")");
            String minimumTime = TimeUtilities.formatDuration(getContext(), point_settings.min);
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules,
                            firstDeviceName, secondDeviceName, mDevice.model.getShortName(), minimumTime))
                    .setPositiveButton(R.string.okay, (dialog, which) -> {
                    })
                    .create().show();
        } else if (conflictingPair2 != null && point_settings2 != null) {
            String firstDeviceName = !mDevice.name.isEmpty() ?
                    mDevice.name : (mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")");
            String secondDeviceName = !conflictingPair2.getValue0().name.isEmpty() ?
                    conflictingPair2.getValue0().name : (conflictingPair2.getValue0().model.getShortName() + "(" + conflictingPair2.getValue0().serialNumber + ")");
            String minimumTime = TimeUtilities.formatDuration(getContext(), point_settings2.min);
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules,
                            firstDeviceName, secondDeviceName, conflictingPair2.getValue0().model.getShortName(), minimumTime))
                    .setPositiveButton(R.string.okay, (dialog, which) -> {
                    })
                    .create().show();
        } else if (mDevice.schedule instanceof BlockSchedule && mDevice.schedule.points.contains(p -> !modes.contains(p.getPumpPrimitive().getMode()))) {
            Point point3 = mDevice.schedule.points.find(p -> !modes.contains(p.getPumpPrimitive().getMode()));
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.is_not_a_valid_mode_for_the_2_please_remove_the_mode_to_save_the_schedule,
                            point3 != null ? point3.getPumpPrimitive().getMode().name() : "", mDevice.model.getShortName()))
                    .setPositiveButton(R.string.okay, (dialog, which) -> {
                    })
                    .create().show();
        } else {
            // The backup is replaced with the schedule being saved, so a later back press no
            // longer sees these edits as unsaved. All actions are hidden until finished reports
            // the result.
            mSchedule.previousSettings = new List<>();
            mSchedule.backUpCurrentSettings();
            mActionDone.setVisible(false);
            mActionSave.setVisible(false);
            mActionShare.setVisible(false);

            MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
                add(mDevice);
            }}, new List<Class<? extends Feature>>() {{
                add(Schedule.class);
            }});
        }
    }

    @Override
    public void finished(int code, Response.ResponseCode responseCode) {
        // Only a save without error leaves the screen; any other result re-runs scheduleChanged,
        // which shows Save again while the schedule is still dirty.
        if (responseCode == Response.ResponseCode.NO_ERROR)
            navigation.pop();
        else
            scheduleChanged();
    }

    /**
     * Clears picking mode and the selection, which through selectionChanged brings back the mode
     * list and the matching menu.
     */
    private void doneEditingBlock() {
        setPickingMode(false);
        mSchedule.setSelected(null);
        mScheduleView.invalidate();
        selectionChanged();
    }

    private void animateListView(final boolean show) {
        mListContainer.setVisibility(View.VISIBLE);
        // Showing slides the list in from one parent width to the right; hiding slides it back
        // out. Both take 500 ms.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, show ? 1f : 0f, Animation.RELATIVE_TO_PARENT, show ? 0f : 1f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a hide the container is made invisible, its translation reset and picking
                // mode ended, so the next show starts from a clean state.
                if (!show) {
                    mListContainer.setVisibility(View.INVISIBLE);
                    mListContainer.setTranslationX(0);
                    setPickingMode(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mListContainer.startAnimation(animation);
    }

    private void setPickingMode(boolean pickingMode) {
        mPickingMode = pickingMode;
        if (pickingMode)
            mListHeader.setText(R.string.select_mode);
        else
            mListHeader.setText(R.string.drag_mode_onto_timeline);
        // Scrolls the mode list back to the top whenever the mode changes.
        mListContainer.fullScroll(ScrollView.FOCUS_UP);
    }

    private void sharePressed() {
        TankSetupModel.sharePressed(this, (ViewGroup) getView(), mSchedule);
    }

    /**
     * Tells a drag from a tap on a mode tile by time since touch-down: a move after more than 100
     * ms starts a drag, and a release within 100 ms counts as a pick, but only in picking mode.
     */
    private final View.OnTouchListener mDragListener = new View.OnTouchListener() {

        private static final int MAX_CLICK_DURATION = 100;
        private long startClickTime;

        @Override
        public boolean onTouch(View beingTouched, MotionEvent event) {
            if (beingTouched instanceof ModeListItemView) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration > MAX_CLICK_DURATION) {
                            PumpMode mode = ((ModeListItemView) beingTouched).getMode();
                            ClipData data = ClipData.newPlainText("", "");
                            Bitmap image = mode.getIcon(getResources());
                            LJDragShadowBuilder shadowBuilder = new LJDragShadowBuilder(image);
                            // The dragged mode is handed to the timeline view directly, since the
                            // clip data itself is empty.
                            mScheduleView.dragMode = mode;
                            beingTouched.startDragAndDrop(data, shadowBuilder, null, 0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // Outside picking mode a quick tap does nothing.
                        if (clickDuration2 < MAX_CLICK_DURATION && mPickingMode) {
                            beingTouched.performClick();
                            Point selectedPoint = mSchedule.getSelected();
                            if (selectedPoint != null) {
                                // The new mode is applied to the selected block and its parameters
                                // are adjusted for this device before the view and panels refresh
                                // and the list slides away.
                                selectedPoint.getPumpPrimitive().setMode(((ModeListItemView) beingTouched).getMode());
                                selectedPoint.getPumpPrimitive().fixParameters(mDevice);
                                mScheduleView.invalidate();
                                selectionChanged();
                                animateListView(false);

                                // Choosing a slave mode for a block with no master opens the
                                // master chooser straight away.
                                if (selectedPoint.getPumpPrimitive().getMode().isSlaveMode() && selectedPoint.getPumpPrimitive().master(mDevice) == null)
                                    forceMasterSelection();
                            }
                        }
                }
            }
            // Touches are always reported as consumed.
            return true;
        }
    };

    /**
     * Supplies the edited device and tank to the delegate callers.
     */
    @Override
    public TDevice getDevice() {
        return mDevice;
    }

    @Override
    public Tank getTank() {
        return tank;
    }

    /**
     * Draws the dragged mode's icon as the drag shadow.
     */
    public class LJDragShadowBuilder extends View.DragShadowBuilder {

        private final Bitmap image;

        LJDragShadowBuilder(Bitmap image) {
            this.image = image;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.drawBitmap(image, 0f, 0f, null);
        }

        @Override
        public void onProvideShadowMetrics(android.graphics.Point shadowSize, android.graphics.Point shadowTouchPoint) {
            shadowSize.x = image.getWidth();
            shadowSize.y = image.getHeight();
            // The touch point is the icon's center, so a 96 by 96 icon is held at 48, 48 and stays
            // centered under the finger.
            shadowTouchPoint.x = shadowSize.x / 2;
            shadowTouchPoint.y = shadowSize.y / 2;
        }
    }
}
