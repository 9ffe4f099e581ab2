/*
 * Shows a bottom-sheet dialog that previews one lighting, flow or dosing choice and applies it to
 * a group of devices. The choice arrives as a Template, an M.DoseApplication or an
 * M.PrimitiveType, and is carried with a TemplateOptions object through the argument and
 * saved-state Bundles as Gson JSON. On resume, the first device's primitive type picks the dose,
 * flow or light setup, which fills the schedule preview and the controls that edit
 * templateOptions. Pressing an activate button writes the schedule, and any chosen intensity, into
 * every device, then saves them through MultiCommFragment. After a save with no error, the host
 * Listener receives the options and the dialog dismisses itself.
 */
package com.evletia.mobius.tankSetup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.M;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Template;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.DosePrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.RScheduleViewDelegate;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.KelvinData;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSideViewDelegate;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSlidersView;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.settings.SettingsFragment;
import com.evletia.mobius.tankSetup.views.TemplateScheduleView;
import com.evletia.mobius.utilities.DurationEntryDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.evletia.uitableview.GenericViewHolder;
import com.evletia.uitableview.IndexPath;
import com.evletia.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.javatuples.Pair;

/**
 * Acts as delegate for the schedule preview, the dose settings table, the value and duration entry
 * dialogs, the light sliders and the save fragment, so every edit returns through the callbacks
 * below and changes templateOptions.
 */
public class TemplateInfoView extends DialogFragment implements RScheduleViewDelegate, UITableView.UITableViewDelegate, ValueEntryDialog.Listener, DurationEntryDialog.Listener, VPSideViewDelegate, MultiCommFragment.FeatureListener {
    /**
     * Bundle keys for the JSON of a Template, a dose application or a primitive type; create and
     * onSaveInstanceState write exactly one of them, and onCreateDialog checks them in the same
     * order.
     */
    private static final String KEY_TEMPLATE = "TEMPLATE";
    private static final String KEY_APPLICATION = "APPLICATION";
    private static final String KEY_PRIMITIVE = "PRIMITIVE";
    private static final String KEY_IS_USER = "IS_USER";
    private static final String KEY_TEMPLATE_OPTIONS = "TEMPLATE_OPTIONS";

    /**
     * Host contract, found in onAttach; devices() must hold at least one device, because onResume,
     * setup and activation read get(0) as the model for the whole group.
     */
    public interface Listener {
        Bitmap image();
        Bitmap icon();
        List<TDevice> devices();
        void templateChosen(TemplateOptions options);
    }

    /**
     * Intensity chosen through the reduce or high buttons (200 to 1000); while null,
     * activatePressed leaves each device's schedule intensity as the applied schedule set it.
     */
    Short intensity;
    /**
     * Selections the user has made: template id, dose application, flow speed, light curve,
     * sunrise/sunset, dose volume and start; it is saved in the Bundle and handed to
     * templateChosen.
     */
    private TemplateOptions templateOptions;
    private boolean isUser;

    private RadioButton defFlowButton, lowFlowButton, medFlowButton, higFlowButton;
    private static final String KEY_START = "START";
    private static final String KEY_VOLUME = "VOLUME";
    private static final String KEY_KELVIN = "KEY_KELVIN";
    private Dialog dialog;
    private UITableView tableView;
    private Listener callback;
    private Object template;
    private TemplateScheduleView scheduleView;
    private RadioGroup flowContainer;
    private RadioGroup lightCurveSegmentControl;
    private VPSlidersView lightCustomSliders;
    /**
     * Formats the dose start time in the dose table with the default locale's time style.
     */
    private final DateFormat timeFormatter = SimpleDateFormat.getTimeInstance();

    private static final String KEY_INTENSITY = "KEY_INTENSITY";
    /**
     * Holds the visual being edited between editIntensity and onValueChanged, since the value
     * dialog reports only the key and the value.
     */
    private M.VisualID _tmpVisual = M.VisualID.CoolWhite;

    /**
     * Builds the dialog with its arguments; a template of any other type writes no template key,
     * and null options become a fresh TemplateOptions, so onCreateDialog always finds options to
     * parse.
     */
    public static TemplateInfoView create(Object template, boolean isUser, TemplateOptions options) {
        TemplateInfoView view = new TemplateInfoView();

        Gson gson = TankList.getGson();

        Bundle args = new Bundle();
        if (template instanceof Template) args.putString(KEY_TEMPLATE, gson.toJson(template));
        else if (template instanceof M.DoseApplication) args.putString(KEY_APPLICATION, gson.toJson(template));
        else if (template instanceof M.PrimitiveType) args.putString(KEY_PRIMITIVE, gson.toJson(template));
        args.putBoolean(KEY_IS_USER, isUser);
        if (options == null) args.putString(KEY_TEMPLATE_OPTIONS, gson.toJson(new TemplateOptions()));
        else args.putString(KEY_TEMPLATE_OPTIONS, gson.toJson(options));

        view.setArguments(args);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation there is no saved state, so the arguments Bundle is read in its place;
        // both use the same keys.
        Bundle args = getArguments();
        if (savedInstanceState == null) {
            savedInstanceState = args;
        }
        if (savedInstanceState != null) {
            Gson gson = TankList.getGson();

            if (savedInstanceState.containsKey(KEY_TEMPLATE)) template = gson.fromJson(savedInstanceState.getString(KEY_TEMPLATE), Template.class);
            else if (savedInstanceState.containsKey(KEY_APPLICATION)) template = gson.fromJson(savedInstanceState.getString(KEY_APPLICATION), M.DoseApplication.class);
            else if (savedInstanceState.containsKey(KEY_PRIMITIVE)) template = gson.fromJson(savedInstanceState.getString(KEY_PRIMITIVE), M.PrimitiveType.class);
            isUser = savedInstanceState.getBoolean(KEY_IS_USER);
            templateOptions = gson.fromJson(savedInstanceState.getString(KEY_TEMPLATE_OPTIONS), TemplateOptions.class);
        }
        // With no activity yet, no dialog is built and the field stays null.
        if (getActivity() != null) {
            dialog = new BottomSheetDialog(getActivity());
            @SuppressLint("InflateParams") View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_template_info, null);
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            if (window != null) {
                // Clears the background of the Material bottom sheet container so the layout's own
                // rounded background shows.
                View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The content view's parent is the sheet container that the behaviour controls;
            // peeking at 75% of screen height means a 2000 px screen opens the sheet 1500 px tall.
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) contentView.getParent());
            behavior.setPeekHeight((int)(displayMetrics.heightPixels * 0.75f));
            dialog.show();
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up on each resume because their content depends on the template type
        // and the first device's primitive.
        TextView templateLabel = dialog.findViewById(R.id.templateLabel);
        TextView templateDescription = dialog.findViewById(R.id.templateDescription);
        ImageButton shareButton = dialog.findViewById(R.id.shareButton);
        View checkmark = dialog.findViewById(R.id.checkmark);
        ImageView templateImage = dialog.findViewById(R.id.templateImage);
        CardView cardView = dialog.findViewById(R.id.templateImageContainer);
        lightCurveSegmentControl = dialog.findViewById(R.id.lightCurveSegmentControl);
        lightCustomSliders = dialog.findViewById(R.id.lightCustomSliders);

        if (callback.image() != null) {
            templateImage.setImageBitmap(callback.image());
        }

        if (template instanceof Template) {
            templateLabel.setText(((Template)template).name);
            templateDescription.setText(((Template)template).description1);

            // The checkmark marks the template already active in the incoming options, compared by
            // id.
            checkmark.setVisibility(templateOptions.templateId != null && templateOptions.templateId == ((Template)template).id ? View.VISIBLE : View.GONE);
        } else if (template instanceof M.DoseApplication) {
            templateLabel.setText(((M.DoseApplication)template).label());
            templateDescription.setText(((M.DoseApplication)template).description());
            checkmark.setVisibility(templateOptions.doseApplication != null && templateOptions.doseApplication == template ? View.VISIBLE : View.GONE);

            templateImage.setImageBitmap(null);
            // Dose applications have no picture, so the card shows the application's default
            // colour.
            cardView.setCardBackgroundColor(UIColor.create(((M.DoseApplication)template).defaultColor()));
        } else if (template instanceof M.PrimitiveType) {
            templateLabel.setText(R.string.custom);
            templateDescription.setVisibility(View.GONE);
            checkmark.setVisibility(templateOptions.lightCustom ? View.VISIBLE : View.GONE);
        }

        shareButton.setOnClickListener(view -> sharePressed());
        shareButton.setVisibility(isUser ? View.VISIBLE : View.GONE);

        TextView groupLabel = dialog.findViewById(R.id.groupLabel);
        ImageView groupImage = dialog.findViewById(R.id.groupImage);

        if (template instanceof Template) {
            if (callback.icon() != null) {
                groupImage.setImageBitmap(callback.icon());
            } else {
                groupLabel.setText(((Template)template).group);
                groupLabel.setVisibility(View.VISIBLE);
                groupImage.setVisibility(View.INVISIBLE);
                groupImage.setImageBitmap(null);
            }
        } else if (template instanceof M.DoseApplication) {
            // The group label reads smart for any built-in application and stays empty for Other.
            groupLabel.setText(((template == M.DoseApplication.Other) ? R.string.empty_string : R.string.smart));
            groupLabel.setVisibility(View.VISIBLE);
            groupImage.setVisibility(View.INVISIBLE);
            groupImage.setImageBitmap(null);
        } else if (template instanceof M.PrimitiveType) {
            groupLabel.setText("");
            groupLabel.setVisibility(View.VISIBLE);
            groupImage.setVisibility(View.INVISIBLE);
            groupImage.setImageBitmap(null);
        }

        scheduleView = dialog.findViewById(R.id.scheduleView);
        flowContainer = dialog.findViewById(R.id.flowContainer);

        tableView = dialog.findViewById(R.id.tableView);
        tableView.hasHeaderSeparator = false;
        tableView.hasHeader = false;
        tableView.hasFooter = false;
        tableView.delegate = this;
        tableView.setLight(true);
        tableView.setBackgroundColor(Color.TRANSPARENT);

        defFlowButton = dialog.findViewById(R.id.default_flow);
        lowFlowButton = dialog.findViewById(R.id.low);
        medFlowButton = dialog.findViewById(R.id.medium);
        higFlowButton = dialog.findViewById(R.id.high);

        Button activateButton = dialog.findViewById(R.id.activateButton);
        activateButton.setOnClickListener(view -> activatePressed());

        LinearLayout customlightActivateButton = dialog.findViewById(R.id.reduceActivateButton);
        LinearLayout highlightActivateButton = dialog.findViewById(R.id.highActivateButton);
        TextView highActivatePercent = dialog.findViewById(R.id.highActivatePercentText);

        customlightActivateButton.setOnClickListener(view -> reduceActivatePressed());
        highlightActivateButton.setOnClickListener(view -> highActivatePressed());

        // The high-intensity button always reads 100, matching intensity 1000 shown as value/10.
        highActivatePercent.setText(getString(R.string.intensity_format, 100));

        // The split reduce/high buttons replace the single activate button only for built-in
        // (non-user) Templates whose group does not contain HelloReef, when the first device
        // already has a point schedule with an intensity set.
        boolean activateBelow = (template instanceof Template && !isUser && callback.devices().get(0).schedule instanceof PointSchedule && callback.devices().get(0).schedule.intensity != null && !((Template)template).group.contains("HelloReef"));

        activateButton.setVisibility(activateBelow ? View.INVISIBLE : View.VISIBLE);
        customlightActivateButton.setVisibility(activateBelow ? View.VISIBLE : View.INVISIBLE);
        highlightActivateButton.setVisibility(activateBelow ? View.VISIBLE : View.INVISIBLE);

        // Only the first device's primitive decides the setup, so the group is treated as devices
        // of one kind; unlisted primitives get no schedule preview or controls.
        switch (callback.devices().get(0).primitive) {
            case DoseV1:
                setupDose();
                break;
            case CoffeeV1:
            case TurtleV1:
            case AlpacaV1:
            case VorTechV1:
            case VectraV1:
            case PumpV1:
                setupFlow();
                break;
            case VisualV1:
                // A primitive-type template means a custom arc light built from sliders; a
                // Template shows its stored light schedule.
                if (template instanceof M.PrimitiveType) setupCustomLight();
                else setupLight();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors create's keys so a recreated dialog restores the same template and the options
     * edited so far.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = TankList.getGson();
        if (template instanceof Template) outState.putString(KEY_TEMPLATE, gson.toJson(template));
        else if (template instanceof M.DoseApplication) outState.putString(KEY_APPLICATION, gson.toJson(template));
        else if (template instanceof M.PrimitiveType) outState.putString(KEY_PRIMITIVE, gson.toJson(template));
        outState.putBoolean(KEY_IS_USER, isUser);
        outState.putString(KEY_TEMPLATE_OPTIONS, gson.toJson(templateOptions));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is the activity when it implements Listener, otherwise the parent fragment.
        try {
            callback = (Listener)context;
        } catch (ClassCastException e) {
            try {
                callback = (Listener)getParentFragment();
            } catch (ClassCastException e1) {
                throw new ClassCastException("Failed to cast Duration Entry Listener");
            }
        }
    }

    //region activation
    private void sharePressed() {
        // Shares the template schedule that fits the first device's primitive, checked in the
        // order light, flow, dose; with no fitting schedule nothing is shared.
        if (template instanceof Template) {
            PointSchedule lightSchedule = ((Template)template).lightSchedule();
            BlockSchedule pumpSchedule = ((Template)template).pumpSchedule(callback.devices().get(0).primitive);
            SparseSchedule doseSchedule = ((Template)template).doseSchedule();

            if (lightSchedule != null && callback.devices().get(0).primitive == M.PrimitiveType.VisualV1) {
                TankSetupModel.sharePressed(this, (ViewGroup)getView(), true, ((Template)template).name, lightSchedule);
            } else if (callback.devices().get(0).primitive.category() == M.DeviceCategory.Flow && pumpSchedule != null) {
                TankSetupModel.sharePressed(this, (ViewGroup)getView(), true, ((Template)template).name, pumpSchedule);
            } else if (callback.devices().get(0).primitive == M.PrimitiveType.DoseV1 && doseSchedule != null) {
                TankSetupModel.sharePressed(this, (ViewGroup)getView(), true, ((Template)template).name, doseSchedule);
            }
        } else if (template instanceof M.PrimitiveType) {
            // A custom light shares the arc schedule currently in the preview, with no name.
            if (scheduleView.schedule instanceof PointSchedule) {
                TankSetupModel.sharePressed(this, (ViewGroup)getView(), true, null, scheduleView.schedule);
            }
        }
    }

    /**
     * Opens a second sheet of reduced intensities; each button stores 200, 400, 600 or 800, which
     * show as 20 to 80 through format, applies, then closes the sheet.
     */
    private void reduceActivatePressed() {
        Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(getActivity(), (ViewGroup)getView(), R.layout.fragment_template_info_sheet_dialog);
        BottomSheetDialog sheet = pair.getValue0();
        View contentView = pair.getValue1();

        Button intensity_20 = contentView.findViewById(R.id.intensity_20);
        Button intensity_40 = contentView.findViewById(R.id.intensity_40);
        Button intensity_60 = contentView.findViewById(R.id.intensity_60);
        Button intensity_80 = contentView.findViewById(R.id.intensity_80);
        Button cancelButton = contentView.findViewById(R.id.cancelButton);

        intensity_20.setOnClickListener(view -> {
            intensity = 200;
            activatePressed();
            sheet.dismiss();
        });
        intensity_40.setOnClickListener(view -> {
            intensity = 400;
            activatePressed();
            sheet.dismiss();
        });
        intensity_60.setOnClickListener(view -> {
            intensity = 600;
            activatePressed();
            sheet.dismiss();
        });
        intensity_80.setOnClickListener(view -> {
            intensity = 800;
            activatePressed();
            sheet.dismiss();
        });
        cancelButton.setOnClickListener(view -> sheet.dismiss());
    }

    /**
     * Applies the template at full intensity, 1000.
     */
    private void highActivatePressed() {
        intensity = 1000;
        activatePressed();
    }

    /**
     * Applies the current choice to every device, then saves; the branch follows the template
     * type, and for a Template also the first device's primitive.
     */
    private void activatePressed() {
        if (template instanceof Template) {
            // The template id is recorded before the branches, so it is set even when no schedule
            // fits the primitive.
            templateOptions.templateId = ((Template)template).id;

            PointSchedule lightSchedule = ((Template)template).lightSchedule();
            BlockSchedule pumpSchedule = ((Template)template).pumpSchedule(callback.devices().get(0).primitive);
            SparseSchedule doseSchedule = ((Template)template).doseSchedule();

            if (lightSchedule != null && callback.devices().get(0).primitive == M.PrimitiveType.VisualV1) {
                templateOptions.lightCustom = false;

                for (TDevice device : callback.devices()) {
                    Schedule.apply(device, lightSchedule);
                }
            } else if (callback.devices().get(0).primitive.category() == M.DeviceCategory.Flow && pumpSchedule != null) {
                for (TDevice device : callback.devices()) {
                    // Each device gets its own copy of the pump schedule, so dropping modes a
                    // device cannot run does not change the schedule that later devices receive.
                    BlockSchedule deviceSchedule = new BlockSchedule(pumpSchedule);
                    deviceSchedule.removeUnsupportedModes(device);

                    // Low and high speeds come from the chosen flow speed; when either is null the
                    // template's own speeds are kept.
                    Short lowSpeed = templateOptions.flowSpeed.lowSpeed();
                    Short highSpeed = templateOptions.flowSpeed.highSpeed();

                    if (lowSpeed != null && highSpeed != null) {
                        deviceSchedule.scale(lowSpeed, highSpeed);
                    }

                    Schedule.apply(device, deviceSchedule);
                }
            } else if (callback.devices().get(0).primitive == M.PrimitiveType.DoseV1 && doseSchedule != null) {
                templateOptions.doseApplication = null;
                for (TDevice device : callback.devices()) {
                    Schedule.apply(device, doseSchedule);
                }
            }
        } else if (template instanceof M.DoseApplication) {
            // Every dose point is checked before any device changes; a rate outside the first
            // device's model limits shows an error and returns, so nothing is applied or saved.
            if (callback.devices().size() > 0 && scheduleView.schedule instanceof SparseSchedule) {
                for (Point point : scheduleView.schedule.points) {
                    Object doseVolumeObj = point.getDosePrimitive().get(M.PumpParameterEntry.DoseVolume);
                    Object doseDurationObj = point.getDosePrimitive().get(M.PumpParameterEntry.DoseDuration);

                    if (doseVolumeObj instanceof Integer && doseDurationObj instanceof Integer) {
                        // Rate is volume over duration, e.g. 10000 over 30 gives about 333.3,
                        // compared with the model's min and max rates.
                        double doseRate = (double) (Integer) doseVolumeObj / (double) (Integer) doseDurationObj;

                        String errorMessage = null;
                        if (doseRate > callback.devices().get(0).model.maxDoseRate()) errorMessage = getString(R.string.volume_too_large);
                        else if (doseRate < callback.devices().get(0).model.minDoseRate()) errorMessage = getString(R.string.volume_too_small);

                        if (errorMessage != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.okay, (dialogInterface, i) -> {
                            });
                            builder.create().show();
                            return;
                        }
                    }
                }

                templateOptions.doseApplication = (M.DoseApplication) template;
                templateOptions.templateId = null;

                for (TDevice device : callback.devices()) {
                    // Devices without dose info are skipped and get no schedule.
                    if (device.doseInfo == null) continue;
                    device.doseInfo.application = (M.DoseApplication) template;
                    device.doseInfo.color = ((M.DoseApplication)template).defaultColor();

                    Schedule.apply(device, (SparseSchedule) scheduleView.schedule);

                    // The Other application makes a manual schedule; every built-in application is
                    // marked automatic.
                    if (template == M.DoseApplication.Other) {
                        device.doseInfo.scheduleType = M.DoseScheduleType.Manual1;
                    } else {
                        device.doseInfo.scheduleType = M.DoseScheduleType.Auto;
                    }
                }
            }
        } else if (template instanceof M.PrimitiveType) {
            if (scheduleView.schedule instanceof PointSchedule) {
                templateOptions.lightCustom = true;
                templateOptions.templateId = null;
                for (TDevice device : callback.devices()) {
                    Schedule.apply(device, scheduleView.schedule);
                }
            }
        }

        // Runs after any schedule is applied, so the chosen intensity overrides it on every device
        // that has a point schedule with an intensity.
        if (intensity != null) {
            for (TDevice device : callback.devices()) {
                if (device.schedule instanceof PointSchedule && device.schedule.intensity != null) {
                    device.schedule.intensity = intensity;
                }
            }
        }
        save();
    }

    /**
     * Saves the devices' dose info and schedule features; results return through retry and
     * finished below.
     */
    private void save() {
        MultiCommFragment.createSave(getChildFragmentManager(), callback.devices(), new List<Class<? extends Feature>>() {{
            add(DoseInfo.class);
            add(Schedule.class);
        }});
    }

    /**
     * Retrying repeats the full save of all devices.
     */
    @Override public void retry(int requestCode) {
        save();
    }

    /**
     * Only a save with no error reports the options to the host and closes; the dismiss is posted
     * to the UI thread.
     */
    @Override public void finished(int requestCode, Response.ResponseCode code) {
        if (code == Response.ResponseCode.NO_ERROR) {
            callback.templateChosen(templateOptions);
            if (getActivity() != null) getActivity().runOnUiThread(() -> dismiss());
        }
    }
    //endregion

    //region lights
    private void setupLight() {
        // Does nothing unless the template is a Template that has a light schedule.
        if (!(template instanceof Template)) return;
        if (((Template)template).lightSchedule() == null) return;

        PointSchedule lightSchedule = ((Template)template).lightSchedule();

        // Moves the template's sunrise and sunset to the saved times only when both are set;
        // sunrise is applied before and after sunset.
        if (templateOptions.sunrise != null && templateOptions.sunset != null) {
            lightSchedule.updatePoint(lightSchedule.getSunrisePoint(), templateOptions.sunrise, true, lightSchedule.INTERVAL_SM());
            lightSchedule.updatePoint(lightSchedule.getSunsetPoint(), templateOptions.sunset, true, lightSchedule.INTERVAL_SM());
            lightSchedule.updatePoint(lightSchedule.getSunrisePoint(), templateOptions.sunrise, true, lightSchedule.INTERVAL_SM());
        }

        scheduleView.setVisibility(View.VISIBLE);
        scheduleView.delegate = this;
        scheduleView.schedule = ((Template)template).lightSchedule();
    }

    /**
     * Builds the custom arc light from templateOptions and shows curve and intensity controls;
     * every edit saves the settings and calls this again to rebuild.
     */
    private void setupCustomLight() {
        // With no intensities yet, each visual of every device starts at 600, then any saved
        // settings are restored over those defaults.
        if (templateOptions.lightMaxIntensity.visuals().size() == 0) {
            for (TDevice device : callback.devices()) {
                if (device.visuals != null) {
                    for (M.VisualID visual : device.visuals.values()) {
                        templateOptions.lightMaxIntensity.add(visual, (short) 600);
                    }
                }
            }
            if (getContext() != null)
                templateOptions.restoreLightScheduleSettings(getContext());
        }
        // The preview schedule is rebuilt each time from sunrise, sunset, curve type and
        // per-visual maximums, so it always matches the options.
        PointSchedule lightSchedule = PointSchedule.arcSchedule(templateOptions.sunrise, templateOptions.sunset, templateOptions.lightCurveType, templateOptions.lightMaxIntensity);

        // The listener is removed while the button is checked in code; otherwise the check would
        // call curveTypeChanged, which saves and rebuilds again.
        lightCurveSegmentControl.setOnCheckedChangeListener(null);
        switch (templateOptions.lightCurveType) {
            case Parabolic: lightCurveSegmentControl.check(R.id.parabolicButton); break;
            case Linear: lightCurveSegmentControl.check(R.id.linearButton); break;
            case Sinusoidal: lightCurveSegmentControl.check(R.id.sinusoidalButton); break;
        }
        lightCurveSegmentControl.setOnCheckedChangeListener(this::curveTypeChanged);

        lightCurveSegmentControl.setVisibility(View.VISIBLE);
        lightCustomSliders.setVisibility(View.VISIBLE);
        lightCustomSliders.delegate = this;
        lightCustomSliders.showBrightness = false;
        lightCustomSliders.forceVertical = true;
        // Side margins are 16 density units, scaled by the slider's own pixel factor.
        lightCustomSliders.MARGIN_RIGHT = 16.0f* lightCustomSliders.px;
        lightCustomSliders.MARGIN_LEFT = 16.0f* lightCustomSliders.px;
        lightCustomSliders.single = templateOptions.lightMaxIntensity;
        lightCustomSliders.setId(R.id.sliderButton);
        // Slider height is measured after its fields are set; the layout height is kept at least 1
        // px even when the measure is zero.
        int height = (int)lightCustomSliders.updateSliders();

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(height, 1));
        lightCustomSliders.setLayoutParams(layoutParams);

        scheduleView.setVisibility(View.VISIBLE);
        scheduleView.delegate = this;
        scheduleView.schedule = lightSchedule;
        scheduleView.invalidate();
    }

    /**
     * Records the picked curve, saves it and rebuilds the arc; an unknown button id keeps the old
     * curve but still rebuilds.
     */
    private void curveTypeChanged(RadioGroup group, int buttonId) {
        if (buttonId == R.id.linearButton) templateOptions.lightCurveType = PointSchedule.CurveType.Linear;
        else if (buttonId == R.id.sinusoidalButton) templateOptions.lightCurveType = PointSchedule.CurveType.Sinusoidal;
        else if (buttonId == R.id.parabolicButton) templateOptions.lightCurveType = PointSchedule.CurveType.Parabolic;

        if (getContext() != null) templateOptions.saveLightScheduleSettings(getContext());
        setupCustomLight();
    }

    //region intensity
    @Override
    public void pointChanging() {

    }

    /**
     * A finished point drag in the preview saves the settings and rebuilds the arc from the
     * options.
     */
    @Override
    public void pointChanged() {
        if (getContext() != null) templateOptions.saveLightScheduleSettings(getContext());
        setupCustomLight();
    }

    /**
     * Opens a 0 to 1000 entry for the visual's maximum; format shows it divided by 10, so 600
     * appears as 60.
     */
    @Override
    public void editIntensity(M.VisualID visual) {
        _tmpVisual = visual;
        ValueEntryDialog dosageDialog = ValueEntryDialog.create(KEY_INTENSITY, getString(R.string.point_intensity), getString(visual.getColorName()), "",
                templateOptions.lightMaxIntensity.get(visual), 0.0, 1000.0);
        dosageDialog.show(getChildFragmentManager(), "intensity_dialog");
    }

    @Override
    public void edit2Pressed() {

    }

    @Override
    public void editPressed() {

    }
    //endregion

    @Override
    public void scheduleChanged() {
        // Copies sunrise and sunset from the preview only when it is a point schedule that has
        // both points.
        if (scheduleView.schedule == null) return;
        if (!(scheduleView.schedule instanceof PointSchedule)) return;
        if (((PointSchedule)scheduleView.schedule).getSunrisePoint() == null || ((PointSchedule)scheduleView.schedule).getSunsetPoint() == null) return;

        templateOptions.sunrise = (short) ((PointSchedule)scheduleView.schedule).getSunrisePoint().time;
        templateOptions.sunset = (short) ((PointSchedule)scheduleView.schedule).getSunsetPoint().time;
        // Only custom lights persist these times here; for a Template they stay in the options
        // until activation.
        if (getContext() != null && !(template instanceof Template)) templateOptions.saveLightScheduleSettings(getContext());
    }
    //endregion

    //region flow
    private void setupFlow() {
        // Flow controls are shown only for a Template; the speed buttons are hidden when the group
        // contains the string M.b4 gives for that literal.
        if (!(template instanceof Template )) return;
        flowContainer.setVisibility(((Template) template).group.contains(M.b4("TllPUw==")) ? View.GONE : View.VISIBLE);

        BlockSchedule pumpSchedule = ((Template)template).pumpSchedule(callback.devices().get(0).primitive);
        boolean isMetric = SettingsFragment.isMetric(getContext());

        // The LPH or GPH suffix depends on the metric setting and is left empty when the devices'
        // contains check finds a model that shows flow only in percent.
        String suffix = "";
        if (!callback.devices().contains(device -> device.model.onlyShowFlowPercent()))
            suffix = getString(isMetric ? R.string.lph : R.string.gph);

        for (TemplateOptions.FlowSpeed speed : TemplateOptions.FlowSpeed.values()) {
            RadioButton button = null;
            String label = null;
            String results = null;
            switch (speed) {
                case Default:
                    button = defFlowButton;
                    label = getString(R.string.text_default);
                    // Default is the only speed whose range comes from the template's schedule;
                    // with no pump schedule it stays null and the button shows the plain label.
                    if (pumpSchedule != null) results = TemplateOptions.FlowSpeed.Default.speedRangeText(getContext(), callback.devices(), pumpSchedule);
                    break;
                case Low:
                    button = lowFlowButton;
                    label = getString(R.string.low);
                    results = TemplateOptions.FlowSpeed.Low.speedRangeText(getContext(), callback.devices());
                    break;
                case Medium:
                    button = medFlowButton;
                    label = getString(R.string.medium);
                    results = TemplateOptions.FlowSpeed.Medium.speedRangeText(getContext(), callback.devices());
                    break;
                case High:
                    button = higFlowButton;
                    label = getString(R.string.high);
                    results = TemplateOptions.FlowSpeed.High.speedRangeText(getContext(), callback.devices());
                    break;
            }
            if (results == null) {
                button.setText(label);
            } else {
                // Text is label, range and suffix on three lines; with label Low, range 10-50 and
                // suffix gph, 0..3 is bold, 1.36x and foreground80, 3..13 is foreground50, and
                // 3..10 is 1.2x, so the suffix keeps normal size.
                Spannable span = new SpannableString(String.format("%s\n%s\n%s", label, results, suffix));
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.foreground80, null)), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.foreground50, null)), label.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new RelativeSizeSpan(1.36f), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new RelativeSizeSpan(1.20f), label.length(), span.length() - suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                button.setText(span, TextView.BufferType.SPANNABLE);
            }
        }

        // The saved speed is checked before the listener is set below.
        if (templateOptions.flowSpeed != null) {
            switch (templateOptions.flowSpeed) {
                case Default: flowContainer.check(R.id.default_flow); break;
                case Low: flowContainer.check(R.id.low); break;
                case Medium: flowContainer.check(R.id.medium); break;
                case High: flowContainer.check(R.id.high); break;
            }
        }

        if (pumpSchedule != null) {
            scheduleView.setVisibility(View.VISIBLE);
            scheduleView.delegate = this;
            scheduleView.schedule = pumpSchedule;
        }

        flowContainer.setOnCheckedChangeListener(this::speedPressed);
    }

    /**
     * Only records the speed; scaling happens in activatePressed.
     */
    private void speedPressed(RadioGroup group, int checkedId) {
        if (checkedId == R.id.default_flow) {
            templateOptions.flowSpeed = TemplateOptions.FlowSpeed.Default;
        } else if (checkedId == R.id.low) {
            templateOptions.flowSpeed = TemplateOptions.FlowSpeed.Low;
        } else if (checkedId == R.id.medium) {
            templateOptions.flowSpeed = TemplateOptions.FlowSpeed.Medium;
        } else if (checkedId == R.id.high) {
            templateOptions.flowSpeed = TemplateOptions.FlowSpeed.High;
        }
    }
    //endregion

    //region dose
    private void setupDose() {
        // A Template shows its stored dose schedule with no table.
        if (template instanceof Template && ((Template)template).doseSchedule() != null) {
            scheduleView.setVisibility(View.VISIBLE);
            scheduleView.schedule = ((Template) template).doseSchedule();
        } else if (template instanceof M.DoseApplication) {
            // A dose application builds a new schedule from the options each time, so changing
            // volume or start only needs this method called again.
            SparseSchedule schedule = new SparseSchedule(new byte[0][]);
            scheduleView.setVisibility(View.VISIBLE);
            tableView.setVisibility(View.VISIBLE);
            tableView.reloadData();

            if (template == M.DoseApplication.Other) {
                schedule.points.clear();
                DosePrimitive primitive = new DosePrimitive();
                // Duration is volume over 333.33, held between 1 and 86400; a volume of 10000
                // gives 30, and 0 gives 1.
                primitive.set(M.PumpParameterEntry.DoseDuration, (int)Math.max(Math.min(templateOptions.doseVolume / 333.33, 86400), 1));
                primitive.set(M.PumpParameterEntry.DoseVolume, templateOptions.doseVolume);
                primitive.set((byte)1);
                schedule.add(new Point(templateOptions.doseStart, primitive));
            } else {
                schedule.points.clear();
                // Each pair gives a point's time and duration; volumes start at 0 and
                // redistributeDosage then spreads the daily volume across them.
                for (Pair<Integer, Integer> aPair : ((M.DoseApplication)template).autoSchedule()) {
                    DosePrimitive primitive = new DosePrimitive();
                    primitive.set(M.PumpParameterEntry.DoseDuration, aPair.getValue1());
                    primitive.set(M.PumpParameterEntry.DoseVolume, 0);
                    primitive.set((byte)1);
                    schedule.add(new Point(aPair.getValue0(), primitive));
                }
                schedule.redistributeDosage(templateOptions.doseVolume, null);
            }
            scheduleView.schedule = schedule;
            scheduleView.invalidate();
        }
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    /**
     * Only dose applications show settings: Other has volume and start rows, built-in applications
     * just the volume row.
     */
    @Override
    public int numberOfRows(UITableView tableView, int section) {
        if (template instanceof M.DoseApplication) {
            return (template == M.DoseApplication.Other) ? 2 : 1;
        }
        return 0;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    /**
     * Only the generic cell layout is supported, matching cellLayoutId; any other id throws.
     */
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        View view;
        if (id == R.layout.cell_generic) {
            view = getLayoutInflater().inflate(id, tableView, false);
            return new GenericViewHolder(view);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        if (cell instanceof GenericViewHolder) {
            GenericViewHolder cell_ = (GenericViewHolder)cell;
            cell_.accessory.setImageResource(R.drawable.icon_disclosure);
            cell_.description.setTextColor(getResources().getColor(R.color.foreground80, null));
            cell_.itemView.setBackgroundColor(Color.TRANSPARENT);

            // Row 0 is the daily volume and row 1 the start time, stored as minutes of the day.
            switch (indexPath.row) {
                case 0:
                    cell_.label.setText(R.string.daily_dosage);
                    cell_.description.setText(RoutineFragment.formatDoseVolume(getContext(), templateOptions.doseVolume));
                    break;
                case 1:
                    cell_.label.setText(R.string.start_time);
                    Date date = TimeUtilities.dateFromMinute(templateOptions.doseStart);
                    cell_.description.setText(timeFormatter.format(date));
                    break;
            }
        }
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) { return ""; }

    /**
     * Row 1 exists only for Other; it opens a picker from 0 to 1440 minutes, and the value returns
     * through onDurationChanged.
     */
    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        switch (indexPath.row) {
            case 0:
                volumePressed();
                break;
            case 1:
                DurationEntryDialog startPicker = DurationEntryDialog.create(KEY_START, templateOptions.doseStart, 0, 24 * 60, false, false, R.string.start_time, R.string.overlapping_points);
                startPicker.show(getChildFragmentManager(), "time_picker1");
                break;
        }
        return true;
    }

    private void volumePressed() {
        // Limits follow the schedule: Other allows 1 up to a full day at the maximum rate, while
        // built-in applications allow their total dose duration times the min and max rates.
        if (!(template instanceof M.DoseApplication)) return;
        int initialValue = templateOptions.doseVolume;
        String text = getString(R.string.dose);
        String units = getString(R.string.ml);

        double min, max;
        if (template == M.DoseApplication.Other) {
            min = 1.0;
            max = callback.devices().get(0).model.maxDoseRate() * 24.0 * 60.0 * 60.0;
        } else {
            // Adds up every point's duration; an AtomicInteger is used so the lambda can add to
            // it.
            AtomicInteger sum = new AtomicInteger();
            ((M.DoseApplication)template).autoSchedule().each(pair -> sum.addAndGet(pair.getValue1()));

            min = sum.doubleValue() * callback.devices().get(0).model.minDoseRate();
            max = sum.doubleValue() * callback.devices().get(0).model.maxDoseRate();
        }
        String minString = getString(R.string.min_volume_, RoutineFragment.formatDoseVolume(getContext(), min));
        String maxString = getString(R.string.max_volume_, RoutineFragment.formatDoseVolume(getContext(), max));

        ValueEntryDialog dosageDialog = ValueEntryDialog.create(KEY_VOLUME, text, units, getString(R.string.ml), initialValue, min, max, minString, maxString);
        dosageDialog.show(getChildFragmentManager(), "dosage_dialog");
    }

    @Override
    public void cancel(int requestCode) {

    }

    /**
     * Each dialog result updates templateOptions and rebuilds the view it affects; unknown keys
     * are ignored.
     */
    @Override
    public void onValueChanged(String key, double value) {
        switch (key) {
            case KEY_VOLUME:
                // Volume is cast to an int, so a fractional value is truncated.
                templateOptions.doseVolume = (int)value;
                setupDose();
                break;
            case KEY_KELVIN:
                // Kelvin input drives the slider as if the user had moved it, so the slider
                // updates the colour intensities before they are saved.
                lightCustomSliders.kelvinSlider.setProgress((int)value);
                lightCustomSliders.kelvinChanging(lightCustomSliders.kelvinSlider);

                if (getContext() != null) templateOptions.saveLightScheduleSettings(getContext());
                setupCustomLight();
                break;
            case KEY_INTENSITY:
                templateOptions.lightMaxIntensity.set(_tmpVisual, (short)value);

                if (getContext() != null) templateOptions.saveLightScheduleSettings(getContext());
                setupCustomLight();
                break;
        }
    }

    @Override
    public void editKelvin() {
        // Kelvin is worked out from the current intensities; when none fits, the dialog starts at
        // 0.
        Double kelvin = KelvinData.getExactKelvinForColors(templateOptions.lightMaxIntensity);
        ValueEntryDialog dosageDialog = ValueEntryDialog.create(KEY_KELVIN, getString(R.string.kelvin), "", "", ((kelvin == null) ? 0 : kelvin), 0.0, 1000.0);
        dosageDialog.show(getChildFragmentManager(), "kelvin_dialog");
    }

    /**
     * Volume uses the dose formatter, kelvin uses KelvinData, and any other key is shown as
     * value/10 rounded, so 1000 shows 100.
     */
    @Override
    public String format(String key, double value) {
        if (key.equals(KEY_VOLUME)) return RoutineFragment.formatDoseVolume(getContext(), value, false);
        if (key.equals(KEY_KELVIN)) return String.valueOf(KelvinData.fixKelvin(value));
        return String.valueOf((int) Math.round(value / 10.0));
    }

    @Override
    public String info(String key, double value) {
        return "";
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        // Volume text may use a comma as decimal point and is scaled by 1000, so 2,5 gives 2500.
        if (key.equals(KEY_VOLUME)) return Double.parseDouble(value.replace(',', '.')) * 1000.0;
        // Kelvin text maps onto the 0 to 1000 slider range: 6500 gives 100 and 5000 gives 0.
        if (key.equals(KEY_KELVIN)) return (Double.parseDouble(value) - 5000) / 15.0;
        return Double.parseDouble(value) * 10.0;
    }

    @Override
    public void onDurationChanged(String key, int value) {
        // Start minutes from the 0 to 1440 picker fit in a short; the dose preview is rebuilt with
        // the new start.
        if (key.equals(KEY_START)) {
            templateOptions.doseStart = (short)value;
            setupDose();
        }
    }
    //endregion
}
