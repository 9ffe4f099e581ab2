/*
 * Shows the first step of adding a widget: a one-section table of the widget categories the
 * selected tank's devices can support. Tapping a row pushes ChooseWidgetFragment for that
 * category. The devices come from nonCowboyDevices once in onCreate, and rows is rebuilt from them
 * on every table callback.
 */
package com.evletia.mobius.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class WidgetCategoryFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    private List<TDevice> devices;

    public WidgetCategoryFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = TankList.list(getContext()).getSelectedTank().nonCowboyDevices();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UITableView tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    /**
     * A category is listed when some device's primitive is among its supported primitives. Because
     * && binds tighter than ||, a category with no supported primitives is listed whatever the
     * devices are.
     */
    private List<List<WidgetItem.WidgetCategory>> rows() {
        List<List<WidgetItem.WidgetCategory>> rows = new List<List<WidgetItem.WidgetCategory>>(){{
            add(new List<>());
        }};

        for (WidgetItem.WidgetCategory category : WidgetItem.WidgetCategory.values()) {
            if (!rows.get(0).contains(category) &&
                    devices.contains(d -> category.supportedPrimitives().contains(d.primitive)) ||
                    category.supportedPrimitives().isEmpty()) {
                rows.get(0).add(category);
            }
        }

        return rows;
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.add_widget);
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return rows().get(0).size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        @SuppressLint("InflateParams") final View view =
                LayoutInflater.from(getContext()).inflate(id, tableView, false);
        return new GenericViewHolder(view);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof GenericViewHolder) {
            GenericViewHolder holder = (GenericViewHolder) viewHolder;
            // Rows come from a fresh rows() call, so indexes match numberOfRows while the device
            // list stays the same.
            WidgetItem.WidgetCategory category = rows().get(indexPath.section).get(indexPath.row);
            holder.label.setText(category.string());
        }
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // The tapped category is looked up again through rows() and handed to the next step.
        navigation.push(new ChooseWidgetFragment(rows().get(indexPath.section).get(indexPath.row)));
        return true;
    }
}
