/*
 * Wraps a platform DatePickerDialog in a DialogFragment and passes the picked date, tagged with a
 * caller-supplied request key, to a DateChangedListener found on the host activity or parent
 * fragment. create stores the key and start date in fields, onSaveInstanceState writes them to the
 * bundle, and onCreateDialog reads them back after recreation. Each pick also overwrites the
 * stored date, so a recreated dialog opens on the latest choice.
 */
package com.evletia.mobius.utilities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    public interface DateChangedListener {
        void onDateChanged(String requestKey, int year, int month, int day);
    }


    private static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private static final String KEY_YEAR = "YEAR";
    private static final String KEY_MONTH = "MONTH";
    private static final String KEY_DAY = "DAY";

    private DateChangedListener mListener;
    private String mRequestKey;
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Takes day, month, year in that order but stores them as year, month, day; the month reaches
     * the picker unchanged, so it must use the picker's zero-based months.
     */
    public static DatePickerFragment create(String requestKey, int day, int month, int year) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setStartDate(year, month, day);
        fragment.setKey(requestKey);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty key and 0 defaults apply only when a saved bundle lacks those keys.
        if (savedInstanceState != null) {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mYear = savedInstanceState.getInt(KEY_YEAR, 0);
            mMonth = savedInstanceState.getInt(KEY_MONTH, 0);
            mDay = savedInstanceState.getInt(KEY_DAY, 0);
        }

        Context context = getActivity();
        // On devices matching the manufacturer check and running API 21 or 22, the dialog is built
        // with a Holo light dialog theme instead of the activity's theme.
        if (isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog picker = new DatePickerDialog(context, this, mYear, mMonth, mDay);
        // Dates before this fixed bound, given in epoch milliseconds, cannot be selected.
        picker.getDatePicker().setMinDate(1577836800000L);
        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
        // The key lets one host tell several pickers apart in a single callback.
        mListener.onDateChanged(mRequestKey, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(KEY_REQUEST_KEY, mRequestKey);
        bundle.putInt(KEY_YEAR, mYear);
        bundle.putInt(KEY_MONTH, mMonth);
        bundle.putInt(KEY_DAY, mDay);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (DateChangedListener) context;
        } catch (ClassCastException e) {
            try {
                mListener = (DateChangedListener) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast Time Picker Listener");
            }
        }
    }

    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both bounds are inclusive: with 21 and 22, SDK 22 passes and SDK 23 does not.
     */
    private static boolean isBetweenAndroidVersions(
            int minSdkVersion,
            int maxSdkVersion) {

        return Build.VERSION.SDK_INT >= minSdkVersion
                && Build.VERSION.SDK_INT <= maxSdkVersion;
    }

    private void setKey(String requestKey) {
        mRequestKey = requestKey;
    }

    private void setStartDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
