/*
 * Displays and controls one dosing device of the selected tank: model, title and serial,
 * halt-state buttons, a schedule strip with today's dispensed progress, and container volume. On
 * the first resume the schedule, dose info, base station and calibration are requested through
 * MultiCommFragment unless already loaded. A successful load reaches finished(), which shows tips
 * and starts getDose(), a self-rescheduling two-second poll of DoseInfo that runs until onPause
 * clears continueGetDose. Buttons send SetC2AttrFsciRequest writes for halt state, priming and
 * container volume, and edits are saved through MultiCommFragment. Two static helpers turn
 * microliter amounts and rates into text.
 */
package com.evletia.mobius.power;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.BaseStation;
import com.c2.comm.model.BoostedBattery;
import com.c2.comm.model.Calibration;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.VectraInfo;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.c2.comm.utilities.MultiCommFragment;
import com.evletia.mobius.R;
import com.evletia.mobius.power.views.HDoseScheduleView;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.mobius.utilities.ErrorMessage;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;
import org.javatuples.Quartet;

public class RoutineFragment extends BaseNavFragment implements View.OnTouchListener, MultiCommFragment.FeatureListener, ValueEntryDialog.Listener, MenuProvider {
    /**
     * Bundle key for firstLoad, so a recreated fragment does not repeat the initial get.
     */
    private static final String KEY_FIRST_LOAD = "FIRST_LOAD";
    /**
     * Bundle key for the device serial; onCreate uses it to find the device again in the selected
     * tank.
     */
    public static final String KEY_SERIAL = "SERIAL";
    /**
     * Identifies the container-volume value-entry dialog; onValueChanged acts only on this key.
     */
    public static final String KEY_VOLUME = "VOLUME";

    /**
     * Resolved in onCreate from the selected tank; used to restore the device and to count pumps
     * for the tips.
     */
    private Tank tank;
    /**
     * Set by the one-argument constructor or restored from the saved serial; most methods
     * dereference it directly, so it must be non-null before the view is created.
     */
    private TDevice device;

    private TextView mainLabel, subLabel, serialLabel;

    private LinearLayout controlStack;
    private ImageButton pauseButton, playLeftButton, playRightButton, stopButton;

    private HDoseScheduleView scheduleView;
    private TextView dispensedLabel, dispensedValueLabel, dailyVolumeValueLabel;
    private ProgressBar scheduleProgressView;

    private RelativeLayout containerView;
    private TextView containerOptionalLabel, containerVolumeLabel, containerVolumeValueLabel, remainingLabel, remainingValueLabel;
    private ProgressBar containerProgressView;

    /**
     * Gates the DoseInfo polling loop. It is checked before each request and again before
     * rescheduling, so a response that arrives after onPause does not restart polling.
     */
    private boolean continueGetDose = true;
    /**
     * Replaced on each poll cycle, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer doseTimer = new Timer();
    /**
     * True until the first onResume decides between a full get and direct polling.
     */
    private boolean firstLoad = true;
    /**
     * Direction for priming, taken from which button was pressed: forward means clockwise.
     */
    private boolean isClockwise = true;
    /**
     * Non-null only while a prime button is held; repeats sendPrime once a second.
     */
    private Timer primeTimer;
    /**
     * False while a prime or stop-prime request is outstanding. sendPrime skips its tick and
     * onTouch refuses a new press until the response callback sets it back to true.
     */
    private boolean responded = true;

    public RoutineFragment() {
        super(R.layout.fragment_routine);
    }

    /**
     * When the framework recreates the fragment it uses the no-argument constructor, so device
     * then comes from the saved serial in onCreate.
     */
    public RoutineFragment(TDevice device) {
        super(R.layout.fragment_routine);
        this.device = device;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        if (savedInstanceState != null) {
            firstLoad = savedInstanceState.getBoolean(KEY_FIRST_LOAD, firstLoad);
            String serial = savedInstanceState.getString(KEY_SERIAL);
            // The lookup matches on serialNumber against the devices of the currently selected
            // tank.
            device = tank.devices.find(device1 -> device1.serialNumber.equals(serial));
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainLabel = view.findViewById(R.id.mainLabel);
        subLabel = view.findViewById(R.id.subLabel);
        serialLabel = view.findViewById(R.id.serialLabel); controlStack = view.findViewById(R.id.controlStack);
        ImageButton reverseButton = view.findViewById(R.id.reverseButton);
        pauseButton = view.findViewById(R.id.pauseButton);
        playLeftButton = view.findViewById(R.id.playLeftButton);
        ImageButton doseButton = view.findViewById(R.id.doseButton);
        stopButton = view.findViewById(R.id.stopButton);
        playRightButton = view.findViewById(R.id.playRightButton);
        ImageButton forwardButton = view.findViewById(R.id.forwardButton);

        View scheduleContainerView = view.findViewById(R.id.scheduleContainerView);
        scheduleView = view.findViewById(R.id.scheduleView);
        scheduleProgressView = view.findViewById(R.id.scheduleProgressView);
        dispensedLabel = view.findViewById(R.id.dispensedLabel);
        dispensedValueLabel = view.findViewById(R.id.dispensedValueLabel);
        dailyVolumeValueLabel = view.findViewById(R.id.dailyVolumeValueLabel);

        containerView = view.findViewById(R.id.containerView);
        containerProgressView = view.findViewById(R.id.containerProgressView);
        remainingLabel = view.findViewById(R.id.remainingLabel);
        remainingValueLabel = view.findViewById(R.id.remainingValueLabel);
        containerVolumeLabel = view.findViewById(R.id.containerVolumeLabel);
        containerVolumeValueLabel = view.findViewById(R.id.containerVolumeValueLabel);
        containerOptionalLabel = view.findViewById(R.id.containerOptionalLabel);

        RelativeLayout templateButton = view.findViewById(R.id.templateButton);

        doseButton.setOnClickListener(view1 -> dosePressed());
        reverseButton.setOnTouchListener(this);
        forwardButton.setOnTouchListener(this);
        pauseButton.setOnClickListener(view1 -> pausePressed());
        playLeftButton.setOnClickListener(view1 -> playPressed());
        playRightButton.setOnClickListener(view1 -> playPressed());
        stopButton.setOnClickListener(view1 -> stopPressed());
        templateButton.setOnClickListener(view1 -> templatesPressed());
        containerView.setOnClickListener(view1 -> containerPressed());
        scheduleContainerView.setOnClickListener(view1 -> schedulePressed());
    }

    @Override public void onResume() {
        super.onResume();
        // Re-enables polling that onPause turned off.
        continueGetDose = true;
        updateDisplay();
        // On the first resume an unloaded device gets the full feature load, whose finished
        // callback starts polling. A loaded device polls at once. Later resumes only poll, and
        // only when loaded.
        if (firstLoad) {
            firstLoad = false;
            if (!isLoaded()) {
                getSchedule();
            } else {
                getDose();
            }
        } else if (isLoaded()) {
            getDose();
        }
    }

    private void showTips() {
        // Tips need a context and loaded data, because the third tip depends on the tank's
        // schedules.
        if (getContext() == null || !isLoaded()) { return; }
        List<Quartet<View, String, String, Integer>> tips = new List<Quartet<View, String, String, Integer>>() {{
            add(new Quartet<>(controlStack, "DOSE_QUICK_CONTROLS", RoutineFragment.this.getString(R.string.quick_controls_let_you_unloadload_pause_stop_or_even_instant_dose), 80));
            add(new Quartet<>(containerView, "DOSE_CONTAINER_VOLUME", RoutineFragment.this.getString(R.string.a_quick_tap_lets_you_easily_reset_your_container_volume), 48));
        }};
        // The overlay tip is added only when more than one device in the tank has a
        // SparseSchedule; overlaying needs a second strip.
        if (tank.devices.filter(device -> (device.schedule instanceof  SparseSchedule)).size() > 1) {
            tips.add(new Quartet<>(scheduleView, "DOSE_OVERLAY_SCHEDULE", getString(R.string.tap_the_schedule_strip_to_overlay_other_versa_pumps), 48));
        }
        InfoViewManager.show(getContext(), tips);
    }

    @Override public void onPause() {
        super.onPause();
        // Cancels the pending poll; clearing the flag below also stops a response already in
        // flight from rescheduling.
        doseTimer.cancel();
        continueGetDose = false;
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the serial is saved; the device object is looked up again on restore.
        savedInstanceState.putString(KEY_SERIAL, device.serialNumber);
        savedInstanceState.putBoolean(KEY_FIRST_LOAD, firstLoad);
    }

    @Override public String getTitle(Context context) {
        // Returns an empty title until dose info has been read.
        if (device == null || device.doseInfo == null) {return "";}
        // For the Other application the device's own name is used, falling back to the Other label
        // when the name is empty. Any other application shows its label.
        return device.doseInfo.application == M.DoseApplication.Other ?
                (device.name.isEmpty() ?
                        context.getString(M.DoseApplication.Other.label()) :
                        device.name) :
                context.getString(device.doseInfo.application.label());
    }

    @Override public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_routine, menu);
    }

    @Override public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);
        MenuItem helpMenuItem = menu.findItem(R.id.action_help);
        MenuItem settingsMenuItem = menu.findItem(R.id.action_settings);

        // Save and help swap places: save is shown only with unsaved DoseInfo changes, and help
        // only without them.
        boolean dirty = device.doseInfo != null && device.doseInfo.dirty();
        boolean settings = device.doseInfo != null;
        if (saveMenuItem != null) { saveMenuItem.setVisible(dirty); }
        if (helpMenuItem != null) { helpMenuItem.setVisible(!dirty); }
        if (settingsMenuItem != null) { settingsMenuItem.setVisible(settings); }
    }

    @Override public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            settingsPressed();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_help) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.pumpvendor.example/hc/en-us/articles/control-tutorial"));
            startActivity(browserIntent);
            return true;
        }
        return false;
    }

    /**
     * Posts to the UI thread, because callers include comm callbacks and Timer threads.
     */
    @SuppressLint("DefaultLocale") private void updateDisplay() {
        if (getActivity() == null) { return; }
        getActivity().runOnUiThread(() -> {
            // The checks run inside the runnable, so they see the state at the moment it executes.
            // Without dose info or a SparseSchedule nothing is drawn.
            if (device.doseInfo == null) { return; }
            if (!(device.schedule instanceof SparseSchedule)) { return; }
            SparseSchedule sparseSchedule = (SparseSchedule) device.schedule;

            // Forces onPrepareMenu to run again, so the save/help swap follows the dirty flag.
            navigation.invalidateOptionsMenu();

            mainLabel.setText(device.model.getName());
            subLabel.setText(getTitle(getContext()));
            serialLabel.setText(device.serialNumber);

            // Pause shows the left play and stop buttons. Stop shows the right play and pause
            // buttons. NoHalt shows stop and pause. Any other state hides the four buttons.
            if (device.doseInfo.haltState == M.HaltState.Pause) {
                playRightButton.setVisibility(View.GONE);
                playLeftButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else if (device.doseInfo.haltState == M.HaltState.Stop) {
                playRightButton.setVisibility(View.VISIBLE);
                playLeftButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else if (device.doseInfo.haltState == M.HaltState.NoHalt) {
                playLeftButton.setVisibility(View.GONE);
                playRightButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                playLeftButton.setVisibility(View.GONE);
                playRightButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }

            // Hands the strip the current tank and device, then redraws it.
            scheduleView.tank = TankList.list(getContext()).getSelectedTank();
            scheduleView.device = device;
            scheduleView.invalidate();
            if (device.doseInfo.currentDosage != null) {
                // intValue truncates the current dosage to whole units before the percentage is
                // computed.
                double currentVolume = device.doseInfo.currentDosage.intValue();
                double dailyVolume = sparseSchedule.dailyDosage(null);
                dispensedLabel.setVisibility(View.VISIBLE);
                dispensedValueLabel.setVisibility(View.VISIBLE);
                dispensedValueLabel.setText(formatDoseVolume(getContext(), currentVolume));
                // Percent of the day's volume dispensed, guarded against an empty schedule. For
                // example, 1500 of 6000 gives 25.
                scheduleProgressView.setProgress((int) (dailyVolume == 0 ? 0 : currentVolume * 100 / dailyVolume));
                Drawable layers = scheduleProgressView.getProgressDrawable();
                if (layers instanceof LayerDrawable) {
                    LayerDrawable layer = (LayerDrawable) layers;
                    Drawable drawable = layer.findDrawableByLayerId(android.R.id.progress);
                    // Tints only the progress layer with the device colour, leaving the track
                    // untinted.
                    drawable.setColorFilter(device.doseInfo.uicolor(), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                dispensedLabel.setVisibility(View.GONE);
                dispensedValueLabel.setVisibility(View.GONE);
            }
            dailyVolumeValueLabel.setText(formatDoseVolume(getContext(), sparseSchedule.dailyDosage(null)));

            // A container volume of zero means none is set: the optional prompt is shown and the
            // volume figures are hidden.
            if (device.doseInfo.containerVolume == 0) {
                containerOptionalLabel.setVisibility(View.VISIBLE);
                containerVolumeLabel.setVisibility(View.GONE);
                containerVolumeValueLabel.setVisibility(View.GONE);
                remainingLabel.setVisibility(View.GONE);
                remainingValueLabel.setVisibility(View.GONE);
                containerProgressView.setProgress(0);
            } else {
                containerOptionalLabel.setVisibility(View.GONE);
                containerVolumeLabel.setVisibility(View.VISIBLE);
                containerVolumeValueLabel.setVisibility(View.VISIBLE);
                remainingLabel.setVisibility(View.VISIBLE);
                remainingValueLabel.setVisibility(View.VISIBLE);
                remainingValueLabel.setText(formatDoseVolume(getContext(), device.doseInfo.containerCurrentVolume));
                containerVolumeValueLabel.setText(formatDoseVolume(getContext(), device.doseInfo.containerVolume));
                // Current volume is capped at capacity and the divisor is at least 1.0. For
                // example, 250000 of 500000 gives 50, and a current volume above capacity shows
                // 100.
                containerProgressView.setProgress((int) ((Math.min(device.doseInfo.containerCurrentVolume, device.doseInfo.containerVolume) / Math.max(device.doseInfo.containerVolume, 1.0)) * 100));
            }
        });
    }

    private void schedulePressed() {
        // The schedule editor needs both dose info and a schedule.
        if (device.doseInfo == null || device.schedule == null) { return; }
        navigation.push(new DoseScheduleFragment(device));
    }

    private void containerPressed() {
        // With a container set, a sheet offers set, refill and cancel. With none set, the volume
        // entry opens directly.
        if (device.doseInfo == null || device.doseInfo.containerVolume != 0) {
            Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_routine_dialog);
            BottomSheetDialog sheet = pair.getValue0();
            View view = pair.getValue1();

            Button setButton = view.findViewById(R.id.setButton);
            Button refillButton = view.findViewById(R.id.refillButton);
            Button cancelButton = view.findViewById(R.id.cancelButton);

            setButton.setOnClickListener(view1 -> {
                // The sheet is dismissed before the value dialog opens, so the two are not shown
                // together.
                sheet.dismiss();
                setContainerVolume();
            });
            refillButton.setOnClickListener(view1 -> { refillContainer(); sheet.dismiss(); });
            cancelButton.setOnClickListener(view1 -> sheet.dismiss());
        } else {
            setContainerVolume();
        }
    }

    /**
     * Refilling writes ContainerCurrentVolume equal to the container capacity. The local value
     * changes only after the device confirms with NO_ERROR.
     */
    private void refillContainer() {
        if (device.doseInfo == null) { return; }
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "loading_dialog");
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
            try {
                // Wrapped in try because the child fragment manager throws when the fragment is no
                // longer attached by the time the response arrives.
                getChildFragmentManager().beginTransaction().remove(loadingDialog).commit();
            } catch (Exception e) {e.printStackTrace();}
            if (confirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
                device.doseInfo.containerCurrentVolume = device.doseInfo.containerVolume;
                // Persists the refilled volume with the tank list; failures show an error instead,
                // and the display refreshes either way.
                TankList.list(getContext()).save(getContext());
            } else {
                new ErrorMessage(getActivity(), confirmResponse.response_code, false);
            }
            updateDisplay();
        });
        // The attribute value is the capacity as produced by ByteUtilities.getBytes.
        request.addAttribute(M.C2Attribute.ContainerCurrentVolume, new byte[][]{ByteUtilities.getBytes(device.doseInfo.containerVolume)});
        Comm.sendRequest(getContext(), request);
    }

    /**
     * The dialog works in millilitres while containerVolume holds microliters. For example, 500000
     * is shown as 500.0.
     */
    private void setContainerVolume() {
        if (device.doseInfo == null) { return; }
        ValueEntryDialog
                .create(KEY_VOLUME, getString(R.string.container_volume), getString(R.string.ml), getString(R.string.ml), ((double) device.doseInfo.containerVolume) / 1000.0, 0, 2.14748375E06)
                .show(getChildFragmentManager(), "volume_dialog");
    }

    @Override public void onValueChanged(String key, double value) {
        if (key.equals(KEY_VOLUME) && device.doseInfo != null) {
            device.doseInfo.saveCurrentVolume = true;
            device.doseInfo.setDirty(true);
            // Converts millilitres back to microliters with truncation, so 250.5 becomes 250500.
            // Current and capacity are both set, so the container counts as full. The dirty flag
            // then makes save() write DoseInfo.
            device.doseInfo.containerCurrentVolume = device.doseInfo.containerVolume = (int) (value * 1000);
            save();
        }
    }

    @Override public String format(String key, double value) {
        // Volume entry is shown with one decimal in the user's locale.
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    @Override
    public String info(String key, double value) {
        return "";
    }

    /**
     * A comma decimal separator is accepted, and unparsable text yields 0 instead of an exception.
     */
    @Override public double unformat(String key, String string) throws NumberFormatException {
        try {
            return Double.parseDouble(string.replace(',', '.'));
        } catch (Exception e) {return 0;}
    }

    private void templatesPressed() {
        // A null loaded state means the schedule has not been fetched yet; templates need it
        // loaded.
        Boolean loaded = device.loaded(Schedule.class);
        if (loaded == null || !loaded) { return; }
        // TankSetup2Activity reads its devices from a static field, so the field is set before the
        // activity starts.
        TankSetup2Activity.devices = new List<TDevice>(){{add(device);}};
        Intent intent = new Intent(getActivity(), TankSetup2Activity.class);
        getActivity().startActivity(intent);
    }

    private void settingsPressed() {
        navigation.push(new DoseSettingsFragment(device));
    }

    private void save() {
        // Only the DoseInfo feature is written; the schedule is not part of this save.
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>(){{add(device);}}, new List<Class<? extends Feature>>() {{
            add(DoseInfo.class);
        }});
    }

    // MultiCommFragment.FeatureListener: KEY_GET is the initial get request, KEY_SAVE the save
    // request
    @Override public void cancel(int id) {
        if (id == MultiCommFragment.KEY_GET) {
            // Cancelling the initial load leaves nothing to show, so the fragment is popped.
            navigation.pop();
        }
    }

    @Override public void retry(int id) {
        if (id == MultiCommFragment.KEY_GET) {
            // Clearing the loaded flags makes the next get fetch these features again. Calibration
            // is requested again but its flag is left as is.
            device.loaded(Schedule.class, null);
            device.loaded(DoseInfo.class, null);
            device.loaded(BaseStation.class, null);
            getSchedule();
        } else if (id == MultiCommFragment.KEY_SAVE) {
            save();
        }
    }

    @Override public void finished(int id, Response.ResponseCode responseCode) {
        // The display refreshes after either request finishes. Tips and polling start only after a
        // successful initial get.
        updateDisplay();
        if (id == MultiCommFragment.KEY_GET && responseCode == Response.ResponseCode.NO_ERROR) {
            showTips();
            getDose();
        }
    }

    private void dosePressed() {
        navigation.push(new InstantDoseFragment(device));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press while a request is outstanding is refused with a toast, and the event is
            // not consumed.
            if (!responded) {
                Toast.makeText(getContext(), R.string.please_wait_the_device_is_handling_the_previous_request, Toast.LENGTH_LONG).show();
                return false;
            }
            // Ends any earlier prime before a new one starts, so two timers never run together.
            cancelPrime();
            isClockwise = view.getId() == R.id.forwardButton;
            // One prime is sent at once, then one each second while the button stays down; ticks
            // that find a request outstanding are skipped.
            sendPrime();
            primeTimer = new Timer();
            primeTimer.schedule(new TimerTask() {
                @Override public void run() { sendPrime(); }
            }, 1000, 1000);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release or cancel stops priming and refreshes the controls.
            cancelPrime();
            updateDisplay();
        }
        return true;
    }

    private void cancelPrime() {
        // Only when a prime was running, the device is returned to the Schedule operation state;
        // responded stays false until that request answers.
        if (primeTimer != null && getContext() != null) {
            primeTimer.cancel();
            responded = false;
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> responded = true);
            request.addAttribute(M.C2Attribute.OperationState, new byte[][]{{M.OperationState.Schedule.getValue()}});
            Comm.sendRequest(getContext(), request);
        }
        // Cleared unconditionally, so a later cancelPrime without a new press sends nothing.
        primeTimer = null;
    }

    /**
     * Builds a single-primitive demo scene and sends it with the Primed attribute. It runs on the
     * touch thread for the first send and on the Timer thread for repeats.
     */
    private void sendPrime() {
        if (!responded) { return; }
        if (device != null && getContext() != null) {
            responded = false;
            Scene scene = new Scene(0, M.PrimitiveType.DoseV1);
            DosePrimitive dosePrimitive = new DosePrimitive();
            // Duration, volume and flags are fixed; only the reverse flag depends on the button
            // pressed.
            dosePrimitive.set(M.PumpParameterEntry.DoseDuration, 2);
            dosePrimitive.set(M.PumpParameterEntry.DoseVolume, 300);
            dosePrimitive.set(DosePrimitive.FLAG_FREE_ROTATE);
            if (!isClockwise) {
                dosePrimitive.set(DosePrimitive.FLAG_REVERSE);
            }
            scene.primitiveData = dosePrimitive.data;
            scene.timeout = 2;
            scene.id = 1;
            // Locally the demo scene replaces whatever scene was active.
            if (device.scenes != null) {
                device.scenes.setActive(null);
                device.scenes.demoScene = scene;
            }
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
                responded = true;
                if (response.response_code != Response.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), response.response_code, false);
                }
            });
            request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{scene.getLiveDemoData()});
            // Primed is written as 1 for forward and 0 for reverse.
            request.addAttribute(M.C2Attribute.Primed, new byte[][]{isClockwise ? new byte[]{1} : new byte[]{0}});
            Comm.sendRequest(getContext(), request);
        }
    }

    private void pausePressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is informational; the halt is sent at once, without waiting for OK.
        builder.setMessage(R.string.the_versa_has_been_paused_and_will_automatically_resume_at_midnight)
                .setPositiveButton(R.string.okay, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        sendHalt(M.HaltState.Pause);
    }

    private void stopPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.the_versa_has_been_stopped_and_will_not_resume_the_schedule_until_play_is_pressed)
                .setPositiveButton(R.string.okay, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        sendHalt(M.HaltState.Stop);
    }

    private void playPressed() {
        sendHalt(M.HaltState.NoHalt);
    }

    /**
     * Locally deactivates the demo scene and stored scenes, then sets the halt state before the
     * device answers. The response is ignored.
     */
    private void sendHalt(M.HaltState haltState) {
        if (device.scenes != null) {
            device.scenes.demoScene.active(false);
            device.scenes.scenes.each(scene -> scene.active(false));
        }
        if (device.doseInfo != null) { device.doseInfo.haltState = haltState; }
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {});
        // The byte sent is the enum ordinal, so the order of M.HaltState constants decides the
        // value the device receives.
        request.addAttribute(M.C2Attribute.HaltState, new byte[][]{new byte[]{(byte) haltState.ordinal()}});
        Comm.sendRequest(getContext(), request);
        updateDisplay();
    }

    /**
     * Fetches DoseInfo and redraws on success. While polling is enabled, the next fetch is
     * scheduled two seconds after each response, error or not, so requests never overlap.
     */
    private void getDose() {
        if (!continueGetDose) { return; }
        Feature.getFeatures(Comm.context(), device, new List<Pair<Class<? extends Feature>, Boolean>>() {{
            add(new Pair<Class<? extends Feature>, Boolean>(DoseInfo.class, true));
        }}, response -> {
            if (response.response_code == Response.ResponseCode.NO_ERROR) {
                updateDisplay();
            }
            if (continueGetDose) {
                // The old timer is cancelled and replaced, because a cancelled Timer cannot be
                // reused and only one poll should be pending.
                doseTimer.cancel();
                doseTimer = new Timer();
                doseTimer.schedule(new TimerTask() {
                    @Override public void run() { getDose(); }
                }, 2000);
            }
        });
    }

    /**
     * Loads four features for this device. Its outcome comes back through finished, cancel or
     * retry with MultiCommFragment.KEY_GET.
     */
    private void getSchedule() {
        MultiCommFragment.createGet(this.getChildFragmentManager(), new List<TDevice>(){{ add(device); }}, new List<Class<? extends Feature>>(){{
            add(Schedule.class);
            add(DoseInfo.class);
            add(BaseStation.class);
            add(Calibration.class);
        }});
    }

    /**
     * Requires the schedule. DoseInfo is required only when VectraInfo.checkSupport is true for
     * the device, and BaseStation only when BoostedBattery.checkSupport is true; a null flag
     * counts as not loaded.
     */
    private boolean isLoaded() {
        Boolean scheduleLoaded = device.loaded(Schedule.class);
        Boolean doseInfoLoaded = device.loaded(DoseInfo.class);
        Boolean baseStationLoaded = device.loaded(BaseStation.class);
        return  scheduleLoaded != null && scheduleLoaded &&
                ((doseInfoLoaded != null && doseInfoLoaded) || !VectraInfo.checkSupport(device)) &&
                ((baseStationLoaded != null && baseStationLoaded) || !BoostedBattery.checkSupport(device));
    }

    /**
     * dose is in microliters per second, since dose times 60 is labelled microliters per minute.
     * For example, 50 gives 3000 µL/min, a whole number of millilitres, so the text is 3 ml/min.
     * 20 gives 1200, which is not a multiple of 1000, so the second branch shows 1.20 ml/min.
     */
    @SuppressLint("DefaultLocale") public static String formatDoseRate(Context context, double dose, boolean units) {
        if (units) {
            if (dose >= (50 / 3.0)) {
                double milli = dose * 60.0;
                if (milli % 1000 == 0) {
                    return context.getString(R.string.ml_min_format, String.format(Locale.getDefault(), "%.0f", milli / 1000.0));
                }
            }
            // From 10 µL/min upward, the rate is shown as millilitres per minute with two
            // decimals.
            if (dose >= (1 / 6.0)) {
                return context.getString(R.string.ml_min_format, String.format(Locale.getDefault(), "%.2f", (dose * 60.0) / 1000.0));
            }
            // Below that, a whole number of microliters per minute, from 0.1 µL/min upward, gets
            // one decimal. Anything else gets three.
            if (dose >= (1 / 600.0) && (dose * 60000.0) % 1000 == 0) {
                return context.getString(R.string.microliters_min_format, String.format(Locale.getDefault(), "%.1f", dose * 60.0));
            }
            return context.getString(R.string.microliters_min_format, String.format(Locale.getDefault(), "%.3f", dose * 60.0));
        } else {
            // Without units, the rate is given in ml/min, with more decimals the less the µL/min
            // value is a round number. For example, 25 gives 1500 µL/min; its remainder modulo 10
            // is 0, so the text is 1.50.
            double microlitersPerMin = dose * 60.0;
            // The 0.01 tolerance absorbs floating-point error from the multiplication by 60.
            if (microlitersPerMin % 1000 < 0.01) {
                return String.format(Locale.getDefault(), "%.0f", (microlitersPerMin / 1000.0));
            } else if (microlitersPerMin % 10 < 0.01) {
                return String.format(Locale.getDefault(), "%.2f", (microlitersPerMin / 1000.0));
            } else if (microlitersPerMin % 0.1 < 0.01) {
                return String.format(Locale.getDefault(), "%.4f", (microlitersPerMin / 1000.0));
            } else {
                return String.format(Locale.getDefault(), "%.6f", (microlitersPerMin / 1000.0));
            }
        }
    }

    public static String formatDoseRate(Context context, double dose) {
        return formatDoseRate(context, dose, true);
    }

    /**
     * Input is in microliters. 4,200,000 shows as 4 liters, and 1,500,000 as 1.5. 250000 shows as
     * 250 ml because it reaches 100000. 12340 shows as 12.3 because it reaches 10000. 500 shows as
     * 0.50, and 5 as 0.005.
     */
    @SuppressLint("DefaultLocale") public static String formatDoseVolume(Context context, double microliters, boolean units) {
        if (units) {
            if (microliters >= 3e6) {
                return context.getString(R.string.liter_format, String.format(Locale.getDefault(), "%.0f", (microliters / 1e6)));
            }
            if (microliters >= 1e6) {
                return context.getString(R.string.liter_format, String.format(Locale.getDefault(), "%.1f", (microliters / 1e6)));
            }
            if (microliters % 1000 == 0 || microliters >= 1e5) {
                return context.getString(R.string.ml_format, String.format(Locale.getDefault(), "%.0f", (microliters / 1e3)));
            }
            if (microliters % 100 == 0 || microliters >= 1e4) {
                return context.getString(R.string.ml_format, String.format(Locale.getDefault(), "%.1f", (microliters / 1e3)));
            }
            if (microliters % 10 == 0 || microliters >= 1e3) {
                return context.getString(R.string.ml_format, String.format(Locale.getDefault(), "%.2f", (microliters / 1e3)));
            } else {
                return context.getString(R.string.ml_format, String.format(Locale.getDefault(), "%.3f", (microliters / 1e3)));
            }
        } else {
            // Without units, precision depends only on trailing zeros, with no size cut-offs. For
            // example, 12340 becomes 12.34.
            if (microliters % 1000 == 0) {
                return String.format(Locale.getDefault(), "%.0f", (microliters / 1e3));
            } else if (microliters % 100 == 0) {
                return String.format(Locale.getDefault(), "%.1f", (microliters / 1e3));
            } else if (microliters % 10 == 0) {
                return String.format(Locale.getDefault(), "%.2f", (microliters / 1e3));
            } else {
                return String.format(Locale.getDefault(), "%.3f", (microliters / 1e3));
            }
        }
    }

    /**
     * Defaults to text with units, as used for the labels on this screen.
     */
    public static String formatDoseVolume(Context context, double microliters) {
        return formatDoseVolume(context, microliters, true);
    }
}
