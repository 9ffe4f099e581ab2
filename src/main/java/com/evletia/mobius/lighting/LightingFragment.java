/*
 * An Android screen that shows and edits the lighting schedule for the lighting devices of the
 * selected tank, limited to one group mask or to ungrouped devices. On its first resume it starts
 * a MultiCommFragment get for schedule, lunar, acclimation, power and insolation features and sets
 * busyGettingSchedule, which the tap, menu and edit handlers check before acting. After each
 * transfer finishes, updateDisplay normalises every device's schedules, collapses them into one
 * shared schedule, reapplies it to devices that disagree, and fills the schedule view and the
 * lunar and acclimation panels. Edits arrive through the RScheduleViewDelegate callbacks and are
 * written with MultiCommFragment saves whose transfer keys route the cancel, retry and finished
 * callbacks.
 */
package com.evletia.mobius.lighting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.views.SceneCollectionView;
import com.evletia.mobius.lighting.groups.LightGroupFragment;
import com.evletia.mobius.lighting.insolation.LightSettingsFragment;
import com.evletia.mobius.lighting.views.AcclimationView;
import com.evletia.mobius.lighting.views.MoonView;
import com.evletia.mobius.lighting.views.RScheduleView;
import com.evletia.mobius.lighting.views.RScheduleViewDelegate;
import com.evletia.mobius.lighting.views.ScheduleLoadingView;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.mobius.utilities.BooleanUtils;
import com.evletia.mobius.utilities.InfoViewManager;
import com.evletia.mobius.vitals.BaseNavFragment;

import org.javatuples.Quartet;

public class LightingFragment extends BaseNavFragment implements RScheduleViewDelegate, MultiCommFragment.FeatureListener, MenuProvider {

    /**
     * Maps the days into the lunar phase to a label resource by upper bounds checked in order, for
     * example 14 fails every bound up to 13 and lands on full moon, and 22 falls through to waning
     * crescent; zero, negative byte values and anything from 29 upward count as new moon.
     */
    public static int lunarPhase(LunarInfo lunar, DateTime time) {
        byte phase = lunar.getDaysIntoPhase(time.date());
        if (phase <= 0 || phase >= 26 + 3) return R.string.new_moon;
        if (phase <= 7) return R.string.waxing_crescent;
        if (phase <= 13) return R.string.waxing_gibbous;
        if (phase <= 15) return R.string.full_moon;
        if (phase <= 21) return R.string.waning_gibbous;
        return R.string.waning_crescent;
    }

    /**
     * Taken from the tank list in onCreate; device lookups, the group bitmap and the clock used
     * for lunar and acclimation all come from here.
     */
    private Tank tank;

    private RelativeLayout lunarContainer;
    private TextView lunarStatusLabel;
    private ImageView lunarDirty;
    private RelativeLayout acclimationContainer;
    private AcclimationView acclimationIcon;
    private TextView acclimationStatusLabel;
    private ImageView acclimationDirty;
    private RScheduleView scheduleView;
    private Button saveButton;
    private MoonView lunarIcon;

    /**
     * Kept only on this instance and not written to the saved state, so a recreated fragment asks
     * InfoViewManager to show the tip again.
     */
    private boolean hasShownTips = false;

    /**
     * A null group selects lighting devices without a group mask; otherwise only lighting devices
     * whose mask equals this value.
     */
    private Long group = null;
    /**
     * Rebuilt from tank.devices on every call, so each use sees the current group and device
     * features; callers invoke it many times rather than caching the list.
     */
    private List<TDevice> devices () {
        return tank.devices.filter(d ->
                d.primitive.category() ==  M.DeviceCategory.Lighting &&
                ((d.groupMask == null && group == null) ||
                        (d.groupMask != null && d.groupMask.equals(group))));
    }

    /**
     * The collapsed point schedule shown in the schedule view and handed to the editors and to
     * scheduleChanged; set by setComputedSchedule.
     */
    private PointSchedule computedSchedule;
    /**
     * The collapsed insolation schedule, combined with computedSchedule when insolation is enabled
     * and opened by the second edit button.
     */
    private InsolationSchedule insolationSchedule;
    private static final String KEY_GROUP = "KEY_GROUP";
    private static final String KEY_FIRST_LOAD = "FIRST_LOAD";
    private static final String KEY_BUSY_GETTING = "BUSY_GETTING";

    public LightingFragment() {
        super(R.layout.fragment_lighting);
    }

    /**
     * The group passed here survives recreation only through onSaveInstanceState, since Android
     * rebuilds fragments through the no-argument constructor.
     */
    public LightingFragment(Long group) {
        super(R.layout.fragment_lighting);
        this.group = group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank must be loaded before fixGroup, which looks through its devices.
        tank = TankList.list(getContext()).getSelectedTank();

        if (savedInstanceState != null) {
            // Falls back to the field's current value, true on a new instance, when the key is
            // absent.
            firstLoad = savedInstanceState.getBoolean(KEY_FIRST_LOAD, firstLoad);
            // Restoring this keeps the controls blocked and the loading view up if the fragment is
            // recreated while the get is still running.
            busyGettingSchedule = savedInstanceState.getBoolean(KEY_BUSY_GETTING);
            if (savedInstanceState.containsKey(KEY_GROUP)) {
                // Present only if a group was set when state was saved, so a null group stays
                // null.
                group = savedInstanceState.getLong(KEY_GROUP);
            }
        }

        fixGroup();
    }

    private ScheduleLoadingView loadingView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lunarContainer = view.findViewById(R.id.lunarContainer);
        lunarStatusLabel = view.findViewById(R.id.lunarStatusLabel);
        acclimationContainer = view.findViewById(R.id.acclimationContainer);
        acclimationStatusLabel = view.findViewById(R.id.acclimationStatusLabel);
        acclimationDirty = view.findViewById(R.id.acclimationDirty);
        scheduleView = view.findViewById(R.id.scheduleView);
        saveButton = view.findViewById(R.id.saveButton);
        lunarIcon = view.findViewById(R.id.lunarIcon);
        lunarDirty = view.findViewById(R.id.lunarDirty);
        acclimationIcon = view.findViewById(R.id.acclimationIcon);
        Button templates = view.findViewById(R.id.template_button);
        Button enable = view.findViewById(R.id.resume_button);
        loadingView = view.findViewById(R.id.loadingView);

        lunarContainer.setOnClickListener((v) -> lunarTapped());
        acclimationContainer.setOnClickListener((v) -> acclimationTapped());

        enable.setOnClickListener(v -> enableSchedulePressed());
        templates.setOnClickListener(v -> templatesPressed());

        saveButton.setOnClickListener(v -> saveSchedule());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run again on each resume so a group that no longer matches any lighting device is
        // replaced before devices() is used below.
        fixGroup();

        // Only the first resume fetches from the devices; later resumes redraw from the features
        // already held on the devices.
        if (firstLoad) {
            firstLoad = false;
            getSchedules();
        } else {
            updateDisplay();
        }

        if (!hasShownTips && getContext() != null) {
            hasShownTips = true;
            // Anchors one tip to the schedule view; the double-brace block is an anonymous List
            // subclass filled in its initializer.
            InfoViewManager.show(getContext(), new List<Quartet<View,String, String, Integer>>() {{
                add(new Quartet<View,String, String, Integer>(scheduleView, "LIGHTING_SUNRISE_SUNSET", getString(R.string.adjust_your_sunrise_and_sunset_points), 80));
            }});
        }
    }

    /**
     * Leaves a null group alone; a set group with no matching lighting device is replaced by the
     * mask of the first lighting device that has one, or else by a bitmap built from tank.group.
     */
    private void fixGroup() {
        if (group != null && !tank.devices.contains(d -> group.equals(d.groupMask) && d.primitive.category() == M.DeviceCategory.Lighting)) {
            TDevice device = tank.devices.first(d -> d.primitive.category() == M.DeviceCategory.Lighting && d.groupMask != null);
            if (device != null) group = device.groupMask;
            else group = Tank.createGroupBitmap(tank.group);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (group != null) outState.putLong(KEY_GROUP, group);
        outState.putBoolean(KEY_FIRST_LOAD, firstLoad);
        outState.putBoolean(KEY_BUSY_GETTING, busyGettingSchedule);
    }

    @Override
    public String getTitle(Context context) {
        // Checked in order: a first device flagged isCowboy wins, then the tank's name for the
        // group, then the plain lighting title.
        if (devices().size() > 0 && devices().get(0).isCowboy) return getString(R.string.fallback_schedule);
        if (group != null) {
            String name = tank.getGroupName(devices());
            if (name != null) return name;
        }
        return getString(R.string.lighting);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_lighting, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // While the get runs both items return false and nothing is pushed.
        if (menuItem.getItemId() == R.id.action_group && !busyGettingSchedule) {
            navigation.push(new LightGroupFragment());
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_settings && !busyGettingSchedule) {
            navigation.push(new LightSettingsFragment(group));
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareMenu( @NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        if (menu.findItem(R.id.action_settings) != null) {
            // Settings is shown only when at least one device in the group supports Insolation or
            // AdvancedFeatures.
            menu.findItem(R.id.action_settings).setVisible(devices().contains(d ->
                    ((
                            Feature.checkSupport(Insolation.class, d) ||
                            Feature.checkSupport(AdvancedFeatures.class, d)

                        ))
            ));
        }
    }

    /**
     * Set after the first lunar tap so later taps simply toggle from the first device's enabled
     * value.
     */
    private boolean savedLunarBecauseDirty = false;
    private void lunarTapped() {
        if (busyGettingSchedule) return;

        List<TDevice> lunarDevices = devices().filter(t -> t.get(LunarInfo.class) != null);
        // The save below runs whenever some device reports LunarInfo, even if the first one has no
        // lunar object to change.
        if (lunarDevices.size() > 0) {
            LunarInfo lunar = lunarDevices.get(0).lunar;
            if (lunar != null) {
                boolean isOn = lunar.enabled;

                // On the first tap with any lunar setting still dirty, the value is inverted
                // twice, so the shown state is saved instead of toggled: enabled true stays true;
                // without dirt true becomes false.
                if (!savedLunarBecauseDirty && lunarDevices.contains(d -> d.lunar != null && d.lunar.dirty())) {
                    isOn = !isOn;
                }

                for (TDevice d : lunarDevices) {
                    if (d.lunar != null) d.lunar.enabled = !isOn;
                }
                savedLunarBecauseDirty = true;
            }
            saveLunar();
        }
    }

    /**
     * Opens the acclimation editor for the first device that has acclimation, and only once the
     * tank's clock is known, since the editor works from dates.
     */
    private void acclimationTapped() {
        TDevice device = devices().first(d -> d.acclimation != null);
        if (device != null && device.acclimation != null && !busyGettingSchedule && tank.getDateTime() != null) {
            navigation.push(new AcclimationFragment(device.acclimation, group));
        }
    }

    private void updateDisplay() {
        // Nothing is drawn without an activity or with no devices in the group; the check repeats
        // inside the Runnable because devices() is re-evaluated when it runs.
        if (getActivity() == null || devices().size() <= 0) return;

        getActivity().runOnUiThread(() -> {
            if (devices().size() <= 0) return;

            // Averages max power only over devices that report it.
            scheduleView.setMaxPower(MaxPower.average(devices().filter(d -> d.maxPower != null).map(d -> d.maxPower)));


            // While fetching, the schedule is cleared and the labels show an ellipsis; containers
            // stay visible when any device has the feature so the layout does not jump.
            if (busyGettingSchedule) {
                saveButton.setVisibility(View.INVISIBLE);

                scheduleView.setSchedule(null);
                loadingView.setVisibility(View.VISIBLE);

                lunarStatusLabel.setText(R.string.ellipsis);
                acclimationStatusLabel.setText(R.string.ellipsis);

                lunarContainer.setVisibility(devices().contains(d -> d.lunar != null) ? View.VISIBLE : View.INVISIBLE);
                acclimationContainer.setVisibility(devices().contains(d -> d.acclimation != null) ? View.VISIBLE : View.INVISIBLE);
            } else {
                loadingView.setVisibility(View.INVISIBLE);

                TDevice etm = devices().find(d -> d.insolation != null);
                Insolation insolation = etm != null ? etm.insolation : null;

                // With insolation enabled, each device keeps a point unless it has flag 2 without
                // flag 6 or 10, and the two schedules split the LEDs between them.
                if (insolation != null && insolation.enabled) {
                    for (TDevice device : devices()) {
                        if (device.schedule != null) {
                            device.schedule.points = device.schedule.points.filter(j -> !j.has((byte) 2) || j.has((byte) 6) || j.has((byte) 10));
                            device.schedule.sort();

                            for (Point point : device.schedule.points) {
                                for (M.VisualID led : M.VisualID.allLed()) {
                                    // Moonlight channels are zeroed in the point schedule here,
                                    // and the insolation schedule below zeroes every other
                                    // channel, so each LED is driven by only one of them.
                                    if (led.isMoonlight()) point.getLightPrimitive().set(led, (short) 0);
                                }
                            }
                        }
                        if (device.insolationSchedule != null) {
                            device.insolationSchedule.points = device.insolationSchedule.points.filter(j -> !j.has((byte) 2) || j.has((byte) 6) || j.has((byte) 10));
                            device.insolationSchedule.sort();

                            for (Point point : device.insolationSchedule.points) {
                                for (M.VisualID led : M.VisualID.allLed()) {
                                    if (!led.isMoonlight()) point.getLightPrimitive().set(led, (short) 0);
                                }
                            }
                        }
                    }
                    // An insolation schedule left with fewer than two points, for example one
                    // after filtering, is replaced by the default.
                    devices().filter(d -> d.insolationSchedule != null && d.insolationSchedule.points.size() < 2).each(d -> {
                        Schedule.apply(d, InsolationSchedule.defaultSchedule());
                    });
                }

                // The same two-point minimum holds for the point schedule whether or not
                // insolation is enabled.
                devices().filter(d -> d.schedule != null && d.schedule.points.size() < 2).each(d -> {
                    Schedule.apply(d, PointSchedule.defaultSchedule());
                });

                // Point schedule first, then insolation; each call stores its schedule and may
                // reapply it to every device.
                setComputedSchedule(PointSchedule.collapsedSchedule(devices()));
                setComputedSchedule(InsolationSchedule.collapsedSchedule(devices()));

                // Runs before the dirty flags and panels are read so every device shows the first
                // device's lunar and acclimation settings.
                fixAcclimationLunar();

                // The save button reflects any dirty point or insolation schedule on any device in
                // the group.
                boolean isDirty = devices().contains(d -> (d.schedule != null && d.schedule.dirty()) || (d.insolationSchedule != null && d.insolationSchedule.dirty()));

                scheduleView.setDelegate(this);
                scheduleView.setSchedule(computedSchedule);
                if (tank.getDateTime() != null) scheduleView.setTime(tank.getDateTime().minuteOfDay());
                saveButton.setVisibility(isDirty ? View.VISIBLE : View.INVISIBLE);


                TDevice device_l = devices().first(d -> d.lunar != null);
                // The lunar panel is hidden when insolation is enabled or the tank has no clock.
                if (device_l != null && device_l.lunar != null && tank.getDateTime() != null && (insolation == null || !insolation.enabled)) {
                    lunarIcon.setInfo(device_l.lunar);
                    lunarIcon.setTime(tank.getDateTime());
                    lunarContainer.setVisibility(View.VISIBLE);
                    if (device_l.lunar.enabled) lunarStatusLabel.setText(lunarPhase(device_l.lunar, tank.getDateTime()));
                    else lunarStatusLabel.setText(R.string.disabled);

                    if (devices().contains(d -> d.lunar != null && d.lunar.dirty())) lunarDirty.setVisibility(View.VISIBLE);
                    else lunarDirty.setVisibility(View.INVISIBLE);

                } else {
                    lunarContainer.setVisibility(View.INVISIBLE);
                }


                TDevice device_a = devices().first(d -> d.acclimation != null);
                // The acclimation panel follows the same rule: it needs the tank's clock and
                // insolation off.
                if (device_a != null && device_a.acclimation != null && tank.getDateTime() != null && (insolation == null || !insolation.enabled)) {
                    acclimationIcon.setInfo(device_a.acclimation);
                    acclimationContainer.setVisibility(View.VISIBLE);
                    acclimationIcon.setTime(tank.getDateTime());
                    acclimationStatusLabel.setText(AcclimationFragment.status(getContext(), device_a.acclimation, tank.getDateTime().date()));

                    if (devices().contains(d -> d.acclimation != null && d.acclimation.dirty())) acclimationDirty.setVisibility(View.VISIBLE);
                    else acclimationDirty.setVisibility(View.INVISIBLE);
                } else {
                    acclimationContainer.setVisibility(View.INVISIBLE);
                }

                // With insolation data and a clock, the handles are hidden and a second edit
                // button appears when insolation is enabled, and the view shows the active
                // schedule built from both collapsed schedules for the current time.
                if (insolation != null && insolationSchedule != null && tank.getDateTime() != null) {
                    scheduleView.showHandles = !insolation.enabled;
                    scheduleView.hasDoubleEditButton = insolation.enabled;
                    if (insolation.enabled) {
                        scheduleView.setSchedule(InsolationSchedule.activeSchedule(computedSchedule, insolationSchedule, insolation, tank.getDateTime()));
                    }
                } else {
                    scheduleView.showHandles = true;
                    scheduleView.hasDoubleEditButton = false;
                }

                scheduleView.invalidate();
            }
        });
    }

    private void enableSchedulePressed() {
        if (busyGettingSchedule) return;
        // Broadcasts leaving the current scene for this tank and group.
        SceneCollectionView.exitSceneBroadcast(tank, group);
    }

    private void templatesPressed() {
        if (busyGettingSchedule) return;

        // The device list reaches the setup activity through a static field, so it must be set
        // before the activity starts.
        TankSetup2Activity.devices = devices();
        Intent intent = new Intent(getActivity(), TankSetup2Activity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Transfer keys that tell the callbacks which operation ended; they must stay distinct from
     * one another.
     */
    private final static int KEY_LUNAR_SAVE = 124;
    private final static int KEY_SCHEDULE_SAVE = 123;
    private final static int KEY_SCHEDULE_GET = 125;

    private void saveLunar() {
        MultiCommFragment.createSave(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            this.add(LunarInfo.class);
        }}, KEY_LUNAR_SAVE);
    }

    private void saveSchedule() {
        // Hidden at once; finished calls updateDisplay, which shows it again if any schedule is
        // still dirty.
        saveButton.setVisibility(View.INVISIBLE);

        MultiCommFragment.createSave(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            this.add(Schedule.class);
            this.add(InsolationSchedule.class);
        }}, KEY_SCHEDULE_SAVE);
    }

    /**
     * Only cancelling the initial get leaves this screen; a cancelled save leaves it in place.
     */
    @Override
    public void cancel(int transferKey) {
        if (transferKey == KEY_SCHEDULE_GET) navigation.pop();
    }

    @Override
    public void retry(int transferKey) {
        if (transferKey == KEY_SCHEDULE_SAVE) saveSchedule();
        else if (transferKey == KEY_LUNAR_SAVE) saveLunar();
        else if (transferKey == KEY_SCHEDULE_GET) {
            // Before fetching again, devices whose Schedule load flag is not true have it cleared,
            // then the whole feature set is requested again.
            devices().filter(d -> BooleanUtils.notTrue(d.loaded(Schedule.class))).each(device -> device.clearLoaded(Schedule.class));
            getSchedules();
        }
    }

    @Override
    public void finished(int transferKey, Response.ResponseCode responseCode) {
        // Only the get clears the busy flag; every finish redraws, whatever the response code.
        if (transferKey == KEY_SCHEDULE_GET) busyGettingSchedule = false;
        updateDisplay();
    }

    @Override
    public void scheduleChanged() {
        // Pushes the edited collapsed point schedule onto every device in the group and saves
        // straight away; the insolation schedule is not reapplied here.
        if (computedSchedule != null) {
            for (TDevice device : devices()) {
                Schedule.apply(device, computedSchedule);
            }
        }
        saveSchedule();
    }

    @Override
    public void editPressed() {
        if (busyGettingSchedule) return;

        // Full editor when any device is an Etm model, simple editor otherwise.
        if (devices().contains(d -> d.model.isEtm())) navigation.push(new EditLightingFragment(computedSchedule, group));
        else navigation.push(new SimpleEditLightingFragment(computedSchedule, group));
    }

    @Override
    public void edit2Pressed() {
        if (busyGettingSchedule) return;

        // Same choice as editPressed, but for the collapsed insolation schedule.
        if (devices().contains(d -> d.model.isEtm())) navigation.push(new EditLightingFragment(insolationSchedule, group));
        else navigation.push(new SimpleEditLightingFragment(insolationSchedule, group));
    }

    private boolean firstLoad = true;
    private boolean busyGettingSchedule = false;

    private void getSchedules() {
        // Set before the get starts and drawn at once by updateDisplay so the loading state
        // appears immediately.
        busyGettingSchedule = true;
        MultiCommFragment.createGet(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            this.add(Schedule.class);
            this.add(LunarInfo.class);
            this.add(AcclimationInfo.class);
            this.add(MaxPower.class);
            this.add(InsolationSchedule.class);
            this.add(Insolation.class);
            this.add(NormalPower.class);
        }}, KEY_SCHEDULE_GET, false);
        updateDisplay();
    }

    private void fixAcclimationLunar() {
        // The first device with lunar data is the source; only its enabled flag is copied to the
        // others.
        TDevice lunarSource = devices().first(d -> d.lunar != null);
        if (lunarSource != null && lunarSource.lunar != null) {
            for (TDevice d : devices()) {
                if (d.lunar != null) {
                    d.lunar.enabled = lunarSource.lunar.enabled;
                }
            }
        }

        // For acclimation, start time, start intensity, enabled flag and period are all copied
        // from the first device that has it.
        TDevice acclimationSource = devices().first(d -> d.acclimation != null);
        if (acclimationSource != null && acclimationSource.acclimation != null) {
            for (TDevice d : devices()) {
                if (d.acclimation != null) {
                    d.acclimation.startTime = acclimationSource.acclimation.startTime;
                    d.acclimation.startIntensity = acclimationSource.acclimation.startIntensity;
                    d.acclimation.enabled = acclimationSource.acclimation.enabled;
                    d.acclimation.period = acclimationSource.acclimation.period;
                }
            }
        }
    }

    private void setComputedSchedule(final PointSchedule parameter) {
        // A null parameter returns at once; a non-null one is stored in the matching field before
        // the checks decide whether every device must receive it.
        boolean isInsolation = parameter instanceof InsolationSchedule;
        if (isInsolation) insolationSchedule = (InsolationSchedule) parameter;
        else if (parameter == null) return;
        else computedSchedule = parameter;

        List<List<TDevice>> groups = new List<>();
        List<TDevice> done = new List<>();

        Class<? extends Feature> kind = isInsolation ? InsolationSchedule.class : Schedule.class;
        boolean isEtm = devices().contains(d -> d.model.isEtm());
        // On non-Etm groups, any point with a Brightness value other than 1000, such as 800,
        // flattens every point's light primitive and forces the schedule to be reapplied.
        boolean needsField = !isEtm && parameter.points.contains(p -> p.getLightPrimitive().visuals().contains(M.VisualID.Brightness) && p.getLightPrimitive().get(M.VisualID.Brightness) != 1000);
        if (needsField) {
            parameter.points.each(p -> p.getLightPrimitive().flatten());
        }

        // Group devices that share the same set of visuals
        TDevice mainDevice = devices().first(d -> !done.contains(d) && d.visuals != null);
        // Each pass takes the first unassigned device with visuals as reference and gathers every
        // other unassigned device with equal visual values; devices without visuals are never
        // grouped.
        while (mainDevice != null && mainDevice.visuals != null) {
            done.add(mainDevice);
            final TDevice referenceDevice = mainDevice;
            List<TDevice> group = new List<>();
            group.add(mainDevice);

            TDevice subDevice = devices().first(d -> !done.contains(d) && d.visuals != null && d.visuals.values().elementsEqual(referenceDevice.visuals.values()));
            while (subDevice != null) {
                done.add(subDevice);
                group.add(subDevice);

                subDevice = devices().first(d -> !done.contains(d) && d.visuals != null && d.visuals.values().elementsEqual(referenceDevice.visuals.values()));
            }

            groups.add(group);

            mainDevice = devices().first(d -> !done.contains(d) && d.visuals != null);
        }

        // Starts true if flattening changed the schedule.
        boolean fixComputed = needsField;

        for (List<TDevice> currentGroup : groups) {
            Feature f = currentGroup.get(0).get(kind);
            // The first device's CRC, or 0 if it lacks the feature, is the reference; devices in
            // the group that have the feature are compared against it.
            short crc = f != null ? f.crc(null, (short) -1) : 0;

            // A group with CRCs A, A and B differs, so the schedule is pushed to every device and
            // the outer loop stops.
            if (currentGroup.contains(d -> d.get(kind) != null && d.get(kind).crc(null, (short) -1) != crc)) {
                fixComputed = true;
                break;
            }
        }

        if (!fixComputed) {
            for (TDevice d : devices()) {
                Feature f = d.get(kind);

                if (d.visuals != null && f instanceof PointSchedule) {
                    PointSchedule schedule = (PointSchedule) f;
                    // Also reapplies when a device's first point uses a different set of visuals
                    // from the device itself, compared without regard to order.
                    if (schedule.points.size() > 0 && !schedule.points.get(0).getLightPrimitive().visuals().elementsEqual(d.visuals.unorderedValues())) {
                        fixComputed = true;
                        break;
                    }
                }
            }
        }

        if (!fixComputed) return;

        // Applies to every device in the group, including those that already agreed.
        for (TDevice d : devices()) {
            Schedule.apply(d, parameter);
        }
    }
}
