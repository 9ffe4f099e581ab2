/*
 * Runs the LED low-end calibration page of a light calibration wizard, taking the user through
 * each channel in order. A table shows one row per channel. The row at index finished.size() is
 * the active one, and its no/yes buttons nudge a per-channel offset up or down. Each tap sends a
 * preview command, or a set command that marks the channel finished. The device's confirm response
 * updates the shared finished list, offset table and busy flag. Once every channel is finished, it
 * moves the pager forward one page, and both collections survive recreation as JSON in the saved
 * state.
 */
package com.evletia.mobius.lighting.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.evletia.mobius.deviceSetup.PageDelegate;
import com.evletia.mobius.deviceSetup.PagerControllerDelegate;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;

/**
 * Serves as both a page of the setup pager and the delegate that supplies rows and cells to its
 * table.
 */
public class LightCalibrationLedFragment extends Fragment implements PageDelegate, UITableView.UITableViewDelegate {
    private static final String KEY_FINISHED = "FINISHED";
    private static final String KEY_VALUES = "VALUES";

    /**
     * Assigned through setPageInterface; channel count, device access, error display and exit work
     * only when this is a LightCalibrationActivity.
     */
    PagerControllerDelegate delegate;
    UITableView tableView;

    boolean current = false;
    /**
     * True from sending a request until its response arrives; while set, the active row swaps its
     * buttons for the spinner.
     */
    boolean busy = false;
    /**
     * Zero-based indices of channels whose low end has been set. Channels finish strictly in
     * order, so its size is also the index of the active row.
     */
    List<Integer> finished;
    /**
     * Offset per zero-based channel; a missing entry counts as 0.
     */
    Hashtable<Integer, Short> _values;

    public LightCalibrationLedFragment() {
        super();
        finished = new List<>();
        _values = new Hashtable<>();
    }

    @Override
    public void setPageInterface(PagerControllerDelegate pageInterface) {
        this.delegate = pageInterface;
    }

    @Override
    public boolean getCurrent() {
        return current;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Falls back to 0 when the delegate is not the calibration activity, which leaves the table
     * with no rows.
     */
    int channelCount(){
        if (delegate instanceof LightCalibrationActivity) {
            LightCalibrationActivity controller = (LightCalibrationActivity) delegate;
            return controller.channelCount;
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_tableview, container, false);

        // Restores progress written by onSaveInstanceState so a recreated page resumes at the same
        // channel with the same offsets.
        if (savedInstanceState != null) {
            Gson gson = new Gson();
            finished = gson.fromJson(savedInstanceState.getString(KEY_FINISHED), new TypeToken<List<Integer>>() {}.getType());
            _values = gson.fromJson(savedInstanceState.getString(KEY_VALUES), new TypeToken<Hashtable<Integer, Short>>() {}.getType());
        }

        tableView = view.findViewById(R.id.tableView);
        tableView.hasFooter = false;
        tableView.hasHeader = false;

        tableView.setLight(true);
        tableView.delegate = this;

        updateDisplay();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        outState.putString(KEY_FINISHED, gson.toJson(finished));
        outState.putString(KEY_VALUES, gson.toJson(_values));
    }

    /**
     * Does nothing when detached or when the delegate is not the activity. The reload is posted to
     * the UI thread because it is also called from the request callback.
     */
    private void updateDisplay() {
        if(getActivity() != null && delegate instanceof LightCalibrationActivity) {
            getActivity().runOnUiThread(() -> { tableView.reloadData(); });
        }
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return channelCount();
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_led_calibration;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        if (layoutId == R.layout.list_item_led_calibration) {
            View view = LayoutInflater.from(getContext())
                    .inflate(layoutId, tableView, false);

            return new LedCalibrationHolder(view);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof LedCalibrationHolder)) {
            return;
        }
        LedCalibrationHolder holder = (LedCalibrationHolder) viewHolder;

        // Rows are zero-based, so labels are one-based: row 0 shows channel 1.
        holder.channelLabel.setText(getString(R.string.channel_i, indexPath.row + 1));
        // Listeners are rebound on every update so each button carries the index of the row it is
        // currently bound to.
        holder.noButton.setOnClickListener(v -> noTapped(indexPath.row));
        holder.yesButton.setOnClickListener(v -> yesTapped(indexPath.row));
        // With finished = [0, 1], rows 0 and 1 show a checkmark. Row 2 is active and shows
        // buttons, or the spinner while busy. Rows 3 and later are dimmed to half opacity with
        // nothing shown.
        if (finished.contains(indexPath.row)) {
            holder.itemView.setAlpha(1);
            holder.noButton.setVisibility(View.INVISIBLE);
            holder.yesButton.setVisibility(View.INVISIBLE);
            holder.checkmark.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.INVISIBLE);
        } else if (finished.size() == indexPath.row) {
            holder.itemView.setAlpha(1);
            holder.noButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            holder.yesButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            holder.checkmark.setVisibility(View.INVISIBLE);
            holder.loadingView.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.itemView.setAlpha(0.5f);
            holder.noButton.setVisibility(View.INVISIBLE);
            holder.yesButton.setVisibility(View.INVISIBLE);
            holder.checkmark.setVisibility(View.INVISIBLE);
            holder.loadingView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public int getTitleId() {
        return R.string.calibration;
    }

    @Override
    public int getSubtitleId() {
        return R.string.led_calibration_direction;
    }

    @Override
    public void setCurrent(boolean current) {
        this.current = current;
        if (delegate != null && current) {
            delegate.getLeftButton().setText(R.string.cancel);
            delegate.getLeftButton().setOnClickListener(v -> cancel());
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.INVISIBLE);

            updateDisplay();
        }
    }

    /**
     * Starting from 0, each "no" raises the offset and previews it (0 → 1 → 2). A "no" after the
     * offset has gone negative ends the channel instead.
     */
    private void noTapped(int zeroBased) {
        if (value(zeroBased) < 0) {
            // Finish calibration of this channel
            sendCommand(zeroBased, true);
        }
        else {
            // Preview and continue
            increment(zeroBased);
            sendCommand(zeroBased, false);
        }
    }

    /**
     * Mirrors noTapped: "yes" at 0 or below lowers and previews (0 → -1 → -2). A "yes" while the
     * offset is positive ends the channel, so the first tap on a channel always previews.
     */
    private void yesTapped(int zeroBased) {
        if (value(zeroBased) > 0) {
            // Finish calibration of this channel
            sendCommand(zeroBased, true);
        }
        else {
            // Preview and continue
            decrement(zeroBased);
            sendCommand(zeroBased, false);
        }
    }

    /**
     * Builds one request that may carry up to two calibration commands, then sends it; the
     * response callback records completion and advances the page.
     */
    private void sendCommand(int zeroBased, boolean calibrate) {

        byte[] bytes;
        TDevice device = null;
        if(delegate instanceof LightCalibrationActivity) {
            device = ((LightCalibrationActivity)delegate).device;
        }
        // Without a device nothing is sent and busy stays false, so the row keeps its buttons.
        if (device == null) {
            return;
        }

        busy = true;
        updateDisplay();

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            // Cleared before checking the result so the buttons come back on both success and
            // error.
            busy = false;

            FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);

            if (confirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
                if(calibrate) {
                    // The channel is recorded only once the device confirms the set command; a
                    // preview success changes nothing but the display.
                    finished.add(zeroBased);
                }
                updateDisplay();
                // Once the last set command is confirmed, finished covers every channel and the
                // pager advances one page.
                if (finished.size() == channelCount() && getActivity() != null) {
                    // All Channels Are Complete
                    getActivity().runOnUiThread(() -> delegate.forward(1));
                }
            } else if((delegate instanceof LightCalibrationActivity)) {
                    updateDisplay();
                    ((LightCalibrationActivity)delegate).showError(confirmResponse.response_code);
            }
        });

        // Command
        bytes = new byte[]{ (byte) (
                calibrate
                    ? M.CalibrationCommand.LedSetLowEnd.ordinal()
                    : M.CalibrationCommand.LedPreviewLowEnd.ordinal()),
                // Channel
                0x00, 0x00,
                // Value
                0x00, 0x00};
        // Payload is five bytes: command ordinal at 0, channel in bytes 1–2, value in bytes 3–4,
        // each produced by ByteUtilities.getBytes from a short.
        System.arraycopy(ByteUtilities.getBytes((short)zeroBased), 0, bytes, 1, 2);
        // A set command sends the adjusted final value; a preview sends the raw current offset.
        System.arraycopy(ByteUtilities.getBytes((calibrate ? finalValue(zeroBased) : value(zeroBased))), 0, bytes, 3, 2);
        request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});

        // Chain the preview of the next channel, or start high end calibration after the last one

        if(calibrate && finished.size() + 1 < channelCount()) {
            // finished does not yet contain this channel, because it is added only in the
            // response, hence the +1. With 3 channels, setting channel 0 (finished size 0) chains
            // a preview of channel 1 at its stored offset, or 0 if none.
            bytes = new byte[]{ (byte) M.CalibrationCommand.LedPreviewLowEnd.ordinal(),
                    // Channel
                    0x00, 0x00,
                    // Value
                    0x00, 0x00};
            System.arraycopy(ByteUtilities.getBytes((short)(zeroBased + 1)), 0, bytes, 1, 2);
            System.arraycopy(ByteUtilities.getBytes(value(zeroBased + 1)), 0, bytes, 3, 2);
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});
        }
        else if (finished.size() + 1 == channelCount() && calibrate) {
            // Command
            bytes = new byte[]{ (byte) M.CalibrationCommand.LedHighEnd.ordinal(),
                    // Channel
                    0x00, 0x00,
                    // Value
                    0x00, 0x00};
            // After the last channel's set command, the same request also starts high-end
            // calibration, with channel and value left at zero.
            request.addAttribute(M.C2Attribute.CalibrationCommand, new byte[][]{bytes});
        }

        Comm.sendRequest(getContext(), request);
    }

    /**
     * Reading an absent channel also stores 0 for it, so later increments start from a stored
     * entry.
     */
    private short value(int zeroBased) {
        if (_values.get(zeroBased) != null) {
            return _values.get(zeroBased);
        } else {
            _values.put(zeroBased, (short) 0);
            return 0;
        }
    }

    /**
     * The short cast wraps, so incrementing 32767 yields -32768; decrement wraps the other way.
     */
    private void increment(int zeroBased) {
        if (_values.get(zeroBased) != null) {
            _values.put(zeroBased, (short) (_values.get(zeroBased) + 1));
        } else {
            _values.put(zeroBased, (short) 1);
        }
    }

    private void decrement(int zeroBased) {
        if (_values.get(zeroBased) != null) {
            _values.put(zeroBased, (short) (_values.get(zeroBased) - 1));
        } else {
            _values.put(zeroBased, (short) -1);
        }
    }

    /**
     * A negative offset is moved one step back toward zero, so -2 is sent as -1. A positive offset
     * is sent unchanged, and an absent entry sends 0.
     */
    private short finalValue(int zeroBased) {
        Short value = _values.get(zeroBased);
        if (value != null) {
            if (_values.get(zeroBased) < 0) {
                return (short) (_values.get(zeroBased) + 1);
            } else {
                return value;
            }
        } else {
            return 0;
        }
    }

    /**
     * Tells the activity to leave calibration before the pager closes.
     */
    private void cancel() {
        if (delegate instanceof LightCalibrationActivity) {
            LightCalibrationActivity controller = (LightCalibrationActivity) delegate;
            controller.exitCalibration();
        }
        delegate.close();
    }

    /**
     * Caches the row's subviews once per inflated row so updateRow can set text and visibility
     * without further lookups.
     */
    public static class LedCalibrationHolder extends RecyclerView.ViewHolder {
        public final TextView channelLabel;
        public final Button noButton;
        public final Button yesButton;
        public final ProgressBar loadingView;
        public final ImageView checkmark;

        public LedCalibrationHolder(View itemView) {
            super(itemView);
            channelLabel = itemView.findViewById(R.id.channelLabel);
            noButton = itemView.findViewById(R.id.noButton);
            yesButton = itemView.findViewById(R.id.yesButton);
            loadingView = itemView.findViewById(R.id.loadingView);
            checkmark = itemView.findViewById(R.id.checkmark);
        }
    }
}
