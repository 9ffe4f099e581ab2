/*
 * Lets the user choose a calibration dose volume and duration, checks the resulting dose rate
 * against device limits, and sends both values to the device before moving the setup pager on. The
 * values live on the hosting DoseCalibrationActivity, reached through the pager delegate: the list
 * rows show them, the entry dialogs write them back through the listener callbacks, and
 * updateDisplay refreshes the rows and the start button. Both the page's own button and the
 * pager's Next button call forward. On a no-error confirmation, forward installs a demo dose scene
 * on the device and advances one page. setPageInterface must supply the delegate first, or most
 * methods do nothing.
 */
package com.evletia.mobius.power.doseCalibration;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.LoadingDialog;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.ValueEntryDialog;

import java.util.Locale;

public class DoseCalibrationSetupFragment extends Fragment implements PageDelegate, ValueEntryDialog.Listener, DurationEntryDialog.Listener, AdapterView.OnItemClickListener {

    /**
     * Three-row adapter: volume, duration, and a footer row that shows the rate warning or the
     * priming hint.
     */
    CalibrationSetupAdapter adapter;
    /**
     * Keys passed to the entry dialogs and handed back in their callbacks, so a callback can tell
     * which value was edited.
     */
    private static final String KEY_VOLUME = "VOLUME";
    private static final String KEY_DURATION = "DURATION";

    Button button;
    ListView tableView;

    /**
     * The host pager, set through setPageInterface; every read of volume, duration or device goes
     * through it cast to DoseCalibrationActivity.
     */
    PagerControllerDelegate delegate;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dose_calibration_setup, container, false);

        button = view.findViewById(R.id.button);
        tableView = view.findViewById(R.id.tableView);

        button.setOnClickListener(v -> forward());
        button.setText(R.string.start);

        adapter = new CalibrationSetupAdapter();
        tableView.setAdapter(adapter);
        tableView.setOnItemClickListener(this);
        updateDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values may have changed while the page was hidden, so the rows and the button state are
        // refreshed on each resume.
        updateDisplay();
    }

    private void forward() {
        // Nothing is sent while the rate is out of range or no device is attached; the call simply
        // returns.
        if (!isTooSlow() && !isTooFast()) {
            if (delegate instanceof DoseCalibrationActivity && ((DoseCalibrationActivity) delegate).device != null) {
                LoadingDialog loadingDialog = new LoadingDialog();
                loadingDialog.show(getChildFragmentManager(), "loading_dialog");

                // The callback may arrive off the main thread, so all dialog and view work is
                // moved onto the UI thread, and skipped if the fragment is detached.
                SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((DoseCalibrationActivity) delegate).device, response -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Fragment dialog = getChildFragmentManager().findFragmentByTag("loading_dialog");
                            if (dialog != null) {
                                try {
                                    // The loading dialog is looked up by its tag and removed; a
                                    // failing commit, such as one after state was saved, is
                                    // printed rather than allowed to crash.
                                    getChildFragmentManager().beginTransaction().remove(dialog).commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            FsciConfirmResponse fsciResponse = new FsciConfirmResponse(response);
                            if (fsciResponse.response_code == Response.ResponseCode.NO_ERROR) {
                                // The demo scene carries the chosen duration and volume as dose
                                // parameters, and its timeout is the duration narrowed to a short.
                                Scene scene = new Scene(0, M.PrimitiveType.DoseV1);
                                DosePrimitive doseData = new DosePrimitive();
                                doseData.set(M.PumpParameterEntry.DoseDuration, ((DoseCalibrationActivity) delegate).duration);
                                doseData.set(M.PumpParameterEntry.DoseVolume, ((DoseCalibrationActivity) delegate).volume);
                                scene.primitiveData = doseData.data;
                                scene.timeout = (short)((DoseCalibrationActivity) delegate).duration;
                                scene.id = 1;
                                TDevice device = ((DoseCalibrationActivity) delegate).device;
                                if (device != null && device.scenes != null) {

                                    // Whatever scene was active is cleared before the demo scene
                                    // is installed and marked active.
                                    device.scenes.setActive(null);
                                    device.scenes.demoScene = scene;
                                    device.scenes.demoScene.active(true);
                                }

                                delegate.forward(1);
                            } else {
                                // Building the ErrorMessage is the only handling of a failed
                                // confirmation; the page does not advance.
                                ErrorMessage msg = new ErrorMessage(getActivity(), fsciResponse.response_code, false);
                            }
                        });
                    }
                });

                // Each command is 5 bytes: the command's enum ordinal, then the 4 bytes
                // ByteUtilities gives for the int value.
                byte[] command = new byte[5];
                command[0] = (byte) M.CalibrationCommand.InitialVolume.ordinal();
                System.arraycopy(ByteUtilities.getBytes(((DoseCalibrationActivity) delegate).volume), 0, command, 1, 4);
                request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][] { command });

                // A fresh array is made so the volume command's bytes are not overwritten by the
                // duration command.
                command = new byte[5];
                command[0] = (byte) M.CalibrationCommand.InitialDuration.ordinal();
                System.arraycopy(ByteUtilities.getBytes(((DoseCalibrationActivity) delegate).duration), 0, command, 1, 4);
                request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][] { command });

                Comm.sendRequest(getContext(), request);
            }
        }
    }

    private void updateDisplay() {
        // Only runs once a host is known; the button is enabled and fully opaque only when the
        // rate is neither too slow nor too fast, and half transparent otherwise.
        if (getActivity() != null && delegate instanceof DoseCalibrationActivity) {
            button.setEnabled(!isTooFast() && !isTooSlow());
            button.setAlpha((isTooFast() || isTooSlow()) ? 0.5f : 1.0f);

            getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    private class CalibrationSetupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visibility is set again on each call rather than relying
            // on the inflated defaults.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_mobius, parent, false);
            }

            TextView header = convertView.findViewById(R.id.header);
            ImageView icon = convertView.findViewById(R.id.icon);
            TextView label = convertView.findViewById(R.id.label);
            TextView description = convertView.findViewById(R.id.description);
            View separator = convertView.findViewById(R.id.separator);
            TextView footerLabel = convertView.findViewById(R.id.footer);

            header.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            footerLabel.setVisibility(View.GONE);

            icon.setColorFilter(getResources().getColor(R.color.foreground20, null), PorterDuff.Mode.SRC_IN);

            switch (position) {
                case 0:
                    icon.setImageResource(R.drawable.tank_icon);

                    label.setText(R.string.dosage);
                    // Volume is stored as an int in thousandths of the dialog's mL value and
                    // formatted by RoutineFragment.
                    description.setText(RoutineFragment.formatDoseVolume(getContext(), ((DoseCalibrationActivity) delegate).volume));

                    break;

                case 1:
                    icon.setImageResource(R.drawable.tank_icon);

                    label.setText(R.string.duration);
                    // The stored duration is multiplied by 1000 before it is formatted.
                    description.setText(TimeUtilities.formatDuration(getContext(), ((DoseCalibrationActivity) delegate).duration * 1000));
                    break;

                case 2:
                    // The footer row hides the normal row views and shows exactly one message; the
                    // too-slow check wins over too-fast.
                    icon.setVisibility(View.INVISIBLE);
                    description.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.INVISIBLE);
                    separator.setVisibility(View.INVISIBLE);

                    if (isTooSlow()) {
                        footerLabel.setVisibility(View.VISIBLE);
                        footerLabel.setText(R.string.below_min_dose_rate);
                        footerLabel.setTextColor(Color.RED);
                    } else if (isTooFast()) {
                        footerLabel.setVisibility(View.VISIBLE);
                        footerLabel.setText(R.string.over_max_dose_rate);
                        footerLabel.setTextColor(Color.RED);
                    } else {
                        footerLabel.setVisibility(View.VISIBLE);
                        footerLabel.setText(R.string.be_sure_to_prime_the_pump_before_calibrating);
                        footerLabel.setTextColor(getResources().getColor(R.color.foreground80, null));
                    }
                    break;
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first two rows open an editor; taps on the footer row are ignored.
        switch (position) {
            case 0:
                volumePressed();
                break;

            case 1:
                durationPressed();
                break;
        }
    }

    private void volumePressed() {
        if (delegate instanceof DoseCalibrationActivity) {
            // Opens the volume dialog with the stored value divided by 1000, so 2500 shows as 2.5.
            ValueEntryDialog dialog = ValueEntryDialog.create(KEY_VOLUME, getString(R.string.calibration_dose), " ", getString(R.string.ml), (double) ((DoseCalibrationActivity) delegate).volume / 1000, 2, 10000);
            dialog.show(getChildFragmentManager(), "volume_dialog");
        }
    }

    @Override
    public void onValueChanged(String key, double value) {
        if (key.equals(KEY_VOLUME)) {
            if (delegate instanceof DoseCalibrationActivity) {
                ((DoseCalibrationActivity) delegate).volume = (int) (value * 1000.0);
                updateDisplay();
            }
        }
    }

    @Override
    public String format(String key, double value) {
        // One decimal in the default locale, so 2.5 may appear as "2,5"; this is why unformat
        // accepts commas.
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        try {
            // Commas are turned into points so "2,5" parses as 2.5; any parse failure yields 0.0
            // instead of throwing.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (Exception e) {
            return 0.0;
        }
    }

    @Override
    public String info(String key, double value) {
        // No extra info text is shown under the value.
        return "";
    }

    private void durationPressed() {
        if (delegate instanceof DoseCalibrationActivity) {
            DurationEntryDialog dialog = DurationEntryDialog.create(KEY_DURATION, ((DoseCalibrationActivity) delegate).duration, 1, 3600);
            dialog.show(getChildFragmentManager(), "duration_dialog");
        }
    }

    @Override
    public void onDurationChanged(String key, int value) {
        if (key.equals(KEY_DURATION)) {
            if (delegate instanceof DoseCalibrationActivity) {
                ((DoseCalibrationActivity) delegate).duration = value;
                updateDisplay();
            }
        }
    }
    @Override
    public int getSubtitleId() {
        return R.string.set_the_amount_and_duration_you_want_to_calibrate_or_use_the_suggested_value;
    }

    @Override
    public int getTitleId() {
        return R.string.dosing_calibration;
    }

    /**
     * Whether the pager has made this page current; set by setCurrent and read back by getCurrent.
     */
    boolean current = false;

    /**
     * When this page becomes current, it takes over the pager's shared buttons: Next runs the same
     * forward as the start button, and Cancel closes the pager.
     */
    @Override
    public void setCurrent(boolean current) {
        this.current = current;

        if (delegate != null && current) {
            delegate.getRightButton().setText(R.string.next);
            delegate.getRightButton().setOnClickListener(v -> forward());
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setOnClickListener(v -> delegate.close());

            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.VISIBLE);
            // isValid is always true, so Next stays enabled; an out-of-range rate is caught inside
            // forward, which then does nothing.
            delegate.getRightButton().setEnabled(isValid());
        }

    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * With no device both rate checks are false, so the button is enabled, although forward still
     * sends nothing without a device.
     */
    private boolean isTooSlow() {
        boolean tooSlow = false;

        if (delegate instanceof DoseCalibrationActivity && ((DoseCalibrationActivity) delegate).device != null) {
            // The cast makes this a float division: volume 5000 over duration 10 gives 500.0,
            // which is then compared with the model's minimum rate.
            float rate = (float) ((DoseCalibrationActivity) delegate).volume / ((DoseCalibrationActivity) delegate).duration;
            if (rate < (float) ((DoseCalibrationActivity) delegate).device.model.minDoseRate()) {
                tooSlow = true;
            }
        }

        return tooSlow;
    }

    private boolean isTooFast() {
        boolean tooFast = false;

        // Too fast means above the model's maximum rate or, when the device reports a positive
        // doseInfo.maxRate, above that rate too; a zero or negative maxRate is ignored.
        if (delegate instanceof DoseCalibrationActivity && ((DoseCalibrationActivity) delegate).device != null) {
            float rate = (float) ((DoseCalibrationActivity) delegate).volume / ((DoseCalibrationActivity) delegate).duration;
            if (rate > (float) ((DoseCalibrationActivity) delegate).device.model.maxDoseRate()) {
                tooFast = true;
            } else if (((DoseCalibrationActivity) delegate).device.doseInfo != null
                    && ((DoseCalibrationActivity) delegate).device.doseInfo.maxRate > 0 && rate > ((DoseCalibrationActivity) delegate).device.doseInfo.maxRate) {
                tooFast = true;
            }
        }

        return tooFast;
    }
}
