/*
 * Shows a one-cell preview of a dashboard widget and, when the add button is pressed, adds that
 * widget to the selected tank. The widget's source is a lighting group, a list of scenes or a list
 * of devices, set by whichever constructor is used. That source is saved to and restored from the
 * instance state bundle, and widgetItem() turns it into a WidgetItem on demand. After the view is
 * created, getData requests the features the widget type needs for its devices and refreshes the
 * preview when they arrive. The adapter sizes the single cell from the current view width through
 * columnCount().
 */
package com.evletia.mobius.dashboard;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.WidgetViewCell;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.gson.reflect.TypeToken;

public class AddWidgetFragment extends BaseNavFragment {

    private static final String KEY_DEVICES = "DEVICES";
    private static final String KEY_GROUP = "GROUP";
    private static final String KEY_SCENES = "SCENES";
    private static final String KEY_WIDGET_TYPE = "WIDGET_TYPE";

    Tank tank;
    /**
     * These sizes are in dp until onCreate multiplies each by px; after that they hold pixels.
     */
    private float MARGIN_LEFT_RIGHT = 10;
    private float CELL_MIN_WIDTH = 164;
    private float CELL_SPACING = 8;
    /**
     * Pixels per dp for this display, set in onCreate.
     */
    private float px;

    View view;
    RecyclerView collectionView;
    WidgetAdapter adapter;
    GridLayoutManager layoutManager;


    /**
     * Builds a fresh item on each call. A set group wins over scenes, and scenes win over the
     * device list, whose devices are reduced to their serial numbers.
     */
    private WidgetItem widgetItem() {
        if (group != null) {
            return new WidgetItem(widgetType, group);
        } else if (scenes != null) {
            return new WidgetItem(scenes);
        }
        return new WidgetItem(widgetType, devices.map(d -> d.serialNumber));
    }
    private Byte group = null;
    List<TDevice> devices = new List<>();
    List<Short> scenes = null;


    WidgetItem.WidgetType widgetType = WidgetItem.WidgetType.Empty;

    public AddWidgetFragment(WidgetItem.WidgetType type, List<TDevice> devices) {
        super(R.layout.fragment_add_widget);
        widgetType = type;
        this.devices = devices;
    }

    public AddWidgetFragment(WidgetItem.WidgetType type, Byte group) {
        super(R.layout.fragment_add_widget);
        widgetType = type;
        this.group = group;
    }

    public AddWidgetFragment(List<Short> scenes) {
        super(R.layout.fragment_add_widget);
        widgetType = WidgetItem.WidgetType.FavoriteScenes;
        this.scenes = scenes;
    }

    /**
     * No-argument constructor used when the fragment is recreated; the widget source then comes
     * from the saved bundle in onCreate.
     */
    public AddWidgetFragment() {
        super(R.layout.fragment_add_widget);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_GROUP)) {
                group = savedInstanceState.getByte(KEY_GROUP);
            }
            if (savedInstanceState.containsKey(KEY_SCENES)) {
                scenes = TankList.getGson().fromJson(savedInstanceState.getString(KEY_SCENES), new TypeToken<List<Short>>(){}.getType());
            }
            if (savedInstanceState.containsKey(KEY_DEVICES)) {
                devices = TankList.getGson().fromJson(savedInstanceState.getString(KEY_DEVICES), new TypeToken<List<TDevice>>(){}.getType());
            }
            // The type is written unconditionally by onSaveInstanceState, so it is read back
            // without a presence check.
            widgetType = WidgetItem.WidgetType.get((byte) savedInstanceState.getByte(KEY_WIDGET_TYPE));
        }
        // Scaling happens after the restore, turning for example 164 dp into 328 px on a display
        // with 2 px per dp.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        MARGIN_LEFT_RIGHT *= px;
        CELL_MIN_WIDTH *= px;
        CELL_SPACING *= px;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        TextView mainLabel = view.findViewById(R.id.mainLabel);
        mainLabel.setText(widgetType.string());

        TextView sublabel = view.findViewById(R.id.subLabel);
        sublabel.setText(widgetType.description());

        collectionView = view.findViewById(R.id.collectionView);
        layoutManager = new GridLayoutManager(getContext(), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span count is kept at 1, so this returns at most 1; the cell's real width
                // comes from the layout params set in onBindViewHolder.
                return Math.min(widgetItem().type.desiredWidth(), layoutManager.getSpanCount());
            }
        });
        collectionView.setLayoutManager(layoutManager);
        layoutManager.setSpanCount(1);

        adapter = new WidgetAdapter();
        collectionView.setAdapter(adapter);

        Button addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> {
            // Appends the item to the tank's widget list and persists the whole tank list before
            // leaving the screen.
            tank.widgets.add(widgetItem());
            TankList.list(getContext()).save(getContext());
            // Favourite scenes take one extra pop, so four screens are popped for them and three
            // for other types.
            if (widgetType == WidgetItem.WidgetType.FavoriteScenes) {
                navigation.pop();
            }
            navigation.pop();
            navigation.pop();
            navigation.pop();
        });

        // Re-layout the preview when the view width changes
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a non-zero width change triggers a rebind, so onBindViewHolder recomputes the
            // cell size from the new width; height-only changes are ignored.
            if (Math.abs(left - right) != Math.abs(oldLeft - oldRight) && Math.abs(left - right) > 0) {
                layoutManager.setSpanCount(1);
                adapter.notifyDataSetChanged();
            }
        });

        getData();
    }

    @Override
    public boolean isTransparentToolbar() {
        return true;
    }

    @Override
    public boolean isLargeTitle() {
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (group != null) {
            outState.putByte(KEY_GROUP, group);
        }
        if (scenes != null) {
            outState.putString(KEY_SCENES, TankList.getGson().toJson(scenes));
        }
        if (devices != null) {
            outState.putString(KEY_DEVICES, TankList.getGson().toJson(devices));
        }
        outState.putByte(KEY_WIDGET_TYPE, widgetType.getValue());
    }

    /**
     * Posts the refresh to the UI thread because the feature callback may not run on it, and does
     * nothing once the fragment has no activity.
     */
    private void updateDisplay() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    private void getData() {
        // Requests the widget type's required features for the widget's devices; the preview is
        // refreshed when the callback runs, without reading the response.
        Feature.multiGetFeatures(getActivity(), widgetItem().devices(), widgetType.featuresRequired(), false, false,0, response -> {
            updateDisplay();
        });
    }

    /**
     * Returns the first count i at which i cells plus spacing no longer fit in the usable width
     * minus one more cell, raised to at least 2 when that width exceeds 290 dp. At 2 px per dp and
     * an 800 px view, the usable width is 760, a cell is 328 and spacing is 16. With i=1, 344 <
     * 432, so the loop continues. With i=2, 688 ≥ 432, so it stops, and 760 > 580 keeps the result
     * at 2.
     */
    private int columnCount() {
        float displayWidth = view.getWidth() - MARGIN_LEFT_RIGHT * 2;
        for (int i = 1;; i++) {
            if ((CELL_MIN_WIDTH * i) + (CELL_SPACING * i) < (displayWidth - CELL_MIN_WIDTH)) {
                continue;
            }
            if (displayWidth > (px * 290)) {
                i = Math.max(2, i);
            }
            return i;
        }
    }

    private class WidgetAdapter extends RecyclerView.Adapter<WidgetViewCell> {

        @NonNull
        @Override
        public WidgetViewCell onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is the layout id returned by getItemViewType, so it is inflated
            // directly.
            View view = LayoutInflater.from(getContext()).inflate(viewType, null);
            return new WidgetViewCell(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetViewCell holder, int position) {
            WidgetItem widget = widgetItem();
            float columns = columnCount();
            // Each column is the usable width divided by the column count. The cell spans
            // widget.columns columns less one pixel, and its height is one column width capped at
            // 250 dp. In the 760 px, 2-column case, w is 380, so a one-column widget is 379 by 380
            // px.
            float w = ((view.getWidth() - MARGIN_LEFT_RIGHT * 2) / columns);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams((int) (w * widget.columns  - 1), Math.min((int) w, (int) (250 * px))));
            holder.configure(getContext(), widget);
        }

        @Override
        public int getItemCount() {
            // Only the widget being added is previewed.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.grid_item_widget;
        }
    }
}
