/*
 * Shows and edits the selected block of a device's block schedule. setDevice supplies the device
 * whose schedule is used, and until then blockUpdated leaves the views untouched. Edits from the
 * slider, the duration picker, the value entry dialog and the direction switch are written
 * straight into the selected point's pump primitive and then reported through the delegate as
 * blockChanged. Delete, previous, next and mode buttons only forward to the delegate. Start time,
 * end time and parent choices open a ChooserDialog keyed by EditFlowFragment constants. onAttach
 * takes the delegate from the parent fragment.
 */
package com.evletia.mobius.flow;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.BlockInfoSliderView;
import com.evletia.mobius.flow.view.DirectionSwitch;
import com.evletia.mobius.utilities.ChooserDialog;
import com.evletia.mobius.utilities.DurationPickerFragment;
import com.evletia.mobius.utilities.ValueEntryDialog;

public class BlockInfoFragment extends Fragment implements DurationPickerFragment.DurationPickerListener, ValueEntryDialog.Listener, DirectionSwitch.OnCheckedChangeListener {
    private TDevice mDevice;
    /**
     * Same object as mDevice.schedule, cast once in setDevice, so a schedule of another type makes
     * setDevice throw ClassCastException.
     */
    private BlockSchedule mSchedule;
    private BlockInfoFragmentDelegate mDelegate;

    private LinearLayout mButtonContainer;
    private ImageButton mNextButton;
    private ImageButton mPrevButton;
    private Button mModeButton;
    private Button mStartTimeLabel;
    private Button mEndTimeLabel;
    private TextView mTimeSpanLabel;
    private TextView mDescriptionLabel;
    private ImageButton mDeleteButton;
    private RelativeLayout mMasterContainer;
    private Button mMasterButton;

    private BlockInfoSliderView mSliderView;
    private DirectionSwitch mDirectionSwitch;

    public void setDevice(@NonNull TDevice device) {
        mDevice = device;
        mSchedule = (BlockSchedule) mDevice.schedule;
    }

    /**
     * Returns the schedule's selected point, or null when no device has been set; every handler
     * checks for null before touching the primitive.
     */
    private Point block() {
        if(mSchedule != null) {
            return mSchedule.getSelected();
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_block_info, container, false);

        mNextButton = view.findViewById(R.id.next_button);
        mPrevButton = view.findViewById(R.id.prev_button);
        mModeButton = view.findViewById(R.id.mode_button);
        mStartTimeLabel = view.findViewById(R.id.start_time_label);
        mEndTimeLabel = view.findViewById(R.id.end_time_label);
        mTimeSpanLabel = view.findViewById(R.id.time_span_label);
        mDescriptionLabel = view.findViewById(R.id.mode_description);
        mDeleteButton = view.findViewById(R.id.delete_button);
        mMasterContainer = view.findViewById(R.id.master_container);
        mMasterButton = view.findViewById(R.id.master_button);
        mSliderView = view.findViewById(R.id.slider);
        mButtonContainer = view.findViewById(R.id.button_container);
        // The slider writes its countdown into a label that lives outside its own view, so that
        // reference is handed to it here.
        mSliderView.countdownLabel = view.findViewById(R.id.countdownLabel);
        mDirectionSwitch  = view.findViewById(R.id.direction_switch);

        mStartTimeLabel.setOnClickListener(mStartTimeTapped);
        mEndTimeLabel.setOnClickListener(mEndTimeTapped);
        mMasterButton.setOnClickListener(mMasterPressed);
        mDeleteButton.setOnClickListener(mDeletePressed);
        mPrevButton.setOnClickListener(mPrevPressed);
        mNextButton.setOnClickListener(mNextPressed);
        mModeButton.setOnClickListener(mModePressed);
        mSliderView.setListener(mSlidersChanged);
        mDirectionSwitch.listener = this;

        // Fills the views at once; if setDevice has not been called yet, this does nothing and the
        // views keep their layout defaults.
        blockUpdated();

        return view;
    }

    // Click listeners -------------------------------------------------------------------------------------------------------------------------------------------------------

    private final View.OnClickListener mStartTimeTapped = v -> {
        Point point = block();
        // The time dialogs open only when the schedule has two or more points.
        if(point != null && mSchedule != null && mSchedule.points.size() > 1) {
            ChooserDialog dialog = new ChooserDialog();
            dialog.setTitle(getString(R.string.start_time));
            dialog.setType(EditFlowFragment.KEY_START_TIME);
            // Shown on the parent's fragment manager, unlike the duration and value dialogs below,
            // which use this fragment's child manager.
            dialog.show(getParentFragmentManager(), "start_time_dialog");
        }
    };

    private final View.OnClickListener mEndTimeTapped = v -> {
        Point point = block();
        if(point != null && mSchedule != null && mSchedule.points.size() > 1) {
            ChooserDialog dialog = new ChooserDialog();
            dialog.setTitle(getString(R.string.end_time));
            dialog.setType(EditFlowFragment.KEY_END_TIME);
            dialog.show(getParentFragmentManager(), "end_time_dialog");
        }
    };

    /**
     * Unlike the time dialogs, the parent dialog opens without checking for a selected point.
     */
    private final View.OnClickListener mMasterPressed = v -> {
        ChooserDialog dialog = new ChooserDialog();
        dialog.setTitle(getString(R.string.parent));
        dialog.setType(EditFlowFragment.KEY_MASTER);
        dialog.show(getParentFragmentManager(), "master_dialog");
    };

    private final View.OnClickListener mDeletePressed = new View.OnClickListener() {
        public void onClick(View v) {
            if(mDelegate != null) {
                mDelegate.deleteBlock();
            }
        }
    };

    private final View.OnClickListener mPrevPressed = new View.OnClickListener() {
        public void onClick(View v) {
            if(mDelegate != null) {
                mDelegate.selectPrev();
            }
        }
    };

    private final View.OnClickListener mNextPressed = new View.OnClickListener() {
        public void onClick(View v) {
            if(mDelegate != null) {
                mDelegate.selectNext();
            }
        }
    };

    private final View.OnClickListener mModePressed = new View.OnClickListener() {
        public void onClick(View v) {
            if(mDelegate != null) {
                mDelegate.pickMode();
            }
        }
    };

    // Slider View -------------------------------------------------------------------------------------------------------------------------------------------------------

    private final BlockInfoSliderView.OnValueChanged mSlidersChanged = new BlockInfoSliderView.OnValueChanged() {
        // Slider moves are forwarded as blockChanging, while valueChanged is forwarded as
        // blockChanged.
        public void valueChanging() {
            if(mDelegate != null) {
                mDelegate.blockChanging();
            }
        }

        public void valueChanged() {
            if(mDelegate != null) {
                mDelegate.blockChanged();
            }
        }

        public void chooseTime(M.PumpParameterEntry entry, Integer value) {
            Point point = block();
            if(point == null) { return; }
            // Limits depend on the primitive type, the current mode and the device model; when no
            // settings exist for that combination, no picker is shown.
            M.PumpSliderSettings sliderSettings = entry.sliderSettings(point.primitiveType, point.getPumpPrimitive().getMode(), mDevice.model);
            if(sliderSettings == null) { return; }

            // The entry name is the picker id, which onTimeChanged maps back to the entry with
            // valueOf.
            DurationPickerFragment duration = DurationPickerFragment.create(entry.toString(), getString(sliderSettings.label), sliderSettings.min.intValue(), sliderSettings.max.intValue(), sliderSettings.interval, value);
            duration.show(getChildFragmentManager(), "time_dialog");
        }

        public void editIntensity(M.PumpParameterEntry entry) {
            // Unlike chooseTime, the limits here come from the entry alone, without mode or model.
            M.PumpSliderSettings sliderSettings = entry.sliderSettings();
            Point point = block();
            if(sliderSettings == null || point == null) { return; }

            Object value = point.getPumpPrimitive().get(entry);
            // Only a Short value gets a dialog; any other stored type, or null, is ignored.
            if (value instanceof Short) {
                // The key is the entry name, so onValueChanged can map it back with valueOf.
                ValueEntryDialog dialog = ValueEntryDialog.create(entry.toString(), entry.name(), "", "%", (Short) value, sliderSettings.min.intValue(), sliderSettings.max.intValue());
                dialog.show(getChildFragmentManager(), "intensity_dialog");
            }
        }
    };

    @Override
    public void onTimeChanged(String id, long time) {
        Point point = block();
        // Unlike onValueChanged, nothing is stored when there is no delegate.
        if(point == null || mDelegate == null) { return; }

        // valueOf throws IllegalArgumentException for an id that is not an entry name; the ids
        // come from chooseTime.
        M.PumpParameterEntry entry = M.PumpParameterEntry.valueOf(id);
        // The picked long time is narrowed to int before it is stored.
        point.getPumpPrimitive().set(entry, (int) time);
        mSliderView.invalidate();
        mDelegate.blockChanged();
    }

    @Override
    public void onValueChanged(final String key, final double value) {
        Point point = block();
        if(point == null) { return; }

        M.PumpParameterEntry entry = M.PumpParameterEntry.valueOf(key);
        // The dialog value is truncated to a short before it is stored.
        point.getPumpPrimitive().set(entry, (short) value);
        mSliderView.invalidate();

        if(mDelegate != null) {
            mDelegate.blockChanged();
        }
    }

    @Override
    public String info(final String key, final double value) {
        // Returns no extra info text for the value entry dialog.
        return null;
    }

    @Override
    public String format(final String key, final double value) {
        // Stored values are ten times the shown number, so a stored 455 shows as 46 because 45.5
        // rounds half up.
        return String.valueOf(Math.round(value / 10.0));
    }

    @Override
    public double unformat(final String key, final String value) throws NumberFormatException {
        // This is the inverse of format, so typing 46 stores 460.0; text that is not a number
        // throws NumberFormatException to the caller.
        return Double.parseDouble(value) * 10.0;
    }

    // Direction Switch -------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(boolean isOn) {
        Point point = block();
        if(point == null) { return; }

        // The switch is on for forward flow, so its state is stored inverted as reverse.
        point.getPumpPrimitive().setReverse(!isOn);

        if(mDelegate != null) {
            mDelegate.blockChanged();
        }

        // Refreshes the whole panel after the direction change.
        blockUpdated();
    }

    // Update Methods -------------------------------------------------------------------------------------------------------------------------------------------------------

    private boolean _checkedSize = false;

    public void blockUpdated() {
        final Point point = block();
        // Every one of these must be present, otherwise the call does nothing; this covers calls
        // before setDevice, before onCreateView, or after the fragment is detached.
        if(mSchedule != null && point != null && mDevice != null && mSliderView != null && getContext() != null) {

            // Scale fix
            if(!_checkedSize && mSliderView.getHeight() > 0) {
                // Set only after the slider has a non-zero height, so the check runs again on
                // later calls until layout has happened, and never after that.
                _checkedSize = true;

                float factor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                // Height in dp. For example, 600 px at a factor of 3 gives 200 dp, which is not
                // above 200, so the margins stay unchanged.
                float height = mSliderView.getHeight() / factor;
                if (height > 200) {
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mModeButton.getLayoutParams();
                    // The 16 dp top margin here and the 24 dp bottom margin below are converted
                    // back to pixels with the same factor.
                    params1.setMargins(0, (int) (factor * 16), 0, 0);
                    mModeButton.setLayoutParams(params1);

                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mButtonContainer.getLayoutParams();
                    params2.setMargins(0, 0, 0, (int) (factor * 24));
                    mButtonContainer.setLayoutParams(params2);
                }
            }

            Boolean reverse = point.getPumpPrimitive().getReverse();
            // A null reverse means the primitive has no direction setting, so the switch is
            // hidden.
            if(reverse != null) {
                mDirectionSwitch.setVisibility(View.VISIBLE);
                mDirectionSwitch.setOn(!reverse);
            } else {
                mDirectionSwitch.setVisibility(View.GONE);
            }

            // Next, previous and delete are disabled when the schedule has a single point.
            mNextButton.setEnabled(mSchedule.points.size() > 1);
            mPrevButton.setEnabled(mSchedule.points.size() > 1);
            mDeleteButton.setEnabled(mSchedule.points.size() > 1);

            blockTimesUpdated();
            mDescriptionLabel.setText(point.getPumpPrimitive().getMode().info());
            mModeButton.setText(point.getPumpPrimitive().getMode().text());

            // The slider takes a list of devices, and here it is given only this one.
            mSliderView.setDevices(new List<TDevice>() {{ add(mDevice); }});
            mSliderView.setPrimitive(point.getPumpPrimitive());

            // Slave
            final TDevice master = point.getPumpPrimitive().master(mDevice);
            // The parent row shows the chosen master's name, or a choose prompt when none is set
            // but valid masters exist; outside slave modes the row is hidden.
            if(point.getPumpPrimitive().getMode().isSlaveMode() && master != null) {
                mMasterButton.setText(master.toString());
                mMasterContainer.setVisibility(View.VISIBLE);
            } else if(point.getPumpPrimitive().getMode().isSlaveMode() && PumpPrimitive.validMasters(mDevice).size() > 0) {
                mMasterButton.setText(R.string.choose);
                mMasterContainer.setVisibility(View.VISIBLE);
            } else {
                mMasterContainer.setVisibility(View.GONE);
            }
        }
    }

    public void blockTimesUpdated() {
        final Point point = block();
        if(point != null && getContext() != null) {
            // Start and end are minute values, formatted with the device's 12 or 24 hour setting.
            mStartTimeLabel.setText(TimeUtilities.convertMinuteToTime(point.getStart(), true, DateFormat.is24HourFormat(getContext())));
            mEndTimeLabel.setText(TimeUtilities.convertMinuteToTime(point.getEnd(), true, DateFormat.is24HourFormat(getContext())));
            // The minute span is multiplied by 60000 to give milliseconds, so 90 minutes becomes
            // 5400000.
            final int delta = TimeUtilities.minuteDifference(point.getEnd(), point.getStart());
            mTimeSpanLabel.setText(TimeUtilities.formatSuperShortDuration(getContext(), delta * 60000));
        }
    }

    // Override Methods -------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The delegate is the parent fragment, not the activity. A parent that does not
            // implement the interface makes the cast throw, and the exception is rethrown with the
            // context in its message. A null parent leaves the delegate null, which every handler
            // checks.
            mDelegate = (BlockInfoFragmentDelegate) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement interface.");
        }
    }
}
