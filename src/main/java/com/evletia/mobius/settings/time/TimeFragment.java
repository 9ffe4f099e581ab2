/*
 * Shows the selected tank's device date, time and timezone as a three-row table and lets the user
 * change them. The date and time rows open picker dialogs. Their callbacks write into the tank's
 * shared DateTime, persist the tank list, then send the time to the tank's first device. The
 * timezone row pushes TimezoneFragment, and a bottom button sends the phone's current time
 * instead. After each successful device reply, timeOverride records whether the device clock is
 * more than two hours from the phone's, and the table is redrawn from dateTime.
 */
package com.evletia.mobius.settings.time;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.model.CommDevice;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.DatePickerFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.TimePickerFragment;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;

import java.util.Calendar;
import java.util.Date;

public class TimeFragment extends BaseNavFragment implements TimePickerFragment.TimerPickerListener, DatePickerFragment.DateChangedListener, UITableView.UITableViewDelegate
{
    /**
     * Selected tank, read once in onCreate; its first device receives every time update sent from
     * this screen.
     */
    private Tank tank;

    private UITableView tableView;

    /**
     * The tank's own DateTime object, so edits made here change the tank model directly and are
     * what TankList.save persists.
     */
    private DateTime dateTime;

    /**
     * Picker keys echoed back in the listener callbacks, so each handler acts only on the dialog
     * it opened.
     */
    private final String KEY_TIME = "TIME";
    private final String KEY_DATE = "DATE";

    public TimeFragment()
    {
        super(R.layout.fragment_tableview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A selected tank is required here; if it were null the next line would throw a
        // NullPointerException.
        tank = TankList.list(getContext()).getSelectedTank();
        dateTime = tank.getDateTime();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.tableView = view.findViewById(R.id.tableView);
        this.tableView.delegate = this;

        /*
         * Set Time Button
         */
        Button button = new Button(getContext());
        button.setText(R.string.set_to_current_time);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.blue_round_button);

        // Pixels per dp, so the padding and margin below scale with screen density; at density 2.0
        // the 16dp padding becomes 32 px and the 40dp margin 80 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int padding = (int)(16f * dp);
        button.setPadding(padding, 0, padding, 0);

        // Pins the button to the bottom centre of the root view, which must be a RelativeLayout
        // for the cast that adds it.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.bottomMargin = (int)(40f * dp);
        button.setLayoutParams(layout);
        ((RelativeLayout)view).addView(button);

        button.setOnClickListener(v-> {
            // The loading indicator stays on until the device replies, and it is cleared inside
            // runOnUiThread, where views may be touched.
            navigation.setLoading(true);

            // Requires the tank to have at least one device and the first to be a CommDevice;
            // otherwise get(0) or the cast throws.
            dateTime.saveTimeAsNow(getContext(), (CommDevice) tank.getDevices().get(0), true, data-> {
                Activity activity = getActivity();
                // A detached fragment has no activity, so the reply is dropped and the loading
                // state is left unchanged.
                if (activity != null) {
                    activity.runOnUiThread(()->{
                        navigation.setLoading(false);

                        FsciConfirmResponse response = new FsciConfirmResponse(data);
                        if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            // 7,200,000 ms is two hours. A device clock three hours off gives
                            // 10,800,000, above the limit, so timeOverride becomes true; one hour
                            // off gives false.
                            tank.timeOverride = (Math.abs(dateTime.epochDate().getTime() - new Date().getTime()) > 7200000);
                            tableView.reloadData();
                        }
                        else {
                            ErrorMessage errorMessage = new ErrorMessage(getActivity(), response.getResponseCode(), false);
                        }
                    });
                }
            });
        });
    }

    /* ******************************************************************************************
     * NavFragment
     */

    @Override
    public String getTitle(Context context)
    {
        return getString(R.string.time_date);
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

        // Only cell_generic is ever requested, because cellLayoutId returns nothing else.
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.cell_generic;
    }

    @Override
    public boolean isScrollEnabled()
    {
        return false;
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        // Three rows (date, time and timezone) matching the cases handled in updateRow and
        // didSelectRow.
        return 3;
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

        switch (indexPath.row)
        {
            case 0:
                genericViewHolder.label.setText(R.string.date);
                // Each row reads dateTime when drawn, so reloadData alone is enough to show an
                // edit.
                genericViewHolder.description.setText(dateTime.dateString());
                break;

            case 1:
                genericViewHolder.label.setText(R.string.time);
                genericViewHolder.description.setText(dateTime.timeString());
                break;

            case 2:
                genericViewHolder.label.setText(R.string.timezone);
                genericViewHolder.description.setText(dateTime.timezone(getContext()));
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        switch (indexPath.row)
        {
            case 0:
                // Argument order is day, month, year, taken from dateTime so the dialog opens on
                // the device's current date.
                DatePickerFragment.create(KEY_DATE, dateTime.get(Calendar.DAY_OF_MONTH), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.YEAR)).show(getChildFragmentManager(), "date_picker");
                return true;

            case 1:
                // Passes the phone's 12- or 24-hour setting along with the current hour and
                // minute.
                TimePickerFragment.create(KEY_TIME, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE), false, 1, DateFormat.is24HourFormat(getContext())).show(getChildFragmentManager(), "time_picker");
                return true;

            case 2:
                // The new timezone is chosen and sent to the device by TimezoneFragment, not here.
                navigation.push(new TimezoneFragment());
                return true;

        }

        // Rows other than the three listed are not handled and report false.
        return false;
    }

    /* ******************************************************************************************
     * TimePickerFragment.TimerPickerListener
     */

    @Override
    public void onTimeChanged(@NonNull String key, int hour, int minute)
    {
        if (key.equals(KEY_TIME)) {
            // Only hour and minute change; the date part of dateTime is kept.
            dateTime.set(Calendar.HOUR_OF_DAY, hour);
            dateTime.set(Calendar.MINUTE, minute);

            // Persists the edited dateTime with the whole tank list before it is sent to the
            // device.
            TankList.list(getContext()).save(getContext());

            saveTime();

            // Redraws at once with the picked value; saveTime redraws again when the device
            // replies.
            tableView.reloadData();
        }
    }

    /* ******************************************************************************************
     * DatePickerFragment.DateChangedListener
     */

    @Override
    public void onDateChanged(@NonNull String key, int year, int monthOfYear, int dayOfMonth)
    {
        if (key.equals(KEY_DATE)) {
            // Year, month and day are set one by one, while hour and minute stay as they were.
            dateTime.set(Calendar.YEAR, year);
            dateTime.set(Calendar.MONTH, monthOfYear);
            dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            TankList.list(getContext()).save(getContext());

            saveTime();

            tableView.reloadData();
        }
    }

    /**
     * Sends dateTime to the tank's first device. On a NO_ERROR reply it recomputes timeOverride
     * with the same two-hour rule as the button. Then, on the UI thread, it redraws the table and
     * passes any error code to ErrorMessage. Unlike the button, it shows no loading state.
     */
    private void saveTime()
    {
        dateTime.saveTime(getContext(), (CommDevice) tank.getDevices().get(0), true, data -> {

            FsciConfirmResponse response = new FsciConfirmResponse(data);
            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                tank.timeOverride = (Math.abs(dateTime.epochDate().getTime() - new Date().getTime()) > 7200000);
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(()->{
                    tableView.reloadData();

                    if (response.getResponseCode() != Response.ResponseCode.NO_ERROR) {
                        ErrorMessage errorMessage = new ErrorMessage(activity, data.getResponseCode(), false);
                    }
                });
            }
        });

    }
}
