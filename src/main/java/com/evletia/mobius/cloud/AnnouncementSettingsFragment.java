/*
 * Shows a one-section table of notification switches and flips the stored switch when a row is
 * tapped. Each row maps to a boolean key in a private SharedPreferences file. The table view sizes
 * itself from numberOfRows, makes holders with cellForId and fills them in updateRow, and each of
 * these reads the same settings() array. didSelectRow writes the inverted value and reloads the
 * table, so updateRow then reads the new value back.
 */
package com.evletia.mobius.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class AnnouncementSettingsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    UITableView tableView;

    public AnnouncementSettingsFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is its own delegate and turns off header and footer rows, so the table's
        // shape comes only from the builder methods below.
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.hasFooter = false;
        tableView.hasHeader = false;
        tableView.setLight(true);
    }

    /**
     * Name of the SharedPreferences file; the two keys below are boolean entries stored inside it.
     */
    public static final String KEY_NOTIFICATION_PREFS = "mobius.KEY_NOTIFICATION_PREFS";
    public static final String KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE = "mobius.KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE";
    public static final String KEY_NOTIFICATION_ENABLED_ERROR_DEVICE = "mobius.KEY_NOTIFICATION_ENABLED_ERROR_DEVICE";

    public static final String DEVICE_ERROR_NOTIFICATION_CATEGORY = "mobius.DeviceError";
    public static final String DEVICE_ERROR_NOTIFICATION_PREFIX = "mobius.DeviceError-";
    public static final String DEVICE_NOTIFICATION_CHANNEL = "mobius.NotificationChannel";
    public static final String DEVICE_NOTIFICATION_SERIAL = "mobius.DeviceErrorSerial";
    public static final String DEVICE_FOUND_NOTIFICATION_LAST_DATE = "mobius.DeviceFoundLastDate";
    public static final String DEVICE_FOUND_NOTIFICATION_LIST= "mobius.DeviceFound";
    public static final String DEVICE_FOUND_NOTIFICATION_PREFIX= "mobius.DeviceFound-";
    public static final String DEVICE_FOUND_NOTIFICATION_CATEGORY= "mobius.DeviceFound";


    /**
     * Array order is row order: row 0 is new devices, row 1 is device errors. A key added here
     * also needs a label case in updateRow.
     */
    String[] settings() { return new String[] { KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE, KEY_NOTIFICATION_ENABLED_ERROR_DEVICE }; }

    /* <editor-fold desc="Title"> */
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.settings);
    }

    /* Delegates */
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
    /* </editor-fold> */

    /* <editor-fold desc="Builders"> */
    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Row count comes from the same array that updateRow and didSelectRow index, so a row
        // index is always a valid position in settings().
        return settings().length;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        // cellLayoutId only ever returns cell_generic, so any other id means the two methods no
        // longer agree.
        if (layoutId != R.layout.cell_generic)
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);

        View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
        return new GenericViewHolder(view);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // Holders of any other type are left as they are.
        if (! (holder instanceof GenericViewHolder))
            return;

        GenericViewHolder genericViewHolder = (GenericViewHolder) holder;

        String setting = settings()[indexPath.row];

        // A key that has never been written reads as true, so both notifications show as Enabled
        // until first toggled.
        boolean isAllowed = Comm.context().getSharedPreferences(KEY_NOTIFICATION_PREFS, Context.MODE_PRIVATE).getBoolean(setting, true);

        genericViewHolder.description.setText( isAllowed ? R.string.enabled : R.string.disabled );
        // A key with no case here keeps the label a recycled holder already had.
        switch (setting) {
            case KEY_NOTIFICATION_ENABLED_ERROR_DEVICE:
                genericViewHolder.label.setText(R.string.device_errors);
                break;
            case KEY_NOTIFICATION_ENABLED_UNCONFIGURED_DEVICE:
                genericViewHolder.label.setText(R.string.new_devices);
                break;
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        String setting = settings()[indexPath.row];

        SharedPreferences prefs = Comm.context().getSharedPreferences(KEY_NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        // Uses the same true default as updateRow, so the first tap on an unset key stores false
        // and the row then shows Disabled.
        boolean isAllowed = prefs.getBoolean(setting, true);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(setting, !isAllowed);
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // reloadData below already reads the new value.
        edit.apply();

        tableView.reloadData();

        return true;
    }
    /* </editor-fold> */
}
