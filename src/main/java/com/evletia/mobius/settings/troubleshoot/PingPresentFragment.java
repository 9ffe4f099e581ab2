/*
 * Shows, for each device slot reported by the tank's Cowboy-model device, whether that device
 * responds to ping-present messages. onCreate picks the first device of that model in the selected
 * tank and restores any saved list. It then sends one attribute query through getInfo if no reply
 * has been recorded. The reply holds three arrays read at the same index: serial numbers, models
 * and ping flags. These become TDevice rows whose selected field holds the ping flag. A loading
 * dialog covers the query and is removed when the reply arrives, and the table is then reloaded
 * from the device list.
 */
package com.evletia.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ErrorMessage;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.troubleshoot.verify.VerifyMainViewHolder;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.javatuples.Triplet;

public class PingPresentFragment extends BaseNavFragment implements UITableView.UITableViewDelegate {
    private static final String KEY_ENTRIES = "ENTRIES";
    private static final String KEY_LOADED = "LOADED";

    private UITableView tableView;
    /**
     * The device the query is sent to, taken from the selected tank in onCreate.
     */
    private TDevice cowboy;
    private List<TDevice> devices = new List<>();
    /**
     * Set once any reply has arrived. It is saved with the list so that recreation does not send
     * the query again.
     */
    private boolean loaded = false;

    public PingPresentFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cowboy = TankList.list(getContext()).getSelectedTank().devices.find(device -> device.model == M.Model.Cowboy);

        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();
            java.lang.reflect.Type type = new TypeToken<List<TDevice>>() {
            }.getType();
            devices = gson.fromJson(savedInstanceState.getString(KEY_ENTRIES), type);
            // A missing key reads as false, so a bundle without it sends the query again.
            loaded = savedInstanceState.getBoolean(KEY_LOADED, false);
        }

        // The query starts before the view exists. updateDisplay skips the reload until an
        // activity is attached, and onViewCreated reloads once the table is built.
        if(!loaded) {
            getInfo();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.mxm_device_status);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = (UITableView)view.findViewById(R.id.tableView);
        tableView.delegate = this;

        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();
        // Rows are saved as serialized TDevice objects, including the selected flag that holds the
        // ping result.
        outState.putString(KEY_ENTRIES, gson.toJson(devices));
        outState.putBoolean(KEY_LOADED, loaded);
    }

    private void updateDisplay() {
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> tableView.reloadData());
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
        return getString(R.string.this_page_indicates_if_a_device_is_responding_to_mxm_messages);
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        switch (layoutId) {
            case R.layout.list_item_updating_device: {
                View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
                return new VerifyMainViewHolder(view);
            }
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if(viewHolder instanceof VerifyMainViewHolder) {
            final TDevice device = devices.get(indexPath.row);
            final VerifyMainViewHolder viewHolderDeviceRole = (VerifyMainViewHolder)viewHolder;

            // The success image is always shown and only its icon changes with the ping flag
            // below. The other indicators are hidden because view holders are reused.
            viewHolderDeviceRole.successImage.setVisibility(View.VISIBLE);
            viewHolderDeviceRole.progressView.setVisibility(View.INVISIBLE);
            viewHolderDeviceRole.arrow.setVisibility(View.INVISIBLE);
            viewHolderDeviceRole.openButton.setVisibility(View.GONE);
            viewHolderDeviceRole.loadingView.setVisibility(View.INVISIBLE);

            viewHolderDeviceRole.mainLabel.setText(device.name.isEmpty() ? device.model.getName() : device.name);
            viewHolderDeviceRole.subLabel.setText(device.serialNumber.toUpperCase());
            viewHolderDeviceRole.descriptionLabel.setText("");

            // "selected" carries the device's ping-present flag
            if(device.selected) {
                viewHolderDeviceRole.successImage.setImageResource(R.drawable.icon_checkmark);
            } else {
                viewHolderDeviceRole.successImage.setImageResource(R.drawable.icon_alert_gray);
            }
        }
    }

    private void getInfo() {
        // The dialog is tagged loading_dialog so the reply can find and remove it through the same
        // fragment manager.
        new LoadingDialog().show(getParentFragmentManager(), "loading_dialog");

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(cowboy, response -> {
            GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);

            // Removing the dialog needs an attached activity and the UI thread. commitNow removes
            // it at once, and any exception is only printed, so parsing still goes ahead.
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    Fragment fragment = getParentFragmentManager().findFragmentByTag("loading_dialog");
                    if (fragment != null) {
                        try {
                            getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Set before the response code is checked, so an error reply also counts as loaded and
            // is not sent again after recreation.
            loaded = true;

            if(getC2AttrFsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                List<Triplet<M.C2Attribute, Integer, List<byte[]>>> list = getC2AttrFsciResponse.getAttributeValues();
                // The three attributes are looked up by kind, not by their position in the reply.
                Triplet<M.C2Attribute, Integer, List<byte[]>> triplet = list.find(triplet1 -> triplet1.getValue0() == M.C2Attribute.SerialNumberArray);
                Triplet<M.C2Attribute, Integer, List<byte[]>> triplet1 = list.find(triplet2 -> triplet2.getValue0() == M.C2Attribute.DeviceModelArray);
                Triplet<M.C2Attribute, Integer, List<byte[]>> triplet2 = list.find(triplet3 -> triplet3.getValue0() == M.C2Attribute.PingPresentArray);

                // If any of the three arrays is missing, a general error is shown and no rows are
                // added.
                if(triplet != null && triplet1 != null && triplet2 != null) {
                    // Loops over the serial number array and reads the same index from the other
                    // two, so the model and ping arrays must have an entry at every serial number
                    // index.
                    for(int i = 0; i < triplet.getValue2().size(); i++) {
                        // ByteUtilities.getShort reads the slot's model bytes as a short, which
                        // M.Model.getModel maps to a model.
                        M.Model model = M.Model.getModel(ByteUtilities.getShort(triplet1.getValue2().get(i)));
                        // Skip empty slots and unknown models
                        if(!new String(triplet.getValue2().get(i)).equals("00000000000000") && model != M.Model.Unknown) {
                            TDevice device = new TDevice(new String(triplet.getValue2().get(i)), model);
                            // The first byte is compared as a signed Java byte: 1 marks the device
                            // present, while 0 or any value from 0x80 up (negative as a byte) does
                            // not.
                            device.selected = triplet2.getValue2().get(i)[0] > 0;
                            // Skipped slots leave no row, so a row's index need not equal its slot
                            // index.
                            devices.add(device);
                        }
                    }
                    updateDisplay();
                } else {
                    new ErrorMessage(getActivity(), Response.ResponseCode.GENERAL_ERROR);
                }
            } else {
                // Any other response code is shown to the user as it came back.
                new ErrorMessage(getActivity(), getC2AttrFsciResponse.response_code);
            }
        });

        // All three arrays are requested in one query, each with the same 0 and -1 arguments, so
        // one reply holds the full set.
        request.addAttribute(M.C2Attribute.SerialNumberArray, (short)0, (short)-1);
        request.addAttribute(M.C2Attribute.DeviceModelArray, (short)0, (short)-1);
        request.addAttribute(M.C2Attribute.PingPresentArray, (short)0, (short)-1);

        Comm.sendRequest(Comm.context(), request);
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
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
