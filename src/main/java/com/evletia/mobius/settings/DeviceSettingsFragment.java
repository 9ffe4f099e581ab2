/*
 * Shows one device's settings as a single section headed by its serial number. Identify is always
 * listed, Calibration only when the device supports the calibration channel count attribute,
 * Additive only when it has dose info, and the attribute dump comes last. A tap maps the row back
 * through the same rows() list, then sends an identify signal, starts the calibration or additive
 * activity with the serial, or pushes the dump fragment. The device comes from the constructor,
 * and after recreation it is found again in the selected tank by the serial kept in the instance
 * state.
 */
package com.evletia.mobius.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.calibration.LightCalibrationActivity;
import com.evletia.mobius.power.DoseAdditiveActivity;
import com.evletia.mobius.settings.troubleshoot.AttributeDumpFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

/**
 * One device of the selected tank: identify it and open its own screens.
 */
public class DeviceSettingsFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    /**
     * Each item carries the string resource used as its row label.
     */
    enum DeviceItem {
        Identify(R.string.identify),
        Calibration(R.string.calibration),
        Additive(R.string.additive),
        Dump(R.string.settings_dump);

        final int label;

        DeviceItem(int label) {
            this.label = label;
        }
    }

    private static final String KEY_SERIAL = "SERIAL";
    private TDevice device;

    /**
     * Used when the system recreates the fragment; device is then filled in by onCreate from the
     * saved serial.
     */
    public DeviceSettingsFragment() {
        super(R.layout.fragment_tableview);
    }

    public DeviceSettingsFragment(TDevice device) {
        super(R.layout.fragment_tableview);
        this.device = device;
    }

    /**
     * Asks the device to show itself; the answer is not awaited.
     */
    public static void identify(Context context, TDevice device) {
        // The listener does nothing, so a failed identify is silent.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> { });
        request.addAttribute(M.C2Attribute.Signal, new byte[][]{{M.Signal.Identify.getValue(), 0x03}});
        Comm.sendRequest(context, request);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored fragment arrives without a device, so only then is it looked up by
        // serial in the selected tank.
        if (savedInstanceState != null) {
            String serial = savedInstanceState.getString(KEY_SERIAL);
            device = TankList.list(getContext()).getSelectedTank().devices.find(d -> d.serialNumber.equals(serial));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UITableView tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the serial, not the device, lets onCreate find the live model object again after
        // recreation.
        outState.putString(KEY_SERIAL, device.serialNumber);
    }

    @Override
    public String getTitle(Context context) {
        // Unnamed devices are titled with their model's name.
        return device.name.isEmpty() ? device.model.getName() : device.name;
    }

    /**
     * Rebuilt on every call, so the row count, labels and taps all follow the device's current
     * state in the fixed order Identify, Calibration, Additive, Dump. E.g. a dosing pump without
     * calibration support gives Identify, Additive, Dump, and a tap on row 1 opens the additive
     * screen.
     */
    private List<DeviceItem> rows() {
        List<DeviceItem> rows = new List<DeviceItem>() {{
            add(DeviceItem.Identify);
        }};
        if (device.isSupported(M.C2Attribute.NumberOfChannelsForCalibration)) {
            rows.add(DeviceItem.Calibration);
        }
        if (device.doseInfo != null) {
            rows.add(DeviceItem.Additive);
        }
        rows.add(DeviceItem.Dump);
        return rows;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return rows().size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath index) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        return new GenericViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index) {
        if (holder instanceof GenericViewHolder) {
            ((GenericViewHolder) holder).label.setText(rows().get(index.row).label);
        }
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return device.serialNumber;
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath index) {
        // The switch uses the same freshly built list as the labels, so a tap acts on the row that
        // was drawn, as long as the device has not changed in between.
        switch (rows().get(index.row)) {
            case Identify:
                identify(getContext(), device);
                break;
            case Calibration:
                // Calibration and additive screens get only the serial and look the device up
                // themselves.
                startActivity(new Intent(getActivity(), LightCalibrationActivity.class).putExtra(LightCalibrationActivity.KEY_DEVICE, device.serialNumber));
                break;
            case Additive:
                startActivity(new Intent(getActivity(), DoseAdditiveActivity.class).putExtra(DoseAdditiveActivity.KEY_SERIAL, device.serialNumber));
                break;
            case Dump:
                navigation.push(new AttributeDumpFragment(device.serialNumber));
                break;
        }
        return true;
    }
}
