/*
 * Lets the user run a one-off dose on a device by choosing a volume and a duration; the rate shown
 * is volume divided by duration. The volume and duration dialogs report back through
 * onValueChanged and onDurationChanged, and each change refreshes the buttons, the rate label, the
 * error text and the menu. The Dose menu item is enabled only while the rate lies between the
 * model's minimum and the lower of the model's and the user's maximum. Dosing sends a live demo
 * scene to the device, and on success the screen is popped.
 */
package com.evletia.mobius.power;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.LoadingDialog;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;

public class InstantDoseFragment extends BaseNavFragment implements DurationEntryDialog.Listener, ValueEntryDialog.Listener, MenuProvider {

    private static final String KEY_DURATION = "DURATION";
    public static final String KEY_SERIAL = "SERIAL";
    private static final String KEY_VOLUME = "VOLUME";

    private TDevice device;
    private Button volumeButton;
    private Button durationButton;
    private TextView rateLabel;
    private TextView errorLabel;

    /**
     * Volume is kept as the entered value times 1000 and duration in seconds, so the defaults are
     * 30 entered units over 60 seconds, a rate of 30000 / 60 = 500 per second.
     */
    private int volume = 30 * 1000;
    private int duration = 60;

    public InstantDoseFragment(){
        super(R.layout.fragment_instant_dose);
    }

    public InstantDoseFragment(TDevice device){
        super(R.layout.fragment_instant_dose);
        this.device = device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Tank tank = TankList.list(getContext()).getSelectedTank();
            final String serial = savedInstanceState.getString(KEY_SERIAL);
            device = tank.devices.find(device -> device.serialNumber.equals(serial));
            // The user's chosen volume and duration survive re-creation; missing keys fall back to
            // the current defaults.
            volume = savedInstanceState.getInt(KEY_VOLUME, volume);
            duration = savedInstanceState.getInt(KEY_DURATION, duration);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        volumeButton = view.findViewById(R.id.volumeButton);
        durationButton = view.findViewById(R.id.durationButton);
        rateLabel = view.findViewById(R.id.rateLabel);
        errorLabel = view.findViewById(R.id.errorLabel);

        volumeButton.setOnClickListener(event -> volumePressed());
        durationButton.setOnClickListener(event -> durationPressed());

        updateDisplay();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_dose, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_dose){
            dose();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        if (menu.findItem(R.id.action_dose) != null)
            menu.findItem(R.id.action_dose).setEnabled(!isTooFast() && !isTooSlow());
    }

    @Override
    public void onResume(){
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SERIAL, device.serialNumber);
        outState.putInt(KEY_VOLUME, volume);
        outState.putInt(KEY_DURATION, duration);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.instant_dose);
    }

    private void dose(){

        LoadingDialog dialog = new LoadingDialog();
        dialog.show(getChildFragmentManager(), "loading_dialog");

        // A scene whose dose primitive carries the chosen duration and volume; its timeout is the
        // duration cast to short.
        Scene scene = new Scene(0, M.PrimitiveType.DoseV1);
        DosePrimitive primitive = new DosePrimitive();
        primitive.set(M.PumpParameterEntry.DoseDuration, duration);
        primitive.set(M.PumpParameterEntry.DoseVolume, volume);
        scene.primitiveData = primitive.data;
        scene.timeout = (short)duration;
        scene.id = 1;

        // The cached scene list is updated so that the demo scene becomes the only active one.
        if (device.scenes != null) {
            device.scenes.setActive(null);
            device.scenes.demoScene = scene;
            device.scenes.demoScene.active(true);
        }

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            try { getChildFragmentManager().beginTransaction().remove(dialog).commit();
            } catch (Exception ex){ ex.printStackTrace(); }
            // On success the screen is popped only while still attached to an activity.
            if (response.response_code == Response.ResponseCode.NO_ERROR){
                if (getActivity() != null) {
                    navigation.pop();
                }
            } else {
                new ErrorMessage(getActivity(), response.response_code, false);
            }
        });

        request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{ scene.getLiveDemoData() });

        Comm.sendRequest(getContext(), request);
    }

    private void updateDisplay(){
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                volumeButton.setText(RoutineFragment.formatDoseVolume(getContext(), volume));
                durationButton.setText(TimeUtilities.formatDuration(getContext(), duration * 1000));
                // The rate is computed in double; for example, 30000 over 60 seconds is shown as a
                // rate of 500.
                rateLabel.setText(getString(R.string.calculated_rate_, RoutineFragment.formatDoseRate(getContext(), (double)volume / duration)));
                if (isTooSlow()) {
                    errorLabel.setText(R.string.below_min_dose_rate);
                } else if (isTooFast()) {
                    errorLabel.setText(R.string.over_max_dose_rate);
                } else {
                    errorLabel.setText("");
                }
                navigation.invalidateOptionsMenu();
            });
        }
    }

    private void volumePressed(){
        // The volume bounds follow from the rate bounds at the current duration; for example, a
        // maximum of 500 per second over 60 seconds allows up to 30000.
        double min = minDoseRate() * duration;
        double max = maxDoseRate() * duration;
        ValueEntryDialog.create(KEY_VOLUME, getString(R.string.dosage), " ", getString(R.string.ml), volume, min, max ,true).show(getChildFragmentManager(), "volume_dialog");
    }

    @Override
    public void onValueChanged(String key, double value) {
        if (key.equals(KEY_VOLUME)){
            volume = (int)value;
            updateDisplay();
        }
    }

    @Override
    public String format(String key, double value) {
        return RoutineFragment.formatDoseVolume(getContext(), value, false);
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        try {
            // Unparsable input gives 0 here instead of throwing.
            return Double.parseDouble(value.replace(',', '.')) * 1000;
        } catch (Exception ex){
            return 0;
        }
    }

    @Override
    public String info(String key, double value) {
        if (key.equals(KEY_VOLUME)){
            // Shows the rate that the candidate volume would give at the current duration while
            // the dialog is open.
            return RoutineFragment.formatDoseRate(getContext(), (double)value / duration);
        }
        return "";
    }

    private void durationPressed(){
        // The duration can be 1 to 64800 seconds (18 hours).
        DurationEntryDialog.create(KEY_DURATION, duration, 1, (int) (18 * 60 * 60)).show(getChildFragmentManager(), "duration_dialog");
    }

    @Override
    public void onDurationChanged(String key, int value) {
        if (key.equals(KEY_DURATION)){
            duration = value;
            updateDisplay();
        }
    }

    private boolean isTooSlow(){
        // Float division, so volumes that are not whole multiples of the duration are still
        // compared exactly enough.
        return (float)volume / duration < minDoseRate();
    }

    private boolean isTooFast(){
        return (float)volume / duration > maxDoseRate();
    }

    private double minDoseRate(){
        return device.model.minDoseRate();
    }

    private double maxDoseRate(){
        // A positive user limit in DoseInfo caps the model's maximum, and 0 leaves it uncapped;
        // for example, a limit of 200 and a model maximum of 500 give 200.
        double maxRate = doseInfo().maxRate;
        double deviceMax = device.model.maxDoseRate();
        if (maxRate > 0){
            return Math.min(maxRate, deviceMax);
        }
        return deviceMax;
    }

    private DoseInfo doseInfo(){
        return device.doseInfo;
    }
}
