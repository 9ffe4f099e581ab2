/*
 * Edits a lighting point schedule for the selected tank's lighting devices that share one group
 * mask, and keeps those devices' features in sync with each edit. Edits arrive through delegate
 * callbacks from the schedule view: scheduleChanged applies the schedule to every matching device
 * and persists the tank list, and saveSchedule pushes the Schedule and InsolationSchedule features
 * to hardware. The play and sendLiveDemo methods send playback and preview commands to the first
 * connected device. PauseUpdate playback traffic is throttled by a small shared state of response
 * flag, resend flag, timer and last arguments. initialSchedule is the saved baseline; back
 * navigation compares CRCs against it to decide whether to offer save or discard.
 */
package com.evletia.mobius.lighting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.BPointScheduleView;
import com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider.PowerSliderContainer;
import com.evletia.mobius.liveDemo.LiveDemoHandler;
import com.evletia.mobius.scenes.SceneSheetDialog;
import com.evletia.mobius.tankSetup.TankSetupModel;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.utilities.SliderFragment;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Quartet;

public class SimpleEditLightingFragment extends BaseNavFragment implements LiveDemoHandler.LiveDemoHandlerDelegate, BPointScheduleView.BPointScheduleViewDelegate,
                                     TextEditDialog.OnClose, ValueEntryDialog.Listener, MultiCommFragment.FeatureListener, SliderFragment.SliderListener, MenuProvider {

    /**
     * No-argument form used when the fragment is recreated; schedule, baseline and group then come
     * only from the saved state bundle read in onCreate.
     */
    public SimpleEditLightingFragment() {
        super(R.layout.fragment_simple_edit_lighting);
    }
    /**
     * Milliseconds; compared with Date.getTime differences and also used as the Timer delay, so
     * both share one unit.
     */
    private static final long SEND_INTERVAL = 500;
    private BPointScheduleView scheduleView;
    /**
     * Null means the ungrouped devices (those whose groupMask is null); otherwise only devices
     * whose groupMask equals this value are edited.
     */
    private Long group = null;
    /**
     * Baseline the CRC check in onBackPressed compares against; saveSchedule replaces it so a
     * saved schedule no longer counts as changed.
     */
    private PointSchedule initialSchedule;
    private Tank tank;
    /**
     * True when no throttled playback request is awaiting its response; it starts true so the
     * first PauseUpdate can be sent at once.
     */
    private boolean responded = true;
    /**
     * Set when a PauseUpdate arrives while a request is still awaiting its response, so the
     * response callback resends the latest stored arguments.
     */
    private boolean sendAgain = false;
    private Timer sendTimer = null;
    private long lastSent = 0;
    /**
     * lastTime, lastDuration and lastAction hold the newest PauseUpdate arguments, so a delayed
     * resend carries the latest position rather than the one that was blocked.
     */
    private short lastTime = 0;
    private M.SchedulePlaybackDuration lastDuration = M.SchedulePlaybackDuration.ThirtySeconds;
    private M.SchedulePlaybackAction lastAction = M.SchedulePlaybackAction.StartResume;
    private LiveDemoHandler liveDemoHandler;
    private List<TDevice> devices;
    private MenuItem saveButton;

    public M.VisualID _tmpVisual = M.VisualID.CoolWhite;

    private static final String KEY_SCHEDULE = "KEY_SCHEDULE";
    private static final String KEY_INITIAL_SCHEDULE = "KEY_INITIAL_SCHEDULE";
    private static final String KEY_IS_INSOLATION = "KEY_IS_INSOLATION";
    private static final String KEY_GROUP = "KEY_GROUP";

    private static final String KEY_INTENSITY = "KEY_INTENSITY";

    private PointSchedule schedule;

    /**
     * Clears previousSettings on the passed schedule before snapshotting it, so the baseline is
     * taken from the schedule after that reset.
     */
    public SimpleEditLightingFragment(PointSchedule schedule, Long group) {
        super(R.layout.fragment_simple_edit_lighting);
        this.schedule = schedule;
        this.group = group;
        this.schedule.previousSettings = new List<>();
        initialSchedule = new PointSchedule(this.schedule);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tank = TankList.list(getContext()).getSelectedTank();
        liveDemoHandler = new LiveDemoHandler(this);

        // The insolation flag picks the Gson target class, because the field type alone would
        // deserialize an InsolationSchedule as a plain PointSchedule.
        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();
            if (savedInstanceState.getBoolean(KEY_IS_INSOLATION)) {
                schedule = gson.fromJson(savedInstanceState.getString(KEY_SCHEDULE), InsolationSchedule.class);
            } else {
                schedule = gson.fromJson(savedInstanceState.getString(KEY_SCHEDULE), PointSchedule.class);
            }
            initialSchedule = gson.fromJson(savedInstanceState.getString(KEY_INITIAL_SCHEDULE), PointSchedule.class);
            // Group is restored only when the key exists, since onSaveInstanceState writes it only
            // for a non-null group; a missing key leaves group null.
            if (savedInstanceState.containsKey(KEY_GROUP)) {
                this.group = savedInstanceState.getLong(KEY_GROUP);
            }
        }

        // Keeps lighting devices whose mask matches the group: both null, or equal by value. A
        // device with a mask is excluded when group is null, and vice versa.
        devices = tank.devices.filter(d -> d.primitive.category() == M.DeviceCategory.Lighting && ((d.groupMask == null && group == null) || (d.groupMask != null && d.groupMask.equals(group))));
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleView = view.findViewById(R.id.scheduleView);

        // An intensity slider dialog left over from a recreated fragment is dismissed, so a stale
        // dialog is not left showing over the newly built view.
        Fragment dialog = getChildFragmentManager().findFragmentByTag("intensity_dialog");
        if (dialog instanceof DialogFragment)
            ((DialogFragment)dialog).dismiss();

        List<LightPowerInfo> powerList = new List<>();
        for (TDevice device : devices) {
            if (device.maxPower != null) {
                LightPowerInfo newPower = new LightPowerInfo(device.model, device.maxPower.copy(), device.normalPower != null ? device.normalPower.copy() : null);
                // Deduplicates by LightPowerInfo equality, so several devices of one model with
                // equal power data add a single entry.
                if (!powerList.contains(newPower)) {
                    powerList.add(newPower);
                }
            }
        }
        // Ends as the smallest supported-index count among devices that support the schedule
        // attribute. 10000 only seeds the first min, so counts 24 and 12 give 12. If no device
        // reports indices it stays null and maxPoints keeps its default.
        Integer maxShortIndices = null;
        for (TDevice srcDevice : devices) {
            if (srcDevice.isSupported(schedule.scheduleAttribute())) {
                short[] supportedIndices = srcDevice.supportedIndexes(schedule.scheduleAttribute());
                if (supportedIndices != null) {
                    maxShortIndices = Math.min(supportedIndices.length, maxShortIndices != null ? maxShortIndices : 10000);
                }
            }
        }
        TDevice deviceWithInsolation = devices.find(d -> d.insolation != null);
        Insolation insolation = deviceWithInsolation != null ? deviceWithInsolation.insolation : null;
        // With insolation enabled on an insolation schedule, each power entry for a known visual
        // is rescaled. Moonlight visuals are multiplied by 10, others divided by 10 and truncated
        // to int. For example, 250 becomes 2500 for moonlight and 25 otherwise.
        if (insolation != null && insolation.enabled && schedule instanceof InsolationSchedule) {
            for (int i = 0; i < powerList.size(); i++) {
                LightPowerInfo power = powerList.get(i);
                for (int j = 0; j < power.maxPower.entries.size(); j++) {
                    M.VisualID visual = M.VisualID.getVisualID(power.maxPower.entries.get(j).getValue0());
                    if (visual != null) {
                        power.maxPower.entries.set(j, power.maxPower.entries.get(j).setAt1((int) (power.maxPower.entries.get(j).getValue1() * (visual.isMoonlight() ? 10 : 1.0d/10.0d))));
                        if (power.normalPower != null) {
                            // The normal-power entry at the same index j is scaled alike, which
                            // assumes its entries line up with those of maxPower.
                            power.normalPower.entries.set(j, power.normalPower.entries.get(j).setAt1((int) (power.normalPower.entries.get(j).getValue1() * (visual.isMoonlight() ? 10 : 1.0d / 10.0d))));
                        }
                    }
                }
            }
        }
        if (maxShortIndices != null) {
            scheduleView.maxPoints = maxShortIndices;
        }
        // All view inputs are assigned before refresh so the first draw uses this fragment's
        // schedule, power limits and device time.
        scheduleView.delegate = this;
        scheduleView.insolation = insolation;
        scheduleView.powerList = powerList;
        scheduleView.time = tank.getDateTime();
        scheduleView.schedule = schedule;
        // Acclimation and lunar data come from the first matching device that has them; if no
        // device has them, the view's own values are left unchanged.
        TDevice deviceWithAcclimation = devices.find(d -> d.acclimation != null);
        if (deviceWithAcclimation != null) {
            scheduleView.acclimation = deviceWithAcclimation.acclimation;
        }
        TDevice deviceWithLunar = devices.find(d -> d.lunar != null);
        if (deviceWithLunar != null) {
            scheduleView.lunar = deviceWithLunar.lunar;
        }
        scheduleView.refresh();

        List<Quartet<View, String, String, Integer>> items = new List<>();
        items.add(new Quartet<>(view.findViewById(R.id.graph),"LIGHTING_TWO_FINGER_SLIDE_VERTICAL",getString(R.string.use_a_2_finger_vertical_swipe_to_adjust_all_intensities_at_once),Gravity.TOP));
        items.add(new Quartet<>(view.findViewById(R.id.graph),"LIGHTING_TWO_FINGER_SLIDE_HORIZONTAL",getString(R.string.use_a_2_finger_horizontal_swipe_to_move_the_entire_schedule),Gravity.TOP));

        // Add info for scene button.
        ImageButton sceneButton = view.findViewById(R.id.sceneButton);
        if (sceneButton != null) {
            sceneButton.setOnClickListener(v -> new SceneSheetDialog().show(getChildFragmentManager(), "scene_sheet"));
            items.add(new Quartet<>(sceneButton, "DASHBOARD_SCENE_BUTTON", getString(R.string.tap_to_trigger_a_scene), Gravity.BOTTOM));
        }
        InfoViewManager.show(getContext(), items);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen while the edit panel is open and no playback view is shown closes
        // editing by passing false. The okay action passes true instead.
        if (scheduleView.editView.getVisibility() == View.VISIBLE && scheduleView.extraLarge == null) {
            scheduleView.exitEditing(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back handling checks in order and consumes the press at the first match. First it closes
        // an open edit panel, then it stops a playback that has not reached playEndTime, then it
        // asks about unsaved changes. Only then does it fall through to default navigation.
        if (scheduleView.editView.getVisibility() == View.VISIBLE && scheduleView.extraLarge == null) {
            scheduleView.exitEditing(false);
            return false;
        }
        else if (scheduleView.playEndTime.getTime() > new Date().getTime()) {
            scheduleView.stopPressed();
            return false;
        }
        else if (initialSchedule != null && initialSchedule.crc(devices.get(0), (short) -1) != schedule.crc(devices.get(0), (short) -1)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setMessage(R.string.discard_changes_to_the_schedule)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveSchedule())
                    .setNeutralButton(R.string.cancel, (dialog, which) -> {})
                    .setNegativeButton(R.string.discard, (dialog, which) -> {
                        // Discard rebuilds each point from its primitive type and raw data and
                        // drops any that createPoint cannot rebuild. It then sorts, restores
                        // intensity, and reapplies the result to the devices before popping the
                        // screen.
                        schedule.points.clear();
                        for (Point p: initialSchedule.points) {
                            Point createdPoint = Point.createPoint(p.primitiveType, p.getData());
                            if (createdPoint != null)
                                schedule.points.add(createdPoint);
                        }
                        schedule.sort();
                        schedule.intensity = initialSchedule.intensity;
                        scheduleChanged();
                        navigation.pop();
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();

        // The cast makes Gson serialize the insolation subclass's fields; KEY_IS_INSOLATION
        // records which class onCreate must deserialize into.
        if (schedule instanceof InsolationSchedule) {
            outState.putString(KEY_SCHEDULE, gson.toJson((InsolationSchedule) schedule));
        } else {
            outState.putString(KEY_SCHEDULE, gson.toJson(schedule));
        }
        outState.putString(KEY_INITIAL_SCHEDULE, gson.toJson(initialSchedule));
        outState.putBoolean(KEY_IS_INSOLATION, schedule instanceof InsolationSchedule);
        if (this.group != null)
            outState.putLong(KEY_GROUP, this.group);
    }

    @Override
    public boolean isLargeTitle() {
        return false;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_simple_edit_lighting, menu);
        saveButton = menu.findItem(R.id.action_save);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            saveSchedule();
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_okay) {
            doneEditing();
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_kelvin) {
            toggleEditing();
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_sliders) {
            toggleEditing();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        if (devices != null && scheduleView != null) {
            // Dirty when any device holds a Schedule or InsolationSchedule feature that reports
            // unsaved changes.
            boolean dirty = devices.contains(d -> (d.get(Schedule.class) != null && d.get(Schedule.class).dirty())
                    || (d.get(InsolationSchedule.class) != null && d.get(InsolationSchedule.class).dirty()));
            boolean isEditing = scheduleView.editView.getVisibility() == View.VISIBLE;
            boolean isPlaying = scheduleView.extraLarge != null;
            boolean isSliders = scheduleView.editView.isSliders;
            if (menu.findItem(R.id.action_okay) != null)
                menu.findItem(R.id.action_okay).setVisible(isEditing && !isPlaying);
            if (menu.findItem(R.id.action_sliders) != null)
                menu.findItem(R.id.action_sliders).setVisible((isEditing || isPlaying) && !isSliders);
            if (menu.findItem(R.id.action_kelvin) != null)
                menu.findItem(R.id.action_kelvin).setVisible((isEditing || isPlaying) && isSliders);
            if (menu.findItem(R.id.action_save) != null)
                menu.findItem(R.id.action_save).setVisible(dirty && (!isEditing || isPlaying));
        }
    }

    @Override public boolean canRotate() { return true; }
    @Override public void stateChanged() { navigation.invalidateOptionsMenu(); }

    @Override
    public void scheduleChanged() {
        // Returns early when the fragment is detached. Otherwise, on the UI thread, the schedule
        // is applied to every device, the tank list is persisted and the menu is refreshed.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            for(TDevice device : devices){
                Schedule.apply(device, schedule);
            }

            TankList.list(getContext()).save(getContext());
            stateChanged();
        });
    }

    private void updateSaveButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> navigation.invalidateOptionsMenu());
        }
    }

    @Override
    public void play(short timeSelection, M.SchedulePlaybackDuration duration, M.SchedulePlaybackAction action) {
        // Payload is the time selection's bytes followed by one duration byte and one action byte.
        List<Byte> payload = new List<>();
        payload.addAll(ByteUtilities.classify(ByteUtilities.getBytes(timeSelection)));
        payload.add(duration.getValue());
        payload.add(action.getValue());
        List<CommDevice> candidates = Comm.findConnectedDevices(tank);
        if (candidates.size() > 0) {
            // Any action other than PauseUpdate is sent at once without waiting for a response. It
            // clears sendAgain and cancels a pending timer so a queued scrub cannot arrive after
            // it.
            if (action != M.SchedulePlaybackAction.PauseUpdate) {
                sendAgain = false;
                if (sendTimer != null) {
                    sendTimer.cancel();
                    sendTimer = null;
                }

                CommDevice device = candidates.get(0);
                SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, (Response response) -> {
                });
                request.addAttribute(M.C2Attribute.SchedulePlayback, new byte[][]{ByteUtilities.declassify(payload)});
                // A sub-group bitmap of 0 falls back to the whole tank group; otherwise only the
                // sub-group is addressed.
                request.setGroup((tank.parseSubGroupBitmap(group) == 0) ? tank.group : tank.parseSubGroupBitmap(group));
                request.setWaitForResponse(false);

                Comm.sendRequest(getContext(), request);
            }
            else {
                // PauseUpdate is throttled so at most one request is awaiting a response at a
                // time. A send goes out only after the previous one has responded and more than
                // SEND_INTERVAL ms have passed. A call 200 ms after a sent one therefore starts a
                // 500 ms timer instead.
                lastTime = timeSelection;
                lastDuration = duration;
                lastAction = action;
                if (responded && (new Date().getTime() - lastSent > SEND_INTERVAL)) { // If the OTW is not full, send the command
                    responded = false;
                    sendAgain = false;

                    CommDevice device = candidates.get(0);
                    SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, (Response response) -> {
                        responded = true;
                        // A resend happens only after a NO_ERROR response; after an error
                        // response, responded becomes true but the pending update is not sent
                        // until the next call.
                        if (response.response_code == Response.ResponseCode.NO_ERROR && sendAgain) {
                            sendLastPlayCommand();
                        }
                    });
                    lastSent = new Date().getTime();
                    request.addAttribute(M.C2Attribute.SchedulePlayback, new byte[][]{ByteUtilities.declassify(payload)});
                    request.setGroup((tank.parseSubGroupBitmap(group) == 0) ? tank.group : tank.parseSubGroupBitmap(group));

                    Comm.sendRequest(getContext(), request);
                }
                else if (!responded) { // If the OTW is full, then set a flag to send again once we get a response
                    sendAgain = true;
                }
                else if (sendTimer == null){ // Otherwise, wait for the last send interval to expire
                    sendTimer = new Timer();
                    sendTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendLastPlayCommand();
                        }
                    }, SEND_INTERVAL);
                }
            }
        }
    }

    private void sendLastPlayCommand() {
        // Clears the timer reference before replaying, so the replay can schedule a new timer if
        // the interval still has not elapsed.
        sendTimer = null;
        play(lastTime, lastDuration, lastAction);
    }

    private void doneEditing() {
        scheduleView.exitEditing(true);
    }

    private void toggleEditing() {
        scheduleView.editView.setSliders(!scheduleView.editView.isSliders);
        navigation.invalidateOptionsMenu();
    }

    private void saveSchedule() {
        // The baseline is reset before sending, so the back-press check treats the current
        // schedule as saved even while the save is still in progress.
        initialSchedule = new PointSchedule(schedule);
        saveButton.setVisible(false);
        MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{
            add(Schedule.class);
            add(InsolationSchedule.class);
        }});
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Tank getTank() {
        return tank;
    }

    @Override
    public void retry(int requestCode) {
        // A retry from the save dialog reruns the whole save, which resets the baseline again and
        // hides the save item.
        saveSchedule();
    }

    @Override
    public void cancel(int requestCode) {
    }

    @Override
    public void finished(int requestCode, Response.ResponseCode responseCode) {
        // On completion the menu is rebuilt, so the save item reappears only if some device
        // feature is still dirty.
        updateSaveButton();
    }

    @Override
    public void sendLiveDemo(LightPrimitive primitive) {
        LightPrimitive newPrimitive = primitive.copy();
        // Cloud and storm probabilities are zeroed in the copy sent for the preview, leaving the
        // caller's primitive unchanged.
        if (newPrimitive.visuals().contains(M.VisualID.CloudProbability))
            newPrimitive.set(M.VisualID.CloudProbability, (short)0);
        if (newPrimitive.visuals().contains(M.VisualID.StormProbability))
            newPrimitive.set(M.VisualID.StormProbability, (short)0);

        // When an intensity is set and the second value from getIntensitiesAtCurrentTime is false,
        // each LED visual's percent is scaled by intensity/1000. For example, intensity 500 halves
        // a 60% channel to 30% before converting back to a raw value.
        if (schedule.intensity != null && !schedule.getIntensitiesAtCurrentTime().getValue1()) {
            HashMap<M.VisualID, Double> percentLookup = LightPowerInfo.getMaxPercentage(newPrimitive, scheduleView.powerList, false);
            for (M.VisualID visual : newPrimitive.visuals().filter(v -> v.isLed())) {
                double maxPercent = percentLookup.getOrDefault(visual, 100d);
                double percent = LightPowerInfo.getPercentValue(newPrimitive.get(visual), 2000, maxPercent) * ((double)schedule.intensity / 1000d);
                newPrimitive.set(visual, (short)LightPowerInfo.getIntensityFromPercentage(percent, maxPercent));
            }
        }
        // The preview is sent with a fixed argument of 10 to the sub-group bitmap, not the
        // whole-tank fallback that play uses.
        liveDemoHandler.send(newPrimitive, (short) 10, tank.parseSubGroupBitmap(group));
    }

    @Override
    public void onClose(int tag, Object result) {
        // Only the template name dialog is handled, and empty names are ignored.
        if (tag == TankSetupModel.KEY_TEMPLATE_NAME && result instanceof String) {
            String name = (String) result;
            if (name.length() > 0) {
                TankSetupModel.enteredName(getContext(), name);
            }
        }
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        // Typed values become tenths: "12.5" gives 125.
        return Double.parseDouble(value) * 10;
    }

    @Override
    public String format(String key, double value) {
        // Whole values print without a decimal: 120 gives "12", while 125 gives "12.5".
        if (Math.round(value) % 10 == 0) {
            return String.valueOf(Math.round(value / 10));
        }
        return String.valueOf((double) Math.round(value) / 10d);
    }

    private PowerSliderContainer getSlider() {
        // Finds the slider whose color matches _tmpVisual; it returns null when no slider shows
        // that visual, which onValueChanged checks first.
        return (PowerSliderContainer) scheduleView.editView.slidersView.sliders().find(container -> container.slider.color == _tmpVisual);
    }

    @Override
    public String info(String key, double value) { return ""; }

    @Override
    public void onValueChanged(String key, double value) {
        if (getSlider() == null) return;
        // maxPercentage is in percent and values are in tenths, so maxValue is the slider's upper
        // limit in the same tenths units.
        double maxValue = getSlider().slider.maxPercentage * 10;
        double maxPercentage = getSlider().slider.maxPercentage;
        double enforcedBound = getSlider().slider.enforcedBound;
        // Values above 1000 are remapped when the slider's maximum exceeds 1000. With
        // maxPercentage 150, value 1250 becomes (250*1000)/500+1000 = 1500.
        if (value > 1000 && maxValue > 1000) {
            value = ((value - 1000) * 1000) / ((maxPercentage * 10) - 1000) + 1000;
        }
        // The result is clamped to the range from 0 to the larger of enforcedBound and 1000,
        // rounded, and then used to drag the matching slider.
        getSlider().slider.intensityValue = Math.round(Math.min(Math.max(value, 0), Math.max(enforcedBound, 1000)));
        scheduleView.editView.slidersView.dragSlider(_tmpVisual, getSlider().slider.intensityValue);
    }

    @Override
    public void getIntensity() {
        // The intensity slider runs from 0 to 1000 and starts at 1000 when the schedule has no
        // intensity set; its tag is the one onViewCreated dismisses.
        SliderFragment.create(KEY_INTENSITY, getString(R.string.schedule_intensity), 0, 1000,(schedule.intensity == null) ? 1000 : schedule.intensity).show(getChildFragmentManager(), "intensity_dialog");
    }

    @Override
    public String format(String key, int value) {
        // Only the intensity slider gets a percent label; any other key gets an empty string.
        return (key.equals(KEY_INTENSITY)) ? NumberUtilities.asPercent((short)value) : "";
    }

    @Override
    public void onSliderChanged(String key, int value) {
        // Only the intensity key is acted on; the chosen value goes to the schedule view, which
        // handles applying it.
        if (key.equals(KEY_INTENSITY)) {
            scheduleView.valueChanged(value);
        }
    }
}
