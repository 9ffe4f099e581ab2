/*
 * Shows a fixed, read-only table of two BLE diagnostic figures, with the fragment acting as its
 * own UITableView delegate. Once the view exists, the table calls back here for section and row
 * counts, the one cell layout, holder creation and row binding. Row 0 shows
 * BleDiagnostics.allRequestRate and row 1 shows largeRequestRate, and both are read again each
 * time a row is bound.
 */
package com.evletia.mobius.settings.diagnostics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.bluetooth.BleDiagnostics;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class DiagnosticsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {

    public DiagnosticsFragment() {
        // Uses the shared fragment_tableview layout, which must contain a UITableView with the id
        // tableView for onViewCreated to find.
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UITableView tableView = view.findViewById(R.id.tableView);
        // Makes this fragment the source of the table's sections, rows and cells.
        tableView.delegate = this;
    }

    @Override
    public String getTitle(Context context) {
        return getString(R.string.diagnostics);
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
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // This must match the cases in updateRow: a row beyond 1 gets no case there, so its text
        // is never set.
        return 2;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        // Only the layout returned by cellLayoutId is supported; any other id throws instead of
        // returning null.
        if (id == R.layout.cell_generic) {
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
            return new GenericViewHolder(view);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: "+id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // Holders of any other type are left untouched.
        if(!(holder instanceof GenericViewHolder)) {
            return;
        }

        GenericViewHolder cell = (GenericViewHolder) holder;

        switch (indexPath.row) {
            case 0: {
                cell.label.setText(R.string.all_request_rate);
                cell.description.setText(BleDiagnostics.allRequestRate(getContext()));
                break;
            }
            case 1: {
                cell.label.setText(R.string.large_request_rate);
                cell.description.setText(BleDiagnostics.largeRequestRate(getContext()));
                break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Returning false leaves every row as display only.
        return false;
    }
}
