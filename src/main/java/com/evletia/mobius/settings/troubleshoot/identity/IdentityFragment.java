/*
 * Shows, for each device of the selected tank that is not Bluetooth-only, which other tank devices
 * it reports as networked neighbours and how old each report is. Devices are queried one at a
 * time: checkNextDevice sends an attribute request for the first busy entry, and its callback
 * records the result, refreshes the table and then calls checkNextDevice again for the next one.
 * Sections are rebuilt from the entries list on each table callback, so section and row indexes
 * map back into that one list. The entries list is written to the saved instance state as JSON and
 * read back on recreation.
 */
package com.evletia.mobius.settings.troubleshoot.identity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.DeviceCategory;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.troubleshoot.verify.VerifyChildViewHolder;
import com.evletia.mobius.settings.troubleshoot.verify.VerifyMainViewHolder;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;

import java.io.InvalidClassException;
import java.util.Random;

import org.javatuples.Pair;

public class IdentityFragment extends BaseNavFragment implements UITableView.UITableViewDelegate, UITableView.UITableViewChildDelegate {

    private static final String KEY_ENTRIES = "ENTRIES";

    private UITableView tableView;

    Tank tank;

    /**
     * One entry per queried device, in the tank's device order; sections() only regroups these
     * same objects, so changes made through a row reach the saved list.
     */
    @NonNull private List<IdentityEntry> entries = new List<>();
    /**
     * Token of the most recent request; a callback whose captured token differs returns without
     * touching any entry.
     */
    int id = 0;

    public IdentityFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read before entries are restored because the request callback checks
        // reported serials against tank.devices.
        tank = TankList.list(getContext()).getSelectedTank();
        if (savedInstanceState != null) {
            // Restored entries keep their loaded flag and neighbour lists, so onResume only
            // re-queries those whose loaded flag is still null.
            this.entries = TankList.getGson().fromJson(savedInstanceState.getString(KEY_ENTRIES), new TypeToken<List<IdentityEntry>>(){}.getType());
        }
        else if (entries.size() == 0) {
            // Bluetooth-only models are left out, so they get neither a row nor a request.
            for (TDevice d : tank.devices.filter(d -> !d.model.bluetoothOnly())) {
                entries.add(new IdentityEntry(d));
            }
        }
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tableView = view.findViewById(R.id.tableView);
        // Both delegates must be set before updateDisplay, since reloadData asks them for every
        // count and cell.
        this.tableView.delegate = this;
        this.tableView.childDelegate = this;
        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the query chain, which stops while the fragment is paused; it resumes with the
        // first entry still busy.
        this.checkNextDevice();
    }

    @Override
    public String getTitle(final @NonNull Context context) {
        return context.getString(R.string.identity_messages);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(this.entries));
    }

    private void updateDisplay() {
        if (this.getActivity() != null) {
            // Posts the reload to the UI thread so the request callback can call this; with no
            // activity attached the refresh is skipped.
            this.getActivity().runOnUiThread(() -> this.tableView.reloadData());
        }
    }

    /**
     * Builds one list per category in DeviceCategory.values() order, dropping empty ones; for
     * example, if entries fall only in the first and third categories, section 0 holds the first
     * category's entries and section 1 the third's, each in entries order.
     */
    private List<List<IdentityEntry>> sections() {
        final List<List<IdentityEntry>> sections = new List<>();

        for (DeviceCategory category : DeviceCategory.values()) {
            final List<IdentityEntry> entry = this.entries.filter(e -> e.device.primitive.category() == category).map(e -> e);
            if (entry.size() > 0) {
                sections.add(entry);
            }
        }

        return sections;
    }

    //
    // Header
    //

    @Override
    public String titleForHeader(@NonNull final UITableView tableView, final int section) {
        final List<IdentityEntry> entries = this.sections().get(section);
        final IdentityEntry entry = entries.get(0);
        // Devices whose category is Other are still grouped together, but the header uses the
        // model's guessed category of the section's first entry.
        final DeviceCategory category = entry.device.primitive.category() == DeviceCategory.Other ? entry.device.model.categoryGuess() : entry.device.primitive.category();
        return this.getString(category.getName());
    }

    @Override
    public String titleForFooter(@NonNull final UITableView tableView, final int section) {
        return "";
    }

    //
    // Main
    //

    @Override
    public int numberOfSections(@NonNull final UITableView tableView) {
        return this.sections().size();
    }

    @Override
    public int numberOfRows(@NonNull final UITableView tableView, final int section) {
        return this.sections().get(section).size();
    }

    @Override
    public boolean didSelectRow(@NonNull final UITableView tableView, @NonNull final IndexPath indexPath) {
        return false;
    }

    @Override
    public int cellLayoutId(@NonNull final UITableView tableView, @NonNull final IndexPath indexPath) {
        return R.layout.list_item_updating_device;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull final UITableView tableView, final int id) {
        // Only the two layouts returned by cellLayoutId and childLayoutId are supported; any other
        // id throws.
        if (id == R.layout.list_item_updating_device) {
            final View view = LayoutInflater.from(this.getContext()).inflate(id, tableView, false);
            return new VerifyMainViewHolder(view);
        }
        if (id == R.layout.list_item_updating_firmware) {
            final View view = LayoutInflater.from(this.getContext()).inflate(id, tableView, false);
            return new VerifyChildViewHolder(view);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public void updateRow(@NonNull final UITableView tableView, @NonNull final RecyclerView.ViewHolder holder, @NonNull final IndexPath indexPath) {
        if (holder instanceof VerifyMainViewHolder) {
            final IdentityEntry entry = this.sections().get(indexPath.section).get(indexPath.row);
            final VerifyMainViewHolder i = (VerifyMainViewHolder) holder;

            // Holders are recycled, so every indicator is reset before the entry's state is
            // applied.
            i.successImage.setVisibility(View.GONE);
            i.progressView.setVisibility(View.INVISIBLE);
            i.arrow.setVisibility(View.INVISIBLE);
            i.openButton.setVisibility(View.VISIBLE);

            if (entry.collapsed) i.openButton.setImageResource(R.drawable.icon_expand);
            else i.openButton.setImageResource(R.drawable.icon_collapse);

            // Falls back to the model name when the device has no name of its own.
            i.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
            i.subLabel.setText(entry.device.serialNumber.toUpperCase());
            i.descriptionLabel.setText("");

            // Alert when a finished query failed, or when any age read as unsigned exceeds 300000;
            // an age stored as -1 reads as 4294967295 here and shows the alert, while failed()
            // compares the same value signed.
            if ((entry.failed() && !entry.busy()) || entry.lastSeen.contains(l -> NumberUtilities.getUnsignedInt(l.getValue1()) > 5 * 60 * 1000)) {
                i.loadingView.setVisibility(View.INVISIBLE);
                i.successImage.setImageResource(R.drawable.icon_alert_gray);
                i.successImage.setVisibility(View.VISIBLE);
            }
            else if (entry.success()) {
                i.loadingView.setVisibility(View.INVISIBLE);
                i.successImage.setImageResource(R.drawable.icon_checkmark);
                i.successImage.setVisibility(View.VISIBLE);
            }
            else {
                // Still busy: the spinner's visibility is only set when it is not already shown.
                if (i.loadingView.getVisibility() != View.VISIBLE) i.loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean canExpand(final @NonNull UITableView tableView, final @NonNull IndexPath indexPath) {
        return true;
    }

    //
    // Children Controls
    //

    @Override
    public int numberOfChildren(final @NonNull UITableView tableView, final @NonNull IndexPath indexPath) {
        // Child rows are the neighbour serials collected for this entry; an entry that failed or
        // is still busy has none.
        return this.sections().get(indexPath.section).get(indexPath.row).items.size();
    }

    @Override
    public boolean isExpanded(final @NonNull UITableView tableView, final @NonNull IndexPath indexPath) {
        return !this.sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void toggle(final @NonNull UITableView tableView, final @NonNull IndexPath indexPath) {
        // Expansion state lives on the entry, so it survives reloads and is saved with the
        // entries.
        this.sections().get(indexPath.section).get(indexPath.row).collapsed = !this.sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public int childLayoutId(final @NonNull UITableView tableView, @NonNull final IndexPath indexPath) {
        return R.layout.list_item_updating_firmware;
    }

    @Override
    public void updateChild(@NonNull final UITableView tableView, @NonNull final RecyclerView.ViewHolder holder, @NonNull final IndexPath indexPath) {
        if (holder instanceof VerifyChildViewHolder) {
            final IdentityEntry entry = this.sections().get(indexPath.section).get(indexPath.row);
            final VerifyChildViewHolder i = (VerifyChildViewHolder) holder;
            // childIndex indexes items; lastSeen is filled in the same order but is searched by
            // serial below.
            final String serialNumber = entry.items.get(indexPath.childIndex);

            i.successImage.setVisibility(View.GONE);
            i.failImage.setVisibility(View.GONE);
            i.subLabel.setText("");
            i.mainLabel.setText(serialNumber);
            i.progressView.setProgress(0);
            i.mainImage.setImageBitmap(null);

            // Takes the first pair with a matching serial; when there is none, the sub-label stays
            // empty and no fail icon is shown.
            final Pair<String, Integer> last = entry.lastSeen.find(l -> l.getValue0().equals(serialNumber));
            if (last != null) {
                final long seen = NumberUtilities.getUnsignedInt(last.getValue1());
                // The unsigned age is cast back to int before formatting.
                i.subLabel.setText(TimeUtilities.formatShortDuration(this.getContext(), (int) seen));
                // Uses the same 300000 limit as the row alert, so the stale child is the one that
                // caused its row's alert.
                if (seen > 5 * 60 * 1000) i.failImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public void didSelectChild(@NonNull final UITableView tableView, @NonNull final IndexPath indexPath) {

    }

    private void checkNextDevice() {
        // First busy entry in list order; null once every entry has loaded or failed, which ends
        // the chain.
        final IdentityEntry next = this.entries.find(IdentityEntry::busy);

        // While paused, no new request is sent; onResume picks up the remaining entries.
        if (next != null && this.isResumed()) {
            // A fresh token is made for each request, because a resume can send a second request
            // for the same busy entry while an earlier one is still pending.
            id = new Random().nextInt();
            final int requestId = id;

            final GetC2AttrFsciRequest get = new GetC2AttrFsciRequest(next.device, data -> {
                final GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(data);
                // A newer request has superseded this one
                if (requestId != id) {
                    return;
                }

                if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    next.loaded = true;
                    // A successful response without this attribute marks the entry failed, like an
                    // error code.
                    final List<byte[]> devices = response.getAttributeValue(C2Attribute.NetworkedThreadDevices);
                    if (devices != null) {
                        for (final byte[] item : devices) {
                            try {
                                // Each item is parsed as a device record; items that fail to parse
                                // are skipped without marking the entry failed.
                                final TDevice d = new TDevice(new byte[ 0 ], item);
                                // Keeps only neighbours that do not have the all-zero serial, are
                                // not the queried device itself and belong to the selected tank.
                                if (!d.serialNumber.equals("00000000000000") && !d.serialNumber.equals(next.device.serialNumber) && this.tank.devices.contains(e -> e.serialNumber.equals(d.serialNumber))) {
                                    next.items.add(d.serialNumber);
                                    // Stores the reported age next to the serial so rows and
                                    // children can judge staleness.
                                    next.lastSeen.add(new Pair<>(d.serialNumber, d.age));
                                }
                            }
                            catch (InvalidClassException ignored) {}
                        }
                    }
                    else next.loaded = false;
                }
                else {
                    next.loaded = false;
                }

                // The display is refreshed before the next request, and the next request is only
                // sent from this callback, so at most one request from this chain is pending at a
                // time.
                this.updateDisplay();
                this.checkNextDevice();
            });
            get.addAttribute(C2Attribute.NetworkedThreadDevices, (short) 0, (short) -1);
            Comm.sendRequest(this.getContext(), get);
        }
    }
}
