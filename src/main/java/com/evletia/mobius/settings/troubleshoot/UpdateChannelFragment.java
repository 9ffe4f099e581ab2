/*
 * Checks which devices in the selected tank answer a channel read, then moves the whole tank to a
 * new channel and reboots it. onCreate builds or restores the entry list, and onResume starts
 * checkConnected. checkConnected keeps up to three channel reads in flight and calls itself again
 * from each response. Once every device has answered, checkIfDone shows either an error or a
 * confirmation; a yes opens the channel picker, whose value goes to setChannel. setChannel writes
 * the channel to every device, and after a delay reboot soft-resets all devices except one routed
 * device, which rebootLast resets last before handing control to the main screen.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.AppConstants;
import com.c2.comm.Comm;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.settings.troubleshoot.verify.VerifyMainViewHolder;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateChannelFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, ValueEntryDialog.Listener {
    private UITableView tableView;
    /**
     * One entry per non-saddle device in the tank. Reads in flight look entries up by position, so
     * the order must not change while any entry is busy.
     */
    private com.c2.comm.utilities.List<UpdateChannelEntry> entries = new com.c2.comm.utilities.List<>();
    /**
     * Holds the channel byte from the most recent successful read, which seeds the picker, and
     * then the value the user picks, which setChannel writes.
     */
    private byte channel = 0;
    /**
     * checkIfDone runs after every read response, so this flag limits each fragment instance to
     * one result dialog.
     */
    private boolean hasShowDialog = false;
    /**
     * Set in reboot to the first device with a non-empty route; that device gets its reset request
     * only after all the others have answered.
     */
    TDevice lastDevice = null;

    public UpdateChannelFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null tank leaves entries empty when there is no saved state, so the table has no rows.
        Tank tank = TankList.list(getContext()).getSelectedTank();

        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(KEY_ENTRIES);
            // Restores the entry list from state instead of rebuilding it from the tank. This
            // keeps connected flags from before recreation; busy flags are cleared, since reads in
            // flight do not report back to this instance and are sent again.
            entries = TankList.getGson().fromJson(json, new TypeToken<com.c2.comm.utilities.List<UpdateChannelEntry>>() { }.getType());
            for (UpdateChannelEntry entry : entries)
                entry.busy = false;
            channel = savedInstanceState.getByte(KEY_CHANNEL);
        }
        else if (tank != null) {
            // Saddle models are left out entirely, so they are neither probed nor given the new
            // channel.
            List<TDevice> devices = tank.devices.filter(device -> !device.model.isSaddle());
            for (TDevice device : devices) {
                UpdateChannelEntry entry = new UpdateChannelEntry(device);
                entries.add(entry);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;

        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume but only starts reads for entries that are idle and still
        // unanswered, so devices already answered are not read again.
        checkConnected();
    }

    private void updateDisplay() {
        if (getActivity() == null)
            return;

        // Posted to the UI thread because updateDisplay is also called from request callbacks.
        getActivity().runOnUiThread(() -> tableView.reloadData());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Entries are stored as JSON so their connected flags survive recreation; KEY_CHANNEL
        // keeps the last channel read.
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
        outState.putByte(KEY_CHANNEL, channel);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.change_channel);
    }

    /*
    UITableView Delegate
     */
    @Override
    public int numberOfSections(@NonNull UITableView tableView) {
        return 1;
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
    public int numberOfRows(@NonNull UITableView tableView, int section) {
        return entries.size();
    }

    @Override
    public int cellLayoutId(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return R.layout.list_item_updating_device;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, int layoutId) {
        if (layoutId != R.layout.list_item_updating_device)
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);

        View itemView = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
        return new VerifyMainViewHolder(itemView);
    }

    @Override
    public void updateRow(@NonNull UITableView tableView, @NonNull RecyclerView.ViewHolder holder, @NonNull IndexPath indexPath) {
        if (holder instanceof VerifyMainViewHolder) {
            UpdateChannelEntry entry = entries.get(indexPath.row);

            VerifyMainViewHolder cell = (VerifyMainViewHolder)holder;
            cell.successImage.setVisibility(View.GONE);
            cell.loadingView.setVisibility(View.INVISIBLE);
            cell.progressView.setProgress(0);
            cell.progressView.setVisibility(View.INVISIBLE);
            cell.openButton.setVisibility(View.GONE);

            // Falls back to the model name when the device has no name of its own.
            cell.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
            cell.subLabel.setText(entry.device.serialNumber);
            cell.descriptionLabel.setText("");

            // Only a read in flight changes the cell; the result of the read is not drawn.
            if (entry.busy) {
                cell.loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean didSelectRow(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    private void checkConnected() {
        // Caps concurrent reads at three. With five unanswered entries, the first call marks entry
        // 0 busy, and the recursive call below marks 1 and then 2. At a count of three it stops,
        // and each response frees a slot and calls this again to start the next entry.
        int count = entries.count(entry -> entry.busy);

        Integer index = entries.firstIndex(entry -> !entry.busy && entry.connected == null);

        // Pausing stops new reads from starting; onResume picks up the remaining entries.
        if (count < 3 && isResumed() && index != null) {
            entries.get(index).busy = true;

            // The callback captures index, so it writes its result to the same list position it
            // read from.
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(entries.get(index).device, response -> {
                GetC2AttrFsciResponse getResponse = new GetC2AttrFsciResponse(response);
                entries.get(index).busy = false;

                if (getResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    // The first byte of the first value is taken as the channel. Each connected
                    // device overwrites it, so the last response wins.
                    com.c2.comm.utilities.List<byte[]> data = getResponse.getAttributeValue(AppConstants.C2Attribute.Channel);

                    if (data != null) {
                        entries.get(index).connected = true;
                        channel = data.get(0)[0];
                    }
                    else {
                        // A successful response without a channel value still counts as not
                        // connected.
                        entries.get(index).connected = false;
                    }
                }
                else {
                    entries.get(index).connected = false;
                }

                // Starts the next pending read now that this slot is free.
                checkConnected();
                updateDisplay();

                if (getActivity() != null)
                    getActivity().runOnUiThread(this::checkIfDone);
            });

            request.addAttribute(AppConstants.C2Attribute.Channel);

            Comm.sendRequest(getContext(), request);

            // Calls itself at once to fill the remaining slots, up to three.
            checkConnected();
            updateDisplay();
        }
    }

    private void checkIfDone() {
        // One failure is enough to show the error, even while other reads are still pending. The
        // confirmation appears only when no entry is unanswered and none has failed.
        if (entries.contains(entry -> entry.connected != null && !entry.connected) && !hasShowDialog) {
            hasShowDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error)
                    .setMessage("We could not talk to every device in the tank")
                    .setPositiveButton(R.string.okay, (dialog, id) -> {
                        navigation.pop();
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (!entries.contains(entry -> entry.connected == null) && !hasShowDialog) {
            hasShowDialog = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.change_channel)
                    .setMessage("Change the channel for this tank?")
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        selectChannel();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        navigation.pop();
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void selectChannel() {
        // The picker is bounded from 11 to 26 and opens at the current channel; KEY_CHANNEL is the
        // key that onValueChanged later matches.
        ValueEntryDialog dialog = ValueEntryDialog.create(KEY_CHANNEL, getString(R.string.channel), "", "", (double) channel, 11.0, 26.0);
        dialog.show(getChildFragmentManager(), KEY_CHANNEL);
    }

    /*
    ValueEntryDialog.Listener
     */
    @Override
    public String info(String key, double value) {
        return "";
    }

    @Override
    public void onValueChanged(String key, double value) {
        if (key.equals(KEY_CHANNEL)) {
            // The cast drops any fraction; every value from 11 to 26 fits in a byte.
            channel = (byte)value;
            setChannel();
        }
    }

    @Override
    public String format(String key, double value) {
        // Shows the value as a whole number rounded to the nearest integer, in the device locale.
        return String.format(Locale.getDefault(), "%d", Math.round(value));
    }

    @Override
    public double unformat(String key, String string) throws NumberFormatException {
        return Double.parseDouble(string);
    }

    private void setChannel() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getParentFragmentManager(), "loading_dialog");

        // Used as a countdown: one placeholder per entry, removed by each response whatever its
        // code. With three entries the list goes from three to zero, and the third response
        // schedules reboot 8000 ms later. With no entries, no request is sent and reboot is never
        // scheduled.
        com.c2.comm.utilities.List<Integer> responses = entries.map(entry -> 0);

        for (UpdateChannelEntry entry : entries) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(entry.device, response -> {
                responses.remove(0);

                if (responses.size() == 0) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            reboot();
                        }
                    }, 8000);
                }
            });

            // Writes the chosen channel as a single one-byte value.
            request.addAttribute(AppConstants.C2Attribute.ConfiguredThreadChannel, new byte[][]{{channel}});
            request.superuser();

            Comm.sendRequest(getContext(), request);
        }
    }

    private void reboot() {
        // The countdown is sized to all entries, but when lastDevice is one of them only n-1
        // resets go out. Its size therefore reaches 1 once the others have answered.
        com.c2.comm.utilities.List<Integer> responses = entries.map(entry -> 0);

        // If no entry has a route, lastDevice keeps its previous value, which is null on a fresh
        // fragment.
        UpdateChannelEntry entry2 = entries.find(entry -> Comm.getRoute(entry.device).size() > 0);
        if (entry2 != null)
            lastDevice = entry2.device;

        for (UpdateChannelEntry entry : entries.filter(entry -> !entry.device.equals(lastDevice))) {
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(entry.device, response -> {
                responses.remove(0);

                // Zero means every entry got a reset, which happens when lastDevice is null, so
                // the app moves straight to the main screen. Example: four entries with lastDevice
                // set send three resets, and the list goes 4, 3, 2, 1; at 1, rebootLast runs 2000
                // ms later.
                if (responses.size() == 0) {
                    reloadMain();
                }
                else if (responses.size() == 1 && lastDevice != null) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            rebootLast();
                        }
                    }, 2000);
                }
            });

            // Each device gets a soft reset.
            request.addAttribute(AppConstants.C2Attribute.Reset, new byte[][]{{AppConstants.Reset.Soft.getValue()}});

            Comm.sendRequest(getContext(), request);
        }

        // With one entry that is lastDevice the loop sends nothing, so no callback would ever call
        // rebootLast; it is called directly instead.
        if (entries.size() == 1 && lastDevice != null)
            rebootLast();
    }


    private void rebootLast() {
        if (lastDevice == null)
            return;

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(lastDevice, response -> {
            // The device is disconnected once its reset request has been answered, and then the
            // main screen is reloaded.
            Comm.disconnect(lastDevice);
            reloadMain();
        });

        request.addAttribute(AppConstants.C2Attribute.Reset, new byte[][]{{AppConstants.Reset.Soft.getValue()}});

        Comm.sendRequest(getContext(), request);
    }

    private void reloadMain() {
        // Waits 5000 ms before handing off; the timer thread calls showMain, and showMain returns
        // if the fragment is detached.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showMain();
            }
        }, 5000);
    }

    private void showMain() {
        if (getActivity() == null)
            return;

        DeviceSetupActivity.showIfNoDevices(getActivity());
    }


    /**
     * Used both as bundle keys and as the value-dialog key and fragment tag.
     */
    private static final String KEY_CHANNEL = "CHANNEL";
    private static final String KEY_ENTRIES = "ENTRIES";
}
