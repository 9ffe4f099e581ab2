/*
 * Edits one pump primitive for a live demo page. It restores the primitive from saved state or
 * arguments as JSON, adjusts it to the host's devices, and binds it to a slider view and a
 * direction switch. The slider, the duration picker and the value entry dialog call back into this
 * fragment, which writes the new value into pumpPrimitive and passes the whole primitive to the
 * host's primitiveChanged. The host activity becomes the LiveDemoDelegate in onAttach. While that
 * delegate is null, the display is left unfilled and time, intensity and direction edits are
 * ignored.
 */
package com.evletia.mobius.liveDemo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.view.BlockInfoSliderView;
import com.evletia.mobius.flow.view.DirectionSwitch;
import com.evletia.mobius.utilities.DurationPickerFragment;
import com.evletia.mobius.utilities.ValueEntryDialog;

public class FlowDemoFragment extends Fragment implements BlockInfoSliderView.OnValueChanged, ValueEntryDialog.Listener, DurationPickerFragment.DurationPickerListener, DirectionSwitch.OnCheckedChangeListener {


    //MARK: Properties
    public PumpPrimitive pumpPrimitive = new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed);

    private TextView modeLabel;
    private TextView paraLabel;

    private BlockInfoSliderView sliderView;
    private DirectionSwitch directionSwitch;

    public LiveDemoDelegate delegate;

    //MARK: Fragment cycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so edits made before a configuration change
        // survive. Both carry the primitive as JSON under KEY_PRIMITIVE.
        var saveBundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (saveBundle != null) {
            pumpPrimitive = TankList.getGson().fromJson(saveBundle.getString(KEY_PRIMITIVE), PumpPrimitive.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_flow_demo, container, false);

        if (delegate != null) {
            // onAttach runs before this, so delegate is set when the host implements
            // LiveDemoDelegate. The primitive is adjusted once per device of its type before any
            // view reads it.
            for (var device : delegate.devices(pumpPrimitive.primitiveType())) {
                pumpPrimitive.fixParameters(device);
            }
        }

        modeLabel = root.findViewById(R.id.modeLabel);
        paraLabel = root.findViewById(R.id.paraLabel);
        sliderView = root.findViewById(R.id.sliderView);
        directionSwitch = root.findViewById(R.id.direction_switch);
        sliderView.countdownLabel = root.findViewById(R.id.countdownLabel);
        directionSwitch.listener = this;

        updateDisplay();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PRIMITIVE, TankList.getGson().toJson(pumpPrimitive));
    }

    //MARK: Update Display
    private void updateDisplay() {
        if (delegate == null) {
            return;
        }

        modeLabel.setText(pumpPrimitive.getMode().toString());
        paraLabel.setText(pumpPrimitive.getMode().info());

        // A null reverse means this mode has no direction, so the switch is hidden. The switch
        // shows forward as on, hence the inversion here and again in onCheckedChanged; the two
        // must stay matched.
        Boolean  reverse = pumpPrimitive.getReverse();
        if (reverse != null) {
            directionSwitch.setVisibility(View.VISIBLE);
            directionSwitch.setOn(!reverse);
        } else {
            directionSwitch.setVisibility(View.GONE);
        }

        sliderView.setListener(this);
        sliderView.setDevices(delegate.devices(pumpPrimitive.primitiveType()));
        sliderView.setPrimitive(pumpPrimitive);
    }

    /**
     * Both the in-progress and the final slider callback report the primitive, so the host sees
     * updates during a drag as well as at its end.
     */
    @Override
    public void valueChanging() {
        if (delegate != null) {
            delegate.primitiveChanged(pumpPrimitive);
        }
    }

    @Override
    public void valueChanged() {
        if (delegate != null) {
            delegate.primitiveChanged(pumpPrimitive);
        }
    }

    @Override
    public void chooseTime(M.PumpParameterEntry p, Integer oldValue) {
        if (delegate == null) {
            return;
        }

        // The settings depend on the mode and on the host's devices. With no settings for this
        // entry, no picker is shown.
        M.PumpSliderSettings settings = p.sliderSettings(pumpPrimitive.getMode(), delegate.devices(pumpPrimitive.primitiveType()));
        if (settings != null) {
            // The entry's string is the picker key. onTimeChanged turns it back with valueOf, so
            // it must equal the constant's name.
            DurationPickerFragment.create(p.toString(),
                    getString(settings.label),
                    settings.min.intValue(),
                    settings.max.intValue(),
                    settings.interval,
                    oldValue.intValue())
                    .show(getChildFragmentManager(), "time_dialog");
        }
    }

    @Override
    public void onTimeChanged(String key, long time) {
        if (delegate == null) {
            return;
        }

        M.PumpParameterEntry p = M.PumpParameterEntry.valueOf(key);
        pumpPrimitive.set(p, (int)time);
        sliderView.invalidate();

        delegate.primitiveChanged(pumpPrimitive);
    }

    @Override
    public void editIntensity(M.PumpParameterEntry p) {
        // Opens the dialog only when the stored value is a Short. The dialog works in percent, and
        // format/unformat convert between that and the stored scale.
        M.PumpSliderSettings settings = p.sliderSettings();
        Object oldValue = pumpPrimitive.get(p);
        if (settings != null && oldValue instanceof Short) {
            ValueEntryDialog.create(p.toString(), p.name(), "", "%",
                    ((Short) oldValue).shortValue(), settings.min.intValue(), settings.max.intValue()).show(getChildFragmentManager(), "intensity_dialog");
        }
    }

    @Override
    public void onValueChanged(String key, double value) {
        if (delegate == null) {
            return;
        }

        M.PumpParameterEntry p = M.PumpParameterEntry.valueOf(key);
        // The value comes from unformat, so typing 46 arrives as 460.0 and is stored as the short
        // 460.
        pumpPrimitive.set(p, (short)(int)value);
        sliderView.invalidate();

        delegate.primitiveChanged(pumpPrimitive);
    }

    @Override
    public String info(String s, double value) {
        return null;
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        if (delegate == null) {
            return;
        }

        pumpPrimitive.setReverse(!isChecked);
        delegate.primitiveChanged(pumpPrimitive);
    }


    //MARK: Conversion is 10 times %
    @Override
    public String format(String tag, double value) {
        // Math.round rounds halves up, so a stored 455 shows as 46.
        return String.valueOf(Math.round(value/10));
    }

    @Override
    public double unformat(String tag, String text) throws NumberFormatException {
        return Double.parseDouble(text)*10.0;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, delegate stays null, which turns most
        // callbacks into no-ops.
        try {
            delegate = (LiveDemoDelegate)getActivity();
        } catch (Exception e) {e.printStackTrace();}
    }

    //MARK: Static methods
    private static final String KEY_PRIMITIVE = "PRIMITIVE";

    public static FlowDemoFragment createInstance(M.PrimitiveType t, M.PumpMode m) {
        return FlowDemoFragment.createInstance(new PumpPrimitive(t, m));
    }

    /**
     * The primitive travels as JSON in the arguments and is read back in onCreate.
     */
    public static FlowDemoFragment createInstance(PumpPrimitive p) {
        Bundle args = new Bundle();
        args.putString(KEY_PRIMITIVE, TankList.getGson().toJson(p));
        FlowDemoFragment fragment = new FlowDemoFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
