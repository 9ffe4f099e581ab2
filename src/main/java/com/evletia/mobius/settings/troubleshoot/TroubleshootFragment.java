/*
 * Shows the troubleshooting menu and opens the tool the user picks. rows() rebuilds the item list
 * on every call from the selected tank's devices, the M.MYAI flag and an account permission.
 * numberOfRows, updateRow and didSelectRow all index into that rebuilt list, so a row's label and
 * the fragment it pushes come from the same position. Each item maps to one label string and one
 * fragment pushed onto navigation.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.troubleshoot.confuse.ConfuseFragment;
import com.evletia.mobius.settings.troubleshoot.identity.IdentityFragment;
import com.evletia.mobius.settings.troubleshoot.verify.VerifySettingsFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class TroubleshootFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    /**
     * The declaration order does not set the menu order; rows() decides which items appear and in
     * what order.
     */
    enum TroubleshootItem {
        VerifySettings,
        SearchNetwork,
        Backup,
        ClockError,
        ChangeChannel,
        Identity,
        Confuse,
        PingPresent,
        DeviceRole
    }

    /**
     * Set in onViewCreated; until then rows() leaves out SearchNetwork and PingPresent, the two
     * items that check this field.
     */
    private Tank tank;

    public TroubleshootFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tank = TankList.list(getContext()).getSelectedTank();

        UITableView rv_options = view.findViewById(R.id.tableView);
        rv_options.delegate = this;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.troubleshooting);
    }

    @Override
    public int numberOfSections(@NonNull UITableView tableView) {
        return 1;
    }

    @NonNull
    @Override
    public String titleForHeader(@NonNull UITableView tableView, int i) {
        return "";
    }

    @NonNull
    @Override
    public String titleForFooter(@NonNull UITableView tableView, int i) {
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int numberOfRows(@NonNull UITableView tableView, int i) {
        // The list is rebuilt on each call, so the count follows the tank and permission state at
        // that moment.
        return rows().size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, int i) {
        if(i == R.layout.cell_generic) {
            View v = LayoutInflater.from(getContext()).inflate(i, tableView, false);
            return new GenericViewHolder(v);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: " + i);
    }

    @Override
    public void updateRow(@NonNull UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        if(!(holder instanceof GenericViewHolder)) {
            return;
        }

        GenericViewHolder genericVH = (GenericViewHolder) holder;

        // Looks the item up by position in a fresh rows() list, in the same order that
        // numberOfRows counted.
        TroubleshootItem tsOption = rows().get(indexPath.row);
        switch (tsOption) {
            case VerifySettings:
                genericVH.label.setText(R.string.verify_settings);
                break;
            case SearchNetwork:
                genericVH.label.setText(R.string.search_network);
                break;
            case Backup:
                genericVH.label.setText(R.string.backup_configuration);
                break;
            case ClockError:
                genericVH.label.setText(R.string.check_clock_errors);
                break;
            case ChangeChannel:
                genericVH.label.setText(R.string.change_channel);
                break;
            case Identity:
                genericVH.label.setText(R.string.identity_messages);
                break;
            case Confuse:
                genericVH.label.setText(R.string.confuse);
                break;
            case PingPresent:
                genericVH.label.setText(R.string.mxm_device_status);
                break;
            case DeviceRole:
                genericVH.label.setText(R.string.network_role);
                break;
        }
    }

    @Override
    public int cellLayoutId(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public boolean didSelectRow(@NonNull UITableView tableView, IndexPath indexPath) {
        // Uses the same position lookup as updateRow; every item pushes a fragment, so true is
        // returned for every row.
        TroubleshootItem tsOption = rows().get(indexPath.row);
        switch (tsOption) {
            case VerifySettings:
                navigation.push(new VerifySettingsFragment());
                break;
            case SearchNetwork:
                navigation.push(new SearchNetworkFragment());
                break;
            case Backup:
                navigation.push(new BackupFragment());
                break;
            case ClockError:
                navigation.push(new ClockErrorFragment());
                break;
            case ChangeChannel:
                navigation.push(new UpdateChannelFragment());
                break;
            case Identity:
                navigation.push(new IdentityFragment());
                break;
            case Confuse:
                navigation.push(new ConfuseFragment());
                break;
            case PingPresent:
                navigation.push(new PingPresentFragment());
                break;
            case DeviceRole:
                navigation.push(new DeviceRoleFragment());
                break;
        }

        return true;
    }

    /**
     * VerifySettings always comes first, then SearchNetwork. Backup, PingPresent and the three
     * items gated by permission 64 follow, all only when M.MYAI is false, and ClockError and
     * DeviceRole come last. For example, with M.MYAI false, no permission, and a tank holding a
     * Cowboy device that supports none of the checked attributes, the rows are VerifySettings,
     * Backup and PingPresent.
     */
    private List<TroubleshootItem> rows() {
        List<TroubleshootItem> rows = new List<TroubleshootItem>(){{
            add(TroubleshootItem.VerifySettings);
        }};

        // Shown only when some device supports NetworkedThreadDevices, which is the device
        // SearchNetworkFragment needs as the target of its first request.
        if(tank != null && tank.devices.contains(d -> d.isSupported(M.C2Attribute.NetworkedThreadDevices))) {
            rows.add(TroubleshootItem.SearchNetwork);
        }

        if (!M.MYAI) {
            rows.add(TroubleshootItem.Backup);

            if (tank != null && tank.devices.contains(d -> d.model == M.Model.Cowboy)) {
                rows.add(TroubleshootItem.PingPresent);
            }

            // ChangeChannel, Identity and Confuse appear together or not at all.
            if (AccountSettings.hasPermission(64L)) {
                rows.add(TroubleshootFragment.TroubleshootItem.ChangeChannel);
                rows.add(TroubleshootFragment.TroubleshootItem.Identity);
                rows.add(TroubleshootFragment.TroubleshootItem.Confuse);
            }
        }

        // This local shadows the field and reads the selected tank again, so the last two checks
        // work even before onViewCreated sets the field.
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if(tank != null && tank.devices.contains(d -> d.isSupported(M.C2Attribute.ClockErrorCount))) {
            rows.add(TroubleshootFragment.TroubleshootItem.ClockError);
        }

        if(tank != null && tank.devices.contains(d -> d.isSupported(M.C2Attribute.DeviceRole))) {
            rows.add(TroubleshootFragment.TroubleshootItem.DeviceRole);
        }

        return rows;
    }
}
