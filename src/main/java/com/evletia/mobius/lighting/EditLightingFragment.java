/*
 * Screen for editing the lighting schedule of the selected tank's light devices, optionally
 * limited to one group. onCreate picks the devices and restores state, and onViewCreated
 * configures the graph view from them. The view reports edits back through the delegate methods.
 * Edits are applied to every device and stored locally, and the save action pushes them to
 * hardware. While a point is dragged or played back, live-preview and playback commands go to a
 * connected device, and playback updates are throttled. The schedule's previousSettings list is
 * the baseline that back navigation compares against to detect unsaved changes.
 */
package com.evletia.mobius.lighting;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.SchedulePlaybackAction;
import com.c2.comm.M.SchedulePlaybackDuration;
import com.c2.comm.M.VisualID;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.MaxPower;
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
import com.c2.comm.responses.Response.ResponseCode;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.KelvinData;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPointScheduleView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPointScheduleViewDelegate;
import com.evletia.mobius.liveDemo.LiveDemoHandler;
import com.evletia.mobius.tankSetup.TankSetupModel;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.utilities.SliderFragment;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.mobius.vitals.BaseNavFragment;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;
import org.javatuples.Quartet;

public class EditLightingFragment extends BaseNavFragment implements LiveDemoHandler.LiveDemoHandlerDelegate, VPointScheduleViewDelegate, TextEditDialog.OnClose, SliderFragment.SliderListener, ValueEntryDialog.Listener, MultiCommFragment.FeatureListener, MenuProvider {

    private static final String KEY_SCHEDULE = "KEY_SCHEDULE";
    private static final String KEY_TMP_VISUAL = "TMP_VISUAL";
    private static final String KEY_IS_INSOLATION = "KEY_IS_INSOLATION";
    private static final String KEY_KELVIN  = "KEY_KELVIN";
    private static final String KEY_INTENSITY  = "KEY_INTENSITY";
    private static final String KEY_GROUP  = "KEY_GROUP";
    /**
     * Type code passed to the name dialog and matched again in onClose to recognise the
     * swatch-name reply.
     */
    private static final int KEY_SWATCH_NAME = 83750;

    private Tank tank;
    private LiveDemoHandler liveDemoHandler;

    /**
     * Only the lighting devices that belong to the chosen group; every apply, save and dirty check
     * runs over this list.
     */
    private List<TDevice> devices = new List<TDevice>();
    private VPointScheduleView scheduleView;
    private MenuItem saveButton;
    private RadioGroup controlOptionsView;
    private RelativeLayout controlOptionsLayout;
    private View bar;

    private boolean hasShownTips = false;

    private PointSchedule schedule;
    /**
     * Group mask whose devices are edited; null means devices with no group mask.
     */
    private Long group = null;

    /**
     * Minimum gap in milliseconds between throttled playback updates sent to the device.
     */
    private static final long SEND_INTERVAL = 500;
    /**
     * Throttling state for PauseUpdate playback: responded is false while a sent update awaits its
     * reply, sendAgain marks a newer position waiting behind it, and sendTimer holds a delayed
     * resend.
     */
    private boolean responded = true;
    private boolean sendAgain = false;
    private Timer sendTimer = null;
    private long lastSent = 0;
    private short lastTime = 0;
    private SchedulePlaybackDuration lastDuration = SchedulePlaybackDuration.ThirtySeconds;
    private SchedulePlaybackAction lastAction = SchedulePlaybackAction.StartResume;

    public EditLightingFragment() {
        super(R.layout.fragment_edit_lighting);
    }
    /**
     * Clearing previousSettings and backing up right away makes the schedule as it was on entry
     * the baseline for the unsaved-changes check.
     */
    public EditLightingFragment(PointSchedule schedule, Long group) {
        super(R.layout.fragment_edit_lighting);
        this.schedule = schedule;
        this.group = group;
        schedule.previousSettings = new List<>();
        schedule.backUpCurrentSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tank and its devices come from the shared tank list, so changes to them are seen by
        // the rest of the app.
        tank = TankList.list(getContext()).getSelectedTank();
        liveDemoHandler = new LiveDemoHandler(this);

        // The control-options radio group exists only when created in landscape; in portrait
        // controlOptionsView stays null, and later code checks for that.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            controlOptionsLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.radiogroup_lighting_control_options, null);
            controlOptionsView = (RadioGroup) controlOptionsLayout.findViewById(R.id.controlOptionsView);
            controlOptionsView.setOnCheckedChangeListener((group, checkedId) -> controlOptionChanged());
        }

        // After recreation the default constructor has left schedule and group empty, so both are
        // rebuilt from the values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();

            boolean isInsolation = savedInstanceState.getBoolean(KEY_IS_INSOLATION);
            _tmpVisual = gson.fromJson(savedInstanceState.getString(KEY_TMP_VISUAL), VisualID.class);
            // The stored flag picks the class, because the JSON alone does not say whether the
            // schedule was an InsolationSchedule.
            if (isInsolation)
                schedule = gson.fromJson(savedInstanceState.getString(KEY_SCHEDULE), InsolationSchedule.class);
            else
                schedule = gson.fromJson(savedInstanceState.getString(KEY_SCHEDULE), PointSchedule.class);

            if (savedInstanceState.containsKey(KEY_GROUP)) group = savedInstanceState.getLong(KEY_GROUP);
        }

        // Keeps lighting devices whose group mask matches the chosen group; when group is null
        // only devices without a mask match, and a device with a mask never matches a null group.
        devices = tank.devices.filter(device->(device.primitive.category() == M.DeviceCategory.Lighting) && ((device.groupMask == null && group == null) || (device.groupMask != null && device.groupMask.equals(group))));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up the points view
        scheduleView = view.findViewById(R.id.scheduleView);
        bar = view.findViewById(R.id.bar);
        // Averages the maximum-power data of the devices that report it; the result feeds the
        // graph's power display.
        MaxPower power = MaxPower.average(devices.filter(d->d.maxPower!=null).map(d->d.maxPower));

        // correct based on insolation
        TDevice insolationDevice = devices.find(d->d.insolation!=null);
        Insolation insolation = insolationDevice == null ? null : insolationDevice.insolation;

        // The adjustment applies only when an insolation schedule is edited and the first device
        // with insolation data has it enabled.
        if (power != null && insolation!= null && insolation.enabled && schedule instanceof InsolationSchedule) {
            for(int i = 0; i < power.entries.size(); i++) {
                Pair<Byte, Integer> entry = power.entries.get(i);
                // moonlight channels are scaled up, all others down to 1/10
                VisualID visualID = VisualID.getVisualID(entry.getValue0());
                // Channels with an unknown id keep their value; for example 200 becomes 2000 on a
                // moonlight channel and 20 on any other, truncated to int.
                if (visualID != null)
                    power.entries.set(i, new Pair<>(entry.getValue0(), (int) (entry.getValue1() * (visualID.isMoonlight() ? 10d : (1d / 10d)))));
            }
        }

        scheduleView.setPower(power);

        // set up the point capabilities
        Integer maxPoints = null;
        // The point limit is the smallest supported-index count among devices that support this
        // schedule attribute, with 10000 as the starting value; with devices of 12 and 8 indexes
        // the limit is 8. If no device reports indexes, the view keeps its own limit.
        for(TDevice device : devices) {
            if (device.isSupported(schedule.scheduleAttribute())) {
                short[] supportedIndexes = device.supportedIndexes(schedule.scheduleAttribute());
                if (supportedIndexes != null) {
                    maxPoints = Math.min(supportedIndexes.length, maxPoints == null ? 10000 : maxPoints);
                }
            }
        }

        if (maxPoints != null) {
            scheduleView.setMaxPoints(maxPoints);
        }

        // set up delegate for making changes
        scheduleView.delegate = this;

        // The landscape radio group is handed to the side view, which is null in portrait.
        scheduleView.sideView.landscapeControlOptionsView = controlOptionsView;
        scheduleView.setTime(tank.getDateTime());

        scheduleView.setInsolation(insolation);

        // The schedule is set after time and insolation, so the view has both when it first lays
        // out the points.
        scheduleView.setSchedule(schedule);

        TDevice acclimationDevice = devices.find(d->d.acclimation!=null);
        if (acclimationDevice != null) {
            scheduleView.setAcclimation(acclimationDevice.acclimation);
        }

        TDevice lunarDevice = devices.find(d->d.lunar!=null);
        if (lunarDevice != null) {
            scheduleView.setLunar(lunarDevice.lunar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The schedule is set again on every resume so the view reflects edits made while the
        // fragment was paused.
        updateSaveButton();
        scheduleView.setSchedule(schedule);
        // Tips appear once per fragment instance, since hasShownTips is not kept in the saved
        // state.
        if(!hasShownTips && getContext()!=null) {
            hasShownTips = true;
            InfoViewManager.show(getContext(), new List<Quartet<View, String, String, Integer>>() {{
                add(new Quartet<>(bar, "LIGHTING_CONTROL_STRIP", getString(R.string.tap_drag_the_control_strip_to_select_points), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.TOP : Gravity.END));
            }});
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();

        // _tmpVisual is saved so a value entry dialog still open across recreation updates the
        // right channel.
        outState.putString(KEY_TMP_VISUAL, gson.toJson(_tmpVisual));
        if(schedule instanceof InsolationSchedule)
            outState.putString(KEY_SCHEDULE, gson.toJson((InsolationSchedule) schedule));
        else
            outState.putString(KEY_SCHEDULE, gson.toJson(schedule));
        outState.putBoolean(KEY_IS_INSOLATION, schedule instanceof InsolationSchedule);

        if(group != null) {
            outState.putLong(KEY_GROUP, group);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the graph is in an editing or playback state, back only leaves that state;
        // returning false keeps the screen open.
        switch (scheduleView.currentState) {
            case EDITING_POINT:
            case DRAGGING_POINT: {
                exitGraphEditing();
                return false;
            }
            case EDITING_TIME: {
                cancelTimeEditing();
                return false;
            }
            case PLAYING:
            case PLAYING_PAUSE:
            case PLAYING_DRAG: {
                scheduleView.stopPressed();
                return false;
            }
            default:
                break;
        }
        // check to see if the data has changed
        Schedule previous = schedule.previousSettings.first();

        // Changes are detected by comparing the baseline's checksum with the current schedule's,
        // both computed against the first device; if the checksums are equal, back proceeds.
        if (previous != null && previous.crc(devices.get(0), (short)-1) != schedule.crc(devices.get(0), (short)-1)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.discard_changes_to_the_schedule)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveSchedule())
                    .setNeutralButton(R.string.cancel, (dialog, which) -> {})
                    .setNegativeButton(R.string.discard, (dialog, which) -> {
                        // Discarding reverts to the baseline and pushes that reverted schedule
                        // back onto the devices before leaving.
                        schedule.revertToPreviousSetting();
                        scheduleChanged();
                        navigation.pop();
                    });
            builder.create().show();
            return false;
        }

        return true;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // clear the menu and re-add the save button
        menu.clear();
        menuInflater.inflate(R.menu.menu_save, menu);

        saveButton = menu.findItem(R.id.action_save);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            saveSchedule();
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        if (saveButton == null) return;

        // The save item shows only while some device holds a plain or insolation schedule marked
        // dirty.
        boolean dirty = devices.contains(d -> (d.get(Schedule.class) != null && d.get(Schedule.class).dirty()) || (d.get(InsolationSchedule.class) != null && d.get(InsolationSchedule.class).dirty()));
        saveButton.setVisible(dirty);

        // In portrait controlOptionsView was never created, so only the save button is updated.
        if(controlOptionsView == null || scheduleView == null) return;

        switch (scheduleView.currentState) {
            case EDITING_POINT:
            case DRAGGING_POINT: {
                // Control options show only while a point is selected or dragged, and only outside
                // portrait.
                controlOptionsView.setVisibility(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
                break;
            }
            default: {
                controlOptionsView.setVisibility(View.GONE);
                break;
            }

        }
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    //region VPointScheduleView Delegate
    private void controlOptionChanged() {
        if(controlOptionsView != null) {
            // The checked radio button id selects the side panel to show.
            scheduleView.setSideViewPanelId(controlOptionsView.getCheckedRadioButtonId());
        }
    }

    @Override
    public void graphStateChanged() {
        // refresh the menu for the new graph state
        navigation.invalidateOptionsMenu();
    }

    @Override
    public void pointChanging() {
        // Each intermediate drag step sends a live preview so the light tracks the point before
        // the edit is committed.
        sendLiveDemo();
    }

    @Override
    public void scheduleChanged() {
        // The schedule is copied into every filtered device on the UI thread, then the whole tank
        // list is stored locally; nothing is sent to hardware until save.
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                for(TDevice device : devices)
                    Schedule.apply(device, schedule);
                updateSaveButton();
            });

            TankList.list(getContext()).save(getContext());
        }
    }
    //endregion


    private void updateSaveButton() {
        if(getActivity() != null) getActivity().runOnUiThread(() -> navigation.invalidateOptionsMenu());
    }

    /**
     * Playback command payload is the point time as bytes followed by one byte each for duration
     * and action. Non-update actions are sent at once without waiting for a reply and cancel any
     * queued update. PauseUpdate commands are throttled: only the latest values are kept, and they
     * are sent directly, after the pending reply, or by a timer.
     */
    @Override
    public void play(short schedulePoint, SchedulePlaybackDuration playDuration, SchedulePlaybackAction action) {
        List<Byte> ret = new List<>();
        ret.addAll(ByteUtilities.classify(ByteUtilities.getBytes(schedulePoint)));
        ret.add(playDuration.getValue());
        ret.add(action.getValue());

        List<CommDevice> devices = Comm.findConnectedDevices(tank);
        if(devices.size() > 0) {
            if(action != SchedulePlaybackAction.PauseUpdate) {
                // if this is not an update to a previous, assume the message was received
                sendAgain = false;
                if(sendTimer != null) { sendTimer.cancel(); sendTimer = null; }

                SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(devices.get(0), (response) -> { });
                request.addAttribute(C2Attribute.SchedulePlayback, ByteUtilities.declassify(ret));
                // A zero sub-group bitmap falls back to the tank's own group for addressing.
                request.setGroup(Tank.parseSubGroupBitmap(group) == 0 ? tank.group : Tank.parseSubGroupBitmap(group));

                // don't need a response for this one
                request.setWaitForResponse(false);
                Comm.sendRequest(getContext(), request);
            }
            else {
                // store the last command so that it can be sent later
                lastTime = schedulePoint;
                lastDuration = playDuration;
                lastAction = action;
                // Sends right away only when no reply is outstanding and more than SEND_INTERVAL
                // has passed; with lastSent at 1000 and now at 1400 it waits instead.
                if (responded && ((new Date()).getTime() - lastSent) > SEND_INTERVAL) {
                    // send immediately because enough time has passed
                    responded = false;
                    sendAgain = false;
                    SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(devices.get(0), (response) -> {
                        responded = true;
                        // The reply callback resends the latest stored position when a newer
                        // update arrived while this one was in flight and the reply had no error.
                        if (response.response_code == ResponseCode.NO_ERROR && sendAgain)
                            sendLastPlayCommand();
                    });
                    lastSent = (new Date()).getTime();
                    request.addAttribute(C2Attribute.SchedulePlayback, ByteUtilities.declassify(ret));
                    request.setGroup(Tank.parseSubGroupBitmap(group) == 0 ? tank.group : Tank.parseSubGroupBitmap(group));
                    Comm.sendRequest(getContext(), request);
                } else if (!responded) {
                    sendAgain = true;
                } else if (sendTimer == null) {
                    // too soon since the last send, set up a timer so the latest position is sent soon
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

    /**
     * Clearing sendTimer first lets play start a new timer if this resend is again too soon.
     */
    private void sendLastPlayCommand() {
        sendTimer = null;
        play(lastTime, lastDuration, lastAction);
    }

    private void exitGraphEditing() {
        // done editing, so back out of edit mode
        scheduleView.backPressed();
    }
    private void cancelTimeEditing() {
        // done editing, so back out of edit mode
        scheduleView.cancelTimePressed();
    }
    /**
     * Resetting the baseline first means a later back press sees no unsaved changes. The save
     * dialog then writes both schedule features to every filtered device.
     */
    private void saveSchedule() {
        // the current settings become the new baseline
        schedule.previousSettings = new List<Schedule>();
        schedule.backUpCurrentSettings();
        // save everything
        saveButton.setVisible(false);

        MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{
            add(Schedule.class);
            add(InsolationSchedule.class);
        }});
    }

    @Override
    public void retry(int requestId) {
        // Retry repeats the whole save, which also resets the baseline again.
        saveSchedule();
    }

    @Override
    public void finished(int requestId, ResponseCode responseCode) {
        updateSaveButton();
    }

    /**
     * The preview works on a copy of the selected point's primitive, so zeroing cloud and storm
     * probability and scaling by intensity never alter the stored schedule.
     */
    private void sendLiveDemo() {
        Point point = schedule.getSelected();
        if(point != null) {
            LightPrimitive primitive = point.getLightPrimitive().copy();

            // turn off cloud and storm probability
            if (primitive.visuals().contains(VisualID.CloudProbability))
                primitive.set(VisualID.CloudProbability, (short) 0);
            if (primitive.visuals().contains(VisualID.StormProbability))
                primitive.set(VisualID.StormProbability, (short) 0);

            // Scaling applies only when a schedule intensity exists and the second value from
            // getIntensitiesAtCurrentTime is false; each LED channel becomes value times intensity
            // over 1000, for example 800 at intensity 500 gives 400, and negatives become 0.
            if(schedule.intensity != null && !schedule.getIntensitiesAtCurrentTime().getValue1()) {
                // apply the current intensity to the live demo
                double factor = schedule.intensity;
                for (VisualID visualID : primitive.visuals().filter(v -> v.isLed()))
                    primitive.set(visualID, (short) Math.max((short) (int) (primitive.get(visualID) * factor / 1000d), 0));
            }

            liveDemoHandler.send(primitive, (short) 10, Tank.parseSubGroupBitmap(group));
        }
    }

    //region TextEditDialog
    @Override
    public void getSwatchName() {
        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText(getString(R.string.swatch_name));
        dialog.setTitle(getString(R.string.new_swatch_name));

        dialog.setType(KEY_SWATCH_NAME);
        dialog.show(getChildFragmentManager(), "name_dialog");
    }
    //endregion

    //region Intensity Dialog
    @Override
    public void getIntensity() {
        // The slider runs from 0 to 1000 and starts at 1000 when the schedule has no intensity.
        SliderFragment.create(KEY_INTENSITY, getString(R.string.schedule_intensity), 0, 1000, schedule.intensity == null ? 1000 : (int) (short) schedule.intensity).show(getChildFragmentManager(), "intensity_dialog");
    }
    //endregion

    //region SharePressed
    @Override
    public void sharePressed() {
        TankSetupModel.sharePressed(this, (ViewGroup) getView(), schedule);
    }
    //endregion

    //region Edit Intensity
    private VisualID _tmpVisual = VisualID.CoolWhite;
    @Override
    public void editIntensity(VisualID visualID) {
        Point point = schedule.getSelected();
        if(point == null) return;

        // The chosen channel is remembered so onValueChanged knows which channel the entered value
        // belongs to.
        _tmpVisual = visualID;
        ValueEntryDialog.create(KEY_INTENSITY, getString(R.string.point_intensity), getString(visualID.getColorName()), "", (double) point.getLightPrimitive().get(visualID), 0, 1000).show(getChildFragmentManager(), "intensity_dialog");
    }
    //endregion

    //region Edit Kelvin
    @Override
    public void editKelvin() {
        Point point = schedule.getSelected();
        if(point == null) return;

        // With no exact kelvin for the current colours the dialog starts at 0.
        Double currentKelvin = KelvinData.getExactKelvinForColors(point.getLightPrimitive());
        ValueEntryDialog.create(KEY_KELVIN, getString(R.string.kelvin), "", "", currentKelvin == null ? 0d : currentKelvin, 0, 1000).show(getChildFragmentManager(), "kelvin_dialog");
    }
    //endregion

    //region IValueEntryDialog

    @Override
    public String format(String key, double value) {
        // Return a formatted string of the value
        if(key.equals(KEY_KELVIN))
            return String.valueOf(KelvinData.fixKelvin(value));

        // Values are stored from 0 to 1000 and shown divided by ten and rounded, so 725 shows as
        // 73; unformat multiplies back, giving 730.
        return String.valueOf((int)Math.round(value / 10d));
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        // Take the formatted string and convert it back into a double
        if(key.equals(KEY_KELVIN))
            return (Double.parseDouble(value) - 5000) / 15d;

        return Double.parseDouble(value) * 10d;
    }

    @Override
    public void onValueChanged(String key, double value) {
        Point point = schedule.getSelected();
        if(point == null) return;

        if(key.equals(KEY_KELVIN)) {
            // The listener is detached while setting the progress so the change is not reported
            // twice, then kelvinChanged is called once by hand.
            scheduleView.sideView.slidersView.kelvinSlider.setOnSeekBarChangeListener(null);
            scheduleView.sideView.slidersView.kelvinSlider.setProgress((int) value);
            scheduleView.sideView.slidersView.kelvinSlider.setOnSeekBarChangeListener(scheduleView.sideView.slidersView.kelvinListener);

            scheduleView.sideView.slidersView.kelvinChanged(scheduleView.sideView.slidersView.kelvinSlider);
        }
        else {
            // Handle the new value for the given key
            LightPrimitive lightPrimitive = point.getLightPrimitive();
            // The entered value is written straight into the selected point's channel remembered
            // in _tmpVisual, and the sliders are then told the edit ended and refreshed.
            lightPrimitive.set(_tmpVisual, (short) (int) value);

            scheduleView.sideView.slidersView.editingDidEnd();
            scheduleView.sideView.slidersView.updateSliders();
        }
    }

    @NonNull
    @Override
    public String info(String key, double value) {
        // Return a secondary information about the value
        return "";
    }

    //endregion
    //region ISliderDialog
    @Override
    public String format(String key, int value) {
        // Return a formatted string of the value
        if(key.equals(KEY_INTENSITY)) {
            // Slider values for intensity are shown as a percentage; other keys get an empty
            // label.
            return NumberUtilities.asPercent((short) value);
        }
        return "";
    }

    @Override
    public void onSliderChanged(String key, int value) {
        // Handle the new value for the given key
        if(key.equals(KEY_INTENSITY)) {
            scheduleView.valueChanged(value);
        }
    }

    @Override
    public void onClose(int type, @Nullable Object value) {
        // Empty or non-text results are ignored; a swatch name names the new favourite, and a
        // template name is passed on to the tank setup model.
        if(type == KEY_SWATCH_NAME && value instanceof String && ((String) value).length() > 0) scheduleView.favoriteNameSet((String) value);
        // name entered for a new collection
        else if (type == TankSetupModel.KEY_TEMPLATE_NAME && value instanceof String && ((String) value).length() > 0) TankSetupModel.enteredName(getContext(), (String) value);
    }
    //endregion

    @Override
    public void cancel(int requestId) {

    }

    @Override
    public Tank getTank() {
        return tank;
    }

    @Override
    public View getTitleView() {
        // Supplies the landscape control options as the title view; in portrait this is null.
        return controlOptionsLayout;
    }

    @Override
    public boolean isLargeTitle() {
        return false;
    }
}
