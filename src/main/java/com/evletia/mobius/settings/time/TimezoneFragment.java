/*
 * Lists time zone display names from TimeZone.getPrimeTimeZones, lets the user narrow them with a
 * search box, and sends the tapped one to the selected tank's first device. The table shows
 * filteredZones, a deduplicated list of strings rebuilt in onCreate and on every query change
 * before each reload. The tank's current zone is matched by display string to bold its row. A
 * selection writes that string into the tank's DateTime before saving, and a successful reply pops
 * back to the previous screen.
 */
package com.evletia.mobius.settings.time;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.TimeZone;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

public class TimezoneFragment extends BaseNavFragment implements UITableView.UITableViewDelegate
{
    SearchView searchView;

    UITableView tableView;

    /**
     * Built once per fragment from the prime zones; every filter reads from it and none changes
     * it.
     */
    List<TimeZone> zones = new List<TimeZone>() {{
        addAll(TimeZone.getPrimeTimeZones());
    }};

    /**
     * Holds display strings rather than TimeZone objects, so rows and selection work on names;
     * removeDuplicates makes zones that share a name appear once.
     */
    List<String> filteredZones = new List<>();

    public TimezoneFragment() {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a context the list stays empty and the table shows no rows.
        if (getContext() != null) {
            Tank tank = TankList.list(getContext()).getSelectedTank();
            // Empty when there is no selected tank or DateTime, which the filters treat as having
            // no current zone.
            String tz = tank != null && tank.getDateTime() != null ? tank.getDateTime().timezone(getContext()) : "";

            // Starts with only the current zone, or every zone when tz is empty; with a current
            // zone set, the table opens on that single row until the user searches.
            filteredZones = zones
                    .filter(tz2 -> (tz.equals(tz2.toString(getContext())) || tz.isEmpty()))
                    .map(tz2 -> tz2.toString(getContext()))
                    .removeDuplicates();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);

        // The shared fragment_tableview layout carries a search view that this screen makes
        // visible.
        searchView = view.findViewById(R.id.searchView);
        searchView.setVisibility(View.VISIBLE);

        tableView = view.findViewById(R.id.tableView);
        tableView.hasHeaderSeparator = false;
        tableView.delegate = this;

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                updateFilter(query);
                tableView.reloadData();
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilter(newText);
                tableView.reloadData();
                return false;
            }
        });
    }

    /**
     * Rebuilt from scratch on each query, keeping names that contain the query as a
     * case-insensitive substring; for example, "PAC" keeps every name containing "pac". An empty
     * query falls back to the onCreate rule of only the current zone, or all zones when none is
     * set.
     */
    private void updateFilter(String query) {
        if (getContext() == null)
            return;

        Tank tank = TankList.list(getContext()).getSelectedTank();
        // Read afresh on each call, so a zone changed in the meantime is respected.
        String tz = tank != null && tank.getDateTime() != null ? tank.getDateTime().timezone(getContext()) : "";

        filteredZones = zones
                .filter(tz2 -> tz2.toString(getContext()).toLowerCase().contains(query.toLowerCase()) ||
                        (query.isEmpty() && tz.equals(tz2.toString(getContext()))) || query.isEmpty() && tz.isEmpty())
                .map(tz2 -> tz2.toString(getContext()))
                .removeDuplicates();
    }

    /* ******************************************************************************************
     * NavFragment
     */
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.timezone);
    }

    /* ******************************************************************************************
     * UITableViewDelegate
     */
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId)
    {
        if (layoutId == R.layout.cell_generic) {
            LayoutInflater inflator = LayoutInflater.from(getContext());
            View childview = inflator.inflate(layoutId, tableView, false);
            return new GenericViewHolder(childview);
        }

        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return filteredZones.size();
    }

    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder view, IndexPath indexPath)
    {
        if (!(view instanceof GenericViewHolder))
            return;

        GenericViewHolder genericViewHolder = (GenericViewHolder)view;

        // Only the label is used on this screen, so description and badge are blanked.
        genericViewHolder.description.setText("");
        genericViewHolder.badge.setVisibility(View.GONE);

        genericViewHolder.label.setText(filteredZones.get(indexPath.row));

        Tank tank = TankList.list(getContext()).getSelectedTank();
        String tz = tank != null && tank.getDateTime() != null ? tank.getDateTime().timezone(getContext()) : "";

        // Bold marks the tank's current zone; other rows are reset to normal because RecyclerView
        // reuses holders.
        genericViewHolder.label.setTypeface(null, genericViewHolder.label.getText().equals(tz) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        // The display string itself is handed to setTimezone, so it must be a name DateTime can
        // resolve.
        String tz = filteredZones.get(indexPath.row);

        if (tank != null && tank.getDateTime() != null) {
            // The local DateTime changes before the device confirms the new zone.
            tank.getDateTime().setTimezone(getContext(), tz);
            saveDateTime();
            return true;
        }

        // False only when there is no selected tank or it has no DateTime.
        return false;
    }

    /**
     * Sends the tank's timezone to its first device while loading is shown. On NO_ERROR it clears
     * loading and pops back. Otherwise it clears loading and passes the error code to
     * ErrorMessage, staying on this screen. Both branches run on the UI thread.
     */
    private void saveDateTime()
    {
        Tank tank = TankList.list(getContext()).getSelectedTank();

        if (tank != null && tank.getDateTime() != null) {
            navigation.setLoading(true);

            // Requires at least one device, with the first being a CommDevice; otherwise get(0) or
            // the cast throws.
            tank.getDateTime().saveTimezone(getContext(), (CommDevice) tank.getDevices().get(0), true, data-> {

                FsciConfirmResponse response = new FsciConfirmResponse(data);

                if (getActivity() != null) {
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        getActivity().runOnUiThread(()-> {
                            navigation.setLoading(false);
                            navigation.pop();
                        });
                    }
                    else {
                        getActivity().runOnUiThread(()-> {
                            navigation.setLoading(false);
                            ErrorMessage errorMessage = new ErrorMessage(getActivity(), data.getResponseCode(), false);
                        });
                    }
                }
            });
        }
    }
}
