/*
 * Lists which advanced settings can be changed on the selected tank and opens the editor for one
 * of them. sections() is rebuilt on each table callback and puts, in a fixed order, each of the
 * four supported attributes that at least one tank device supports into a single section. Each
 * row's label comes from AdvancedFeatureFragment.featureTitle, and a tap pushes an
 * AdvancedFeatureFragment for that attribute with no group filter.
 */
package com.evletia.mobius.settings.advanced;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class AdvancedFeaturesFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    
    private UITableView tableView;
    private Tank tank;
    
    public AdvancedFeaturesFragment() {
        super(R.layout.fragment_tableview);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is fetched once per fragment instance; devices added to it later are still
        // seen, because sections() reads tank.devices on every call.
        tank = TankList.list(getContext()).getSelectedTank();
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
        updateDisplay();
    }
    
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.advanced);
    }
    
    private void updateDisplay() {
        FragmentActivity activity = getActivity();
        
        if (activity != null) {
            // Rebuilding on resume picks up support changes made while another screen was on top.
            activity.runOnUiThread(() -> tableView.reloadData());
        }
    }
    
    @Override
    public String titleForHeader(@NonNull UITableView tableView, int section) {
        return "";
    }
    
    @Override
    public String titleForFooter(@NonNull UITableView tableView, int section) {
        return "";
    }
    
    @Override
    public int numberOfSections(@NonNull UITableView tableView) {
        return sections().size();
    }
    
    @Override
    public int numberOfRows(@NonNull UITableView tableView, int section) {
        return sections().get(section).size();
    }
    
    @Override
    public boolean isScrollEnabled() {
        return true;
    }
    
    @Override
    public int cellLayoutId(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return R.layout.cell_generic;
    }
    
    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, int id) {
        if (id != R.layout.cell_generic) {
            throw new IllegalArgumentException("Layout ID Not Supported: " + id);
        }
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(id, tableView, false);
        return new GenericViewHolder(view);
    }
    
    @Override
    public void updateRow(@NonNull UITableView tableView, @NonNull RecyclerView.ViewHolder holder, @NonNull IndexPath indexPath) {
        if (!(holder instanceof GenericViewHolder)) {
            return;
        }
        
        GenericViewHolder viewHolder = (GenericViewHolder) holder;
        // The section and row index straight into sections(), so the table's counts and this
        // lookup must come from the same call pattern.
        M.C2Attribute feature = sections().get(indexPath.section).get(indexPath.row);
        viewHolder.label.setText(AdvancedFeatureFragment.featureTitle(getContext(), feature));
    }
    
    @Override
    public boolean didSelectRow(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        M.C2Attribute feature = sections().get(indexPath.section).get(indexPath.row);
        // The one-argument constructor leaves group null, so the editor lists every supporting
        // device on the tank.
        navigation.push(new AdvancedFeatureFragment(feature));
        return true;
    }
    
    /**
     * Always returns one section; with no supporting device on the tank that section is empty and
     * the table shows no rows. The order of the checks fixes the order of the rows.
     */
    private List<List<M.C2Attribute>> sections() {
        List<List<M.C2Attribute>> list = new List<List<M.C2Attribute>>() {{
            add(new List<>());
        }};
        
        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.LocalControlEnabled))) {
            list.get(0).add(M.C2Attribute.LocalControlEnabled);
        }
        
        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.AutoDimTimeout))) {
            list.get(0).add(M.C2Attribute.AutoDimTimeout);
        }
        
        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.MaxFanSpeed))) {
            list.get(0).add(M.C2Attribute.MaxFanSpeed);
        }
        
        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.FanShutdownEnabled))) {
            list.get(0).add(M.C2Attribute.FanShutdownEnabled);
        }
        
        return list;
    }
    
}
