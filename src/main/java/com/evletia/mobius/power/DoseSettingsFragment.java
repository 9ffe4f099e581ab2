/*
 * Shows and edits one dosing device's settings in a three-section table: the device name, the
 * daily and per-minute dose limits, and calibration and home actions. UITableView asks this
 * fragment for row counts and cell contents through its delegate methods, and row taps open
 * dialogs whose results come back through onClose and onValueChanged. Limit edits are written into
 * the device's DoseInfo and pushed at once through MultiCommFragment. The finished callback then
 * refreshes the table and the menu. The Save menu item is shown only while DoseInfo reports
 * unsaved changes.
 */
package com.evletia.mobius.power;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.power.doseCalibration.DoseCalibrationActivity;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class DoseSettingsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, ValueEntryDialog.Listener, MultiCommFragment.FeatureListener, TextEditDialog.OnClose, MenuProvider {

    /**
     * These keys tell format, unformat and onValueChanged which ValueEntryDialog is reporting a
     * value.
     */
    public static final String KEY_DAILY_DOSAGE = "DAILY_DOSAGE";
    public static final String KEY_DOSE_RATE = "DOSE_RATE";
    public static final String KEY_SERIAL = "SERIAL";
    /**
     * Type tag given to the name TextEditDialog, so that onClose can tell its result apart from
     * other dialogs.
     */
    private static final int KEY_NAME = 127;
    private UITableView tableView;

    private TDevice device;

    /**
     * The no-argument constructor is used when the system re-creates the fragment; device then
     * stays null until onCreate restores it from the saved serial.
     */
    public DoseSettingsFragment(){
        super(R.layout.fragment_tableview);
    }

    public DoseSettingsFragment(TDevice device){
        super(R.layout.fragment_tableview);
        this.device = device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // On re-creation the device is found again by serial number among the selected tank's
        // devices, so the object shared with the rest of the app is reused.
        if (savedInstanceState != null){
            Tank tank = TankList.list(getContext()).getSelectedTank();
            final String serial = savedInstanceState.getString(KEY_SERIAL);
            device = tank.devices.find(device -> device.serialNumber.equals(serial));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save){
            save();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        MenuItem item = menu.findItem(R.id.action_save);
        // The item is hidden while there is nothing to save; with no DoseInfo the visibility from
        // the menu resource is kept.
        if (item != null && device.doseInfo != null)
            item.setVisible(device.doseInfo.dirty());
    }

    @Override
    public void onResume(){
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SERIAL, device.serialNumber);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    /**
     * Posted to the UI thread so that request callbacks such as finished can call it as well.
     */
    private void updateDisplay(){
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                navigation.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    @Override
    public void onClose(int type, Object object) {
        if (type == KEY_NAME && object instanceof String){
            String name = (String)object;
            // The device response is ignored, and the local tank list is saved right away whatever
            // the device replies.
            device.saveName(getContext(), name, response -> { });
            TankList.list(getContext()).save(getContext());
            updateDisplay();
        }
    }

    @Override
    public void onValueChanged(String key, double value) {
        // The dialog's double is truncated to int, and save() then sends only the DoseInfo feature
        // of this device.
        if (key.equals(KEY_DAILY_DOSAGE) && device.doseInfo != null) {
            device.doseInfo.maxPerDay = (int)value;
            save();
        }
        else if (key.equals(KEY_DOSE_RATE) && device.doseInfo != null) {
            device.doseInfo.maxRate = (int)value;
            save();
        }
    }

    @Override
    public String info(String key, double value) {
        return "";
    }

    @Override
    public String format(String key, double value) {
        switch (key){
            case KEY_DAILY_DOSAGE: {
                return RoutineFragment.formatDoseVolume(getContext(), value, false);
            } case KEY_DOSE_RATE: {
                return RoutineFragment.formatDoseRate(getContext(), value, false);
            } default:
                return String.valueOf((int)Math.round(value));
        }
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        switch (key){
            case KEY_DAILY_DOSAGE: {
                // The typed text is scaled by 1000, and a decimal comma is accepted; for example,
                // "2,5" gives 2500.
                return 1000 * Double.parseDouble(value.replace(',', '.'));
            } case KEY_DOSE_RATE: {
                // The typed per-minute figure is scaled by 1000 and divided by 60 to get a
                // per-second value; for example, "6" gives 6000 / 60 = 100.
                return 1000 * Double.parseDouble(value.replace(',', '.')) / 60.0;
            } default:
                return Integer.parseInt(value);
        }
    }


    /**
     * Tells the device to reset its calibration, showing a loading dialog until it replies; on
     * success the cached calibration is marked incomplete and the tank list is saved.
     */
    private void resetCalibration(){
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "loading_dialog");

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            try {
                // Removing the dialog can throw once the fragment's state is saved or it has
                // detached, so the error is only printed and the reply is still handled.
                getChildFragmentManager().beginTransaction().remove(dialog).commit();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            FsciConfirmResponse confirm = new FsciConfirmResponse(response);
            if (confirm.response_code != Response.ResponseCode.NO_ERROR){
                new ErrorMessage(getActivity(), confirm.response_code, false);
            } else if (device.calibration != null) {
                device.calibration.completed = false;
                TankList.list(getContext()).save(getContext());
            }
        });

        // The Reset attribute carries a single one-byte value that selects the calibration reset.
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Calibration.getValue()}});
        Comm.sendRequest(getContext(), request);
    }

    /**
     * Opens a MultiCommFragment that writes this one device's DoseInfo; its retry and finished
     * callbacks come back to this fragment.
     */
    private void save(){
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>(){{ add(device);

        }}, new List<Class<? extends Feature>>() {{
            add(DoseInfo.class);
        }});
    }

    @Override
    public void retry(int index) {
        // A failed save is retried by sending the whole DoseInfo again.
        save();
    }

    @Override
    public void finished(int index, Response.ResponseCode errorCode) {
        updateDisplay();
    }


    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int identifier) {
        switch (identifier){
            case R.layout.cell_generic: {
                @SuppressLint("InflateParams")
                View view = LayoutInflater.from(getContext()).inflate(identifier, tableView, false);
                return new GenericViewHolder(view);
            } default:
                throw new IllegalArgumentException("Layout ID Not Supported: "+identifier);
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath index) {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath index) {
        // Cells are left unfilled when there is no DoseInfo, and didSelectRow ignores taps in the
        // same case.
        if (cell instanceof GenericViewHolder && device.doseInfo != null) {
            GenericViewHolder holder = (GenericViewHolder)cell;
            switch (index.section) {
                case 0:
                    holder.label.setText(R.string.device_name);
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(device.name);
                    break;

                case 1:
                    // The colour is reset because recycled cells may still carry the section 2
                    // colour.
                    holder.label.setTextColor(getResources().getColor(R.color.textColorPrimary, null));
                    switch (index.row) {
                        case 0:
                            holder.label.setText(R.string.max_daily_dosage);
                            // Zero is shown as "none", meaning no limit is set.
                            if (device.doseInfo.maxPerDay == 0)
                                holder.description.setText(R.string.none);
                            else
                                holder.description.setText(RoutineFragment.formatDoseVolume(getContext(), device.doseInfo.maxPerDay));
                            break;

                        case 1:
                            holder.label.setText(R.string.max_dose_rate);
                            if (device.doseInfo.maxRate == 0)
                                holder.description.setText(R.string.none);
                            else
                                holder.description.setText(RoutineFragment.formatDoseRate(getContext(), device.doseInfo.maxRate));
                            break;
                    } break;

                case 2:
                    holder.label.setTextColor(UIColor.create(0x2362FE));
                    // The description is cleared because a recycled cell may still hold text from
                    // another section.
                    holder.description.setText("");
                    switch (index.row){
                        case 0: holder.label.setText(R.string.calibrate); break;
                        case 1: holder.label.setText(R.string.reset_calibration); break;
                        case 2: holder.label.setText(R.string.set_home); break;
                    } break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath index) {
        // Without DoseInfo no row reacts; returning false reports the tap as unhandled.
        if (device.doseInfo == null) return false;
        switch (index.section){
            case 0:
                TextEditDialog text = new TextEditDialog();
                text.setMaxLength(32);
                text.setStartText(device.name);
                text.setTitle(getString(R.string.device_name));
                text.setType(KEY_NAME);
                text.show(getChildFragmentManager(), "name_dialog");
                break;

            case 1:
                switch(index.row) {
                    case 0: { //Max Dose Volume
                        // The upper bound is the model's per-second maximum rate kept up for 86400
                        // seconds (one day).
                        ValueEntryDialog.create(KEY_DAILY_DOSAGE, getString(R.string.max_daily_dosage), getString(R.string.ml_per_day), getString(R.string.ml), device.doseInfo.maxPerDay, 0, device.model.maxDoseRate() * 60 * 60 * 24).show(getChildFragmentManager(), "dosage_dialog");
                    } break;

                    case 1: { //Max Dose Rate
                        ValueEntryDialog.create(KEY_DOSE_RATE, getString(R.string.max_dose_rate), getString(R.string.ml_per_minute), getString(R.string.ml_min), device.doseInfo.maxRate, 0, device.model.maxDoseRate()).show(getChildFragmentManager(), "rate_dialog");
                    } break;
                } break;

            case 2:
                switch (index.row){
                    case 0: {
                        Intent intent = new Intent(getActivity(), DoseCalibrationActivity.class);
                        // The calibration activity reads the serial under "DEVICE", while the home
                        // activity below reads it under KEY_SERIAL.
                        intent.putExtra("DEVICE", device.serialNumber);
                        startActivity(intent);
                    } break;

                    case 1: {
                        resetCalibration();
                    } break;

                    case 2: {
                        Intent intent = new Intent(getActivity(), DoseHomeActivity.class);
                        intent.putExtra(KEY_SERIAL, device.serialNumber);
                        startActivity(intent);
                    } break;
                } break;
        }
        return true;
    }

    @Override
    public void cancel(int i) { }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 3;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        switch (section){
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
        } return 0;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }
    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }
}
