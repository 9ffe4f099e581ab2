/*
 * Fills the account header in onResume and acts as the table's delegate: one section whose rows
 * map by index to TankList entries. Every row count and row lookup reads TankList.list afresh, so
 * reloadData after a selection or list change picks up the new state. Selection takes one of two
 * paths. Inside MainSplitActivity the activity selects the tank; elsewhere the list records the
 * selection and DeviceSetupActivity.showIfNoDevices runs.
 */
package com.evletia.mobius.tankList;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.http.TankImageDownloader;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.cloud.UserFragment;
import com.evletia.mobius.databinding.FragmentTankTableBinding;
import com.evletia.mobius.databinding.ListItemTankBinding;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.mobius.vitals.MainSplitActivity;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

/**
 * The account (tap for its details, or switch account) above the saved tanks, one row each with
 * image, name and device count, the selected one marked. Choosing a tank selects and opens it.
 */
public class TankTableFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    private FragmentTankTableBinding binding;

    public TankTableFragment() {
        super(R.layout.fragment_tank_table);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds to the view already inflated from the layout id passed to the constructor.
        binding = FragmentTankTableBinding.bind(view);
        binding.tableView.delegate = this;
        // Header and footer are off; titleForHeader and titleForFooter still return empty strings
        // to satisfy the interface.
        binding.tableView.hasHeader = false;
        binding.tableView.hasFooter = false;
        binding.switchAccountButton.setOnClickListener(v -> SettingsFragment.logout(getActivity(), true));

        // One listener is shared by picture, name and email, so tapping any of them pushes the
        // same user screen onto this fragment's navigation.
        View.OnClickListener showUser = v -> navigation.push(new UserFragment());
        binding.profileImage.setOnClickListener(showUser);
        binding.nameLabel.setOnClickListener(showUser);
        binding.emailLabel.setOnClickListener(showUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume, so details changed on the user screen show when it pops
        // back.
        AccountSettings account = AccountSettings.getInstance(getContext());
        binding.nameLabel.setText(account.fullName());
        binding.emailLabel.setText(account.email);
        Bitmap image = account.getImage(getContext());
        // Without a stored image the view keeps whatever picture it showed before.
        if (image != null) {
            binding.profileImage.setImageBitmap(image);
        }
        // Reloaded here because the tanks or the selection may have changed while another screen
        // was on top.
        binding.tableView.reloadData();
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.tanks);
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * Rows map one to one onto list positions, so row 2 is the third tank.
     */
    private Tank tank(int row) {
        return TankList.list(getContext()).get(row);
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Read fresh on each call, so the count matches the list at the moment of reload.
        return TankList.list(getContext()).count();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath index) {
        return R.layout.list_item_tank;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        // Only one layout is used, so the id is ignored and every cell is a tank row.
        return new Cell(ListItemTankBinding.inflate(LayoutInflater.from(getContext()), tableView, false));
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath index) {
        ListItemTankBinding cell = ((Cell) holder).binding;
        Tank tank = tank(index.row);

        cell.label.setText(tank.getName());
        cell.description.setText(getString(R.string.i_devices, tank.devices.size()));

        Bitmap image = tank.getImage(getContext());
        // Falls back to the downloader's image for the tank's id when none is stored locally; if
        // both give null, the icon is cleared.
        if (image == null) {
            image = TankImageDownloader.getImageForId(tank.getId());
        }
        cell.icon.setImageBitmap(image);
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
        // selected.
        cell.selectedBackground.setVisibility(tank.isSelected() ? View.VISIBLE : View.INVISIBLE);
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
    public boolean didSelectRow(UITableView tableView, IndexPath index) {
        Tank tank = tank(index.row);
        if (getActivity() instanceof MainSplitActivity) {
            MainSplitActivity activity = (MainSplitActivity) getActivity();
            // While the activity is rebooting the tap selects nothing, though the table still
            // reloads below.
            if (!activity.isRebooting()) {
                activity.selectTank(tank);
            }
        } else if (getActivity() != null) {
            // The selection is stored in the list first, then the device-setup check runs on the
            // hosting activity.
            TankList.list(getContext()).selectTank(getContext(), tank);
            DeviceSetupActivity.showIfNoDevices(getActivity());
        }
        // Reloads on every path so the selection marker follows the new choice.
        tableView.reloadData();
        return true;
    }

    /**
     * Holds the row binding so updateRow reaches its views without looking them up.
     */
    private static class Cell extends RecyclerView.ViewHolder {
        final ListItemTankBinding binding;

        Cell(@NonNull ListItemTankBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
