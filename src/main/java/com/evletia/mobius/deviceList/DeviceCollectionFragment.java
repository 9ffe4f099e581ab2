/*
 * Shows the selected tank's devices as a grid of cells and lets the user filter, open, reorder and
 * link them. A radio bar sets the category, and filteredDevices feeds groups(), which merges
 * matching lights and base-station pumps into one cell and sets how many columns each cell spans.
 * The adapter and the span lookup both call groups() again on every bind, so every change to
 * tank.devices, the category or the mode flags shows up after updateDisplay. isMoving turns on
 * long-press dragging, which rewrites tank.devices and saves the tank list. isChoosingCowboy shows
 * add and remove controls whose changes go to CowboyTransferFragment, and its callbacks save or
 * undo those changes.
 */
package com.evletia.mobius.deviceList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.setup.CowboyTransferFragment;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.FlowFragment;
import com.evletia.mobius.lighting.LightingFragment;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

public class DeviceCollectionFragment extends BaseNavFragment implements CowboyTransferFragment.TransferListener {

    /**
     * The tank that was selected when the fragment was created; every reorder and link change is
     * written into its device list and saved through TankList.
     */
    Tank tank;

/**
     * Reference to the selected tank's device list.
     */
    List<TDevice> devices;

    /**
     * Default sizes in density-independent units; onViewCreated multiplies each by px, and from
     * then on they hold pixels.
     */
    private float MARGIN_LEFT_RIGHT = 10;
    private float CELL_MIN_WIDTH = 164;
    private float CELL_SPACING = 8;
    /**
     * Pixels per density-independent unit, which is 1 until onViewCreated reads the display
     * metrics.
     */
    private float px = 1;

    RecyclerView gridView;
    DeviceCollectionAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Move mode: when true, long-press dragging is enabled, cells shake, and long press opens no
     * sheet.
     */
    public boolean isMoving = false;
    /**
     * Linking mode: while true, tapping a cell does nothing, and bound cells show add, remove or
     * done controls instead.
     */
    public boolean isChoosingCowboy = false;
    /**
     * Category currently filtered on; null means the All tab.
     */
    public M.DeviceCategory category = null;
    /**
     * Lines up index by index with buttons(), so position 0 (null) belongs to the All button; the
     * order of the two lists must stay the same.
     */
    final List<M.DeviceCategory> categories = new List<M.DeviceCategory>() {
        {
            add(null);
            add(M.DeviceCategory.Lighting);
            add(M.DeviceCategory.Flow);
            add(M.DeviceCategory.Health);
        }
    };
    private static final String DEVICE_LIST_SETTINGS = "DEVICE_LIST_SETTINGS";
    private static final String KEY_MXM_ALERT_SHOWN = "MXM_ALERT_SHOWN";

    //views
    RadioGroup buttonContainer;
    RadioButton allButton;
    RadioButton lightButton;
    RadioButton flowButton;
    RadioButton powerButton;

    /**
     * The layout id passed to the base class is the view that onViewCreated searches for the bar
     * and the grid.
     */
    public DeviceCollectionFragment() {
        super(R.layout.fragment_device_collection);
    }

    /**
     * Builds a new list on each call, in the same order as categories, so a button's index is also
     * its category's index.
     */
    List<RadioButton> buttons() {
        return new List<RadioButton>() {
            {
                add(allButton);
                add(lightButton);
                add(flowButton);
                add(powerButton);
            }
        };
    }

    /**
     * A device stays if its category matches, if it is in Other (shown under every tab), or if no
     * category is chosen.
     */
    List<TDevice> filteredDevices() {
        //Filter on category or show all
        return devices.filter(device -> device.primitive.category() == category ||
                device.primitive.category() == M.DeviceCategory.Other ||
                category == null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // devices refers to the same list as tank.devices, so reordering or relinking tank.devices
        // also changes what filteredDevices returns.
        tank = TankList.list(getContext()).getSelectedTank();
        devices = tank.devices;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Converts 1 dp to pixels for the current screen; for example, at a density of 3 px
        // becomes 3 and CELL_MIN_WIDTH becomes 492.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,getResources().getDisplayMetrics());
        MARGIN_LEFT_RIGHT = 10 * px;
        CELL_MIN_WIDTH = 164 * px;
        CELL_SPACING = 8 * px;

        //Button Container
        buttonContainer = view.findViewById(R.id.buttonContainer);
        allButton = view.findViewById(R.id.allButton);
        lightButton = view.findViewById(R.id.lightButton);
        flowButton = view.findViewById(R.id.flowButton);
        powerButton = view.findViewById(R.id.powerButton);

        // A tab change leaves move mode first, so dragging can't run on a list filtered in a
        // different way.
        buttonContainer.setOnCheckedChangeListener((group, checkedId) -> {
            stopEditing();
            // If no button matches the checked id, firstIndex gives null and the category falls
            // back to index 0, the All tab.
            Integer index = buttons().firstIndex(button -> button.getId() == checkedId);
            category = categories.get(index == null ? 0 : index);
            // Rebuilds the options menu, which can depend on the new category.
            navigation.invalidateOptionsMenu();
            updateDisplay();
        });

        //Hide the category buttons when there is only one category, or hide those without devices
        if (devices.map(device -> device.primitive.category()).removeDuplicates().size() == 1) {
            // When every device shares one category, all tabs would show the same grid, so the
            // whole bar is hidden; with no devices the count is 0, and each tab is hidden one by
            // one below.
            buttonContainer.setVisibility(View.GONE);
        } else {

            if (!devices.contains(device -> device.primitive.category()== M.DeviceCategory.Lighting)) {
                lightButton.setVisibility(View.GONE);
            }

            if (!devices.contains(device -> device.primitive.category()== M.DeviceCategory.Flow)) {
                flowButton.setVisibility(View.GONE);
            }

            if (!devices.contains(device -> device.primitive.category() == M.DeviceCategory.Health)) {
                powerButton.setVisibility(View.GONE);
            }
        }

        //Grid
        gridView = view.findViewById(R.id.grid);

        //Automatically updates grid layout when view size changes
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // left - right is negative, so both widths are compared as absolute values; the span
            // count is only recomputed when the width really changes and is not zero.
            int width = left - right;
            int oldWidth = oldLeft - oldRight;
            if (Math.abs(width) != Math.abs(oldWidth) && Math.abs(width) > 0) {
                layoutManager.setSpanCount(columnCount());
                // Rebinds every cell because each cell's width comes from columnCount, and the
                // grouping can change too.
                this.adapter.notifyDataSetChanged();
            }
        });

        // Before the view is laid out, columnCount returns 1, and the listener above fixes the
        // span count once a width is known.
        layoutManager = new GridLayoutManager(getContext(), columnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A cell spans its group's width from groups(), never more than the current span
                // count.
                return Math.min(layoutManager.getSpanCount(), groups().get(position).second);
            }
        });
        gridView.setLayoutManager(layoutManager);

        adapter = new DeviceCollectionAdapter();
        gridView.setAdapter(adapter);
        gridView.setClipToPadding(false);
        // Clipping is off so that the larger bottom padding (50 dp) lets the last row scroll above
        // whatever covers the bottom edge.
        gridView.setPadding((int)MARGIN_LEFT_RIGHT, (int)MARGIN_LEFT_RIGHT, (int)MARGIN_LEFT_RIGHT, (int)(50 * px));

        //Reorder devices by dragging
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            // Called while dragging; the grid's positions are indexes into groups(), not into
            // tank.devices.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

                List<Pair<List<TDevice>, Integer>> list = groups();
                // Moves the group from fromPosition to toPosition in a fresh groups() list, then
                // rewrites tank.devices to match that order.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                //Move this group within the grouped list
                list.add(toPosition, list.remove(fromPosition));

                //Get all devices in grouped devices and update main list to match order of grouped devices
                for (List<TDevice> l : list.map(p -> p.first)) {
                    for (TDevice d : l) {
                        Integer index = tank.devices.firstIndex(device -> device.equals(d));
                        if (index != null) {
                            tank.devices.add(tank.devices.remove((int)index));
                        }
                    }
                }

                // Saves the new order before telling the adapter, so the next groups() call
                // already reflects the move.
                TankList.list(getContext()).save(getContext());
                adapter.notifyItemMoved(fromPosition, toPosition);

                return true;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // In ItemTouchHelper, action state 2 is dragging, and 51 is UP | DOWN | START |
                // END, so cells can be dragged in any direction and can't be swiped.
                return makeFlag(2, 51);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press only starts a drag in move mode; otherwise the long press reaches the
                // cell's own listener.
                return isMoving;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { }
        }).attachToRecyclerView(gridView);
    }

    //Update button visuals and adapter data (adapter.notifyDataSetChanged)
    public void updateDisplay() {
        // Rebinds every cell, then colours each tab: white (-1 as a colour int) for the selected
        // category and white at 60% alpha for the rest.
        adapter.notifyDataSetChanged();
        for (int i = 0; i < buttons().size(); i++) {
            boolean isSelected = category ==categories .get(i);
            RadioButton button = buttons().get(i);
            button.setTextColor(isSelected ? -1 : UIColor.withAlpha(-1, 0.6f));
            for (Drawable drawable : button.getCompoundDrawables()) {
                if (drawable != null) {
                    // Tints the tab icons with SRC_IN so they take on the same colour as the
                    // label.
                    drawable.setColorFilter(isSelected ? -1 : UIColor.withAlpha(-1, 0.6f), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Interaction
    // -------------------------------------------------------------------------------------------

    public void onItemClick(List<TDevice> groupedDevices) {

        // In linking mode a tap does nothing here; the add, remove and done controls inside the
        // cell handle the input.
        if (isChoosingCowboy) {
            return;
        }
        // The first device stands for the group; all devices in a group share the primitive that
        // decides where to navigate.
        TDevice device = groupedDevices.get(0);

        //Navigate to device view
        switch (device.primitive) {

            // A pump group with more than one device means several pumps on one base station, so a
            // picker sheet opens instead of the routine screen.
            case DoseV1:
                //Only open settings for single pump, always show basestation sheet dialog if
                // there's multiple pumps
                if (groupedDevices.size() != 1) {
                    // The helper returns both the dialog and the view it inflated, so the slots
                    // can be set up before the user sees them.
                    org.javatuples.Pair<BottomSheetDialog, View> result = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_device_basestation_sheet_dialog);
                    BottomSheetDialog dialog = result.getValue0();
                    View sheetView = result.getValue1();

                    Button versa1 = sheetView.findViewById(R.id.versa1);
                    Button versa2 = sheetView.findViewById(R.id.versa2);
                    Button versa3 = sheetView.findViewById(R.id.versa3);
                    Button versa4 = sheetView.findViewById(R.id.versa4);
                    Button cancelButton = sheetView.findViewById(R.id.cancelButton);
                    View separator1 = sheetView.findViewById(R.id.separator1);
                    View separator2 = sheetView.findViewById(R.id.separator2);
                    View separator3 = sheetView.findViewById(R.id.separator3);

                    List<Button> versaButtons = new List<Button>() {
                        {
                            add(versa1);
                            add(versa2);
                            add(versa3);
                            add(versa4);
                        }
                    };

                    List<View> separators = new List<View>() {
                        {
                            add(separator1);
                            add(separator2);
                            add(separator3);
                        }
                    };

                    // Fills the four base-station slots by index; a slot uses the pump whose
                    // baseStation.index equals i and that has dose info.
                    for (int i = 0; i < 4; i++) {
                        int index = i;
                        TDevice d = groupedDevices.find(u -> u.baseStation != null &&
                                u.baseStation.exists() &&
                                u.baseStation.index == index);

                        if (d != null && d.doseInfo != null) {

                            // The label is the application's name; for Other it is the device's
                            // own name, or the generic Other label if the name is empty. The
                            // serial number is added in brackets after it.
                            String title = (d.doseInfo.application== M.DoseApplication.Other ?
                                    (!d.name.isEmpty() ?
                                            d.name :
                                            getString(M.DoseApplication.Other.label())) :
                                    getString(d.doseInfo.application.label())) + " (" + d.serialNumber + ")";

                            versaButtons.get(i).setText(title);
                            versaButtons.get(i).setOnClickListener(view -> {
                                dialog.dismiss();
                                navigation.push(new RoutineFragment(d));
                            });
                        } else {

                            // An empty slot hides its button and one separator; slot 3 reuses
                            // separator index 2, because there are only three separators between
                            // four buttons.
                            versaButtons.get(i).setVisibility(View.GONE);
                            separators.get(Math.min(i, 2)).setVisibility(View.GONE);
                        }
                    }

                    cancelButton.setOnClickListener(view -> dialog.dismiss());

                    // Return early since we don't want to navigate to a single pump.
                    return;
                }
                // A single pump goes straight to its routine screen.
                navigation.push(new RoutineFragment(device));
                break;

            case VisualV1:
                // The lighting screen gets the group mask shared by the whole group, not a single
                // device.
                navigation.push(new LightingFragment(device.groupMask));
                break;

            case TurtleV1:
            case CoffeeV1:
            case VorTechV1:
            case VectraV1:
            case AlpacaV1:
            case PumpV1:
                navigation.push(new FlowFragment(device));
                break;

            case Undefined:
                // A device of Undefined type starts linking mode, and the warning is shown only
                // the first time, because the flag is saved before the dialog opens.
                isChoosingCowboy = true;
                if (!mxmAlertShown(getContext())) {
                    setMxmAlertShown(getContext());
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.pairing_a_device_to_the_mxm_will_clear_the_schedule_and_scenes_of_that_device)
                            .setPositiveButton(R.string.okay, (dialog, which) -> {

                            })
                            .create()
                            .show();
                }
                // Rebinds so every cell shows its linking controls.
                updateDisplay();
                break;
        }
    }

    private boolean onItemLongClick(List<TDevice> groupedDevices) {

        //Try to identify device (we don't worry about the response)
        if (!isMoving && groupedDevices.size() == 1) {
            // A single device is asked to signal itself; this happens before the move-mode check,
            // but is skipped in move mode because of the !isMoving test.
            identify(groupedDevices.get(0));
        }

        //Ignore if in move mode or 'All' category is not selected
        if (isMoving) {
            // Returning false leaves the long press unconsumed while dragging is active.
            return false;
        }

        org.javatuples.Pair<BottomSheetDialog, View> result = null;

        // The edit sheet opens only on the All tab; on other tabs the long press is consumed and
        // nothing opens.
        if (category == null) {
            result = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_device_sheet_dialog);
            BottomSheetDialog dialog = result.getValue0();
            View sheetView = result.getValue1();
            Button button2 = sheetView.findViewById(R.id.editButton);
            Button button3 = sheetView.findViewById(R.id.cancelButton);
            // For a single device, the hidden title and separator are shown with its serial
            // number.
            if(groupedDevices.size()==1){
                TDevice device = groupedDevices.get(0);
                TextView textView = sheetView.findViewById(R.id.title);
                View separator = sheetView.findViewById(R.id.separator);
                textView.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                textView.setText(device.serialNumber);

            }
            button2.setOnClickListener(view -> {
                // Edit enters move mode, and the options menu is rebuilt for the new mode.
                editDevices();
                navigation.invalidateOptionsMenu();
                dialog.dismiss();
            });
            button3.setOnClickListener(view -> dialog.dismiss());
        }

        // Returning true marks the long press as handled, so no click follows it.
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Editing
    // -------------------------------------------------------------------------------------------

    private void identify(TDevice device) {

        // The response callback is empty, so the result of the signal request is ignored.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> { });
        request.addAttribute(M.C2Attribute.Signal, new byte[][] { { 0x01, 0x03 } } );
        Comm.sendRequest(getContext(), request);
    }

    public void editDevices() {

        //Enter move mode
        this.isMoving = true;
        // Rebinds so every cell starts shaking.
        updateDisplay();
    }

    public void stopEditing() {

        //Leave move mode
        this.isMoving = false;
        // Rebinds so every cell stops shaking.
        updateDisplay();
    }

    private void shake(RecyclerView.ViewHolder holder) {

        // A cell that already has an animation is left as it is, so rebinding doesn't restart its
        // wobble.
        if (holder.itemView.getAnimation( )!= null) {
            return;
        }
        // Transient state asks RecyclerView to keep this view instead of recycling it while the
        // animation runs.
        holder.itemView.setHasTransientState(true);
        // Rocks the cell between -1 and 1 degree around its centre, reversing every 150 ms without
        // end.
        RotateAnimation animation = new RotateAnimation(-1, 1, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(150);
        holder.itemView.setAnimation(animation);
    }

    private void stopShaking(RecyclerView.ViewHolder holder) {

        // Only views that have an animation are cleared, and transient state is released so the
        // view can be recycled again.
        if (holder.itemView.getAnimation() != null) {
            holder.itemView.setHasTransientState(false);
            holder.itemView.clearAnimation();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Other
    // -------------------------------------------------------------------------------------------

    private int columnCount() {

        // With no view yet there is no width to measure, so one column is used.
        View view = getView();

        if (view == null) {
            return 1;
        }

        float usableWidth = (getView().getWidth() - MARGIN_LEFT_RIGHT * 2);

        // Finds the smallest i where i cells, each with spacing, no longer fit in the width minus
        // one cell. For example, at width 360 and px 1: usable is 340 and a cell is 172, so i = 1
        // gives 172 < 176 and continues, and i = 2 gives 344, so the result is 2.
        for (int i = 1; ; i++) {

            if (i * (CELL_MIN_WIDTH + CELL_SPACING) < usableWidth - CELL_MIN_WIDTH) {
                continue;
            }

            //Double column when possible
            int count = usableWidth > (290 * px) ? Math.max(2, i) : i;

            // If the usable width is over 290 dp, at least two columns are used, even when the
            // loop stopped at 1.
            return count;
        }
    }

    //Filtered and grouped devices
    private List<Pair<List<TDevice>, Integer>> groups() {

        // Each pair holds a group's devices and how many columns its cell spans.
        List<Pair<List<TDevice>, Integer>> list = new List<>();

        int columnCount = columnCount();
        // Each round takes the first filtered device not yet in any group and starts a new group
        // with it; the loop ends when first finds none and returns null.
        for (TDevice device = filteredDevices().first(d -> !list.map(a -> a.first).deepContains(d)); device != null; device = filteredDevices().first(d -> !list.map(a -> a.first).deepContains(d))) {

            TDevice groupDevice = device;
            List<TDevice> group = new List<TDevice>() {
                {
                    add(groupDevice);
                }
            };

            int size = 1;

            if (groupDevice.primitive == M.PrimitiveType.VisualV1) {
                // A light collects every other ungrouped light with the same group mask and the
                // same link state into one cell.
                group.addAll(filteredDevices().filter(d -> !list.map(a -> a.first).deepContains(d) && !group.contains(d) && d.primitive == M.PrimitiveType.VisualV1 && Objects.equals(d.groupMask, groupDevice.groupMask) && d.isCowboy == groupDevice.isCowboy));
            } else if (groupDevice.primitive == M.PrimitiveType.HotSauceV1) {
                // A device of this type always gets a double-width cell, or a single one when
                // there is only one column.
                size = Math.min(columnCount, 2);
            } else if (groupDevice.baseStation != null && groupDevice.baseStation.exists()) {
                // A pump on a base station collects the other pumps on the same base-station
                // serial; only a real group of two or more gets a double-width cell.
                group.addAll(filteredDevices().filter(d -> !list.map(a -> a.first).deepContains(d) && !group.contains(d) && d.baseStation != null &&  d.baseStation.exists() && d.baseStation.serial.equals(groupDevice.baseStation.serial)));
                if (group.size() > 1) {
                    size = Math.min(columnCount, 2);
                }
            }

            list.add(new Pair<>(group, size));
        }

        //Iterate through and create a valid allocation of items
        int currentColumn = 0;

        // Goes through the cells row by row and widens the previous cell when the current one
        // would not fit in the space left. For example, with 3 columns and widths [1, 1, 2]: the
        // first two bring the column to 2, then 2 + 2 > 3, so cell 1 becomes min(3, 1 + 3 - 2) =
        // 2, and the 2-wide cell starts the next row.
        for (int i = 0; i < list.size(); i++) {

            Pair<List<TDevice>, Integer> pair = list.get(i);

            // The cell fits and leaves room, so the position moves forward by its width.
            if (currentColumn < columnCount && pair.second + currentColumn < columnCount) {
                currentColumn += pair.second;
            } else if (pair.second + currentColumn == columnCount) {
                // The cell fills the row exactly, so the next cell starts a new row.
                currentColumn = 0;
            } else if (pair.second + currentColumn > columnCount) {
                // Widths are capped at columnCount, so this branch can't run for the first cell
                // while the position is 0, and i - 1 is always a valid index here.
                list.set(i - 1, new Pair<>(list.get(i - 1).first, Math.min(columnCount, list.get(i -1).second + columnCount - currentColumn)));
                currentColumn = pair.second;
            }
        }

        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Transfer
    // ---------------------------------------------------------------------------------------------

    private void doTransfer(List<TDevice> devices) {
        // Starts a transfer for these devices, and this fragment receives the failed, retry and
        // succeeded callbacks.
        CowboyTransferFragment.create(getChildFragmentManager(), tank, devices, true);
    }

    @Override
    public void failed(List<TDevice> devices) {
        // The add and remove buttons flip isCowboy before the transfer, so a failure flips it
        // back, then saves and rebinds.
        devices.each(device -> device.isCowboy = !device.isCowboy);
        TankList.list(getContext()).save(getContext());
        updateDisplay();
    }

    @Override
    public void retry(List<TDevice> devices) {
        // Retries the same devices, whose isCowboy values are already set.
        doTransfer(devices);
    }

    @Override
    public void succeeded() {
        // The new link state set before the transfer is kept and saved.
        updateDisplay();
        TankList.list(getContext()).save(getContext());
    }

    /** Adapter that binds the grouped devices to grid cells */
    public class DeviceCollectionAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        /**
         * The view type is a layout resource id (see getItemViewType), so it is inflated directly.
         */
        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout) {
            View view = LayoutInflater.from(getContext()).inflate(layout, null);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {

            // Recomputes the groups on every bind, so the position is read from the current
            // filter, order and column count.
            Pair<List<TDevice>, Integer> group = groups().get(position);
            TDevice device = group.first.get(0);

            // Recycled holders keep their old state, so every optional part is hidden first, and
            // only the branches below show what this cell needs.
            holder.deviceImageView.setVisibility(View.GONE);
            holder.deviceImageTag.setDevice(null);
            holder.scheduleView.setVisibility(View.GONE);
            holder.basestationContainer.setVisibility(View.GONE);
            holder.cowboyInstructions.setVisibility(View.GONE);
            holder.addBackground.setVisibility(View.GONE);
            holder.doneButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);

            // The cell is one column wide times its span, minus 1 px so rounding doesn't push a
            // row over the width; the height is one column width, capped at 250 dp.
            float size = (getView().getWidth() - MARGIN_LEFT_RIGHT * 2) / columnCount();
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams((int)(size * group.second - 1), (int)Math.min(size, 250 * px)));
            // An orange border marks linked devices; an orange fill marks the linking hub itself.
            holder.background.isOrangeBorder = device.isCowboy;
            holder.background.isOrangeFill = device.model == M.Model.Cowboy;

            holder.cowboyLink.setVisibility(device.isCowboy ? View.VISIBLE : View.GONE);

            //If we are choosing cowboy, configure button states
            TDevice mxm = tank.devices.find(d -> d.model == M.Model.Cowboy);

            // Free slots are the hub's supported serial-number indexes minus the devices already
            // linked. For example, 10 indexes and 3 linked leave 7, so a group of up to 7 devices
            // can be added.
            int freeSlots = 0;
            if (mxm != null) {
                short[] serialArrIndexes = mxm.supportedIndexes(M.C2Attribute.SerialNumberArray);
                if (serialArrIndexes != null) {
                    freeSlots = serialArrIndexes.length - tank.devices.count(d -> d.isCowboy);
                }
            }

            // In linking mode, a linked cell shows remove; an unlinked cell shows add only if a
            // hub exists, every device in the group supports it, and the group fits in the free
            // slots.
            if (isChoosingCowboy && device.isCowboy) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else if (mxm != null && isChoosingCowboy && !group.first.contains(d -> !d.supportsCowboy(mxm)) && group.first.size() <= freeSlots) {
                holder.addBackground.setVisibility(View.VISIBLE);
            }

            // A group of several devices on a base station shows a four-slot base-station cell
            // instead of a single device.
            if (group.first.size() > 1 && device.baseStation != null) {

                holder.basestationContainer.setVisibility(View.VISIBLE);
                holder.nameLabel.setText(R.string.base_station);
                holder.modelLabel.setText("Versa VX-4");
                holder.manufacturerLabel.setText(device.model.getManufacturer());

                // Each slot takes the pump with the matching base-station index; a tap opens its
                // routine, and a long press acts as a long press on that pump alone.
                for (int i = 0; i < holder.versas().size(); i++) {

                    int index = i;
                    TDevice vwtDevice = group.first.find(d -> d.baseStation != null &&
                            d.baseStation.exists() &&
                            d.baseStation.index == index);
                    ImageButton imageButton = holder.versas().get(i);

                    if (vwtDevice != null) {
                        holder.versaTags().get(i).setDevice(vwtDevice);
                        imageButton.setOnClickListener(view -> navigation.push(new RoutineFragment(vwtDevice)));
                        imageButton.setOnLongClickListener(view -> DeviceCollectionFragment.this.onItemLongClick(new List<TDevice>() {
                            {
                                add(vwtDevice);
                            }
                        }));
                    } else {
                        holder.versaTags().get(i).setDevice(null);
                        imageButton.setOnClickListener(null);
                        // Empty slots are dimmed and don't respond to taps.
                        imageButton.setAlpha(0.3f);
                    }
                }
            } else if (device.primitive != M.PrimitiveType.HotSauceV1) {

                if (device.primitive == M.PrimitiveType.VisualV1) {

                    //Show the group's schedule for point schedules
                    if (device.schedule instanceof PointSchedule) {

                        holder.scheduleView.setMini(true);
                        // The mini schedule uses the average of the max power values that the
                        // group's devices have.
                        holder.scheduleView.setMaxPower(MaxPower.average(group.first.filter(d -> d.maxPower != null).map(d -> d.maxPower)));

                        TDevice insolationDevice = group.first.find(d -> d.insolation != null);

                        // Without an enabled insolation setting or a known tank time, the group's
                        // collapsed point schedule is shown; otherwise the active schedule built
                        // from both collapsed schedules is shown.
                        if (insolationDevice == null || insolationDevice.insolation == null || !insolationDevice.insolation.enabled || tank.getDateTime() == null) {
                            holder.scheduleView.setSchedule(PointSchedule.collapsedSchedule(group.first));
                        } else {
                            holder.scheduleView.setSchedule(InsolationSchedule.activeSchedule(
                                    PointSchedule.collapsedSchedule(group.first),
                                    InsolationSchedule.collapsedSchedule(group.first),
                                    insolationDevice.insolation,
                                    tank.getDateTime()
                            ));
                        }
                    }

                    holder.scheduleView.setVisibility(View.VISIBLE);
                    // A named light group shows its name, otherwise the generic lighting label.
                    String groupName = tank.getGroupName(group.first);
                    if (groupName != null) {
                        holder.nameLabel.setText(groupName);
                    } else {
                        holder.nameLabel.setText(R.string.lighting);
                    }

                    if (group.first.size() == 1) {
                        holder.modelLabel.setText(R.string.device);
                    } else {
                        holder.modelLabel.setText(String.format(getString(R.string.i_devices), group.first.size()));
                    }

                    // If the group's devices come from more than one manufacturer, a shared label
                    // is used instead of one name.
                    if (group.first.map((List.MapFunction<String, TDevice>) deviceToMap -> deviceToMap.model.getManufacturer()).removeDuplicates().size() > 1) {
                        holder.manufacturerLabel.setText(R.string.various_models);
                    } else {
                        holder.manufacturerLabel.setText(device.model.getManufacturer());
                    }
                } else if (device.model == M.Model.Cowboy && isChoosingCowboy) {

                    // In linking mode the hub's cell drops its labels and shows instructions and a
                    // done button.
                    holder.nameLabel.setText("");
                    holder.modelLabel.setText("");
                    holder.manufacturerLabel.setText("");
                    holder.cowboyInstructions.setVisibility(View.VISIBLE);
                    holder.doneButton.setVisibility(View.VISIBLE);
                } else {
                    device.model.setImageResource(holder.deviceImageView);
                    holder.deviceImageView.setVisibility(View.VISIBLE);
                    // An unnamed device shows the model's name prefix as its name and the rest of
                    // the model name below it; a named device shows its own name and the full
                    // model name.
                    holder.nameLabel.setText(device.name.isEmpty() ? device.model.getNamePrefix() : device.name);
                    if (device.model == M.Model.Cowboy) {
                        holder.modelLabel.setText(R.string.tap_to_manage);
                    } else {
                        holder.modelLabel.setText(device.name.isEmpty() ? device.model.getNameWithoutPrefix() : device.model.getName());
                    }
                    holder.manufacturerLabel.setText(device.model.getManufacturer());

                    // Only devices with dose info get the image tag.
                    if (device.doseInfo != null) {
                        holder.deviceImageTag.setDevice(device);
                    }
                }
            }

            // Single-column cells align text to the start; wider cells centre it.
            holder.textContainer.setGravity(group.second == 1 ? Gravity.START : Gravity.CENTER);
            holder.modelLabel.setTextColor(device.model == M.Model.Cowboy ? UIColor.create(0x4A4A4A) : device.model.isEtm() ? getResources().getColor(R.color.selected_blue, null) : getResources().getColor(R.color.ai_teal, null));
            holder.itemView.setOnClickListener(view -> onItemClick(group.first));
            holder.itemView.setOnLongClickListener(view -> onItemLongClick(group.first));

            // Done leaves linking mode and rebinds every cell.
            holder.doneButton.setOnClickListener(doneButton -> {
                isChoosingCowboy = false;
                updateDisplay();
            });

            holder.addButton.setOnClickListener(addButton -> {

                // Checked again on tap, because link states can change after the cell was bound.
                boolean canTransferToCowboy = mxm != null && !group.first.contains(d -> !d.supportsCowboy(mxm));
                if (canTransferToCowboy) {
                    // Devices are marked as linked before the transfer starts; failed() flips them
                    // back if it doesn't succeed.
                    group.first.each(d -> d.isCowboy = true);
                    updateDisplay();
                    doTransfer(group.first);
                }
            });

            holder.deleteButton.setOnClickListener(deleteButton -> {

                // Devices are marked as unlinked before the transfer, and failed() also undoes
                // this.
                group.first.each(d -> d.isCowboy = false);
                updateDisplay();
                doTransfer(group.first);
            });

            // Each bind starts or stops the shake based on isMoving, so updateDisplay switches the
            // wobble for every visible cell.
            if (isMoving) {
                shake(holder);
            } else {
                stopShaking(holder);
            }
        }

        @Override
        public int getItemCount() {
            // The item count is the number of cells after grouping, not the number of devices.
            return groups().size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every cell uses the same layout, and its id is passed to onCreateViewHolder as the
            // view type.
            return R.layout.list_item_single_device;
        }
    }

    // -----------------------------------------------------------------------------------------------
    // MXM alert helpers
    // -----------------------------------------------------------------------------------------------

    public static boolean mxmAlertShown(Context context) {
        // With no context, false is returned, so the alert counts as not yet shown.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(DEVICE_LIST_SETTINGS, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_MXM_ALERT_SHOWN, false);
        }
        return false;
    }

    private static void setMxmAlertShown(Context context) {
        // With no context, nothing is saved, and the alert can show again next time.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(DEVICE_LIST_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_MXM_ALERT_SHOWN, true);
            // apply() writes in the background; the in-memory value changes at once, so a later
            // read already sees true.
            editor.apply();
        }
    }
}
