/*
 * Shows one pump device's flow schedule and lets the user switch to a live flow-speed readout,
 * toggle a light setting, open editors and templates, and save changes. onCreate and onResume
 * decide whether the device's features must first be fetched through a MultiCommFragment get,
 * whose outcome arrives in cancel, retry and finished under KEY_GET. The tri-state mSpeedState
 * picks between the schedule view and the speed readout; in speed mode getSpeed re-requests
 * FlowRange in a loop driven by mUpdateTimer. updateDisplay redraws every view from the device and
 * tank state, and save validates the schedules of all same-primitive devices in the tank before
 * sending them.
 */
package com.evletia.mobius.flow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuProvider;

import com.c2.comm.M;
import com.c2.comm.model.BatterySpeed;
import com.c2.comm.model.BoostedBattery;
import com.c2.comm.model.Calibration;
import com.c2.comm.model.CoffeeInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.FlowRange;
import com.c2.comm.model.MotorPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.VectraInfo;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.flow.calibration.CalibrationActivity;
import com.evletia.mobius.flow.view.PumpSpeedView;
import com.evletia.mobius.flow.view.RBlockScheduleView;
import com.evletia.mobius.flow.view.ScheduleErrorView;
import com.evletia.mobius.lighting.views.RScheduleViewDelegate;
import com.evletia.mobius.lighting.views.ScheduleLoadingView;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.tankSetup.TankSetup2Activity;
import com.evletia.mobius.vitals.BaseNavFragment;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;

/**
 * Fragment for a single TDevice, which is resolved from the selected tank by serial number
 * whenever the fragment is recreated.
 */
public class FlowFragment extends BaseNavFragment implements RScheduleViewDelegate, MultiCommFragment.FeatureListener, MenuProvider
{
    private RBlockScheduleView mScheduleView;
    private TextView mCurrentGph;
    private TextView mCurrentLabel;
    private PumpSpeedView mSpeedView;
    private ScheduleErrorView mErrorView;
    private Tank mTank;
    private Button mSaveButton;
    /**
     * Null until set by the device constructor or restored by serial in onCreate; most methods
     * dereference it without a check.
     */
    private TDevice mDevice = null;
    private ImageView mDeviceImage;
    private TextView mModelLabel;
    private TextView mSerialLabel;
    private ScheduleLoadingView loadingView;
    private Button mLightOnButton;
    /**
     * Bundle key for the device serial, used by onSaveInstanceState and onCreate to find the
     * device again in the selected tank.
     */
    public final static String KEY_SERIAL = "SERIAL";

    private static final String KEY_STATE = "speed_state";
    private static final String KEY_FIRST_LOAD = "FIRST_LOAD";

    /**
     * Null means the schedule view is shown, true means speed mode with polling active, and false
     * means speed mode was paused by onPause and should be re-entered on the next onResume.
     */
    private Boolean mSpeedState = null;
    /**
     * Replaced by a new Timer on each poll in getSpeed, and cancelled by onPause and showSchedule
     * to stop the polling.
     */
    private Timer mUpdateTimer = new Timer();
    /**
     * Kept across recreation through KEY_FIRST_LOAD so that the initial fetch or calibration check
     * in onResume runs once per fragment and not after every rotation.
     */
    private boolean firstLoad = true;

    /**
     * Leaves mDevice null; onCreate restores it from saved state when the system recreates the
     * fragment.
     */
    public FlowFragment()
    {
        super(R.layout.fragment_flow);
    }

    public FlowFragment(TDevice device)
    {
        super(R.layout.fragment_flow);
        mDevice = device;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The tank is always the currently selected one, and the saved serial is looked up only
        // among its devices.
        mTank = TankList.list(getContext()).getSelectedTank();

        if(savedInstanceState != null)
        {
            firstLoad = savedInstanceState.getBoolean(KEY_FIRST_LOAD, firstLoad);

            String serial = savedInstanceState.getString(KEY_SERIAL);
            // If no device in the tank matches the saved serial, find leaves mDevice null, and
            // updateDisplay then draws nothing.
            mDevice = mTank.devices.find(device -> device.serialNumber.equals(serial));

            // The key is written only when mSpeedState was non-null, so its absence restores the
            // schedule view.
            if(savedInstanceState.containsKey(KEY_STATE))
            {
                mSpeedState = savedInstanceState.getBoolean(KEY_STATE);
            }
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mCurrentGph = view.findViewById(R.id.current_gph);
        mScheduleView = view.findViewById(R.id.scheduleView);
        mSpeedView = view.findViewById(R.id.speedView);
        mErrorView = view.findViewById(R.id.errorView);
        mCurrentLabel = view.findViewById(R.id.current_label);
        mSaveButton = view.findViewById(R.id.saveButton);
        mDeviceImage = view.findViewById(R.id.deviceImage);
        mModelLabel = view.findViewById(R.id.modelLabel);
        mSerialLabel = view.findViewById(R.id.serialLabel);
        ImageView flowButton = view.findViewById(R.id.flowButton);
        Button templateButton = view.findViewById(R.id.template_button);
        Button resumeButton = view.findViewById(R.id.resume_button);
        loadingView = view.findViewById(R.id.loadingView);
        mLightOnButton = view.findViewById(R.id.lightOnButton);

        // The flow button toggles into speed mode, and tapping the speed view returns to the
        // schedule.
        flowButton.setOnClickListener(v -> showSpeed());
        templateButton.setOnClickListener(v -> templatesPressed());
        resumeButton.setOnClickListener(v -> enableSchedulePressed());
        mSaveButton.setOnClickListener(v -> save());
        mSpeedView.setOnClickListener(v -> showSchedule());
        mLightOnButton.setOnClickListener(v -> lightOnPressed());

        // Edit taps on the schedule view come back through editPressed and edit2Pressed.
        mScheduleView.setDelegate(this);
    }

    // MenuProvider
    @Override public void onCreateMenu(Menu menu, MenuInflater menuInflater)
    {
        menu.clear();
        menuInflater.inflate(R.menu.menu_flow, menu);
    }

    // MenuProvider
    @Override public void onPrepareMenu(Menu menu)
    {
        MenuProvider.super.onPrepareMenu(menu);

        MenuItem settings = menu.findItem(R.id.action_settings);
        if(settings != null)
        {
            // Settings stays hidden until every supported feature is loaded; updateDisplay calls
            // invalidateOptionsMenu, so the item appears once a fetch finishes.
            settings.setVisible(isLoaded());
        }
    }

    // MenuProvider
    @Override public boolean onMenuItemSelected(MenuItem menuItem)
    {
        if(menuItem.getItemId() == R.id.action_settings)
        {
            // FlowSettingsFragment receives the same device object, so changes it makes are seen
            // here when this fragment resumes.
            navigation.push(new FlowSettingsFragment(mDevice));
            return true;
        }
        return false;
    }

    @Override public void onResume()
    {
        super.onResume();
        // Redraws from whatever is already cached on the device before any fetch starts.
        updateDisplay();

        if(firstLoad)
        {
            firstLoad = false;

            // When data is missing, the calibration check runs later, from finished after the get
            // succeeds.
            if(!isLoaded())
            {
                getSchedule();
            }
            else
            {
                checkForCalibration();
            }
        }

        // False here means onPause interrupted speed mode; showSpeed sees a non-true state and
        // re-enters speed mode, setting it back to true and restarting the polling.
        if(mSpeedState != null && !mSpeedState)
        {
            showSpeed();
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        // Turns active speed mode into the paused marker that onResume looks for, so the speed
        // view comes back after the pause.
        if(mSpeedState != null && mSpeedState)
        {
            mSpeedState = false;
        }
        // Stops any pending poll. A FlowRange response still in flight can schedule a new timer,
        // but getSpeed then stops because the state is no longer true.
        mUpdateTimer.cancel();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(mSpeedState != null)
        {
            outState.putBoolean(KEY_STATE, mSpeedState);
        }
        // The serial is always saved, since onCreate needs it to find the device again.
        outState.putString(KEY_SERIAL, mDevice.serialNumber);
        outState.putBoolean(KEY_FIRST_LOAD, firstLoad);
    }

    @Override public String getTitle(Context context)
    {
        if(mDevice != null)
        {
            // Devices flagged isCowboy show a fixed fallback-schedule title in place of their
            // name.
            if(mDevice.isCowboy)
            {
                return getString(R.string.fallback_schedule);
            }
            // An empty user-given name falls back to the model name; with no device at all the
            // title is an empty string.
            if(mDevice.name.isEmpty())
            {
                return mDevice.model.getName();
            }

            return mDevice.name;
        }

        return "";
    }

    private void enableSchedulePressed()
    {
        if(!isLoaded()) return;

        // Ignored until all supported features are loaded.
        Schedule.resumeSchedule(mDevice);
    }

    private void templatesPressed()
    {
        if(isLoaded())
        {
            // The device reaches TankSetup2Activity through this static field, so it has to be set
            // before the activity starts.
            TankSetup2Activity.devices = new List<TDevice>()
            {{
                add(mDevice);
            }};
            Intent intent = new Intent(getActivity(), TankSetup2Activity.class);
            getActivity().startActivity(intent);
        }
    }

    // RScheduleViewDelegate
    @Override public void edit2Pressed()
    {
    }

    // RScheduleViewDelegate
    @Override public void editPressed()
    {
        // Editing opens only once the device is fully loaded, so EditFlowFragment never sees a
        // partly fetched device.
        if(isLoaded())
        {
            navigation.push(new EditFlowFragment(mDevice));
        }
    }

    private void lightOnPressed()
    {
        // The button is shown only when coffeeInfo exists, and this check mirrors that.
        if(mDevice.coffeeInfo != null)
        {
            // Flips the cached value and refreshes the button at once, then save sends it. Because
            // save validates the schedule first, a schedule problem brings up a dialog and the
            // toggle stays unsent in the cached coffeeInfo.
            mDevice.coffeeInfo.lightOn = !mDevice.coffeeInfo.lightOn;
            mLightOnButton.setText(mDevice.coffeeInfo.lightOn ? R.string.light_on : R.string.light_off);
            mLightOnButton.setCompoundDrawablesWithIntrinsicBounds(mDevice.coffeeInfo.lightOn ? R.drawable.light_on : R.drawable.light_off, 0, 0, 0);
            save();
        }
    }

    private void showSpeed()
    {
        if(mDevice == null) return;
        // Devices that report motor power show watts on the schedule screen and never enter speed
        // mode.
        if(MotorPower.checkSupport(mDevice)) return;

        short[] supportedPhysicalIndexes = mDevice.supportedIndexes(M.C2Attribute.PhysicalValues);
        // A null index array is treated as no supported physical values, so speed mode can't be
        // entered.
        List<Short> physicalIndexes = NumberUtilities.classify(supportedPhysicalIndexes != null ? supportedPhysicalIndexes : new short[0]);

        // Acts as a toggle: a second tap while speed polling is active goes back to the schedule.
        if(mSpeedState != null && mSpeedState)
        {
            showSchedule();
        }
        else if(isLoaded() && physicalIndexes.contains((short) M.PhysicalValues.GallonsPerHour.getValue()))
        {
            mSpeedState = true;
            getSpeed();
        }
    }

    private void showSchedule()
    {
        // Clearing the state first makes the next getSpeed call, including one already scheduled
        // on the timer, take its non-speed branch and stop polling.
        mSpeedState = null;
        mUpdateTimer.cancel();
        updateDisplay();

        // Starts a fetch if the data is still missing, for example after a retry cleared the
        // loaded flags.
        if(!isLoaded())
        {
            getSchedule();
        }
    }

    private void updateDisplay()
    {
        // Returns silently until the tank, device and activity all exist, so it is safe to call
        // early in the lifecycle or after detach.
        if(mTank == null || mDevice == null || getActivity() == null) return;

        // Posted to the UI thread because it is also called from the FlowRange polling callback
        // and from communication results.
        getActivity().runOnUiThread(() ->
        {
            navigation.invalidateOptionsMenu();

            mModelLabel.setText(mDevice.model.getNamePrefix());
            mSerialLabel.setText(mDevice.model.getNameWithoutPrefix());
            mDevice.model.setImageResource(mDeviceImage);

            Schedule schedule = mDevice.schedule;
            // Every view is reset to the plain schedule state first; the branches below switch on
            // the speed view or fill in the current reading.
            mCurrentGph.setText("");
            mCurrentLabel.setVisibility(View.INVISIBLE);
            mSpeedView.setVisibility(View.INVISIBLE);
            mScheduleView.setVisibility(isLoaded() ? View.VISIBLE : View.INVISIBLE);
            mSaveButton.setVisibility(isDirty() && isLoaded() ? View.VISIBLE : View.INVISIBLE);
            loadingView.setVisibility(isLoaded() ? View.INVISIBLE : View.VISIBLE);
            // The schedule is cleared while loading. A loaded schedule that is not a BlockSchedule
            // leaves the view's previous schedule in place.
            if(!isLoaded())
            {
                mScheduleView.setSchedule(null);
            }
            else if(schedule instanceof BlockSchedule)
            {
                mScheduleView.setSchedule((BlockSchedule) schedule);
            }

            mScheduleView.setErrorView(mErrorView);
            mScheduleView.setDevice(mDevice);

            if(mTank.getDateTime() != null)
            {
                // Passes the tank's current minute of day, presumably so the view can mark the
                // current time.
                mScheduleView.setTime(mTank.getDateTime().minuteOfDay());
            }

            boolean isMetric = SettingsFragment.isMetric(getActivity());
            mCurrentLabel.setText(isMetric ? R.string.lph : R.string.gph);

            mLightOnButton.setVisibility(mDevice.coffeeInfo == null ? View.GONE : View.VISIBLE);
            if(mDevice.coffeeInfo != null)
            {
                mLightOnButton.setText(mDevice.coffeeInfo.lightOn ? R.string.light_on : R.string.light_off);
                mLightOnButton.setCompoundDrawablesWithIntrinsicBounds(mDevice.coffeeInfo.lightOn ? R.drawable.light_on : R.drawable.light_off, 0, 0, 0);
            }

            // Speed mode shows only when there is a reading the model can display: currentGph for
            // models showing flow rate, or currentSpeed for models that show only a flow percent.
            // Otherwise the schedule branch below runs even while polling.
            if(mSpeedState != null && mSpeedState && mDevice.flowRange != null && (mDevice.flowRange.currentGph != null && !mDevice.model.onlyShowFlowPercent() || mDevice.flowRange.currentSpeed != null && mDevice.model.onlyShowFlowPercent()))
            {
                mSpeedView.setVisibility(View.VISIBLE);
                mScheduleView.setVisibility(View.INVISIBLE);

                if(schedule instanceof BlockSchedule && mTank.getDateTime() != null)
                {
                    Point point = ((BlockSchedule) schedule).getCalculatedCurrentPoint(mTank.getDateTime().minuteOfDay(), mDevice);
                    if(point != null)
                    {
                        // Tints the speed gauge with the first colour of the mode that the
                        // schedule has active right now.
                        mSpeedView.setColor(point.getPumpPrimitive().getMode().color1());
                    }
                }

                // A zero reading of the relevant kind shows the localized "off" in capitals with
                // the unit label hidden, and the gauge is set to 0 out of 1000.
                if((!mDevice.model.onlyShowFlowPercent() && mDevice.flowRange.currentGph != null && mDevice.flowRange.currentGph == 0) || (mDevice.model.onlyShowFlowPercent() && mDevice.flowRange.currentSpeed != null && mDevice.flowRange.currentSpeed == 0))
                {
                    mCurrentLabel.setVisibility(View.GONE);
                    mCurrentGph.setText(getString(R.string.off).toUpperCase());
                    mSpeedView.setValues(0, 1000);
                }
                else if(!mDevice.model.onlyShowFlowPercent() && mDevice.flowRange.currentGph != null)
                {
                    // intValue drops any fraction. The gauge always uses gallons per hour against
                    // maxGph, while the text is converted: 100 gph in metric shows "378.5".
                    float gph = mDevice.flowRange.currentGph.intValue();
                    float flow = isMetric ? (gph * 3.78541f) : gph;// liters per gallon
                    mCurrentLabel.setVisibility(View.VISIBLE);
                    mCurrentGph.setText(String.format(Locale.ENGLISH, "%.1f", gph != 0 ? flow : 0));
                    mSpeedView.setValues(gph, mDevice.flowRange.maxGph);
                }
                else if(mDevice.model.onlyShowFlowPercent() && mDevice.flowRange.currentSpeed != null)
                {
                    mCurrentLabel.setVisibility(View.GONE);
                    // currentSpeed is in tenths of a percent, and the sign is dropped for display,
                    // so -650 becomes 65.0 and shows "65%", with the gauge set to 650 of 1000.
                    float speed = mDevice.flowRange.currentSpeed / 10f;
                    mCurrentGph.setText(String.format(Locale.ENGLISH, "%.0f%%", Math.abs(speed)));
                    mSpeedView.setValues(Math.abs(mDevice.flowRange.currentSpeed), 1000);
                }
            }
            else if(schedule instanceof BlockSchedule)
            {
                // Motor-power devices show the last reported wattage in place of a flow value, and
                // nothing at all until motorPower has been fetched.
                if(MotorPower.checkSupport(mDevice))
                {
                    if(mDevice.motorPower != null)
                    {
                        mCurrentLabel.setVisibility(View.VISIBLE);
                        mCurrentLabel.setText(R.string.watts);
                        mCurrentGph.setText(String.format(Locale.getDefault(), "%d", mDevice.motorPower.value));
                    }
                }
                else if(mTank.getDateTime() != null)
                {
                    // Without a live reading, the value comes from the schedule point active at
                    // the tank's current minute.
                    Point point = ((BlockSchedule) schedule).getCalculatedCurrentPoint(mTank.getDateTime().minuteOfDay(), mDevice);
                    if(point != null)
                    {
                        if(!mDevice.model.onlyShowFlowPercent())
                        {
                            // rate already takes isMetric, so no conversion is applied here. A
                            // rate of 0 shows "off" and hides the unit label.
                            Double rate = BlockSchedule.rate(mDevice, mTank.getDateTime().minuteOfDay(), point, isMetric);
                            if(rate != null)
                            {
                                mCurrentGph.setText(rate == 0 ? getString(R.string.off).toUpperCase() : String.format(Locale.ENGLISH, "%.1f", rate));
                                mCurrentLabel.setVisibility(rate == 0 ? View.GONE : View.VISIBLE);
                            }
                        }
                        else
                        {
                            Double intensity = BlockSchedule.intensity(mDevice, mTank.getDateTime().minuteOfDay(), point);
                            if(intensity != null)
                            {
                                // Intensity is also in tenths of a percent: 500 shows "50%".
                                mCurrentGph.setText(intensity == 0 ? getString(R.string.off).toUpperCase() : String.format(Locale.ENGLISH, "%.0f%%", intensity / 10));
                                mCurrentLabel.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }

    private void getSchedule()
    {
        // Fetches every feature the screen uses for this one device. The result arrives in
        // finished, cancel or retry under KEY_GET. MotorPower is requested here but is not among
        // the features isLoaded requires.
        MultiCommFragment.createGet(getChildFragmentManager(), new List<TDevice>()
        {{
            add(mDevice);
        }}, new List<Class<? extends Feature>>()
        {{
            add(Schedule.class);
            add(VectraInfo.class);
            add(CoffeeInfo.class);
            add(MotorPower.class);
            add(BoostedBattery.class);
            add(BatterySpeed.class);
            add(FlowRange.class);
            add(Calibration.class);
        }}, false);
    }

    private void checkForCalibration()
    {
        if(getActivity() == null) { return; }

        getActivity().runOnUiThread(() ->
        {
            // Whether to ask at all is decided by Calibration.shouldAsk; nothing is shown if
            // calibration data was not fetched.
            if(mDevice.calibration != null && mDevice.calibration.shouldAsk())
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setMessage(R.string.this_device_should_be_calibrated_to_operate_at_maximum_efficiency_for_your_system);

                alert.setPositiveButton(R.string.calibrate, (dialog, whichButton) ->
                {
                    Intent calibration = new Intent(getContext(), CalibrationActivity.class);
                    // CalibrationActivity gets the device by its serial number under the "DEVICE"
                    // extra.
                    calibration.putExtra("DEVICE", mDevice.serialNumber);
                    startActivity(calibration);
                });

                alert.setNeutralButton(R.string.remind_me_later, (dialog, which) ->
                {
                    // Stores the skip time in seconds since the epoch. Skip false means "remind
                    // later" and may ask again, whereas the negative button sets it true; both
                    // then persist the whole tank list.
                    mDevice.calibration.lastSkipped = new Date().getTime() / 1000;
                    mDevice.calibration.skip = false;
                    TankList.list(getContext()).save(getContext());
                });

                alert.setNegativeButton(R.string.dont_ask_again, (dialog, which) ->
                {
                    mDevice.calibration.lastSkipped = new Date().getTime() / 1000;
                    mDevice.calibration.skip = true;
                    TankList.list(getContext()).save(getContext());
                });

                alert.show();
            }

        });
    }

    private void getSpeed()
    {
        // Polls only while speed mode is active. Each request for FlowRange schedules the next
        // call 10 ms after its response, so at most one request is outstanding at a time.
        if(mSpeedState != null && mSpeedState)
        {
            Feature.updateFeatures(getContext(), mDevice, new List<Class<? extends Feature>>()
            {{
                add(FlowRange.class);
            }}, response ->
            {
                // A failed poll skips the redraw but still schedules the next attempt, so polling
                // goes on until the state changes.
                if(response.getResponseCode() == Response.ResponseCode.NO_ERROR)
                {
                    updateDisplay();
                }
                mUpdateTimer = new Timer();
                mUpdateTimer.schedule(new TimerTask()
                {
                    @Override public void run()
                    {
                        getSpeed();
                    }
                }, 10);
            });
        }
        else if(!isLoaded() && isVisible())
        {
            updateDisplay();
            getSchedule();
        }
    }

    private void save()
    {
        Pair<TDevice, BlockSchedule> problemDevice;
        Point problemPoint;
        M.PumpSliderSettings sliderSettings = null;
        // The modes the device supports depend on its primitive type and, when vectraInfo exists,
        // on its closedLoop setting; without vectraInfo null is passed.
        M.PrimitiveType primitiveType = mDevice.primitive;
        VectraInfo vectraInfo = mDevice.vectraInfo;
        List<M.PumpMode> availableModes = M.PumpMode.supportedModes(primitiveType, vectraInfo == null ? null : mDevice.vectraInfo.closedLoop);

        List<Pair<TDevice, BlockSchedule>> schedules = new List<>();
        // Sync between devices is checked across all tank devices with the same primitive, each
        // paired with its collapsed BlockSchedule.
        for(TDevice d : mTank.devices.filter(device -> device.primitive == mDevice.primitive))
        {
            if(d.schedule instanceof BlockSchedule)
            {
                schedules.add(new Pair<>(d, ((BlockSchedule) d.schedule).collapsedSchedule(d)));
            }
        }

        // Looks only at this device's own pair and takes its first invalid point as the problem to
        // report.
        problemDevice = schedules.find(pair -> pair.getValue0().equals(mDevice) && ((BlockSchedule) pair.getValue1()).checkForInvalidPoints(pair.getValue0()).size() > 0);
        problemPoint = problemDevice == null ? null : problemDevice.getValue1().checkForInvalidPoints(problemDevice.getValue0()).get(0);
        if(problemPoint != null && problemPoint.problemParam != null)
        {
            // The slider settings of the parameter that failed give the minimum pulse time shown
            // in the dialog.
            sliderSettings = problemPoint.problemParam.sliderSettings(mDevice.primitive, problemPoint.getPumpPrimitive().getMode(), mDevice.model);
        }

        // another device whose invalid points come from this device
        M.PumpSliderSettings syncSettings = null;
        // Scans every pair, this device's included, for an invalid point whose parentDevice is
        // this device, which means this device's schedule is what makes the other one fail.
        Pair<TDevice, BlockSchedule> syncDevice = schedules.find(pair -> pair.getValue1().checkForInvalidPoints(pair.getValue0()).contains(point -> mDevice.equals(point.parentDevice)));
        Point syncPoint = syncDevice == null ? null : syncDevice.getValue1().checkForInvalidPoints(syncDevice.getValue0()).find(point -> mDevice.equals(point.parentDevice));
        if(syncPoint != null && syncPoint.problemParam != null)
        {
            syncSettings = syncPoint.problemParam.sliderSettings(syncDevice.getValue0().primitive, syncPoint.getPumpPrimitive().getMode(), syncDevice.getValue0().model);
        }

        // Checks run in a fixed order (own sync problem, then another device's sync problem, then
        // unsupported modes), and only one dialog shows. Nothing is sent unless all three pass.
        if(problemPoint != null && problemPoint.parentDevice != null && sliderSettings != null)
        {
            // Devices without a name are shown as short model name followed by the serial in
            // parentheses.
            String one = problemPoint.parentDevice.name.isEmpty() ? problemPoint.parentDevice.model.getShortName() + "(" + problemPoint.parentDevice.serialNumber + ")" : problemPoint.parentDevice.name;
            String two = mDevice.name.isEmpty() ? mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")" : mDevice.name;
            String preciseMin = TimeUtilities.formatDuration(getContext(), sliderSettings.min);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules, one, two, mDevice.model.getShortName(), preciseMin)).setPositiveButton(R.string.okay, (dialog, id) ->
            {
            }).create().show();
        }
        else if(syncDevice != null && syncSettings != null)
        {
            String one = mDevice.name.isEmpty() ? mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")" : mDevice.name;
            String two = syncDevice.getValue0().name.isEmpty() ? syncDevice.getValue0().model.getShortName() + "(" + syncDevice.getValue0().serialNumber + ")" : syncDevice.getValue0().name;
            String preciseMin = TimeUtilities.formatDuration(getContext(), syncSettings.min);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules, one, two, syncDevice.getValue0().model.getShortName(), preciseMin)).setPositiveButton(R.string.okay, (dialog, id) ->
            {
            }).create().show();
        }
        else if(mDevice.schedule instanceof BlockSchedule && mDevice.schedule.points.contains(p -> !availableModes.contains(p.getPumpPrimitive().getMode())))
        {
            Point point = mDevice.schedule.points.find(p -> !availableModes.contains(p.getPumpPrimitive().getMode()));
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(getString(R.string.is_not_a_valid_mode_for_the_2_please_remove_the_mode_to_save_the_schedule, point != null ? point.getPumpPrimitive().getMode().name() : "", mDevice.model.getShortName())).setPositiveButton(R.string.okay, (dialog, id) ->
            {
            }).create().show();
        }
        else
        {
            // Sends the same four features that isDirty checks; the result comes back in finished
            // under KEY_SAVE.
            MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>()
            {{
                add(mDevice);
            }}, new List<Class<? extends Feature>>()
            {{
                add(Schedule.class);
                add(VectraInfo.class);
                add(CoffeeInfo.class);
                add(BatterySpeed.class);
            }});
        }
    }

    // MultiCommFragment.FeatureListener
    @Override public void cancel(int requestCode)
    {
        // A cancelled initial fetch leaves nothing to show, so the fragment is popped. A cancelled
        // save leaves the unsaved edits in place.
        if(requestCode == MultiCommFragment.KEY_GET)
        {
            navigation.pop();
        }
    }

    // MultiCommFragment.FeatureListener
    @Override public void retry(int requestCode)
    {
        if(requestCode == MultiCommFragment.KEY_GET)
        {
            // Clears each loaded flag so that isLoaded is false and the full get runs again.
            // MotorPower's flag is not reset.
            mDevice.loaded(Schedule.class, null);
            mDevice.loaded(VectraInfo.class, null);
            mDevice.loaded(CoffeeInfo.class, null);
            mDevice.loaded(BoostedBattery.class, null);
            mDevice.loaded(BatterySpeed.class, null);
            mDevice.loaded(FlowRange.class, null);
            mDevice.loaded(Calibration.class, null);
            getSchedule();
        }
        else if(requestCode == MultiCommFragment.KEY_SAVE)
        {
            // Retrying a save runs validation again from the start rather than resending directly.
            save();
        }
    }

    // MultiCommFragment.FeatureListener
    @Override public void finished(int requestCode, Response.ResponseCode code)
    {
        // The calibration prompt comes only after a successful fetch; a failed get relies on the
        // cancel and retry callbacks.
        if(requestCode == MultiCommFragment.KEY_GET && code == Response.ResponseCode.NO_ERROR)
        {
            updateDisplay();
            checkForCalibration();
        }
        else if(requestCode == MultiCommFragment.KEY_SAVE)
        {
            // Redraws after any save result, so the save button hides once the features are no
            // longer dirty.
            updateDisplay();
        }
    }

    private boolean isDirty()
    {
        // loaded returns a Boolean that may be null, and null counts as not loaded.
        Boolean scheduleIsLoaded = mDevice.loaded(Schedule.class);
        Boolean vectraInfoIsLoaded = mDevice.loaded(VectraInfo.class);
        Boolean coffeeInfoIsLoaded = mDevice.loaded(CoffeeInfo.class);
        Boolean batteryIsLoaded = mDevice.loaded(BatterySpeed.class);

        // A feature counts as unsaved only if it is loaded, present and reports dirty(); these
        // four are exactly the ones save sends.
        return (scheduleIsLoaded != null && scheduleIsLoaded && mDevice.schedule != null && mDevice.schedule.dirty()) || (vectraInfoIsLoaded != null && vectraInfoIsLoaded && mDevice.vectraInfo != null && mDevice.vectraInfo.dirty()) || (coffeeInfoIsLoaded != null && coffeeInfoIsLoaded && mDevice.coffeeInfo != null && mDevice.coffeeInfo.dirty()) || (batteryIsLoaded != null && batteryIsLoaded && mDevice.batterySpeed != null && mDevice.batterySpeed.dirty());
    }

    private boolean isLoaded()
    {
        Boolean scheduleIsLoaded = mDevice.loaded(Schedule.class);
        Boolean vectraInfoIsLoaded = mDevice.loaded(VectraInfo.class);
        Boolean coffeeInfoIsLoaded = mDevice.loaded(CoffeeInfo.class);
        Boolean boostedBatteryIsLoaded = mDevice.loaded(BoostedBattery.class);
        Boolean batterySpeedIsLoaded = mDevice.loaded(BatterySpeed.class);
        Boolean flowRangeIsLoaded = mDevice.loaded(FlowRange.class);
        Boolean calibrationIsLoaded = mDevice.loaded(Calibration.class);

        // Schedule is always required, and each of the other six must be loaded unless its
        // checkSupport says the device lacks it. For example, a device without CoffeeInfo support
        // counts as loaded once the rest arrive.
        return scheduleIsLoaded != null && scheduleIsLoaded && ((vectraInfoIsLoaded != null && vectraInfoIsLoaded) || !VectraInfo.checkSupport(mDevice)) && ((coffeeInfoIsLoaded != null && coffeeInfoIsLoaded) || !CoffeeInfo.checkSupport(mDevice)) && ((boostedBatteryIsLoaded != null && boostedBatteryIsLoaded) || !BoostedBattery.checkSupport(mDevice)) && ((batterySpeedIsLoaded != null && batterySpeedIsLoaded) || !BatterySpeed.checkSupport(mDevice)) && ((flowRangeIsLoaded != null && flowRangeIsLoaded) || !FlowRange.checkSupport(mDevice)) && ((calibrationIsLoaded != null && calibrationIsLoaded) || !Calibration.checkSupport(mDevice));
    }

    // RScheduleViewDelegate
    @Override public void scheduleChanged()
    {
    }
}
