/*
 * Shows a duration picker dialog with three number columns and reports the chosen length in
 * milliseconds. create packs the request key, title, bounds, step and start value into the
 * arguments. onCreateDialog reads them back, or reads the saved state after recreation, and builds
 * the alert. onResume wires up the columns, and each column change rebuilds the total in
 * timeChanged. components picks the units: minutes, seconds and step-sized milliseconds when the
 * minimum is under one second, otherwise hours, minutes and seconds. mTime is the one value that
 * the pickers, the saved state and the OK button all use, and timeChanged keeps it within the
 * minimum and maximum.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DurationPickerFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {

    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_MINUTE = 60000;
    private static final int MILLIS_PER_HOUR = 3600000;

    private DurationPickerListener mListener;
    private String mRequestKey = "";
    private String mTitle = "";
    private long mTime = 0;
    private long mMinimum = 0;
    private long mMaximum = 0;
    /**
     * Size of one millisecond-column step; the column offers 1000 / mStep slots, so 50 gives 20
     * slots from 0 to 950, while a step of 300 gives only 0, 300 and 600, leaving 900 out of
     * reach.
     */
    private int mStep = 50;
    private Dialog mDialog;
    /**
     * These Bundle keys are shared by the creation arguments and the saved instance state, so both
     * are read back the same way.
     */
    static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    static final String KEY_TITLE = "TITLE";
    static final String KEY_TIME = "TIME";
    static final String KEY_MIN = "MINIMUM";
    static final String KEY_MAX = "MAXIMUM";
    static final String KEY_STEP = "STEP";
    /**
     * Filled in onResume; position i of each list belongs to components()[i].
     */
    private final ArrayList<NumberPicker> mPickers = new ArrayList<>();
    private final ArrayList<TextView> mLabels = new ArrayList<>();

    //region DurationPickerListener
    public interface DurationPickerListener {
        /**
         * Gets the request key passed to create, so one listener can tell several pickers apart,
         * along with the total in milliseconds.
         */
        void onTimeChanged(String requestKey, long durationMillis);
    }
    //endregion

    //region Creator
    static public DurationPickerFragment create(String requestKey, String title, long min, long max, int step, long timeInMillis) {
        // The values travel in the fragment arguments rather than in fields, so they are still
        // there when the system recreates the fragment.
        DurationPickerFragment fragment = new DurationPickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_REQUEST_KEY, requestKey);
        args.putString(KEY_TITLE, title);
        args.putLong(KEY_TIME, timeInMillis);
        args.putLong(KEY_MIN, min);
        args.putLong(KEY_MAX, max);
        args.putInt(KEY_STEP, step);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region DialogFragment
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Saved state wins over the arguments because it holds the mTime the user last picked
        // rather than the starting value.
        if (savedInstanceState != null) {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mTitle = savedInstanceState.getString(KEY_TITLE, "");
            mTime = savedInstanceState.getLong(KEY_TIME, 0);
            mMinimum = savedInstanceState.getLong(KEY_MIN, 0);
            mMaximum = savedInstanceState.getLong(KEY_MAX, 0);
            mStep = savedInstanceState.getInt(KEY_STEP, 50);
        } else if (getArguments() != null) {
            Bundle args = getArguments();
            mRequestKey = args.getString(KEY_REQUEST_KEY, "");
            mTitle = args.getString(KEY_TITLE, "");
            mTime = args.getLong(KEY_TIME, 0);
            mMinimum = args.getLong(KEY_MIN, 0);
            mMaximum = args.getLong(KEY_MAX, 0);
            mStep = args.getInt(KEY_STEP, 50);
        }

        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The inflated layout supplies the three pickers and labels that onResume looks up.
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_duration_picker, null));
            builder.setTitle(mTitle);

            // OK hands the listener whatever mTime holds, and timeChanged has already clamped that
            // value.
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> mListener.onTimeChanged(mRequestKey, mTime));

            final Dialog.OnClickListener cancelListerner = (dialog, which) -> {
            };

            // Cancel closes the dialog without calling the listener, so no value is reported.
            builder.setNegativeButton(android.R.string.cancel, cancelListerner);

            mDialog = builder.create();
        }
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are looked up here rather than in onCreateDialog because the dialog's content
        // views are found only once the dialog has been shown.
        mPickers.add(mDialog.findViewById(R.id.picker_one));
        mPickers.add(mDialog.findViewById(R.id.picker_two));
        mPickers.add(mDialog.findViewById(R.id.picker_three));
        mLabels.add(mDialog.findViewById(R.id.label_one));
        mLabels.add(mDialog.findViewById(R.id.label_two));
        mLabels.add(mDialog.findViewById(R.id.label_three));

        setPickers();
        // Running timeChanged right after setPickers recomputes mTime from the column values. This
        // clamps a start value that lies outside the bounds and drops any part finer than the
        // columns show; for example, 1234 ms with a step of 50 becomes 0 min, 1 s and slot 4,
        // which is 1200.
        timeChanged();
    }
    //endregion

    //region Pickers
    private void setPickers() {
        // Sets the label, bounds and value for each column in turn; the same call brings the
        // columns back in line after timeChanged clamps.
        for (int i = 0; i < this.components().length; i++) {
            int component = this.components()[i];
            NumberPicker picker = mPickers.get(i);
            TextView label = mLabels.get(i);

            //Set Value Change Listener
            picker.setOnValueChangedListener(this);

            //Set label, range and current value
            switch (component) {
                case Calendar.HOUR:
                    label.setText(R.string.hour_abbreviation);
                    // Hours use whole-hour bounds taken from the range; for example, 5400000 ms to
                    // 36000000 ms gives 1 to 10.
                    picker.setMinValue((int) (mMinimum / MILLIS_PER_HOUR));
                    picker.setMaxValue((int) (mMaximum / MILLIS_PER_HOUR));
                    picker.setValue((int) (mTime / MILLIS_PER_HOUR));
                    break;
                case Calendar.MINUTE:
                    label.setText(R.string.minute_abbreviation);
                    // Minute bounds come from the whole range capped at 59. Example: a minimum of
                    // 90000 ms gives a minimum of 1 minute on this column when the maximum is under
                    // an hour; from one hour up, minutes wrap within each hour and start at 0.
                    picker.setMinValue((int) (mMaximum >= MILLIS_PER_HOUR ? 0 : Math.min(mMinimum / MILLIS_PER_MINUTE, 59)));
                    picker.setMaxValue((int) Math.min(mMaximum / MILLIS_PER_MINUTE, 59));
                    // Shows the minutes within the current hour: 4500000 ms is 4500 s, and 4500 %
                    // 3600 = 900, so the column shows 15.
                    picker.setValue((int) ((mTime / MILLIS_PER_SECOND) % 3600) / 60);
                    break;
                case Calendar.SECOND:
                    label.setText(R.string.second_abbreviation);
                    picker.setMinValue((int) (mMaximum > MILLIS_PER_SECOND * 59 ? 0 : mMinimum / MILLIS_PER_SECOND)); // Don't set if range spans multiple of this component
                    picker.setMaxValue((int) (mMaximum > MILLIS_PER_SECOND * 59 ? 59 : mMaximum / MILLIS_PER_SECOND)); // Don't set if range spans multiple of this component
                    // Shows the seconds within the current minute; for example, 75000 ms is 75 s
                    // and shows 15.
                    picker.setValue((int) ((mTime / MILLIS_PER_SECOND) % 60));
                    break;
                case Calendar.MILLISECOND:
                    label.setText(R.string.millisecond_abbreviation);
                    picker.setMinValue(0);
                    // The values are slot indexes, not milliseconds: index k stands for k * mStep.
                    picker.setMaxValue((MILLIS_PER_SECOND / mStep) - 1);
                    // For example, 1250 ms with a step of 50 gives 250 / 50, which is slot 5.
                    picker.setValue((int) (mTime % MILLIS_PER_SECOND) / mStep);
                    // These are the labels shown over the indexes (0, mStep, 2 * mStep and so on),
                    // so a step of 50 displays 0 to 950.
                    String[] displayedValues = new String[MILLIS_PER_SECOND / mStep];
                    int offset = 0;
                    for (int j = 0; j < MILLIS_PER_SECOND / mStep; j++) {
                        displayedValues[j] = String.valueOf(offset);
                        offset = offset + mStep;
                    }
                    picker.setDisplayedValues(displayedValues);
                    break;
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        timeChanged();
    }

    /**
     * Builds mTime from the current column values, each scaled by its unit; the millisecond
     * column's slot index is multiplied back by mStep.
     */
    private void timeChanged() {
        long amount = 0;
        for (int i = 0; i < this.components().length; i++) {
            int component = this.components()[i];
            NumberPicker picker = mPickers.get(i);

            switch (component) {
                case Calendar.HOUR:
                    amount += picker.getValue() * MILLIS_PER_HOUR;
                    break;
                case Calendar.MINUTE:
                    amount += picker.getValue() * MILLIS_PER_MINUTE;
                    break;
                case Calendar.SECOND:
                    amount += picker.getValue() * MILLIS_PER_SECOND;
                    break;
                case Calendar.MILLISECOND:
                    amount += picker.getValue() * mStep;
                    break;
            }
        }

        mTime = amount;
        // A total outside the range is pulled to the nearest bound. Example: a minimum of 2000 and
        // a maximum of 120000 use hours, minutes and seconds, with seconds running 0 to 59.
        // Choosing 0 min 1 s gives 1000, which becomes 2000.
        if (mTime < mMinimum || mTime > mMaximum) {
            mTime = Math.min(Math.max(mMinimum, mTime), mMaximum);
            // Resetting the columns makes them show the clamped value instead of the out-of-range
            // choice.
            setPickers();
        }
    }
    //endregion

    //region Save State
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putString(KEY_TITLE, mTitle);
        outState.putLong(KEY_TIME, mTime);
        outState.putLong(KEY_MIN, mMinimum);
        outState.putLong(KEY_MAX, mMaximum);
        outState.putInt(KEY_STEP, mStep);
    }
    //endregion

    //region Helpers
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host activity is tried first. If it is not a listener, the parent fragment is
            // cast instead, and a parent fragment of another type ends in a ClassCastException.
            mListener = (DurationPickerListener) context;
        } catch (ClassCastException e) {
            try {
                mListener = (DurationPickerListener) getParentFragment();
            } catch (ClassCastException f) {
                throw new ClassCastException("Failed to cast Time Picker Listener");
            }
        }
    }

    private int[] components() {
        // Only the minimum decides the layout: a minimum of 500 gives minutes, seconds and
        // milliseconds so that sub-second values can be reached, while a minimum of 1000 gives
        // hours, minutes and seconds.
        if (mMinimum < MILLIS_PER_SECOND) {
            return new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        }

        return new int[]{Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND};
    }
    //endregion

}
