/*
 * Lists each device of the selected tank that supports the DeviceRole attribute and fills in each
 * row with the role that device reports. Each DeviceRoleEntry has a busy flag for a query in
 * flight and a Boolean loaded: null until a reply arrives, true once a known role is stored, and
 * false after an error or an unknown role. onResume starts checkNextDevice, which sends queries
 * for rows with no answer yet. Each reply updates its entry, starts the next query and reloads the
 * table through the UITableView delegate methods. The entry list is saved as JSON, so rows that
 * already have an answer survive recreation.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class DeviceRoleFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    private UITableView tableView;
    private static final String KEY_ENTRIES = "ENTRIES";

    /**
     * Rows in table order. Pending request callbacks capture indexes into this list, and the shown
     * code only adds entries in onCreate and never removes or reorders them.
     */
    private List<DeviceRoleEntry> entries = new List<>();

    public DeviceRoleFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selected tank may be null; a fresh fragment then shows an empty table.
        Tank tank = TankList.list(getContext()).getSelectedTank();

        // On restore the entries come back from JSON with their loaded and role state, so rows
        // already answered are not queried again; queries that were in flight are cleared so they
        // are sent again.
        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();
            java.lang.reflect.Type type = new TypeToken<List<DeviceRoleEntry>>() {
            }.getType();
            entries = gson.fromJson(savedInstanceState.getString(KEY_ENTRIES), type);
            for (int i = 0; i < entries.size(); i++)
                entries.get(i).busy = false;
        } else {
            if(tank != null) {
                for(TDevice device: tank.devices) {
                    // A device without the attribute gets no row at all, so it is never queried.
                    if(device.isSupported(M.C2Attribute.DeviceRole))
                        entries.add(new DeviceRoleEntry(device));
                }
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.network_role);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = (UITableView)view.findViewById(R.id.tableView);
        tableView.delegate = this;

        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries start here rather than in onCreate because checkNextDevice sends nothing unless
        // the fragment is resumed. Coming back to the fragment picks up any rows that still have
        // no answer.
        checkNextDevice();
    }

    private void updateDisplay() {
        // The reload is always posted to the UI thread, so request callbacks can call this method.
        // When no activity is attached, nothing happens.
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> tableView.reloadData());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();
        // Each entry is serialized with its busy and loaded flags; onCreate clears busy when the
        // list is restored.
        outState.putString(KEY_ENTRIES, gson.toJson(entries));
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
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
    public int numberOfRows(UITableView tableView, int section) {
        // One row per entry in the single section; an empty list gives an empty table.
        return entries.size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        // Only the one layout that cellLayoutId returns is supported; any other id throws.
        switch (layoutId) {
            case R.layout.list_item_updating_device: {
                View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
                return new DeviceRoleViewHolder(view);
            }
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if(viewHolder instanceof DeviceRoleViewHolder) {
            final DeviceRoleEntry entry = entries.get(indexPath.row);
            final DeviceRoleViewHolder viewHolderDeviceRole = (DeviceRoleViewHolder)viewHolder;

            // Every indicator is reset first because view holders are reused across rows, so the
            // state of an earlier entry would otherwise stay visible.
            viewHolderDeviceRole.successImage.setVisibility(View.GONE);
            viewHolderDeviceRole.progressView.setVisibility(View.INVISIBLE);
            viewHolderDeviceRole.arrow.setVisibility(View.INVISIBLE);
            viewHolderDeviceRole.openButton.setVisibility(View.GONE);
            viewHolderDeviceRole.failImage.setVisibility(View.GONE);

            // Falls back to the model name when the device name is empty.
            viewHolderDeviceRole.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
            viewHolderDeviceRole.subLabel.setText(entry.device.serialNumber.toUpperCase());
            viewHolderDeviceRole.descriptionLabel.setText("");
            viewHolderDeviceRole.descriptionLabel.setVisibility(View.VISIBLE);

            // True shows the role text and false shows the error icon. Null means no reply has
            // arrived yet, and the spinner then follows busy.
            if (entry.loaded != null && entry.loaded) {
                viewHolderDeviceRole.descriptionLabel.setText(entry.role.text());
                viewHolderDeviceRole.loadingView.setVisibility(View.GONE);
            } else if(entry.loaded != null) {
                viewHolderDeviceRole.failImage.setVisibility(View.VISIBLE);
                viewHolderDeviceRole.loadingView.setVisibility(View.GONE);
            } else {
                if(entry.busy) {
                    // Visibility is only changed when the spinner is not already shown, so
                    // reloading a busy row leaves it as it is.
                    if(viewHolderDeviceRole.loadingView.getVisibility() != View.VISIBLE)
                        viewHolderDeviceRole.loadingView.setVisibility(View.VISIBLE);
                } else {
                    viewHolderDeviceRole.loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the views of list_item_updating_device. This fragment shows only the labels, the
     * loading spinner and the error image, and hides the rest.
     */
    static class DeviceRoleViewHolder extends GroupViewHolder {
        final ImageView successImage;
        final ProgressBar loadingView;
        final ProgressBar progressView;
        final TextView mainLabel;
        final TextView subLabel;
        final TextView descriptionLabel;
        final ImageView openButton;
        final ImageView arrow;
        final ImageView failImage;

        DeviceRoleViewHolder(View view) {
            super(view);

            successImage = (ImageView)view.findViewById(R.id.successImage);
            loadingView = (ProgressBar)view.findViewById(R.id.loadingView);
            progressView = (ProgressBar)view.findViewById(R.id.progressView);
            mainLabel = (TextView)view.findViewById(R.id.mainLabel);
            subLabel = (TextView)view.findViewById(R.id.subLabel);
            descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
            openButton = (ImageView)view.findViewById(R.id.openButton);
            arrow = (ImageView)view.findViewById(R.id.arrow);
            failImage = (ImageView)view.findViewById(R.id.errorImage);
        }
    }

    // Queries the role of the next unloaded device, keeping at most three requests in flight.
    private void checkNextDevice() {
        // Both calls scan the whole list. count is the number of queries in flight; integer is the
        // first row that is neither busy nor answered, or null when no such row is left.
        final int count = entries.count(entry -> entry.busy);
        final Integer integer = entries.firstIndex(entry -> (!entry.busy && entry.loaded == null));

        // Returns without sending when three queries are in flight, when the fragment is not
        // resumed, or when no row is waiting. Example with five fresh rows: the first call marks
        // row 0 busy and then recurses, which marks rows 1 and 2. The next call sees count 3 and
        // returns. Each later reply frees a slot, which rows 3 and 4 then take.
        if(count < 3 && isResumed() && integer != null) {
            // busy is set before sending so that the recursive call below picks the next row
            // instead of this one.
            entries.get(integer).busy = true;
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(entries.get(integer).device, response -> {
                GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);
                // The slot is freed before the outcome is recorded, whatever the response code.
                entries.get(integer).busy = false;
                if(getC2AttrFsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    List<byte[]> value = getC2AttrFsciResponse.getAttributeValue(M.C2Attribute.DeviceRole);
                    // Only the first byte of the first returned value is read. A missing value, or
                    // a byte that maps to no role, counts as a failure.
                    if(value != null && M.DeviceRole.getDeviceRole(value.get(0)[0]) != null) {
                        entries.get(integer).loaded = true;
                        entries.get(integer).role = M.DeviceRole.getDeviceRole(value.get(0)[0]);
                    } else {
                        entries.get(integer).loaded = false;
                    }
                } else {
                    entries.get(integer).loaded = false;
                }
                // Each reply starts the next query, so all free slots stay in use until no row is
                // waiting.
                checkNextDevice();
                updateDisplay();
            });
            request.addAttribute(M.C2Attribute.DeviceRole);
            Comm.sendRequest(getContext(), request);
            // Recursing right after sending fills the other free slots in the same pass.
            checkNextDevice();
            updateDisplay();
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        // Every row uses the same layout, which matches the single case in cellForId.
        return R.layout.list_item_updating_device;
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }
}
