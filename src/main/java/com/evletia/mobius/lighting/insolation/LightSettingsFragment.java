/*
 * Shows a settings table for the selected tank's devices that share one group mask, or that have
 * no group mask when the group is null. onCreate splits those devices into an advanced-feature
 * list and an insolation list. onResume copies the first insolation device's state into a local
 * Insolation, pushes that copy to every insolation device with sync, and reloads the table. Every
 * table callback rebuilds the rows through sections(), so the indexes follow the current device
 * lists and enabled flag. Toggling the enable row or pressing save syncs the local copy into the
 * devices and starts a MultiCommFragment save, whose retry and finished callbacks re-save or
 * redraw.
 */
package com.evletia.mobius.lighting.insolation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M.C2Attribute;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationEntry;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.advanced.AdvancedFeatureFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class LightSettingsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener, MenuProvider {

    /**
     * Bundle key that keeps the group mask across recreation; when it is absent the group stays
     * null.
     */
    private static final String KEY_GROUP = "KEY_GROUP";

    private UITableView tableView;

    List<TDevice> advancedDevices = new List<>();
    List<TDevice> insolationDevices = new List<>();

    /**
     * Working copy of the insolation settings that the rows read and edit; sync() and save() copy
     * it onto every insolation device.
     */
    private final Insolation insolation = new Insolation(false);
    /**
     * Null selects devices whose groupMask is null; any other value selects devices whose
     * groupMask equals it.
     */
    private Long group = null;

    public LightSettingsFragment() {
        super(R.layout.fragment_tableview);
    }

    public LightSettingsFragment(Long group) {
        super(R.layout.fragment_tableview);
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tank tank = TankList.list(getContext()).getSelectedTank();

        // A restored value replaces the constructor argument, because Android recreates fragments
        // through the no-argument constructor.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_GROUP)){
            this.group = savedInstanceState.getLong(KEY_GROUP);
        }

        // With no selected tank both lists stay empty, so sections() returns nothing and the table
        // is blank.
        if(tank != null){
            // A device is kept only if it supports the feature and its group matches; for example,
            // group 3 keeps devices with groupMask 3, and a null group keeps only devices whose
            // groupMask is null.
            this.advancedDevices = tank.devices.filter(d -> AdvancedFeatures.checkSupport(d) && ((d.groupMask == null && group == null) || (d.groupMask != null && d.groupMask.equals(group))));
            this.insolationDevices = tank.devices.filter(d -> Insolation.checkSupport(d) && ((d.groupMask == null && group == null) || (d.groupMask != null && d.groupMask.equals(group))));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must run before sync(), otherwise the devices would be overwritten with the local copy's
        // initial values instead of their own.
        updateInsolation();

        sync();
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(group != null) {
            outState.putLong(KEY_GROUP, group);
        }
    }

    private void updateInsolation(){
        // Only the first device is read; if it or its insolation is null, the local copy keeps its
        // previous values.
        TDevice first = insolationDevices.first();

        if(first != null && first.insolation != null){
            insolation.enabled = first.insolation.enabled;
            // Builds new entries from each entry's data() instead of sharing the device's entry
            // objects.
            insolation.table = first.insolation.table.map(e -> new InsolationEntry(e.data()));
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    private void updateDisplay(){
        if(getActivity() != null){
            // Runs on the UI thread so that both the lifecycle methods and the save callbacks can
            // call it; it does nothing while detached from an activity.
            getActivity().runOnUiThread(() -> {
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    /**
     * Rebuilds the table model on each call, one inner list per section and one attribute per row.
     * An advanced attribute appears when at least one advanced device supports it. For example, if
     * only MaxFanSpeed is supported and insolation is enabled, the result is [[MaxFanSpeed],
     * [InsolationEnabled, InsolationTable1]].
     */
    private List<List<C2Attribute>> sections(){
        List<List<C2Attribute>> sections = new List<>();

        if(advancedDevices.size() > 0){
            List<C2Attribute> section = new List<>();

            if(advancedDevices.contains(criteria -> criteria.isSupported(C2Attribute.LocalControlEnabled))){
                section.add(C2Attribute.LocalControlEnabled);
            }

            if(advancedDevices.contains(criteria -> criteria.isSupported(C2Attribute.AutoDimTimeout))){
                section.add(C2Attribute.AutoDimTimeout);
            }

            if(advancedDevices.contains(criteria -> criteria.isSupported(C2Attribute.MaxFanSpeed))){
                section.add(C2Attribute.MaxFanSpeed);
            }

            if(advancedDevices.contains(criteria -> criteria.isSupported(C2Attribute.FanShutdownEnabled))){
                section.add(C2Attribute.FanShutdownEnabled);
            }

            sections.add(section);
        }

        if(insolationDevices.size() > 0 && insolationDevices.contains(criteria -> criteria.insolation != null)){
            // InsolationEnabled always comes first here, and titleForHeader relies on that to
            // recognise this section.
            List<C2Attribute> section = new List<C2Attribute>() {{
                add(C2Attribute.InsolationEnabled);
            }};

            // The data row exists only while insolation is enabled, so toggling the flag changes
            // the row count after a reload.
            if(insolation.enabled){
                section.add(C2Attribute.InsolationTable1);
            }

            sections.add(section);
        }

        return sections;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem item = menu.findItem(R.id.action_save);
        if(item == null){ return; }

        // Save is shown only while at least one device's insolation reports dirty(); updateDisplay
        // re-runs this check through invalidateOptionsMenu.
        item.setVisible(insolationDevices.contains(criteria -> criteria.insolation != null && criteria.insolation.dirty()));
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
    public int numberOfSections(UITableView tableView) {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return sections().get(section).size();
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        // Only the insolation section starts with InsolationEnabled, so every other section gets
        // the advanced title.
        C2Attribute attribute = sections().get(section).first();
        if (attribute == C2Attribute.InsolationEnabled) {
            return getString(R.string.insolation);
        }

        return getString(R.string.advanced);
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        // cellLayoutId returns cell_generic for every row, so this is the only layout ever
        // requested; any other id throws.
        if(id == R.layout.cell_generic){
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
            return new GenericViewHolder(view);
        }else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + id);
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof GenericViewHolder)) {
            return;
        }

        GenericViewHolder holder = (GenericViewHolder)viewHolder;
        holder.icon.setVisibility(View.GONE);

        // Uses the same sections() order as numberOfRows, so the row index maps to the same
        // attribute.
        C2Attribute attribute = sections().get(indexPath.section).get(indexPath.row);

        switch (attribute){
            case InsolationEnabled -> {
                holder.label.setText(R.string.enabled);
                holder.description.setText(insolation.enabled ? R.string.on : R.string.off);
            }
            case InsolationTable1 -> {
                holder.label.setText(R.string.data);
                holder.description.setText("");
            }
            default -> {
                // Advanced rows take their title from AdvancedFeatureFragment, the screen that
                // didSelectRow opens for them.
                holder.label.setText(AdvancedFeatureFragment.featureTitle(getContext(), attribute));
                holder.description.setText("");
            }
        }
    }

    @Override
    public boolean isScrollEnabled(){
        return true;
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        C2Attribute attribute = sections().get(indexPath.section).get(indexPath.row);

        switch (attribute){
            case InsolationEnabled -> {
                insolation.enabled = !insolation.enabled;
                for(TDevice device : insolationDevices){
                    if(device.insolation != null){
                        // Computed before save() runs sync(), which overwrites
                        // device.insolation.enabled. For example, a clean device with enabled
                        // true, after a toggle to false, gets saveEnableOnly true; a dirty device
                        // gets false.
                        device.insolation.saveEnableOnly = !device.insolation.dirty() && (device.insolation.enabled != insolation.enabled);
                    }
                }
                save();
            }
            case InsolationTable1 -> {
                // Opens the insolation table editor for the same group.
                navigation.push(new InsolationFragment(this.group));
            }
            default -> {
                navigation.push(new AdvancedFeatureFragment(attribute, this.group));
            }
        }

        return true;
    }

    private void sync(){
        // Only devices that carry insolation data are updated; each gets the local flag and its
        // own rebuilt copy of the table.
        for(TDevice device : insolationDevices){
            if(device.insolation != null) {
                device.insolation.enabled = insolation.enabled;
                device.insolation.table = insolation.table.map(e -> new InsolationEntry(e.data()));
            }
        }
    }

    private void save(){
        // Devices must hold the local values before MultiCommFragment saves only the Insolation
        // feature for them.
        sync();
        MultiCommFragment.createSave(getChildFragmentManager(), insolationDevices,  new List<Class<? extends Feature>>() {{
            add(Insolation.class);
        }});
    }

    @Override
    public void retry(int requestCode) {
        save();
    }

    @Override
    public void cancel(int requestCode) {

    }

    @Override
    public void finished(int requestCode, Response.ResponseCode status) {
        updateDisplay();
    }
}
