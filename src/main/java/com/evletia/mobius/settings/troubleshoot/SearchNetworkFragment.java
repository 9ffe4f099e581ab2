/*
 * Finds devices on the selected tank's mesh network that the tank does not hold yet and tries to
 * add each one. getConnectedDevices asks one tank device for the network's short addresses and
 * mesh-local prefix, and builds an IDLE TDevice for each new address. getNextDeviceInfo then takes
 * the IDLE entries one at a time: it queries each for PAN ID, group bitmap and address, and runs
 * FeatureSetupProcess only when the PAN ID and group match the tank's. Each callback writes the
 * entry's final state and starts the next query, so the queries run in sequence while
 * searchDevices backs the table.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.FeatureSetupProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ErrorMessage;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.DeviceSetupActivity;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.io.InvalidClassException;
import java.util.Arrays;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class SearchNetworkFragment extends BaseNavFragment implements CommGroup, UITableView.UITableViewDelegate {
    /**
     * Bundle keys for the two flags that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String KEY_DID_GET_DEVICES = "DID_GET_DEVICES";
    private static final String KEY_TANK_UPDATED = "TANK_UPDATED";
    /**
     * Each found device starts IDLE, becomes PENDING when its query is sent, and ends as ADDED,
     * ADD_FAILED or DIFFERENT_TANK; updateRow shows a different description for each state.
     */
    enum SearchState {
        IDLE,
        PENDING,
        DIFFERENT_TANK,
        ADD_FAILED,
        ADDED
    }

    private UITableView tableView;


    /**
     * Copied from the tank in onCreate and returned from getPanId to the devices that use this
     * fragment as their group.
     */
    private short panId;

    /**
     * The first 8 bytes of the 24-byte MLPrefix value; each TDevice is built from it plus one
     * short address.
     */
    private byte[] mlprefix;

    /**
     * Table rows in the order found, one pair per new device. Entries are only appended or
     * replaced in place with set, never removed, so the index that a callback captured still
     * points at its device when the reply arrives.
     */
    private final List<Pair<TDevice, SearchState>> searchDevices = new List<>();

    private boolean tankUpdated = false; //A device was added and the tank object needs refreshed
    private boolean didGetDevices = false; //We've done the initial pull for the connected devices list
    /**
     * The selected tank as of onCreate, which reads its PAN ID at once, so a selected tank must
     * exist when the fragment is created; devices that are added successfully join its devices
     * list.
     */
    private Tank tank;

    public SearchNetworkFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tank = TankList.list(getContext()).getSelectedTank();
        panId = tank.getPanId();
        // Only the two flags are restored; searchDevices is not saved, so after recreation it
        // starts empty and onResume pulls the network list again.
        if(savedInstanceState != null) {
            tankUpdated = savedInstanceState.getBoolean(KEY_TANK_UPDATED);
            didGetDevices = savedInstanceState.getBoolean(KEY_DID_GET_DEVICES);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        // Setting the delegate makes the table draw its rows from searchDevices through the
        // delegate methods below.
        tableView.delegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the network list was pulled and is still held, resuming continues with the next
        // IDLE device instead of asking the network again.
        if(didGetDevices && searchDevices.size() > 0) {
            getNextDeviceInfo();
        } else {
            getConnectedDevices();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.search_network);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TANK_UPDATED, tankUpdated);
        outState.putBoolean(KEY_DID_GET_DEVICES, didGetDevices);
    }

    @Override
    public boolean onBackPressed() {
        if(tankUpdated) { //A device was added, and the Tank object needs to be refreshed in the app!
            DeviceSetupActivity.showIfNoDevices(getActivity());
            return false;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Reloads are posted to the UI thread because request callbacks also call this; with no
     * activity attached, the reload is skipped.
     */
    private void updateDisplay() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    /**
     * Only the first tank device that supports NetworkedThreadDevices is asked. With none, the
     * method returns without a message or a table update and leaves didGetDevices false.
     */
    private void getConnectedDevices() {
        TDevice messageTarget = tank.devices.find(d -> d.isSupported(M.C2Attribute.NetworkedThreadDevices));
        if(messageTarget == null) {
            return;
        }

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(messageTarget, message -> {
            GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(message);

            // An error reply shows an error message and leaves didGetDevices false, so the next
            // onResume asks again.
            if(response.response_code != Response.ResponseCode.NO_ERROR) {
                new ErrorMessage(getActivity(), response.response_code);
                return;
            }
            List<? extends Triplet<M.C2Attribute, ?, List<byte[]>>> attributeValues = response.getAttributeValues();
            Triplet<M.C2Attribute, ?, List<byte[]>> connectedDevices =
                    attributeValues.find(t -> t.getValue0() == M.C2Attribute.NetworkedThreadDevices);
            Triplet<M.C2Attribute, ?, List<byte[]>> mlPrefixTrip =
                    attributeValues.find(t -> t.getValue0() == M.C2Attribute.MLPrefix);
            // A reply that lacks either attribute is dropped with no message, and didGetDevices
            // stays false.
            if (connectedDevices == null || mlPrefixTrip == null) {
                return;
            }

            // Only the first entry of the prefix value is checked. For example, a 24-byte value
            // passes and its bytes 0 to 7 become mlprefix, while a 16-byte value ends the search.
            if (mlPrefixTrip.getValue2().get(0).length != 24) {
                return;
            }

            mlprefix = Arrays.copyOf(mlPrefixTrip.getValue2().get(0), 8);
            // Devices already in the tank or already listed are skipped, as are ETM models when
            // M.MYAI is set; an address that TDevice rejects with InvalidClassException is dropped
            // silently.
            for (byte[] shortAddress : connectedDevices.getValue2()) {
                try {
                    TDevice wrappingDevice = new TDevice(mlprefix, shortAddress);
                    if(tank.devices.contains(wrappingDevice) || searchDevices.contains(p -> p.getValue0().equals(wrappingDevice))) {
                        continue;
                    }
                    if(wrappingDevice.model.isEtm() && M.MYAI) {
                        continue;
                    }
                    // Makes the device read its PAN ID and its device list from this fragment's
                    // getPanId and getCommDevices.
                    wrappingDevice.group = this;
                    searchDevices.add(new Pair<>(wrappingDevice, SearchState.IDLE));
                } catch (InvalidClassException ignored) {
                }
            }
            // Set even when nothing new was found; getDevicesInfo then shows the no-new-devices
            // toast.
            didGetDevices = true;
            getDevicesInfo();

        });
        request.addAttribute(M.C2Attribute.MLPrefix);
        request.addAttribute(M.C2Attribute.NetworkedThreadDevices, (short) 0, (short) -1);

        Comm.sendRequest(getContext(), request);
    }

    private void getDevicesInfo() {
        if(searchDevices.size() > 0) {
            getNextDeviceInfo();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.no_new_devices_found, Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Picks the first IDLE entry. When none is left or the activity is gone, it only refreshes the
     * table and the chain stops. Marking the entry PENDING before the request is sent keeps a
     * later call from picking the same entry again.
     */
    private void getNextDeviceInfo() {
        Integer index = searchDevices.firstIndex(i -> i.getValue1() == SearchState.IDLE);
        if(getActivity() == null || index == null) {
            updateDisplay();
            return;
        }

        TDevice dev = searchDevices.get(index).getValue0();
        searchDevices.set(index, new Pair<>(dev, SearchState.PENDING));

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(dev, message -> {
            GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(message);

            // A failed query marks the entry ADD_FAILED and moves on, so one bad device doesn't
            // stop the rest.
            if(response.response_code != Response.ResponseCode.NO_ERROR) {
                searchDevices.set(index, new Pair<>(dev, SearchState.ADD_FAILED));
                getNextDeviceInfo();
                return;
            }

            List<? extends Triplet<M.C2Attribute, ?, List<byte[]>>> attrs = response.getAttributeValues();
            Triplet<M.C2Attribute, ?, List<byte[]>> pan = attrs.find(t -> t.getValue0() == M.C2Attribute.PanID);
            Triplet<M.C2Attribute, ?, List<byte[]>> group = attrs.find(t -> t.getValue0() == M.C2Attribute.GroupBitmap);
            Triplet<M.C2Attribute, ?, List<byte[]>> addresses = attrs.find(t -> t.getValue0() == M.C2Attribute.MeshLocalAddresses);
            // The first mesh-local address must be 16 bytes, the size of an IPv6 address, and must
            // not be all zeros; for example, sixteen zero bytes mark the device ADD_FAILED.
            if (pan == null || group == null || addresses == null ||
                    addresses.getValue2().get(0).length != 16 ||
                    !ByteUtilities.classify(addresses.getValue2().get(0)).contains(b -> b != 0)) {
                searchDevices.set(index, new Pair<>(dev, SearchState.ADD_FAILED));
                getNextDeviceInfo();
                return;
            }
            long shortBitmap = Tank.parseGroupBitmap(ByteUtilities.getLong(group.getValue2().get(0)));
            // The address is stored before the tank check, so FeatureSetupProcess receives the
            // device with its address already set.
            dev.address = new IPv6(addresses.getValue2().get(0));
            // Both the parsed group bitmap and the PAN ID must equal the selected tank's; a
            // mismatch in either marks the device DIFFERENT_TANK.
            if((tank.group != shortBitmap) || (tank.getPanId() != ByteUtilities.getShort(pan.getValue2().get(0)))
                    || getContext() == null) {
                searchDevices.set(index, new Pair<>(dev, SearchState.DIFFERENT_TANK));
                getNextDeviceInfo();
                return;
            }

            // The next device is queried only after setup reports, so this chain runs at most one
            // setup at a time.
            FeatureSetupProcess.start(getContext(), tank, dev, false, result -> {
                if(result.response_code != Response.ResponseCode.NO_ERROR || getContext() == null) {
                    searchDevices.set(index, new Pair<>(dev, SearchState.ADD_FAILED));
                    getNextDeviceInfo();
                } else {
                    // tankUpdated sends onBackPressed down its refresh path. Adding dev to
                    // tank.devices makes a later getConnectedDevices skip it, and saving the tank
                    // list keeps the addition.
                    tankUpdated = true;
                    searchDevices.set(index, new Pair<>(dev, SearchState.ADDED));
                    tank.devices.add(dev);
                    TankList tankList = TankList.list(getContext());
                    tankList.save(getContext());

                    getNextDeviceInfo();
                }
            });
        });
        request.addAttribute(M.C2Attribute.PanID);
        request.addAttribute(M.C2Attribute.GroupBitmap);
        request.addAttribute(M.C2Attribute.MeshLocalAddresses);

        Comm.sendRequest(getContext(), request);

        // Refreshes the table right after sending, so the entry just marked PENDING shows its
        // ellipsis.
        updateDisplay();
    }

    @Override
    public int numberOfSections(@NonNull UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(@NonNull UITableView tableView, int i) {
        return searchDevices.size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, int i) {
        // Only cell_generic is supported, which is the single layout that cellLayoutId returns.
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

        Pair<TDevice, SearchState> dev = searchDevices.get(indexPath.row);
        genericVH.label.setText(dev.getValue0().serialNumber.toUpperCase());

        switch (dev.getValue1()) {
            case ADD_FAILED:
                genericVH.description.setText(R.string.failed);
                break;
            case ADDED:
                genericVH.description.setText(R.string.device_added);
                break;
            case IDLE:
                genericVH.description.setText("");
                break;
            case PENDING:
                genericVH.description.setText(R.string.ellipsis);
                break;
            case DIFFERENT_TANK:
                genericVH.description.setText(R.string.different_tank);
                break;
        }
    }

    @Override
    public int cellLayoutId(@NonNull UITableView tableView, @NonNull IndexPath indexPath) {
        return R.layout.cell_generic;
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
    public boolean didSelectRow(@NonNull UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public short getPanId() {
        return panId;
    }

    /**
     * Reads tank.devices on each call, so a device that setup added is included in later calls.
     */
    @Override
    public List<CommDevice> getCommDevices() {
        return tank.devices.map(d -> d);
    }
}
