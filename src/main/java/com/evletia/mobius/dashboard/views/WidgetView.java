/*
 * Shows the selected tank's dashboard widgets as a grid in which each widget spans a computed
 * number of columns. items supplies the widgets, and updateColumnCount fits each widget's span
 * into rows of columnCount. The span lookup and onBindViewHolder size the cells from those spans,
 * and update reapplies this after the owner changes columnCount, columnWidth or isMoving. While
 * isMoving is set, long presses drag widgets into a new order and the cells shake. Otherwise a
 * long press opens an edit/delete sheet and a tap opens the screen for that widget. Reordering and
 * deleting change the tank's widget list and save the TankList.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.DashboardFragment;
import com.evletia.mobius.dashboard.WidgetCategoryFragment;
import com.evletia.mobius.flow.FlowFragment;
import com.evletia.mobius.lighting.LightingFragment;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.settings.DeviceSettingsFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.vitals.NavigationFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.javatuples.Pair;

public class WidgetView extends RecyclerView {

    // MARK: - Properties

    final Tank tank = TankList.list(this.getContext()).getSelectedTank();

    /**
     * The owner sets these, and update must run afterwards to push the count into the layout
     * manager and recompute the spans.
     */
    public int columnCount = 1;
    public float columnWidth = 200f;

    public boolean isMoving = false;
    public Fragment viewController;

    public List<WidgetItem> items() {

        // With no saved widgets, a support-chat widget and an Empty widget are shown instead. This
        // list is built anew on each call and is not stored in the tank.
        if(tank.widgets.isEmpty()) {
            return new List<WidgetItem>()  {{
                add(new WidgetItem(WidgetItem.WidgetType.SupportChat));
                add(new WidgetItem(WidgetItem.WidgetType.Empty));
            }};
        }
        else {
            return tank.widgets;
        }
    }

    private int lastWidgetCount = 0;
    private final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f ,getResources().getDisplayMetrics());

    final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
    public final WidgetAdapter adapter;

    // MARK: - Constructors

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each item's span is the columns value written by the last updateColumnCount.
                return items().get(position).columns;
            }
        });
        setLayoutManager(layoutManager);
        setItemAnimator(null);

        adapter = new WidgetAdapter();
        setAdapter(adapter);
        setClipToPadding(false);

        new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press starts a drag only in editing mode; outside it, the cell's own
                // long-click listener handles the press.
                return isMoving;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                // Dragging is allowed in all four directions, and no swipe flags are set, so
                // swiping is disabled.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {

                List<WidgetItem> items = items();

                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Removing and reinserting moves the item: dragging from 0 to 2 in [A,B,C,D] gives
                // [B,C,A,D]. The list is saved on each step of a drag, because onMove runs for
                // each position passed.
                items.add(toPosition, items.remove(fromPosition));
                TankList.list(getContext()).save(getContext());

                adapter.notifyItemMoved(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {

            }

        }).attachToRecyclerView(this);

        updateColumnCount();
    }

    // MARK: - Layout

    public void update() {
        if(isMoving) {
            setItemAnimator(new DefaultItemAnimator());
        }
        else {
            setItemAnimator(null);
        }

        cleanUp();
        layoutManager.setSpanCount(columnCount);
        updateColumnCount();

        // A change in item count triggers a full refresh; lastWidgetCount starts at 0, so the
        // first populated update does this too. With the same count, each position is marked
        // changed so that cells pick up new sizes and the current shake state.
        if(adapter.getItemCount() != lastWidgetCount) {
            lastWidgetCount = adapter.getItemCount();
            adapter.notifyDataSetChanged();
        }
        else {
            for (int i = 0; i < adapter.getItemCount(); i++)
                adapter.notifyItemChanged(i, items().get(i));
        }
    }

    private void updateColumnCount() {
        int width = 0;

        for(int i = 0; i < items().size(); i++) {
            WidgetItem info = items().get(i);
            info.columns = Math.min(this.columnCount, info.type.desiredWidth());

            // Packs spans row by row, where width is the number of columns already used in the
            // current row. With columnCount 4 and desired widths 2, 1, 2, the first two fit (width
            // 3). The third would overflow, so the second widens by 4 - 3 to 2 columns and the
            // third starts a new row with width 2. Spans are capped at columnCount and width
            // starts at 0, so the first item never overflows and i - 1 never becomes -1.
            if(width < columnCount && info.columns + width < columnCount) {
                width += info.columns;
            }
            else if(info.columns + width == columnCount) {
                width = 0; // Entirely filled row
            }
            else if (info.columns + width > columnCount) {
                // Widen the previous item to fill its row
                items().get(i - 1).columns += columnCount - width;
                items().get(i - 1).columns = Math.min(items().get(i - 1).columns, this.columnCount);
                width = info.columns;
            }
        }
    }

    private class WidgetAdapter extends Adapter<WidgetViewCell> {

        @NonNull
        @Override
        public WidgetViewCell onCreateViewHolder(@NonNull ViewGroup parent, int position) {
            // The int received is the view type, and getItemViewType returns a layout resource id,
            // so it is inflated directly.
            View view = LayoutInflater.from(getContext()).inflate(position, null);
            return new WidgetViewCell(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetViewCell holder, int position) {
            WidgetItem item = items().get(position);

            // A cell is columnWidth per span minus one pixel wide, and its height is capped at 250
            // dp. With columnWidth 180 and 2 columns, the width is 359 px and the height is
            // min(180, 250 dp in pixels).
            holder.itemView.setLayoutParams(new LayoutParams((int) (columnWidth * item.columns - 1), (int) Math.min(columnWidth, px * 250)));
            holder.configure(getContext(), item);

            holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder.getAdapterPosition()));
            holder.itemView.setOnClickListener(v -> {

                // A click navigates only when the view is hosted by a DashboardFragment, whose
                // navigation pushes the target screen.
                if(!(viewController instanceof DashboardFragment))
                    return;

                NavigationFragment navigation = ((DashboardFragment) viewController).navigation;
                if(item.type == WidgetItem.WidgetType.SupportChat)
                    SettingsFragment.showLiveChat(viewController.getContext());

                else if(item.type == WidgetItem.WidgetType.Empty)
                    navigation.push(new WidgetCategoryFragment());

                else if(item.type == WidgetItem.WidgetType.FavoriteScenes)
                    ((DashboardFragment) viewController).updateDisplay();

                else {
                    // A device widget opens the screen for its first device, chosen by that
                    // device's primitive. A widget with no devices, or a primitive not listed
                    // below, leaves the click without effect.
                    List<TDevice> devices = item.devices();
                    if(devices.size() == 0)
                        return;

                    TDevice device = devices.get(0);
                    switch (device.primitive) {
                        case DoseV1:
                            navigation.push(new RoutineFragment(device));
                            break;
                        case VisualV1:
                            navigation.push(new LightingFragment(device.groupMask));
                            break;
                        case AlpacaV1:
                        case TurtleV1:
                        case CoffeeV1:
                        case VectraV1:
                        case VorTechV1:
                        case PumpV1:
                            navigation.push(new FlowFragment(device));
                            break;
                    }
                }
            });

            // Every bind starts or stops the shake to match isMoving, so calling update after
            // editing is toggled brings the visible cells in line.
            if(isMoving)
                shake(holder);
            else
                stopShaking(holder);
        }

        @Override
        public int getItemCount() {
            return items().size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.grid_item_widget;
        }
    }

    private boolean onItemLongClick(int position) {
        // Positions are checked against tank.widgets rather than items, so the placeholder widgets
        // shown for an empty tank never open the sheet, and an out-of-range position returns
        // false.
        if(tank.widgets.size() <= 0 || isMoving || position < 0 || position >= tank.widgets.size())
            return false;

        if(viewController == null || viewController.getActivity() == null)
            return false;

        // Get widget
        WidgetItem widget = tank.widgets.get(position);

        // Create context menu
        Pair<BottomSheetDialog, View> bottomSheet = BottomSheetHelper.create(viewController.getActivity(), (ViewGroup) viewController.getView(), R.layout.fragment_dashboard_sheet_dialog);
        final BottomSheetDialog dialog = bottomSheet.getValue0();
        final View dialogView = bottomSheet.getValue1();

        Button deleteButton = (Button) dialogView.findViewById(R.id.deleteButton);
        Button editButton = (Button) dialogView.findViewById(R.id.editButton);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);

        // For a single-device widget, identify is sent to that device and the sheet title shows
        // its serial number.
        if(widget.devices().size() == 1) {
            TDevice device = widget.devices().get(0);
            DeviceSettingsFragment.identify(getContext(), device);

            TextView titleView = dialogView.findViewById(R.id.title);
            View separator = dialogView.findViewById(R.id.separator);

            titleView.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);

            titleView.setText(device.serialNumber);
        }

        // Handle actions
        editButton.setOnClickListener(v -> {
            // Entering editing mode turns on the item animator and the shaking through update,
            // then refreshes the dashboard's options menu.
            isMoving = true;
            update();
            dialog.dismiss();

            // Update dashboard options
            if(viewController instanceof DashboardFragment)
                ((DashboardFragment) viewController).navigation.invalidateOptionsMenu();
        });
        deleteButton.setOnClickListener(v -> {
            // The widget is looked up again because the list may have changed since the sheet
            // opened. If the widget is gone, nothing happens.
            int index = tank.widgets.indexOf(widget);
            if(index < 0)
                return;

            tank.widgets.remove(index);
            TankList.list(getContext()).save(getContext());
            updateColumnCount();

            // Emptying the list switches items to the two placeholders, so a single-item removal
            // notice would not match and a full refresh is used.
            if(tank.widgets.isEmpty())
                adapter.notifyDataSetChanged();
            else
                adapter.notifyItemRemoved(index);
            dialog.dismiss();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        return true;
    }

    // MARK: - Animation

    private void shake(@NonNull ViewHolder holder) {
        if(holder.itemView.getAnimation() != null)
            return;

        holder.itemView.setHasTransientState(true); // Keeps the view from being recycled while animating
        // Rotates between -1 and +1 degree about the centre, reversing every 150 ms without end
        // until stopShaking clears it.
        RotateAnimation shake = new RotateAnimation(-1.0f, 1.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(Animation.INFINITE);
        shake.setDuration(150);
        holder.itemView.setAnimation(shake);
    }

    private void stopShaking(@NonNull ViewHolder holder) {
        if(holder.itemView.getAnimation() != null) {
            holder.itemView.setHasTransientState(false);
            holder.itemView.clearAnimation();
        }
    }

    // MARK: - Helper functions

    private void cleanUp() {

        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked. A widget is dropped when its category supports device primitives but it has no
        // devices, when it is a favourite-scenes widget with no scenes, or when any of its devices
        // has isCowboy set.
        for (int i = tank.widgets.size() - 1; i >= 0; i--) {
            WidgetItem widget = tank.widgets.get(i);

            // Check for device widgets
            if ((widget.devices().size() == 0 && !widget.type.category().supportedPrimitives().isEmpty()) ||
                    (widget.type == WidgetItem.WidgetType.FavoriteScenes && widget.scenes().size() == 0) ||
                    widget.devices().contains(device -> device.isCowboy))
                tank.widgets.remove(i);
        }
    }
}
