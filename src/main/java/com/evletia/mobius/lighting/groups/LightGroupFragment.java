/*
 * Shows the selected tank's lighting devices as a grid split into groups, and lets the user rename
 * a group or drag a device into another group. groups() flattens the devices into one list of
 * header, device and spacer rows, which the span lookup and the adapter both read on every call. A
 * long-press drag freezes that list in proposed; onMove reorders it and records the target group
 * mask, and clearView either asks for a new group name or hands the move to MoveGroupFragment.
 * Dialog results arrive in onClose and move results in cancel, retry and finished, which prune the
 * tank's group names and redraw.
 */
package com.evletia.mobius.lighting.groups;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.GroupName;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceList.DeviceViewHolder;
import com.evletia.mobius.lighting.views.LightGroupHeader;
import com.evletia.mobius.settings.DeviceSettingsFragment;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.vitals.BaseNavFragment;

import java.util.Objects;

@SuppressWarnings("ConstantConditions")
public class LightGroupFragment extends BaseNavFragment implements TextEditDialog.OnClose, MoveGroupFragment.MoveGroupListener {

    /**
     * Grid margin, minimum cell width and cell gap. They hold dp values until onViewCreated
     * rescales them to pixels from the same literals, so creating the view again never compounds
     * the scaling.
     */
    private float MARGIN_LEFT_RIGHT = 10;
    private float CELL_MIN_WIDTH = 164;
    private float CELL_SPACING = 8;

    /**
     * Dialog type codes passed to TextEditDialog.setType and handed back as rc in onClose, telling
     * a rename apart from a new group name.
     */
    private static final int GROUP_NAME_KEY = 349;
    private static final int NEW_GROUP_KEY = 350;

    private Tank tank;

    /**
     * Only lighting-category devices take part in the grid; the filter is rerun on each call, so
     * it follows the tank's current device list.
     */
    private List<TDevice> devices() {
        return tank.devices.filter(device -> device.primitive.category() == M.DeviceCategory.Lighting);
    }

    /**
     * Group chosen for renaming in headerPressed; it stays null until a header is tapped, and
     * onClose ignores renames while it is null.
     */
    private Byte editGroup;
    /**
     * Serial number and group of the last requested move, kept through the saved state so retry()
     * can restart it after recreation.
     */
    private String deviceToMove = "";
    private byte groupForMove = 0;
    /**
     * Pixels per dp; it stays 1 until onViewCreated measures the display.
     */
    private float px = 1;

    DeviceCollectionAdapter adapter;
    GridLayoutManager layoutManager;

    public LightGroupFragment() {
        super(R.layout.fragment_recycler_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once when the fragment is created, and every group and device shown
        // comes from it.
        this.tank = TankList.list(getContext()).getSelectedTank();
        // Restores the pending move so retry() still works after recreation.
        if (savedInstanceState != null) {
            deviceToMove = savedInstanceState.getString(KEY_SERIAL, "");
            groupForMove = savedInstanceState.getByte(KEY_GROUP, (byte) 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pixel size of one dp; on a 2x screen px is 2, so the minimum cell width becomes 328
        // pixels.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        MARGIN_LEFT_RIGHT = 10 * px;
        CELL_MIN_WIDTH = 164 * px;
        CELL_SPACING = 8 * px;

        RecyclerView recyclerView = view.findViewById(android.R.id.list);

        // Recompute the column count when the view's width changes
        view.addOnLayoutChangeListener((view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Widths come out negative because right is subtracted from left, so only their
            // magnitudes are compared. A zero width leaves the column count alone.
            int newWidth = left - right, oldWidth = oldLeft - oldRight;
            if (Math.abs(newWidth) != Math.abs(oldWidth)) {
                if (Math.abs(newWidth) > 0) {
                    layoutManager.setSpanCount(columnCount());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The view has no width yet at this point, so this starts with one column until the layout
        // listener sees a real width. The manager must exist before the lookup below refers to it.
        layoutManager = new GridLayoutManager(getContext(), columnCount());

        // Headers and the full-width new-group spacer take a whole row, so each group starts on a
        // fresh row. Device cells and ordinary spacers take one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object group = groups().get(position);
                if (group instanceof GroupHeader) {
                    return layoutManager.getSpanCount();
                } else if (group instanceof GroupSpacer && ((GroupSpacer) group).isNew) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new DeviceCollectionAdapter());

        // With clipping off, items scroll through the padding instead of being cut at it. The
        // extra 50dp at the bottom leaves room below the last row.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding((int) MARGIN_LEFT_RIGHT, (int) MARGIN_LEFT_RIGHT, (int) MARGIN_LEFT_RIGHT, (int) (50 * px));

        // Drag-and-drop moves a device between groups. During the drag only the frozen proposed
        // list is reordered; nothing is committed until clearView.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();

                List<Object> groups = groups();
                Object source = groups.get(fromPos);

                Object destination = null;
                // Takes the source out to see which item would sit at toPos once it is gone, then
                // puts it back. The min clamps toPos to the shorter list: with 5 rows and toPos 4,
                // it reads index 3.
                groups.remove(fromPos);
                destination = groups.get(Math.min(toPos, groups.size() - 1));
                groups.add(fromPos, source);

                // Dropping onto a header is refused.
                if (destination instanceof GroupHeader) {
                    return false;
                } else if (destination instanceof GroupSpacer && source instanceof TDevice && Objects.equals(Tank.parseSubGroupBitmap(((GroupSpacer) destination).group), proposedGroupMask)) {
                    return false;
                } else if (destination instanceof GroupSpacer && source instanceof TDevice && Objects.equals(Tank.parseSubGroupBitmap(((TDevice) source).groupMask), ((GroupSpacer) destination).group) && !Objects.equals(proposedGroupMask, ((TDevice) source).groupMask)) {
                    return false;
                } else if (source instanceof TDevice && (destination instanceof TDevice || destination instanceof GroupSpacer) && proposed != null) {
                    // Devices whose isEtm or isCowboy flags differ cannot share a group. A refusal
                    // also clears the proposal, so clearView then does nothing.
                    if (destination instanceof TDevice  && (((TDevice) source).model.isEtm() != ((TDevice) destination).model.isEtm() || ((TDevice) source).isCowboy != ((TDevice) destination).isCowboy)) {
                        proposedGroupMask = null;
                        return false;
                    } else if (destination instanceof GroupSpacer && ((((GroupSpacer) destination).isEtm != null && ((GroupSpacer) destination).isEtm != ((TDevice) source).model.isEtm()) || ((GroupSpacer) destination).isCowboy != null && ((GroupSpacer) destination).isCowboy != ((TDevice) source).isCowboy)) {
                        // Spacer flags copy the first device of their group. The new-group spacer
                        // has null flags and so accepts any device.
                        proposedGroupMask = null;
                        return false;
                    }
                    // Joining a device adopts its exact mask. A spacer gives a mask built from the
                    // tank group and the spacer's subgroup, and marks a new group when it is the
                    // new-group spacer.
                    if (destination instanceof TDevice) {
                        isNew = false;
                        proposedGroupMask = ((TDevice) destination).groupMask;
                    } else {
                        GroupSpacer spacer = (GroupSpacer) destination;
                        isNew = spacer.isNew;
                        proposedGroupMask = Tank.createGroupBitmap(tank.group, ((GroupSpacer) destination).group);
                    }

                    // The moved row shifts within the snapshot only; the tank is not touched here.
                    proposed.remove(source);
                    proposed.add(toPos, source);
                    adapter.notifyItemMoved(fromPos, toPos);
                    return true;
                } else {
                    proposedGroupMask = null;
                    return false;
                }
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                targetDevice = null;
                // Runs when a drag starts and when it ends. Once set, groups() returns this same
                // list, which onMove edits, until clearView drops it.
                proposed = groups();
                if (viewHolder != null) {
                    int pos = viewHolder.getAdapterPosition();
                    Object obj = groups().get(pos);
                    // Picking up a device clears any old proposal and passes the device to
                    // DeviceSettingsFragment.identify.
                    if (obj instanceof TDevice) {
                        proposedGroupMask = null;
                        DeviceSettingsFragment.identify(getContext(), (TDevice) obj);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // The position is read from the snapshot, which still holds the moved device at
                // its drop position.
                int pos = viewHolder.getAdapterPosition();
                Object obj = groups().get(pos);
                if (obj instanceof TDevice) {
                    // Acts only when a proposal exists and differs from the device's mask, so
                    // dropping it back into its own group does nothing. targetDevice and
                    // proposedGroupMask stay set for onClose when a name must be asked for first.
                    if (proposedGroupMask != null && !proposedGroupMask.equals(((TDevice) obj).groupMask)) {
                        targetDevice = (TDevice) obj;
                        if (isNew) {
                            getSubGroupName();
                        } else {
                            byte group = Tank.parseSubGroupBitmap(proposedGroupMask);
                            moveGroup(group, (TDevice) obj);
                        }
                    }
                }
                // Dropping the snapshot makes groups() rebuild from the tank, so the grid shows
                // the layout the tank actually holds.
                proposed = null;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                System.out.println("MOVED");
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int pos = viewHolder.getAdapterPosition();
                Object obj = groups().get(pos);
                // Only device cells can be dragged, in any direction, while headers and spacers
                // get no flags. No swipe directions are granted, so onSwiped is not reached.
                if (obj instanceof TDevice) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
                } else {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, 0);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        }).attachToRecyclerView(recyclerView);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.groups);
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Posts to the UI thread so callers need not be on it; nothing happens once the
            // fragment has no activity.
            getActivity().runOnUiThread(() -> {
                layoutManager.setSpanCount(columnCount());
                adapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending move for retry() after recreation.
        outState.putString(KEY_SERIAL, deviceToMove);
        outState.putByte(KEY_GROUP, groupForMove);
    }

    /**
     * Counts how many cells of at least CELL_MIN_WIDTH plus a gap fit in the padded width. The
     * count grows while count times (gap plus min width) stays under the width minus one more
     * cell. With px 1 and a 400 view, the container is 380 and the threshold 216: 172 < 216 gives
     * 2, and 344 stops it at 2.
     */
    private int columnCount() {
        if (getView() == null) {
            return 1;
        }
        float containerWidth = getView().getWidth() - 2f * MARGIN_LEFT_RIGHT;
        int count = 1;
        while (count * (CELL_SPACING + CELL_MIN_WIDTH) < containerWidth - CELL_MIN_WIDTH) {
            count++;
        }

        // Containers wider than 290dp get at least two columns. With a 320 view at px 1, the
        // container is 300 and the threshold 136; the loop stops at 1, but 300 > 290 gives 2.
        if (containerWidth > 290 * px) {
            return Math.max(2, count);
        }
        return count;
    }

    /**
     * Remembers which group is being renamed, since the dialog result arrives later in onClose
     * without it.
     */
    private void headerPressed(GroupHeader header) {
        this.editGroup = header.group;
        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText(header.name);
        dialog.setTitle(getString(R.string.enter_a_name_for_the_group));
        dialog.setHint(getString(R.string.name));
        dialog.setType(GROUP_NAME_KEY);
        dialog.show(getChildFragmentManager(), "name_dialog");
    }

    @Override
    public void onClose(int rc, Object o) {
        // For a rename, an empty string is ignored. An existing name entry for the group is
        // overwritten, otherwise one is added; then the whole tank list is saved and the grid
        // redrawn.
        if (rc == GROUP_NAME_KEY && o instanceof String) {
            String name = (String) o;
            if (!name.isEmpty() && editGroup != null) {
                Integer index = tank.groupNames.firstIndex(n -> n.group == editGroup);
                if (index != null) {
                    tank.groupNames.get(index).name = name;
                } else {
                    tank.groupNames.add(new GroupName(editGroup, name));
                }
                TankList.list(getContext()).save(getContext());
                updateDisplay();
            }
        }
        // For a new group, names the subgroup decoded from the drop's proposed mask, saves, then
        // starts moving the dragged device into it. Both values were left set by clearView.
        if (rc == NEW_GROUP_KEY && o instanceof String) {
            String name = (String) o;
            if (!name.isEmpty() && proposedGroupMask != null && targetDevice != null) {
                byte group = Tank.parseSubGroupBitmap(proposedGroupMask);
                Integer index = tank.groupNames.firstIndex(n -> n.group == group);
                if (index != null) {
                    tank.groupNames.get(index).name = name;
                } else {
                    tank.groupNames.add(new GroupName(group, name));
                }
                TankList.list(getContext()).save(getContext());
                moveGroup(group, targetDevice);

            }
        }
    }

    /**
     * Prunes duplicate and unused names before a new group name is asked for.
     */
    private void getSubGroupName() {
        cleanUpGroupNames();

        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText("");
        dialog.setTitle(getString(R.string.create_a_new_group));
        dialog.setHint(getString(R.string.name));
        dialog.setType(NEW_GROUP_KEY);
        dialog.show(getChildFragmentManager(), "name_dialog");
    }

    /**
     * Records the serial and the group first, so retry() and the saved state can repeat this move.
     */
    private void moveGroup(byte group, TDevice target) {
        this.deviceToMove = target.serialNumber;
        this.groupForMove = group;

        MoveGroupFragment.create(getChildFragmentManager(), tank, group, target);
    }

    /**
     * A cancelled move can leave a name for a group with no device, and pruning removes it.
     */
    @Override
    public void cancel() {
        cleanUpGroupNames();
    }

    @Override
    public void retry() {
        // The device is looked up again by serial number; if it is no longer in the tank, nothing
        // is retried.
        TDevice dx = tank.devices.find(d -> d.serialNumber.equals(deviceToMove));
        if (dx != null) {
            moveGroup(groupForMove, dx);
        }
    }

    @Override
    public void finished(Response.ResponseCode rc) {
        // Names are pruned only after a successful move, while the grid is redrawn in either case.
        if (rc == Response.ResponseCode.NO_ERROR) {
            cleanUpGroupNames();
        }
        updateDisplay();
    }

    /**
     * Walks backwards so removing an entry never shifts ones not yet visited. With two entries for
     * group 1 at indexes 0 and 1, index 1 goes first, then index 0 is alone and kept. An entry
     * also goes when no device's mask equals the mask built from the tank group and that entry's
     * subgroup.
     */
    private void cleanUpGroupNames() {
        for (int i = tank.groupNames.size() - 1; i >= 0; i--) {
            GroupName name = tank.groupNames.get(i);

            if (tank.groupNames.filter(n -> n.group == name.group).size() > 1) {//clear out dups
                tank.groupNames.remove(i);
            } else if (!tank.devices.contains(dx -> dx.groupMask != null && dx.groupMask.longValue() == Tank.createGroupBitmap(tank.group, name.group))) {//clear out name with no devices
                tank.groupNames.remove(i);
            }
        }
    }

    /**
     * During a drag this returns the live snapshot; otherwise it builds a fresh list on each call.
     */
    private List<Object> groups() {
        if (proposed != null) {
            return proposed;
        }

        List<Object> ret = new List<>();

        // Repeatedly takes the first lighting device not yet placed and gathers every unplaced
        // device with the same mask into one block. Two null masks count as equal.
        TDevice device = devices().first(d -> !ret.contains(d));

        while (device != null) {
            List<TDevice> subDevices = new List<>();
            TDevice current = device;

            subDevices.addAll(devices().filter(d -> !ret.contains(d) && ((d.groupMask == null && current.groupMask == null) || (current.groupMask != null && current.groupMask.equals(d.groupMask)))));

            // A block without a stored name is headed with the generic lighting label.
            String groupName = tank.getGroupName(subDevices);

            if (groupName != null) {
                ret.add(new GroupHeader(groupName, false, Tank.parseSubGroupBitmap(device.groupMask)));
            } else {
                ret.add(new GroupHeader(getString(R.string.lighting), false, Tank.parseSubGroupBitmap(device.groupMask)));
            }
            subDevices.each(d -> ret.add(d));

            // Each block ends with a one-cell spacer carrying its subgroup and the first device's
            // ETM and cowboy flags, which onMove checks before accepting a drop onto it.
            ret.add(new GroupSpacer(false, Tank.parseSubGroupBitmap(device.groupMask), device.model.isEtm(), device.isCowboy));

            device = devices().first(d -> !ret.contains(d));
        }

        // If a free subgroup exists, a new-group header and a full-width spacer are appended as
        // the drop target for creating a group.
        Byte emptySub = Tank.getEmptySubGroup(tank.devices);
        if (emptySub != null) {
            ret.add(new GroupHeader(getString(R.string.new_group), true, emptySub));
            ret.add(new GroupSpacer(true, emptySub, null, null));
        }

        return ret;
    }

    /**
     * Keys for the pending move in the saved state bundle.
     */
    private static final String KEY_SERIAL = "SERIAL";
    private static final String KEY_GROUP = "GROUP";
    /**
     * Drag state: the mask a drop would give, the reordered snapshot, whether the drop makes a new
     * group, and the device to move once a new group is named.
     */
    private Long proposedGroupMask = null;
    private List<Object> proposed = null;
    private boolean isNew = false;
    private TDevice targetDevice = null;

    /**
     * Row that opens a group; isNew marks the new-group row, whose header cannot be tapped.
     */
    private static class GroupHeader {
        final String name;
        final boolean isNew;
        final byte group;

        GroupHeader(String name, boolean isNew, byte group) {
            this.name = name;
            this.isNew = isNew;
            this.group = group;
        }
    }

    /**
     * Row that closes a group and serves as a drop target; null isEtm and isCowboy accept any
     * device.
     */
    private static class GroupSpacer {
        final boolean isNew;
        final byte group;
        final Boolean isEtm, isCowboy;

        GroupSpacer(boolean isNew, byte group, Boolean isEtm, Boolean isCowboy) {
            this.isNew = isNew;
            this.group = group;
            this.isEtm = isEtm;
            this.isCowboy = isCowboy;
        }
    }


    /**
     * All adapter contents come from groups(). The view type is the layout resource id, and
     * spacers share the device cell layout.
     */
    public class DeviceCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            Object object = groups().get(position);
            if (object instanceof GroupHeader) {
                return R.layout.grid_item_light_group_header;
            } else if (object instanceof TDevice) {
                return R.layout.list_item_single_device;
            } else {
                return R.layout.list_item_single_device;
            }
        }

        @NonNull
        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so each bind sets explicit layout parameters.
            View v = LayoutInflater.from(getContext()).inflate(viewType, null);
            if (R.layout.grid_item_light_group_header == viewType) {
                return new LightGroupHeader(v);
            } else if (R.layout.list_item_single_device == viewType) {
                return new DeviceViewHolder(v);
            } else {
                throw new IllegalArgumentException("Layout ID Not Supported: " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {

            Object object = groups().get(position);
            if (h instanceof LightGroupHeader && object instanceof GroupHeader) {
                LightGroupHeader header = (LightGroupHeader) h;
                // Headers are 50dp tall across the full width; tapping one opens the rename
                // dialog, except on the new-group header.
                h.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * px)));
                TextView label = header.label;
                label.setText(((GroupHeader) object).name);
                if (((GroupHeader) object).isNew) {
                    h.itemView.setOnClickListener(null);
                } else {
                    h.itemView.setOnClickListener(view -> headerPressed((GroupHeader) object));
                }
            } else if (h instanceof DeviceViewHolder && object instanceof GroupSpacer) {

                DeviceViewHolder handler = (DeviceViewHolder) h;
                // The cell width is the padded width shared equally among the columns; a 400 view
                // at px 1 with 2 columns gives 190.
                float cellWidth = (getView().getWidth() - 2f * MARGIN_LEFT_RIGHT) / columnCount();
                // The new-group spacer spans the row at a tenth of a cell's height; ordinary
                // spacers are one cell wide and 20dp tall.
                if (((GroupSpacer) object).isNew) {
                    h.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (cellWidth / 10)));
                } else {
                    h.itemView.setLayoutParams(new RecyclerView.LayoutParams((int) (cellWidth - 1), (int) (20 * px)));
                }
                handler.configurePlusCell();
            } else if (h instanceof DeviceViewHolder && object instanceof TDevice) {
                TDevice device = (TDevice) object;

                DeviceViewHolder handler = (DeviceViewHolder) h;
                float cellWidth = (getView().getWidth() - 2f * MARGIN_LEFT_RIGHT) / columnCount();

                // Device cells are square but one pixel narrower than their share, so a 190 share
                // gives 189 by 190.
                h.itemView.setLayoutParams(new RecyclerView.LayoutParams((int) (cellWidth - 1), (int) cellWidth));
                handler.configure(getContext(), device);
            }
        }

        @Override
        public int getItemCount() {
            return groups().size();
        }
    }
}
