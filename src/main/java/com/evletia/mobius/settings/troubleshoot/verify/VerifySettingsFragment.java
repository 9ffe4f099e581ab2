/*
 * Checks the stored settings of each device in the selected tank, except those returned outside
 * nonCowboyDevices(), and shows per-device progress and per-feature results in an expandable
 * table. checkNextDevice picks the first entry whose busy() is true, fetches its raw attributes
 * and then hands off to checkNextFeature, which requests one feature at a time and calls itself
 * from each callback. When an entry stops being busy, control returns to checkNextDevice, and once
 * no entry is busy, checkComplete opens ResolveSettingsDialog if loaded features are still dirty.
 * The dialog's fix() marks those features for resaving and restarts the same chain, which then
 * saves them instead of fetching them. requestPending is shared by all callbacks so that onResume
 * does not start a second chain while a response is outstanding.
 */
package com.evletia.mobius.settings.troubleshoot.verify;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.settings.troubleshoot.ResolveSettingsDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;

import org.javatuples.Pair;

public class VerifySettingsFragment
        extends BaseNavFragment
        implements UITableView.UITableViewDelegate,
                   UITableView.UITableViewChildDelegate,
                   ResolveSettingsDialog.OnClose
{
    /**
     * One entry per device, in the order the tank lists them; sections() regroups this list on
     * every call, so it is the only copy of the verification state and is what gets saved in the
     * bundle.
     */
    private List<VerifyEntry> entries = new List<>();
    private static final String KEY_ENTRIES = "ENTRIES";

    private UITableView tableView;
    /**
     * True from sending a request until its callback runs; onResume checks it so that resuming
     * does not send a duplicate request.
     */
    private boolean requestPending;

    public VerifySettingsFragment()
    {
        // Required empty public constructor
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tank tank = TankList.list(getContext()).getSelectedTank();

        if (savedInstanceState != null) {
            // A recreated fragment restores the entries, including their progress and results,
            // from the Gson JSON written in onSaveInstanceState, so verification continues instead
            // of starting over.
            entries = TankList.getGson().fromJson(savedInstanceState.getString(KEY_ENTRIES), new TypeToken<List<VerifyEntry>>() {}.getType());
        }
        else if (entries.isEmpty())
        {
            // Entries are only built when nothing was restored and the list is still empty, so a
            // second onCreate on the same instance does not add every device twice.
            for (TDevice device : tank.nonCowboyDevices()) {
                VerifyEntry entry = new VerifyEntry(device);
                entries.add(entry);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.childDelegate = this;
        updateDisplay();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Also restarts the chain after a pause, because checkNextDevice and checkNextFeature stop
        // sending requests while isResumed() is false.
        if (!requestPending)
            checkNextDevice();
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.verify_settings);
    }

    /*************************************************************************
     * Save State
     *************************************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The entries are written as JSON so that their result lists and flags survive recreation.
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
    }

    /*************************************************************************
     * Display Methods
     *************************************************************************/
    private void updateDisplay()
    {
        // Comm callbacks call this, so the reload is posted to the UI thread, and it is skipped
        // when the fragment has no activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> tableView.reloadData());
    }

    private void updateProgress(VerifyEntry entry)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() ->
            {
                // Sections are recomputed here, so the entry's position is looked up again; if it
                // is no longer found, nothing is drawn.
                Integer section = sections().firstIndex(s -> s.contains(entry));
                if (section == null)
                    return;
                Integer entryIndex = sections().get(section).firstIndex(e -> e.equals(entry));
                if (entryIndex == null)
                    return;

                IndexPath indexPath = new IndexPath(section, entryIndex);
                // getCell may give no holder for a row that is off screen; updateRow and
                // updateChild only act on holders of their own type, so such rows are skipped
                // until the table redraws them.
                RecyclerView.ViewHolder holder = tableView.getCell(indexPath);
                updateRow(tableView, holder, indexPath);

                // Child rows are only refreshed when the entry is expanded.
                if (!entry.collapsed)
                {
                    for (int index = 0; index < entry.getClassItems().size(); index++)
                    {
                        indexPath = new IndexPath(section, entryIndex, index);
                        holder = tableView.getCell(indexPath);
                        updateChild(tableView, holder, indexPath);
                    }
                }
            });
        }
    }

    /*************************************************************************
     * Process Devices / Models
     *************************************************************************/
    private void checkNextDevice()
    {
        // Entries are handled one at a time, in list order.
        VerifyEntry entry = entries.find(VerifyEntry::busy);

        // While the fragment is paused nothing is sent and checkComplete is not run; onResume
        // resumes from the first busy entry.
        if ((entry != null) && isResumed())
        {
            // attrsLoaded is null until the attribute request answers, then true or false, so the
            // request is sent once per entry and later passes go straight to the features.
            if (entry.attrsLoaded == null)
            {
                GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(entry.device, response ->
                {
                    // Cleared before any follow-up call, because those calls may set it again for
                    // the next request.
                    requestPending = false;
                    GetC2AttrsElementsFsciResponse getAttrsResponse = new GetC2AttrsElementsFsciResponse(response);

                    if (getAttrsResponse.getResponseCode() == Response.ResponseCode.NO_ERROR)
                    {
                        entry.attrsLoaded = true;
                        // The raw attributes are stored on the device and updateAttributes is
                        // cleared before any feature is requested.
                        entry.device.attributes = getAttrsResponse.getRawElements();
                        entry.device.updateAttributes = false;
                        checkNextFeature(entry);
                    }
                    else
                    {
                        // Without attributes no feature is checked; every remaining feature is
                        // recorded as failed. The loop ends only if unloadedFeature() stops
                        // returning a class once a result for it has been added to loaded.
                        entry.attrsLoaded = false;
                        Class<? extends Feature> feature = entry.unloadedFeature();
                        while (feature != null)
                        {
                            entry.loaded.add(new Pair<>(feature.getName(), false));
                            feature = entry.unloadedFeature();
                        }
                        // Moves on to the next busy entry, or to checkComplete if none is left.
                        checkNextDevice();
                    }

                    // Runs after the follow-up request has been started, so the row shows this
                    // entry's latest results.
                    updateProgress(entry);
                });

                // Set just before sending, so a pause and resume before the reply does not start
                // the chain again.
                requestPending = true;
                Comm.sendRequest(getContext(), request);
            }
            else
                checkNextFeature(entry);
        }
        else if (isResumed())
            checkComplete();
    }

    private void checkNextFeature(VerifyEntry entry)
    {
        Class<? extends Feature> feature = entry.unloadedFeature();
        // Each callback re-enters here; when the entry is done, is no longer busy, or the fragment
        // is paused, control passes to checkNextDevice if resumed.
        if (entry.busy() && isResumed() && (feature != null))
        {
            // Features named in resave (filled in by fix) are written to the device instead of
            // being read.
            if (entry.resave.contains(name -> name.equals(feature.getName())))
            {
                requestPending = true;
                Feature.saveFeatures(getContext(),
                                     entry.device,
                                     new List<Class<? extends Feature>>() {{ add(feature); }}, commResponse ->
                {
                    requestPending = false;
                    // If the save succeeds, no result is recorded, so the same feature can come
                    // back from unloadedFeature() and, now missing from resave, be read back
                    // through the get branch to check it.
                    entry.resave.removeAll(name -> name.equals(feature.getName()));

                    if (commResponse.response_code != Response.ResponseCode.NO_ERROR)
                        entry.loaded.add(new Pair<>(feature.getName(), false));

                    checkNextFeature(entry);
                    updateDisplay();
                });
            }
            else
            {
                requestPending = true;
                // The feature list always has one class, so each reply settles exactly one
                // feature.
                Feature.getFeatures(getContext(),
                                    entry.device,
                                    new List<Class<? extends Feature>>() {{ add(feature); }},
                                    false,
                                    commResponse ->
                {
                    requestPending = false;
                    if (commResponse.response_code == Response.ResponseCode.NO_ERROR)
                    {
                        // BasicInfoProcess counts as loaded once the response code is NO_ERROR,
                        // without checking that the device now holds a value for it.
                        if (feature == BasicInfoProcess.class)
                        {
                            entry.loaded.add(new Pair<>(feature.getName(), true));
                            checkNextFeature(entry);
                        }
                        else if (entry.device.get(feature) != null)
                        {
                            entry.loaded.add(new Pair<>(feature.getName(), true));
                            checkNextFeature(entry);
                        }
                        else
                        {
                            // A successful reply that leaves the device without this feature fails
                            // it and every remaining feature of the entry, then moves to the next
                            // device.
                            entry.loaded.add(new Pair<>(feature.getName(), false));
                            Class<? extends Feature> f = entry.unloadedFeature();
                            while (f != null)
                            {
                                entry.loaded.add(new Pair<>(f.getName(), false));
                                f = entry.unloadedFeature();
                            }
                            checkNextDevice();
                        }
                    }
                    else
                    {
                        // A failed reply likewise fails this and every remaining feature instead
                        // of retrying.
                        entry.loaded.add(new Pair<>(feature.getName(), false));
                        Class<? extends Feature> f = entry.unloadedFeature();
                        while (f != null)
                        {
                            entry.loaded.add(new Pair<>(f.getName(), false));
                            f = entry.unloadedFeature();
                        }
                        checkNextDevice();
                    }

                    // Refreshes only this entry's row and, if expanded, its child rows, not the
                    // whole table.
                    updateProgress(entry);
                });
            }
        }
        else if (isResumed())
            checkNextDevice();
    }

    private void checkComplete()
    {
        // Uses the same test as fix(): a feature that is present, dirty, loaded and not keepClean.
        // For example, one device with a dirty loaded feature is enough to show the dialog once,
        // after all entries stop being busy.
        if (entries.contains(entry ->
                             entry.getClassItems().contains(c ->
                                                            (entry.device.get(c) != null) &&
                                                            (entry.device.get(c).dirty()) &&
                                                            (entry.isLoaded(c)) &&
                                                            (!Feature.keepClean(c)))))
        {
            new ResolveSettingsDialog().show(getChildFragmentManager(), "fix_dialog");
        }
    }

    /*************************************************************************
     * UITableView
     *************************************************************************/
    private List<List<VerifyEntry>> sections()
    {
        // Groups entries by device category in enum order and skips empty categories, so a section
        // index is not a category ordinal. For example, devices only in the first and third
        // categories give two sections, and section 1 is the third category.
        List<List<VerifyEntry>> sections = new List<>();
        for (M.DeviceCategory deviceCategory : M.DeviceCategory.values())
        {
            List<VerifyEntry> ds = entries.filter(e -> (e.device.primitive.category() == deviceCategory))
                                          .map(e -> e);
            if (!ds.isEmpty())
                sections.add(ds);
        }

        return sections;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        VerifyEntry entry = sections().get(section).get(0);
        // The header uses the first entry's category; for Other, the model's categoryGuess() names
        // the section instead.
        return getString(((entry.device.primitive.category() == M.DeviceCategory.Other) ? entry.device.model.categoryGuess() : entry.device.primitive.category()).getName());
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return sections().get(section).size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId)
    {
        if (layoutId == R.layout.list_item_updating_device)
        {
            View rootView = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new VerifyMainViewHolder(rootView);
        }
        else if (layoutId == R.layout.list_item_updating_firmware)
        {
            View rootView = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new VerifyChildViewHolder(rootView);
        }

        // Only the two layouts returned by cellLayoutId and childLayoutId are expected here.
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
            if (viewHolder instanceof VerifyMainViewHolder)
            {
                VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);

                VerifyMainViewHolder holder = (VerifyMainViewHolder) viewHolder;
                // Holders are recycled, so every view is reset before the current state is
                // applied.
                holder.successImage.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.arrow.setVisibility(View.INVISIBLE);
                holder.openButton.setVisibility(View.VISIBLE);

                if (entry.collapsed)
                    holder.openButton.setImageResource(R.drawable.icon_expand);
                else
                    holder.openButton.setImageResource(R.drawable.icon_collapse);

                holder.mainLabel.setText((entry.device.name.isEmpty()) ? entry.device.model.getName() : entry.device.name);
                holder.subLabel.setText(entry.device.serialNumber.toUpperCase());
                holder.descriptionLabel.setText("");

                // Checkmark for success(), gray alert for a failed entry that is no longer busy,
                // and otherwise a progress bar while work remains.
                if (entry.success())
                {
                    holder.loadingView.setVisibility(View.INVISIBLE);
                    holder.successImage.setImageResource(R.drawable.icon_checkmark);
                    holder.successImage.setVisibility(View.VISIBLE);
                }
                else if (entry.failed() && (!entry.busy()))
                {
                    holder.loadingView.setVisibility(View.INVISIBLE);
                    holder.successImage.setImageResource(R.drawable.icon_alert_gray);
                    holder.successImage.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (holder.loadingView.getVisibility() != View.VISIBLE)
                        holder.loadingView.setVisibility(View.VISIBLE);
                    // progress() is scaled to the bar's integer range; a progress of 0.5 sets 50.
                    holder.progressView.setProgress((int) (entry.progress() * 100));
                    holder.progressView.setVisibility(View.VISIBLE);
                }
            }
    }

    @Override
    public boolean isScrollEnabled()
    {
        return true;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.list_item_updating_device;
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        return false;
    }

    @Override
    public int childLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.list_item_updating_firmware;
    }

    @Override
    public int numberOfChildren(UITableView tableView, IndexPath indexPath)
    {
        // Each child row is one feature class of the entry, in getClassItems() order; updateChild
        // and updateProgress use the same index.
        return sections().get(indexPath.section).get(indexPath.row).getClassItems().size();
    }

    @Override
    public boolean canExpand(UITableView tableView, IndexPath indexPath)
    {
        return true;
    }

    @Override
    public boolean isExpanded(UITableView tableView, IndexPath indexPath)
    {
        VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);
        return !entry.collapsed;
    }

    @Override
    public void toggle(UITableView tableView, IndexPath indexPath)
    {
        VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);
        // Flips the same entry object that was read above, because sections() holds the entries
        // themselves.
        sections().get(indexPath.section).get(indexPath.row).collapsed = !entry.collapsed;
    }

    @Override
    public void updateChild(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
        if (viewHolder instanceof VerifyChildViewHolder)
        {
            VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);
            VerifyChildViewHolder holder = (VerifyChildViewHolder) viewHolder;

            Class<? extends Feature> itemClass = entry.getClassItems().get(indexPath.childIndex);

            holder.successImage.setVisibility(View.GONE);
            holder.failImage.setVisibility(View.GONE);
            holder.subLabel.setText("");
            holder.mainLabel.setText(itemClass.getSimpleName());
            holder.progressView.setProgress(0);
            holder.mainImage.setImageBitmap(null);

            // Results are matched by fully qualified class name; with no matching result, or a
            // null value, the row shows neither icon.
            Pair<String, Boolean> result = entry.loaded.find(s -> s.getValue0().equals(itemClass.getName()));
            if ((result != null) && (result.getValue1() != null))
            {
                if (result.getValue1())
                    holder.successImage.setVisibility(View.VISIBLE);
                else
                    holder.failImage.setVisibility(View.VISIBLE);

                Feature feature = entry.device.get(itemClass);
                // A feature that is still dirty is shown as failed with the dirty label, even if
                // its load succeeded.
                if ((feature != null) && (feature.dirty()))
                {
                    holder.successImage.setVisibility(View.INVISIBLE);
                    holder.failImage.setVisibility(View.VISIBLE);
                    holder.subLabel.setText(R.string.dirty);
                }
            }
        }
    }

    @Override
    public void didSelectChild(UITableView tableView, IndexPath indexPath)
    {

    }

    @Override
    public void fix()
    {
        for (VerifyEntry entry : entries)
        {
            // Every feature that checkComplete reported is listed for resaving, by class name, for
            // checkNextFeature to match.
            entry.resave = entry.getClassItems().filter(c -> (entry.device.get(c) != null) &&
                                                             (entry.device.get(c).dirty()) &&
                                                             (entry.isLoaded(c)) &&
                                                             (!Feature.keepClean(c))).map(Class::getName);

            // Their earlier results are dropped so that the entry has work left, which lets the
            // chain pick it up again and, after saving, verify the features afresh.
            entry.loaded = entry.loaded.filter(result -> !entry.resave.contains(s -> s.equals(result.getValue0())));
        }

        updateDisplay();
        // Restarts from the first busy entry; once all are done, checkComplete runs again and
        // shows the dialog only if dirty features remain.
        checkNextDevice();
    }
}
