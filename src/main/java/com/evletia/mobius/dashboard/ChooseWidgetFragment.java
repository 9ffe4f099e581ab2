/*
 * Lets the user pick a device set and then a widget type within one widget category, then opens
 * the next screen for that type. Device sets are recomputed from the selected tank on every call.
 * The selected set index, saved across recreation together with the category, decides which widget
 * types are listed and what the next screen receives. The table has a device row followed by one
 * row per widget type; the device row is absent when no sets exist. Tapping the device row opens a
 * chooser dialog whose adapter and close callback read and write that index.
 */
package com.evletia.mobius.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.advanced.ChooserOption;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class ChooseWidgetFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, ChooserDialog.ChooserDialogInterface {

    /**
     * Request code shared by chooseDevice and getAdapter to identify the device-set chooser.
     */
    private final static int KEY_DEVICE_SET = 24;

    UITableView tableView;

    private static final String KEY_CATEGORY = "category";
    private static final String KEY_SELECTED_INDEX = "selectedIndex";
    Tank tank;

    /**
     * Index into deviceSets(). It can point past the end when the sets change, so every place that
     * indexes the sets with it checks the range first.
     */
    int selectedDeviceIndex = 0;
    WidgetItem.WidgetCategory category = WidgetItem.WidgetCategory.Lighting;

    enum Section {
        Device, Widget
    }

    // Lighting devices are grouped by group mask; other devices each form their own set
    private List<List<TDevice>> deviceSets() {
        // Only devices whose primitive the category supports are considered.
        List<TDevice> devices = tank.nonCowboyDevices().filter(d -> category.supportedPrimitives().contains(d.primitive));
        List<List<TDevice>> result = new List<>();
        if (category == WidgetItem.WidgetCategory.Lighting) {
            // Repeatedly takes the first device not yet in any set and collects every device with
            // an equal group mask, where two null masks count as equal. For devices A (mask 1), B
            // (no mask) and C (mask 1) this gives [[A, C], [B]].
            TDevice d = devices.find(device -> !result.deepContains(device));
            while (d != null) {
                TDevice device = d;
                result.add(devices.filter(d1 -> ((d1.groupMask == null && device.groupMask == null) || (d1.groupMask != null && d1.groupMask.equals(device.groupMask)))));
                d = devices.find(device1 -> !result.deepContains(device1));
            }
        } else {
            // Outside lighting, each device forms its own one-element set, in the filtered order.
            devices.each(device -> {
                List<TDevice> l = new List<TDevice>(){{
                    add(device);
                }};
                result.add(l);
            });
        }

        return result;
    }

    /**
     * Lists every type in the current category except Empty. When a non-empty set is selected, it
     * keeps only the types whose required features are all supported by that set's first device.
     */
    private List<WidgetItem.WidgetType> widgetOptions() {
        List<WidgetItem.WidgetType> options = new List<WidgetItem.WidgetType>(){{
            addAll(WidgetItem.WidgetType.values());
        }};
        // With no valid selection, the feature check is skipped and only the category filter
        // applies.
        if (deviceSets().isEmpty() || selectedDeviceIndex >= deviceSets().size() || deviceSets().get(selectedDeviceIndex).size() <= 0) {
            return options.filter(type -> type.category() == category && type != WidgetItem.WidgetType.Empty);
        }

        TDevice device = deviceSets().get(selectedDeviceIndex).get(0);
        return options.filter(type -> type.category() == category && type != WidgetItem.WidgetType.Empty).filter(widgetType -> widgetType.featuresRequired().allSatisfy(f -> Feature.checkSupport(f, device)));
    }


    private Section[] sections() {
        // With no device sets only the widget section exists, so section 0 then means Widget.
        if (deviceSets().isEmpty()) {
            return new Section[] {Section.Widget};
        }
        return new Section[] {Section.Device, Section.Widget};
    }

    public ChooseWidgetFragment(WidgetItem.WidgetCategory category) {
        super(R.layout.fragment_tableview);
        this.category = category;
    }

    /**
     * Used when the fragment is recreated; the category then comes from the saved bundle, or stays
     * Lighting if there is none.
     */
    public ChooseWidgetFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        if (savedInstanceState != null) {
            // The category is saved by name, so valueOf restores the same constant.
            category = WidgetItem.WidgetCategory.valueOf(savedInstanceState.getString(KEY_CATEGORY));
            selectedDeviceIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CATEGORY, category.toString());
        outState.putInt(KEY_SELECTED_INDEX, selectedDeviceIndex);
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.add_widget);
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        // Lighting asks for a group in the device section; other categories, and the widget
        // section, use the data prompt.
        switch (sections()[section]) {
            case Device:
                if (category == WidgetItem.WidgetCategory.Lighting) {
                    return getString(R.string.choose_lighting_group);
                }
                return getString(R.string.choose_the_data_youd_like_to_display);
            case Widget:
                return getString(R.string.choose_the_data_youd_like_to_display);
        }
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return sections().length;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        if (sections()[section] == Section.Device) {
            // The device section is a single row showing the current set; selecting it opens the
            // chooser dialog.
            return 1;
        }
        if (sections()[section] == Section.Widget) {
            return widgetOptions().size();
        }
        return 0;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath path) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
        return new GenericViewHolder(v);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        if (cell instanceof GenericViewHolder) {
            GenericViewHolder holder = (GenericViewHolder)cell;
            switch (sections()[indexPath.section]) {
                case Device:
                    // If the stored index is past the end of the current sets, the row's texts are
                    // left unchanged.
                    if (selectedDeviceIndex < deviceSets().size()) {
                        if (category == WidgetItem.WidgetCategory.Lighting) {
                            holder.label.setText(R.string.lighting_group);

                            String name = tank.getGroupName(deviceSets().get(selectedDeviceIndex));
                            if (name != null) {
                                holder.description.setText(name);
                            } else {
                                holder.description.setText(R.string.lighting);
                            }

                        } else {
                            TDevice device = deviceSets().get(selectedDeviceIndex).get(0);
                            holder.label.setText(R.string.device);
                            // Unnamed devices are shown by their serial number.
                            holder.description.setText(device.name.isEmpty() ? device.serialNumber: device.name);
                        }

                    }
                    break;
                case Widget:
                    // Widget rows map one-to-one onto widgetOptions(), which is recomputed for
                    // each bind.
                    WidgetItem.WidgetType option = widgetOptions().get(indexPath.row);
                    holder.label.setText(option.string());
                    break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        switch (sections()[indexPath.section]) {
            case Device:
                chooseDevice();
                break;
            case Widget:
                WidgetItem.WidgetType widgetType = widgetOptions().get(indexPath.row);
                // Favourite scenes go to their own picker and need no device set.
                if (widgetType == WidgetItem.WidgetType.FavoriteScenes) {
                    navigation.push(new WidgetScenesFragment());
                } else if (selectedDeviceIndex < deviceSets().size()) {
                    if (category == WidgetItem.WidgetCategory.Lighting) {
                        TDevice device = deviceSets().get(selectedDeviceIndex).get(0);
                        Long groupMask = device.groupMask;
                        // A device with no group mask falls back to a bitmap built from the tank's
                        // group. The mask is then reduced by parseSubGroupBitmap and passed as the
                        // widget's group.
                        if (groupMask == null) {
                            groupMask = Tank.createGroupBitmap(tank.group);
                        }
                        navigation.push(new AddWidgetFragment(widgetType, Tank.parseSubGroupBitmap(groupMask)));
                    } else {
                        navigation.push(new AddWidgetFragment(widgetType, deviceSets().get(selectedDeviceIndex)));
                    }
                } else {
                    // With no valid set selected, the widget is created with an empty device list.
                    navigation.push(new AddWidgetFragment(widgetType, new List<TDevice>()));
                }
                break;
        }
        return true;
    }

    private void chooseDevice() {
        ChooserDialog chooserDialog = new ChooserDialog();
        chooserDialog.setTitle(category == WidgetItem.WidgetCategory.Lighting ? getString(R.string.lighting_group) : getString(R.string.device));
        chooserDialog.setType(KEY_DEVICE_SET);
        chooserDialog.show(getChildFragmentManager(), "device_dialog");
    }

    @Override
    public void onClose(int requestCode, Object selectedObject) {
        if (selectedObject instanceof ChooserOption) {
            ChooserOption option = (ChooserOption)selectedObject;
            // Only Integer values, which getAdapter stores as set indexes, change the selection
            // and reload the table; any other result is ignored.
            if (option.value instanceof Integer) {
                selectedDeviceIndex = (Integer) option.value;
                tableView.reloadData();
                return;
            }
        }
    }

    @Override
    public ListAdapter getAdapter(int requestCode) {
        List<ChooserOption> options = new List<>();
        // Each option's value is its set's index, so the dialog hands that index back to onClose.
        // Labels follow the same naming rules as the device row: group name or a generic lighting
        // label, device name or serial number.
        for (int i = 0; i < deviceSets().size(); i++) {
            if (category == WidgetItem.WidgetCategory.Lighting) {

                String name = tank.getGroupName(deviceSets().get(i));
                if (name != null) {
                    options.add(new ChooserOption(name, i));
                } else {
                    options.add(new ChooserOption(getString(R.string.lighting), i));
                }
            } else {
                String label = deviceSets().get(i).get(0).name.isEmpty() ? deviceSets().get(i).get(0).serialNumber : deviceSets().get(i).get(0).name;
                options.add(new ChooserOption(label, i));
            }
        }

        // Only the device-set request gets an adapter; other codes get null.
        switch (requestCode) {
            case KEY_DEVICE_SET:
                return new ArrayAdapter<>(getContext(), R.layout.spinner_item, options);
        }
        return null;
    }
}
