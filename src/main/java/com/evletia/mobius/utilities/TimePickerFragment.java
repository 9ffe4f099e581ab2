/*
 * Shows an alert dialog with hour, minute and AM/PM number pickers, keeps the chosen time in the
 * title, and reports the picked hour and minute with a request key to a host implementing
 * TimerPickerListener. create stores the start time, mode and minute step. onResume configures the
 * pickers for one of three modes: a ramp duration of 0 to 5 hours, a 24-hour clock, or a 12-hour
 * clock with AM/PM. Every picker change runs timeChanged, which updates mHour, mMinute and the
 * title. onSaveInstanceState writes these fields, so a recreated dialog restarts from the last
 * picked time.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;

public class TimePickerFragment extends DialogFragment
{
    public interface TimerPickerListener
    {
        /**
         * hour is 0 to 23 in clock modes and 0 to 5 in ramp mode; minute is the minute picker
         * index times the step.
         */
        void onTimeChanged(String requestKey, int hour, int minute);
    }

    private TimerPickerListener mListener;
    private Dialog mDialog;

    private final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private final String KEY_RAMP_TIME = "RAMP_TIME";
    private final String KEY_STEP = "STEP";
    private final String KEY_HOUR = "HOUR";
    private final String KEY_MINUTE = "MINUTE";
    private final String KEY_24_HOUR = "24HOUR";

    private String mRequestKey = "";
    private boolean mIsRampTime;
    private boolean mIs24Hour = false;

    /**
     * Minute increment; the minute picker gets 60 / mStep entries, so a step of 15 gives four
     * entries: 00, 15, 30 and 45.
     */
    private int mStep;
    private int mHour;
    private int mMinute;

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mAmPmPicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mIsRampTime = savedInstanceState.getBoolean(KEY_RAMP_TIME, false);
            mStep = savedInstanceState.getInt(KEY_STEP, 1);
            mHour = savedInstanceState.getInt(KEY_HOUR, 0);
            mMinute = savedInstanceState.getInt(KEY_MINUTE, 0);
            mIs24Hour = savedInstanceState.getBoolean(KEY_24_HOUR, false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_time_picker, null));
        // The title starts in the 12-hour form; the timeChanged call at the end of onResume
        // replaces it with the mode-aware form.
        builder.setTitle(getTimeString(getContext(), mHour, mMinute, mIsRampTime))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    // AM/PM index 1 means PM and adds 12, so hour index 0 (shown as 12) gives 12
                    // with PM and 0 with AM.
                    int hour = mAmPmPicker.getValue() == 0 ? mHourPicker.getValue() : mHourPicker.getValue() + 12;
                    mListener.onTimeChanged(mRequestKey, hour, mMinutePicker.getValue() * mStep);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                });

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mHourPicker = mDialog.findViewById(R.id.picker_hour);
        mMinutePicker = mDialog.findViewById(R.id.picker_minute);
        mAmPmPicker = mDialog.findViewById(R.id.picker_am_pm);

        if (mIsRampTime)
        {
            mAmPmPicker.setVisibility(View.GONE);
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(5);
            // Ramp mode treats the hour as a duration and keeps it within 0 to 5 hours, so a start
            // hour of 8 shows as 2.
            mHourPicker.setValue(mHour % 6);
            mHourPicker.setDisplayedValues(new String[]{ "0", "1", "2", "3", "4", "5" });
        }
        else if (mIs24Hour)
        {
            mAmPmPicker.setVisibility(View.GONE);
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setValue(mHour);
        }
        else
        {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(11);
            // Index 0 is labelled 12, so hour 13 becomes index 1, shown as 1 with PM selected, and
            // hour 0 becomes index 0, shown as 12 with AM.
            mHourPicker.setValue(mHour % 12);
            mHourPicker.setDisplayedValues(new String[]{ "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" });

            mAmPmPicker.setMinValue(0);
            mAmPmPicker.setMaxValue(1);
            mAmPmPicker.setValue(mHour > 11 ? 1 : 0);
            mAmPmPicker.setDisplayedValues(new String[]{ "AM", "PM" });

            mAmPmPicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());
        }

        mHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());

        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(60 / mStep - 1);
        // Integer division rounds the start minute down to the step, so 40 with a step of 15
        // selects index 2, shown as 30.
        mMinutePicker.setValue(mMinute / mStep);

        String[] displayedValues = new String[60 / mStep];
        for (int i = 0; i < displayedValues.length; ++i)
            displayedValues[i] = String.format("%02d", mStep * i);

        mMinutePicker.setDisplayedValues(displayedValues);
        mMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());

        // Runs once on the configured pickers, so the stored time and title match the mode before
        // the user changes anything.
        timeChanged();
    }

    private void timeChanged()
    {
        mHour = mAmPmPicker.getValue() == 0 ? mHourPicker.getValue() : mHourPicker.getValue() + 12;
        mMinute = mMinutePicker.getValue() * mStep;
        // The hour is rebuilt the same way as on OK; in ramp and 24-hour modes onResume leaves the
        // AM/PM picker without a range or value, so only its value 1 adds 12.
        mDialog.setTitle(getTimeString(getContext(), mAmPmPicker.getValue() == 0 ? mHourPicker.getValue()
                                                                                 : mHourPicker.getValue() + 12,
                                       mMinutePicker.getValue() * mStep, mIsRampTime, mIs24Hour));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putBoolean(KEY_RAMP_TIME, mIsRampTime);
        outState.putInt(KEY_STEP, mStep);
        outState.putInt(KEY_HOUR, mHour);
        outState.putInt(KEY_MINUTE, mMinute);
        outState.putBoolean(KEY_24_HOUR, mIs24Hour);
    }

    public static String getTimeString(Context context, int hour, int minute, boolean rampTime, boolean is24Hour)
    {
        // Clock modes pass minutes since midnight and ramp mode passes milliseconds, so 2 h 30 min
        // becomes 150 minutes, or 9,000,000 ms.
        int total_minute = hour * 60 + minute;

        if (rampTime)
        {
            return TimeUtilities.formatDuration(context, total_minute * 60_000);
        }
        else
        {
            boolean character = false;
            return TimeUtilities.convertMinuteToTime(total_minute, character, is24Hour);
        }
    }

    public static String getTimeString(Context context, int hour, int minute, boolean rampTime)
    {
        // Used for the initial title, so it formats clock times with the 24-hour flag off.
        return getTimeString(context, hour, minute, rampTime, false);
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        try
        {
            // The hosting activity is tried first, then the parent fragment.
            mListener = (TimerPickerListener) getActivity();
        }
        catch (ClassCastException e)
        {
            try
            {
                mListener = (TimerPickerListener) getParentFragment();
            }
            catch (ClassCastException e2)
            {
                throw new ClassCastException("Failed to cast Time Picker Listener");
            }
        }
    }

    public static TimePickerFragment create(String requestKey, int hour, int minute, boolean ramp, int step, boolean is24Hour)
    {
        TimePickerFragment fragment = new TimePickerFragment();
        // Settings go into fields rather than fragment arguments, so they survive recreation only
        // through onSaveInstanceState.
        fragment.setTime(hour, minute, ramp, step, is24Hour);
        fragment.setKey(requestKey);
        return fragment;
    }

    private void setKey(String requestKey)
    {
        mRequestKey = requestKey;
    }

    private void setTime(int hour, int minute, boolean rampTime, int step, boolean is24Hour)
    {
        mHour = hour;
        mMinute = minute;
        mIsRampTime = rampTime;
        mStep = step;
        mIs24Hour = is24Hour;
    }

}
