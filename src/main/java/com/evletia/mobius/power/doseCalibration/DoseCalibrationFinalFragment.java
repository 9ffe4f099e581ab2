/*
 * Lets the user enter the volume actually dosed and sends it to the device. The entry starts from
 * the activity's volume when the page becomes current and is edited in millilitres through a
 * ValueEntryDialog. It is kept as an int in thousandths of a millilitre and must reach 1 ml before
 * done() sends anything. A successful reply marks the device's calibration complete, stamps its
 * time, saves the tank list and closes the flow. cancel() instead resumes the device schedule and
 * closes without sending.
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
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.ValueEntryDialog;

import java.util.Date;
import java.util.Locale;

public class DoseCalibrationFinalFragment extends Fragment implements PageDelegate, ValueEntryDialog.Listener, AdapterView.OnItemClickListener {

    /**
     * Has two fixed rows: row 0 shows the dose volume, and row 1 is a footer that carries the
     * too-small warning while the volume is invalid.
     */
    private class CalibrationFinalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_mobius, parent, false);
            }
            TextView header = convertView.findViewById(R.id.header);
            ImageView icon = convertView.findViewById(R.id.icon);
            TextView label = convertView.findViewById(R.id.label);
            TextView description = convertView.findViewById(R.id.description);
            View separator = convertView.findViewById(R.id.separator);
            TextView footer = convertView.findViewById(R.id.footer);
            // A recycled row keeps the visibility from its last use, so every view is reset here
            // before this row's own settings apply.
            header.setVisibility(View.GONE);
            icon.setVisibility(View.INVISIBLE);
            description.setVisibility(View.GONE);
            separator.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            icon.setColorFilter(getResources().getColor(R.color.foreground20, null), PorterDuff.Mode.SRC_IN);

            if(position == 0) {
                icon.setImageResource(R.drawable.tank_icon);
                icon.setVisibility(View.VISIBLE);
                label.setText(R.string.dosage);
                label.setVisibility(View.VISIBLE);
                description.setVisibility(View.VISIBLE);
                // The raw value in thousandths is passed as is, e.g. 25500 for 25.5 ml.
                description.setText(RoutineFragment.formatDoseVolume(getContext(), actualVolume));
            } else {
                separator.setVisibility(View.INVISIBLE);
                footer.setVisibility(View.VISIBLE);
                if(!isValid()) {
                    footer.setText(R.string.volume_too_small_be_sure_to_prime_before_calibrating);
                    footer.setTextColor(Color.RED);
                } else {
                    // The text is cleared because a recycled footer may still hold the warning.
                    footer.setText("");
                }
            }
            return convertView;
        }
    }

    private static final String KEY_VOLUME = "VOLUME";

    PagerControllerDelegate delegate;

    Button button;
    ListView tableView;
    boolean current = false;
    int actualVolume = 0;

    CalibrationFinalAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the setup page's layout, with the button relabelled Done.
        final View view = inflater.inflate(R.layout.fragment_dose_calibration_setup, container, false);

        button = view.findViewById(R.id.button);
        tableView = view.findViewById(R.id.tableView);

        button.setOnClickListener(view1 -> done());
        button.setText(R.string.done);

        adapter = new CalibrationFinalAdapter();
        tableView.setAdapter(adapter);
        tableView.setOnItemClickListener(this);

        return view;
    }

    private void updateDisplay() {
        if(getActivity() != null) {
            // The enabled state and alpha are set on the calling thread; only the list refresh is
            // posted to the UI thread.
            button.setEnabled(isValid());
            button.setAlpha(isValid() ? 1.0f : 0.5f);
            getActivity().runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    private void done() {
        // Nothing is sent without a device or a valid volume; the button then does nothing.
        if(isValid() && delegate instanceof DoseCalibrationActivity && ((DoseCalibrationActivity)delegate).device != null) {
            // The tag lets the response callback find and remove this dialog.
            new LoadingDialog().show(getChildFragmentManager(), "loading_dialog");

            // The callback posts to the UI thread before touching views and does nothing once the
            // fragment has no activity.
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(((DoseCalibrationActivity) delegate).device, response -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // close the loading dialog
                        Fragment loadingFragment = getChildFragmentManager().findFragmentByTag("loading_dialog");
                        if (loadingFragment != null) {
                            // FragmentTransaction.commit throws IllegalStateException once the
                            // host's state is saved. The error is only logged, so the reply is
                            // still handled.
                            try {
                                getChildFragmentManager().beginTransaction().remove(loadingFragment).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        FsciConfirmResponse res = new FsciConfirmResponse(response);
                        // On success, the local calibration record is updated and the flow is
                        // closed. On any error code, an ErrorMessage is shown and the page stays
                        // open for another try.
                        if (res.response_code == Response.ResponseCode.NO_ERROR) {
                            TDevice device = ((DoseCalibrationActivity) delegate).device;
                            if (device != null && device.calibration != null) {
                                // Saving the tank list needs a context, so the record is changed
                                // only while one is available.
                                if (getContext() != null) {
                                    device.calibration.completed = true;
                                    // Seconds since the epoch, truncated to int.
                                    device.calibration.dateOfLast = (int) (new Date().getTime() / 1000);
                                    device.calibration.setDirty(false);
                                    TankList.list(getContext()).save(getContext());
                                }
                            }
                            delegate.close();
                        } else {
                            new ErrorMessage(getActivity(), res.response_code, false);
                        }
                    });
                }
            });

            // The payload is five bytes. Byte 0 is the ordinal of ActualVolume in
            // M.CalibrationCommand, and bytes 1 to 4 are the first four bytes from
            // ByteUtilities.getBytes(actualVolume), e.g. 25.5 ml is sent as 25500.
            byte[] value = new byte[5];
            value[0] = ((byte)M.CalibrationCommand.ActualVolume.ordinal());
            byte[] volume = ByteUtilities.getBytes(actualVolume);
            System.arraycopy(volume, 0, value, 1, 4);

            // The attribute takes an array of values, and this request sends one.
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][] { value });
            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * Leaves without sending and resumes the device schedule, as the countdown page's stop does.
     */
    private void cancel() {
        if(delegate instanceof DoseCalibrationActivity) {
            TDevice device = ((DoseCalibrationActivity)delegate).device;
            if(device != null) {
                Schedule.resumeSchedule(device);
            }
        }
        delegate.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        volumePressed();
    }

    private void volumePressed() {
        if(delegate instanceof DoseCalibrationActivity) {
            // The dialog works in ml, limited to 0 to 20000: 25500 opens as 25.5. The entered
            // value comes back through onValueChanged.
            ValueEntryDialog dialog = ValueEntryDialog.create(KEY_VOLUME, getString(R.string.amount_dosed), " ", getString(R.string.ml),(actualVolume/1000.0), 0.0, 20000.0);
            dialog.show(getChildFragmentManager(), "volume_dialog");
        }
    }

    @Override
    public void onValueChanged(String key, double v) {
        if(key.equals(KEY_VOLUME) && delegate instanceof DoseCalibrationActivity) {
            // Converts ml back to thousandths, truncating, so 12.3456 becomes 12345. The 20000 ml
            // maximum gives 20000000, which fits an int.
            actualVolume = (int)(v * 1000);
            updateDisplay();
        }
    }

    @Override
    public String format(String key, double v) {
        // Uses one decimal in the default locale, which may use a comma; unformat accepts that
        // comma.
        return String.format(Locale.getDefault(), "%.1f", v);
    }

    @Override
    public double unformat(String key, String str) throws NumberFormatException {
        try {
            // A comma separator becomes a dot, so "12,5" parses as 12.5. Text that still fails to
            // parse gives 0, which is below the 1 ml minimum of isValid.
            return Double.parseDouble(str.replace(',', '.'));
        } catch(Exception e) {
            return 0;
        }
    }

    @Override
    public String info(String key, double v) {
        return "";
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        if(delegate != null && current) {
            if(delegate instanceof DoseCalibrationActivity) {
                // Starts from the activity's volume each time the page becomes current, replacing
                // any earlier entry.
                actualVolume = ((DoseCalibrationActivity)delegate).volume;
            }
            // The countdown page hides both pager buttons, so they are shown again here and given
            // this page's actions.
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getLeftButton().setOnClickListener(v -> cancel());
            delegate.getRightButton().setText(R.string.done);
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setOnClickListener(v -> done());
            updateDisplay();
        }
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public int getSubtitleId() {
        return R.string.enter_the_amount_actually_dosed;
    }

    @Override
    public int getTitleId() {
        return R.string.dosing_calibration;
    }

    @Override
    public boolean isValid() {
        // 1000 thousandths is 1.0 ml. Below that, done() sends nothing and the footer shows the
        // warning.
        return actualVolume >= 1000;
    }

    @Override
    public void setPageInterface(PagerControllerDelegate iface) {
        this.delegate = iface;
    }
}
