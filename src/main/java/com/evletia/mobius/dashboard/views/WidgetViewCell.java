/*
 * Binds one dashboard widget item to a reusable RecyclerView row. configure first resets every
 * container, then picks at most one content layout from the widget type and from the data the
 * selected tank's devices carry, and builds that layout's child views in code. The header text and
 * icon come from the item. A spinner or a failure icon replaces the content while the item is
 * loading, has failed, or the tank has no clock time. Sizes are written in dp and turned into
 * pixels through the px field. Favorite-scene tiles are the only children given listeners: a tap
 * activates the scene locally and broadcasts it to the tank, and both taps and long presses are
 * passed on to the row view.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.DoseInfo;
import com.c2.comm.model.FlowRange;
import com.c2.comm.model.LightPowerInfo;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.MotorPower;
import com.c2.comm.model.Scene;
import com.c2.comm.model.SceneImage;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.WidgetItem;
import com.c2.comm.model.WidgetItem.WidgetType;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.SparseSchedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.AcclimationFragment;
import com.evletia.mobius.lighting.LightingFragment;
import com.evletia.mobius.lighting.views.AcclimationView;
import com.evletia.mobius.lighting.views.MoonView;
import com.evletia.mobius.power.RoutineFragment;
import com.evletia.mobius.settings.SettingsFragment;

import java.util.regex.Pattern;

import org.javatuples.Pair;

/**
 * Holds the row's fixed views, looked up once when the holder is created, so each later bind
 * through configure only changes their contents and visibility. The content views added inside the
 * containers are rebuilt on every bind.
 */
public class WidgetViewCell extends RecyclerView.ViewHolder {

    /**
     * Card background behind the widget. configure makes it visible on every bind, and only the
     * FavoriteScenes layout hides it so the scene tiles draw on their own.
     */
    private final WidgetBackground background;
    private final ImageView titleIcon;
    /**
     * The header label and icon are cleared rather than hidden when the item has no header,
     * because a recycled row may still show the previous item's title.
     */
    private final TextView titleLabel;
    private final ProgressBar loadingView;
    private final ImageView failedView;

    /**
     * Middle area used by the MoonCycle, Acclimation, ContainerVolume, CurrentDosage and
     * LightCycle layouts. Each of them sets its orientation and gravity again, since a recycled
     * row keeps whatever the last layout chose.
     */
    private final LinearLayout middleContainer;
    /**
     * Pair of small labels along the bottom, shown by the MoonCycle, Acclimation and LightCycle
     * layouts.
     */
    private final LinearLayout bottomDoubleLabelContainer;
    private final TextView doubleLabel1;
    private final TextView doubleLabel2;

    /**
     * Bottom progress bar with its caption, shown by the ContainerVolume and CurrentDosage
     * layouts. The bar's fill is tinted with the item's title color on every bind.
     */
    private final LinearLayout bottomProgressContainer;
    private final TextView bottomProgressLabel;
    private final ProgressBar bottomProgressView;

    /**
     * Container that takes the whole body below the header. It is used by FlowRate,
     * LightIntensities, Time, FlowWattage, Empty and SupportChat.
     */
    private final LinearLayout fullHeightContainer;
    /**
     * Holds the favorite-scene tiles built in the FavoriteScenes layout. It is emptied on every
     * bind, but its visibility is never changed here.
     */
    private final LinearLayout sceneContainer;

    /**
     * Number of pixels in one density-independent pixel on this display. Every size in configure
     * is written in dp and multiplied by this, so on a display with density 3 a 15 dp text size
     * becomes 45 pixels.
     */
    private final float px;

    /**
     * The ids must exist in the inflated row layout, since the final fields are used later without
     * null checks. px is taken from the resources of this row view.
     */
    public WidgetViewCell(View itemView) {
        super(itemView);

        this.px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, itemView.getResources().getDisplayMetrics());
        this.background = itemView.findViewById(R.id.background);
        this.titleIcon = itemView.findViewById(R.id.titleIcon);
        this.titleLabel = itemView.findViewById(R.id.titleLabel);
        this.loadingView = itemView.findViewById(R.id.loadingView);
        this.failedView = itemView.findViewById(R.id.failedView);

        this.middleContainer = itemView.findViewById(R.id.middleContainer);
        this.bottomDoubleLabelContainer = itemView.findViewById(R.id.bottomDoubleLabelContainer);
        this.doubleLabel1 = itemView.findViewById(R.id.doubleLabel1);
        this.doubleLabel2 = itemView.findViewById(R.id.doubleLabel2);

        this.bottomProgressContainer = itemView.findViewById(R.id.bottomProgressContainer);
        this.bottomProgressLabel = itemView.findViewById(R.id.bottomProgressLabel);
        this.bottomProgressView = itemView.findViewById(R.id.bottomProgressView);

        this.fullHeightContainer = itemView.findViewById(R.id.fullHeightContainer);

        this.sceneContainer = itemView.findViewById(R.id.sceneContainer);
    }

    /**
     * Resets the row, then fills it for one widget item, and the order matters. The header is set
     * first, then all dynamic children are removed and all containers hidden, then the method
     * returns early for a missing tank or for loading. Only after that is at most one content
     * branch chosen, by item type and by whether the needed device data is present. When no branch
     * matches, for example a MoonCycle item whose first device has no lunar info, the row keeps
     * only its header and background.
     */
    public void configure(Context context, WidgetItem item) {
        this.background.setVisibility(View.VISIBLE);

        if (item.hasHeader()) {
            this.titleLabel.setText(item.title(context));
            this.titleLabel.setTextColor(item.titleColor());

            Integer titleIconInt = item.titleIcon();
            if (titleIconInt != null) {
                this.titleIcon.setImageResource(titleIconInt);
            } else {
                // Clearing the bitmap removes an icon left over from the previous item bound to
                // this recycled row.
                this.titleIcon.setImageBitmap(null);
            }
            // The tint replaces the image's own colors, so icons of any color are drawn in the
            // item's title color.
            this.titleIcon.setColorFilter(item.titleColor(), PorterDuff.Mode.SRC_IN);
        }
        else {
            this.titleLabel.setText("");
            this.titleIcon.setImageDrawable(null);
        }

        // A RecyclerView reuses holders, so every view added by an earlier bind is removed before
        // the new layout is built. Without this the old content would stay stacked with the new.
        this.middleContainer.removeAllViews();
        this.fullHeightContainer.removeAllViews();
        this.sceneContainer.removeAllViews();

        // All containers start invisible rather than gone, so the row's fixed layout keeps its
        // size while each branch turns on only the areas it fills.
        this.fullHeightContainer.setVisibility(View.INVISIBLE);
        this.middleContainer.setVisibility(View.INVISIBLE);
        this.bottomDoubleLabelContainer.setVisibility(View.INVISIBLE);
        this.bottomProgressContainer.setVisibility(View.INVISIBLE);
        this.loadingView.setVisibility(View.INVISIBLE);
        this.failedView.setVisibility(View.INVISIBLE);
        // Only the LightCycle layout puts an icon on this label, so it is removed here to keep it
        // off every other widget type.
        this.doubleLabel2.setCompoundDrawables(null,null,null,null);

        // Without a selected tank no content can be built, and the row is left with just its
        // header.
        Tank tank = TankList.list(context).getSelectedTank();
        if (tank == null) {
            return;
        }

        // A combined light schedule across the item's devices is built only for the two light
        // widget types. The LightIntensities and LightCycle branches below need it and are skipped
        // when it is null.
        PointSchedule pointSchedule = (item.type == WidgetType.LightCycle || item.type == WidgetType.LightIntensities) ? PointSchedule.collapsedSchedule(item.devices()) : null;

        // The progress fill layer is tinted with the title color only when the bar's drawable is a
        // layered one. Other drawable kinds are left untinted.
        final Drawable progressDrawable = this.bottomProgressView.getProgressDrawable();
        if (progressDrawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
            layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(item.titleColor(), PorterDuff.Mode.SRC_ATOP);
        }

        // While the item loads, or the tank has not yet reported its clock time, only the spinner
        // shows. Returning here also skips the failure icon.
        if (item.isLoading() || (tank != null && tank.getDateTime() == null)) {
            this.loadingView.setVisibility(View.VISIBLE);
            return;
        }

        // A failed item shows the failure icon and no content, even when device data is present.
        if (item.isFailed()) {
            this.failedView.setVisibility(View.VISIBLE);
        }
        else if (item.type == WidgetType.MoonCycle && item.devices().size() > 0 && tank != null && item.devices().get(0).lunar != null && tank.getDateTime() != null) {
            // Moon layout: the first device's lunar info feeds both the moon drawing and the
            // labels. Weights split the middle row 2:3, with the drawing on the left and an empty
            // view filling the right three fifths.
            final LunarInfo info = item.devices().get(0).lunar;
            this.middleContainer.setVisibility(View.VISIBLE);
            this.middleContainer.setOrientation(LinearLayout.HORIZONTAL);
            this.middleContainer.setGravity(Gravity.CENTER_VERTICAL);

            final MoonView moonView = new MoonView(context, null);
            moonView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
            moonView.isDashboard = true;
            this.middleContainer.addView(moonView);

            final View infoContainer = new View(context, null);
            infoContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f));
            this.middleContainer.addView(infoContainer);

            // The moon view gets both the lunar settings and the tank's current time, and draws
            // itself from them.
            moonView.setInfo(info);
            moonView.setTime(tank.getDateTime());

            this.bottomDoubleLabelContainer.setVisibility(View.VISIBLE);

            // With lunar mode on, the second label prints one minus the reduction fraction as a
            // percent: a percentReduction of 0.8 gives (1 - 0.8) * 100 = 20 through
            // reduction_format. With lunar mode off, the labels show the fixed lunar and disabled
            // texts instead.
            if (info.enabled) {
                this.doubleLabel1.setText(LightingFragment.lunarPhase(info, tank.getDateTime()));
                this.doubleLabel2.setText(String.format(context.getString(R.string.reduction_format), (1.0 - info.percentReduction(tank.getDateTime().date())) * 100.0));
            }
            else {
                this.doubleLabel1.setText(R.string.lunar);
                this.doubleLabel2.setText(R.string.disabled);
            }
        }
        else if (item.type == WidgetType.Acclimation && item.devices().size() > 0 && item.devices().get(0).acclimation != null && tank.getDateTime() != null) {
            // Acclimation layout: as with the moon, the drawing and the text share the middle row
            // 2:3, with an 8 dp gap after the drawing. The text is the status string built for the
            // tank's current date.
            final AcclimationInfo info = item.devices().get(0).acclimation;

            this.middleContainer.setVisibility(View.VISIBLE);
            this.middleContainer.setOrientation(LinearLayout.HORIZONTAL);
            this.middleContainer.setGravity(Gravity.CENTER_VERTICAL);

            final int acclimateIconDimen = 8;
            final AcclimationView acclimationView = new AcclimationView(context, null);
            LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            viewLayout.setMarginEnd((int)(acclimateIconDimen * this.px));
            acclimationView.setLayoutParams(viewLayout);
            acclimationView.isDashboard = true;

            final TextView acclimationStatusView = new TextView(context);
            acclimationStatusView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f));
            acclimationStatusView.setGravity(Gravity.CENTER_VERTICAL);
            acclimationStatusView.setTextColor(Color.WHITE);
            acclimationStatusView.setText(AcclimationFragment.status(context, info, tank.getDateTime().date()));
            acclimationStatusView.setTextColor(Color.WHITE);
            acclimationStatusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * this.px);
            // On API 26 and later the status text shrinks to fit, from 15 down to 2 in steps of 1,
            // where the last argument selects dp units. Older versions keep the fixed 15 dp size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                acclimationStatusView.setAutoSizeTextTypeUniformWithConfiguration(2, 15, 1, 1);
            }

            this.middleContainer.addView(acclimationView);
            this.middleContainer.addView(acclimationStatusView);

            acclimationView.setInfo(info);
            acclimationView.setTime(tank.getDateTime());

            this.bottomDoubleLabelContainer.setVisibility(View.VISIBLE);

            this.doubleLabel1.setText(R.string.acclimation);
            // currentIntensity is treated here as a 0 to 1000 scale, so the shown reduction is
            // (1000 - intensity) / 10 percent. An intensity of 750 prints 25.0 through
            // reduction_format.
            this.doubleLabel2.setText(String.format(context.getString(R.string.reduction_format), (1_000 - info.currentIntensity(tank.getDateTime().date()))/ 10.0));
        }
        else if (item.type == WidgetType.ContainerVolume && item.devices().size() > 0 && item.devices().get(0).doseInfo != null && item.devices().get(0).schedule instanceof SparseSchedule) {
            // Dosing container layout: it needs dose info and a sparse schedule on the first
            // device. Two labels and a blank spacer share the middle height 3:2:1.
            this.middleContainer.setOrientation(LinearLayout.VERTICAL);
            this.middleContainer.setGravity(Gravity.START);
            this.middleContainer.setVisibility(View.VISIBLE);

            final TextView topLabel = new TextView(context);
            final TextView bottomLabel = new TextView(context);

            topLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
            bottomLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.0f));

            topLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42f * this.px);
            topLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * this.px);

            topLabel.setLines(1);
            bottomLabel.setLines(1);

            topLabel.setTextColor(Color.WHITE);
            bottomLabel.setTextColor(Color.WHITE);
            bottomLabel.setAlpha(0.6f);

            final DoseInfo info = item.devices().get(0).doseInfo;
            final SparseSchedule schedule = (SparseSchedule)item.devices().get(0).schedule;

            // Days until refill round up: 250 units left at a daily dosage of 60 gives 250 / 60 =
            // 4.17, shown as 5 days. When some volume remains but the schedule doses nothing per
            // day, both labels stay empty instead of dividing by zero. A volume of zero or less
            // shows the empty and needs-refill texts.
            if (info.containerCurrentVolume > 0) {
                if (schedule.dailyDosage(null) > 0) {
                    int refillDays = (int)Math.ceil(((double)info.containerCurrentVolume) / ((double)schedule.dailyDosage(null)));
                    topLabel.setText(String.format(context.getString(R.string.i_days), refillDays));
                    bottomLabel.setText(R.string.until_refill);
                }
            }
            else {
                topLabel.setText(R.string.empty);
                bottomLabel.setText(R.string.needs_refill);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both labels shrink to fit on API 26 and later, down to 2 dp from their fixed 42
                // and 22 dp sizes.
                topLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 42, 1, 1);
                bottomLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 22, 1, 1);
            }

            final View spacer = new View(context);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            this.middleContainer.addView(topLabel);
            this.middleContainer.addView(bottomLabel);
            this.middleContainer.addView(spacer);

            this.bottomProgressContainer.setVisibility(View.VISIBLE);
            // Fill is the current volume over the capacity, capped at 100 by first taking the
            // smaller of the two volumes: 150 of 200 gives 75, and 300 of 200 gives 100. A
            // capacity of 0 is replaced by 1 in the divisor, so a positive current volume then
            // yields 0 rather than a division by zero.
            this.bottomProgressView.setProgress((int)((Math.min((float)info.containerCurrentVolume, (float)info.containerVolume) / Math.max(info.containerVolume, 1.0f)) * 100.0f));
            this.bottomProgressLabel.setText(String.format(context.getString(R.string.remaining_format), RoutineFragment.formatDoseVolume(context, info.containerCurrentVolume)));
        }
        else if (item.type == WidgetType.CurrentDosage && item.devices().size() > 0 && item.devices().get(0).doseInfo != null && item.devices().get(0).schedule instanceof SparseSchedule) {
            // Dosing progress layout: the hourly view draws from the first device itself, while
            // the bar below compares today's dispensed amount with the schedule's daily total.
            this.middleContainer.setOrientation(LinearLayout.HORIZONTAL);
            this.middleContainer.setGravity(Gravity.FILL_HORIZONTAL);
            this.middleContainer.setVisibility(View.VISIBLE);

            final DoseHourlyView hourlyView = new DoseHourlyView(context);
            hourlyView.device = item.devices().get(0);
            this.middleContainer.addView(hourlyView);

            final DoseInfo info = item.devices().get(0).doseInfo;
            final SparseSchedule schedule = (SparseSchedule)item.devices().get(0).schedule;

            // A missing current dosage counts as 0, so both the bar and the caption show nothing
            // dispensed.
            final double dispensed = info.currentDosage == null ? 0 : info.currentDosage.intValue();
            final double dailyDosage = schedule.dailyDosage(null);

            this.bottomProgressContainer.setVisibility(View.VISIBLE);
            // Percent dispensed is dispensed * 100 / daily, so 15 of 60 gives 25. A daily dosage
            // of 0 gives 0 instead of dividing.
            this.bottomProgressView.setProgress(dailyDosage != 0.0 ? (int)(((float)dispensed * 100.0f) / (float)dailyDosage) : 0);
            this.bottomProgressLabel.setText(String.format(context.getString(R.string.dispensed_format), RoutineFragment.formatDoseVolume(context, info.currentDosage == null ? 0.0 : info.currentDosage.intValue())));
        }
        else if (item.type == WidgetType.FlowRate && item.devices().size() > 0 && item.devices().get(0).flowRange != null && (item.devices().get(0).flowRange.currentGph != null && !item.devices().get(0).model.onlyShowFlowPercent() || item.devices().get(0).flowRange.currentSpeed != null && item.devices().get(0).model.onlyShowFlowPercent())) {
            // Pump flow layout: reached only when the first device has a flow range and either a
            // gph reading for models that show flow, or a speed reading for models that only show
            // a percent.
            final TDevice device = item.devices().get(0);

            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);
            this.fullHeightContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            final boolean isMetric = SettingsFragment.isMetric(context);
            final FlowRange range = device.flowRange;

            final float textSizeC2dp = 15;
            final MiniPumpSpeedView speedView = new MiniPumpSpeedView(context);

            // Models that show flow draw the gph reading against the range maximum. When the
            // metric setting is on, both max and value are multiplied by the same factor and the
            // label switches, so the gauge position is the same in either unit. Percent-only
            // models show the absolute speed in tenths: a speed of -450 becomes 45 and prints as
            // 45%.
            if (!device.model.onlyShowFlowPercent() && range.currentGph != null) {
                speedView.max = (float)(range.maxGph * (isMetric ? 3.78541f : 1.0f));
                speedView.value = range.currentGph.intValue() * (isMetric ? 3.78541f : 1.0f);
                speedView.format = "%.0f";
                speedView.color = item.titleColor();
                speedView.label = SettingsFragment.isMetric(context) ? context.getString(R.string.lph) : context.getString(R.string.gph);
            } else if (device.model.onlyShowFlowPercent() && range.currentSpeed != null) {
                speedView.max = 100.0f;
                speedView.value = Math.abs(range.currentSpeed.shortValue()) / 10.0f;
                speedView.format = "%.0f%%";
                speedView.color = item.titleColor();
                speedView.label = "";
            }

            // Calibration bounds are divided by 10 onto the same tenths scale as the percent
            // value, so a lower bound of 350 becomes 35. Without calibration the speed view's
            // bounds are left as they are.
            if (device.calibration != null && device.calibration.lowerBound != null) {
                speedView.lowerBound = (short) (device.calibration.lowerBound / 10);
            }

            if (device.calibration != null && device.calibration.upperBound != null) {
                speedView.upperBound = (short) (device.calibration.upperBound / 10);
            }

            // The gauge takes all the height left after the name line, which wraps its content
            // with zero weight.
            speedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            final TextView nameView = new TextView(context);
            nameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeC2dp * this.px);
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nameView.setAutoSizeTextTypeUniformWithConfiguration(2, (int)textSizeC2dp, 1, 1);
            }
            nameView.setLines(1);
            // An empty device name selects the model's getNameWithoutPrefix, and any other name
            // selects the model's getShortName.
            nameView.setText(device.name.isEmpty() ? device.model.getNameWithoutPrefix() : device.model.getShortName());

            this.fullHeightContainer.addView(speedView);
            this.fullHeightContainer.addView(nameView);
        }
        else if (item.type == WidgetType.LightIntensities && pointSchedule != null && tank != null && tank.getDateTime() != null) {
            // Light intensity layout. When some device has insolation enabled and a combined
            // insolation schedule can be built, the point schedule is replaced by the schedule
            // active at the tank's current time, before any intensities are read.
            final TDevice insolationDevice = item.devices().find(device -> device.insolation != null);
            final Insolation insolationInfo = insolationDevice == null ? null : insolationDevice.insolation;
            if (insolationInfo != null && insolationDevice.insolation.enabled) {
                final InsolationSchedule schedule = InsolationSchedule.collapsedSchedule(item.devices());
                if (schedule != null) {
                    pointSchedule = InsolationSchedule.activeSchedule(pointSchedule, schedule, insolationDevice.insolation, tank.getDateTime());
                }
            }

            // Builds one power entry per distinct power setup. Devices without a max power are
            // skipped, and an entry equal to one already listed, as judged by the list's contains
            // check, is added only once. Power values are copied before being handed to the view.
            final List<LightPowerInfo> info = new List<>();

            for (TDevice device : item.devices()) {
                if (device.maxPower == null) {
                    continue;
                }

                final LightPowerInfo powerInfo = new LightPowerInfo(device.model, device.maxPower.copy(), device.normalPower != null ? device.normalPower.copy() : null);

                if (!info.contains(powerInfo)) {
                    info.add(powerInfo);
                }
            }

            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);

            // Intensities are read at the tank's current minute of the day. The boolean in the
            // returned pair steers the choice of scalar below.
            final Pair<LightPrimitive, Boolean> light = pointSchedule.getIntensitiesAtTime(tank.getDateTime().minuteOfDay());
            final TDevice lunarDevice = item.devices().find(device -> device.lunar != null);
            final LunarInfo lunar = lunarDevice == null ? null : lunarDevice.lunar;
            final TDevice acclimationDevice = item.devices().find(device -> device.acclimation != null);
            final AcclimationInfo acclimation = acclimationDevice == null ? null : acclimationDevice.acclimation;
            // The scalar scales the drawn intensities and is chosen in three cases. If the pair's
            // boolean is true, lunar is enabled and insolation is off, it is today's lunar
            // percentReduction. If the boolean is false and insolation is off, it is the schedule
            // intensity over 1000, with a null intensity counting as 1000, times the acclimation
            // intensity over 1000 while acclimation is enabled and not complete: 800 and 500 give
            // 0.8 * 0.5 = 0.4. In every other case, including whenever insolation is on, it is
            // 1.0.
            final double scalar = light.getValue1() && lunar != null && lunar.enabled && (insolationInfo == null || !insolationInfo.enabled) ?
                    lunar.percentReduction(tank.getDateTime().date()) :
                    (!light.getValue1() && (insolationInfo == null || !insolationInfo.enabled) ?
                    ((pointSchedule.intensity == null ? 1000 : (int)pointSchedule.intensity) / 1000.0) * (acclimation != null && acclimation.enabled && !acclimation.isComplete(tank.getDateTime().date()) ? (acclimation.currentIntensity(tank.getDateTime().date()) / 1000.0) : 1.0) :
                    1.0);

            // The bars take all the height left after the one-line caption, by weight 1 against
            // the caption's zero weight.
            final IntensityView intensityView = new IntensityView(context);
            intensityView.scalar = scalar;
            intensityView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            intensityView.powerList = info;
            intensityView.primitive = light.getValue0();

            // Caption under the bars, in half-transparent white on one line, shrinking from 17 dp
            // on API 26 and later.
            final TextView powerLabel = new TextView(context);
            powerLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            powerLabel.setGravity(Gravity.CENTER_VERTICAL);
            powerLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            powerLabel.setTextColor(UIColor.withAlpha(Color.WHITE, 0.5f));
            powerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * this.px);
            powerLabel.setText(R.string.current_intensities);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                powerLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 17, 1, 1);
            }
            powerLabel.setLines(1);

            this.fullHeightContainer.addView(intensityView);
            this.fullHeightContainer.addView(powerLabel);
        }
        else if (item.type == WidgetType.LightCycle && pointSchedule != null && tank != null && tank.getDateTime() != null) {
            // Light cycle layout: the same insolation swap as in the intensity layout is applied
            // before sunrise and sunset are taken from the schedule.
            final TDevice insolationDevice = item.devices().find(device -> device.insolation != null);
            final Insolation insolationInfo = insolationDevice == null ? null : insolationDevice.insolation;
            if (insolationInfo != null && insolationDevice.insolation.enabled) {
                final InsolationSchedule schedule = InsolationSchedule.collapsedSchedule(item.devices());
                if (schedule != null) {
                    pointSchedule = InsolationSchedule.activeSchedule(pointSchedule, schedule, insolationDevice.insolation, tank.getDateTime());
                }
            }

            final Point sunrise = pointSchedule.getSunrisePoint();
            final Point sunset = pointSchedule.getSunsetPoint();
            // A schedule without a sunrise or a sunset returns here, leaving the middle and bottom
            // areas hidden.
            if (sunrise == null || sunset == null) {
                return;
            }
            // isSunrise is true when timeContains places the current minute inside the span from
            // sunset to sunrise. The large label then shows the sunrise time and the bottom pair
            // shows sunset; when it is false, the two are swapped.
            final boolean isSunrise = TimeUtilities.timeContains(tank.getDateTime().minuteOfDay(), sunset.time, sunrise.time);


            this.middleContainer.setOrientation(LinearLayout.VERTICAL);
            this.middleContainer.setGravity(Gravity.START);
            this.middleContainer.setVisibility(View.VISIBLE);

            final TextView topLabel = new TextView(context);
            final TextView bottomLabel = new TextView(context);

            topLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f * this.px);
            bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * this.px);

            topLabel.setTypeface(null, Typeface.BOLD);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                topLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 27, 1, 1);
                bottomLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 17, 1, 1);
            }

            topLabel.setLines(1);
            bottomLabel.setLines(1);

            topLabel.setTextColor(Color.WHITE);
            bottomLabel.setTextColor(Color.WHITE);
            bottomLabel.setAlpha(0.6f);

            // Both times follow the app's 24-hour clock setting.
            topLabel.setText(TimeUtilities.convertMinuteToTime(isSunrise ? sunrise.time : sunset.time, false, SettingsFragment.is24HourClock(context)));
            bottomLabel.setText(isSunrise ? R.string.sunrise : R.string.sunset);

            // The icon gets explicit bounds of 19 by 17 dp because setCompoundDrawables, unlike
            // the intrinsic-bounds variant, draws a drawable only within bounds already set on it.
            final Drawable icon = ResourcesCompat.getDrawable(context.getResources(), isSunrise ? R.drawable.sunrise : R.drawable.sunset, null);
            icon.setBounds(0, 0, (int)(19 * this.px), (int)(17 * this.px));
            bottomLabel.setCompoundDrawables(icon, null, null, null);
            bottomLabel.setCompoundDrawablePadding((int)(4.0f * this.px));

            this.middleContainer.addView(topLabel);
            this.middleContainer.addView(bottomLabel);

            //double label
            this.bottomDoubleLabelContainer.setVisibility(View.VISIBLE);

            this.doubleLabel1.setText(TimeUtilities.convertMinuteToTime(!isSunrise ? sunrise.time : sunset.time, false, SettingsFragment.is24HourClock(context)));
            this.doubleLabel2.setText(!isSunrise ? R.string.sunrise : R.string.sunset);

            // The bottom label carries the opposite event's icon, drawn smaller at 12 by 11 dp. It
            // is cleared again at the start of every bind.
            final Drawable labelDrawable = ResourcesCompat.getDrawable(context.getResources(), !isSunrise ? R.drawable.sunrise : R.drawable.sunset, null);
            labelDrawable.setBounds(0, 0, (int)(12 * this.px), (int)(11 * this.px));
            this.doubleLabel2.setCompoundDrawables(labelDrawable, null, null, null);
            this.doubleLabel2.setCompoundDrawablePadding((int)(4.0f * this.px));
        }
        else if (item.type == WidgetType.Time && tank != null && tank.getDateTime() != null) {
            // Clock layout: the large and small time labels and a spacer share the height 3:2:1 by
            // weight, then a date line follows at a fixed 38 dp.
            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);

            // The tank's time string is split on a literal space. The first part fills the large
            // label and a second part, when present, fills the small one, so a string without a
            // space leaves the small label blank.
            final String[] time = tank.getDateTime().timeString().split(Pattern.quote(" "));

            final TextView hourLabel = new TextView(context);
            hourLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
            hourLabel.setTextColor(Color.WHITE);
            hourLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42f * this.px);
            hourLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            hourLabel.setLines(1);
            hourLabel.setText(time[0]);

            final TextView minuteLabel = new TextView(context);
            minuteLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.0f));
            minuteLabel.setTextColor(UIColor.withAlpha(Color.WHITE, 0.5f));
            minuteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * this.px);
            minuteLabel.setLines(1);
            if (time.length > 1) {
                minuteLabel.setText(time[1]);
            }

            final View spacer = new View(context);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

            final TextView dateLabel = new TextView(context);
            dateLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(38.0f * this.px), 0));
            dateLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            dateLabel.setGravity(Gravity.CENTER_VERTICAL);
            dateLabel.setTextColor(UIColor.create(0xEDEDED));
            dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * this.px);
            dateLabel.setText(tank.getDateTime().dateString());
            dateLabel.setLines(1);

            // The large label sits at the bottom of its slot and the small one at the top, which
            // draws the two lines together.
            hourLabel.setGravity(Gravity.BOTTOM);
            minuteLabel.setGravity(Gravity.TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hourLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 42, 1, 1);
                minuteLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 22, 1, 1);
                dateLabel.setAutoSizeTextTypeUniformWithConfiguration(2, 17, 1, 1);
            }

            this.fullHeightContainer.addView(hourLabel);
            this.fullHeightContainer.addView(minuteLabel);
            this.fullHeightContainer.addView(spacer);
            this.fullHeightContainer.addView(dateLabel);
        }
        else if (item.type == WidgetType.FlowWattage && item.devices().size() > 0 && item.devices().get(0).motorPower != null) {
            // Pump power layout: the gauge runs up to the model's rated wattage with the motor
            // power reading as its value, labeled in upper-case watts. The name line follows the
            // same rule as in the flow layout.
            final TDevice device = item.devices().get(0);
            final MotorPower info = device.motorPower;

            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);
            this.fullHeightContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            final float textSizeC2dp = 15;

            final MiniPumpSpeedView speedView = new MiniPumpSpeedView(context);

            speedView.max = (float) device.model.wattage();
            speedView.value = info.value;
            speedView.color = item.titleColor();
            speedView.label = context.getString(R.string.watts).toUpperCase();

            speedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            final TextView nameView = new TextView(context);
            nameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeC2dp * this.px);
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nameView.setAutoSizeTextTypeUniformWithConfiguration(2, (int)textSizeC2dp, 1, 1);
            }
            nameView.setLines(1);
            nameView.setText(device.name.isEmpty() ? device.model.getNameWithoutPrefix() : device.model.getShortName());

            this.fullHeightContainer.addView(speedView);
            this.fullHeightContainer.addView(nameView);
        }
        else if (item.type == WidgetType.Empty && tank != null && tank.getDateTime() != null) {
            // Placeholder layout for an empty slot: an add button takes most of the height by
            // weight 6, with 8 dp spaces above and below it and a one-line text view under it. The
            // button is set non-clickable so it does not consume taps.
            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);
            this.fullHeightContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            final ImageButton addButton = new SquareImageButton(context, null);
            addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6.0f));
            addButton.setBackgroundResource(R.drawable.round_light_white);
            addButton.setImageResource(R.drawable.icon_add_white);
            addButton.setClickable(false);

            final View topSpace = new View(context);
            topSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(8.0f * this.px)));

            final View bottomSpace = new View(context);
            bottomSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(8.0f * this.px)));
            final TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * this.px);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                textView.setAutoSizeTextTypeUniformWithConfiguration(2, 17, 1, 1);
            }
            textView.setLines(1);

            this.fullHeightContainer.addView(topSpace);
            this.fullHeightContainer.addView(addButton);
            this.fullHeightContainer.addView(bottomSpace);
            this.fullHeightContainer.addView(textView);
        }
        else if (item.type == WidgetType.SupportChat && tank != null && tank.getDateTime() != null) {
            // Support chat layout: the same arrangement as the empty slot, with a message icon and
            // a bold, centered start-chat caption.
            this.fullHeightContainer.setVisibility(View.VISIBLE);
            this.fullHeightContainer.setOrientation(LinearLayout.VERTICAL);
            this.fullHeightContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            final ImageButton addButton = new SquareImageButton(context, null);
            addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6.0f));
            addButton.setBackgroundResource(R.drawable.round_light_white);
            addButton.setImageResource(R.drawable.icon_message);
            addButton.setClickable(false);

            final View topSpace = new View(context);
            topSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(8.0f * this.px)));

            final View bottomSpace = new View(context);
            bottomSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(8.0f * this.px)));
            final TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            textView.setText(R.string.start_live_chat);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(UIColor.create(0xEDEDED));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * this.px);
            textView.setTypeface(null, Typeface.BOLD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                textView.setAutoSizeTextTypeUniformWithConfiguration(2, 17, 1, 1);
            }
            textView.setLines(1);

            this.fullHeightContainer.addView(topSpace);
            this.fullHeightContainer.addView(addButton);
            this.fullHeightContainer.addView(bottomSpace);
            this.fullHeightContainer.addView(textView);
        } else if (item.type == WidgetType.FavoriteScenes && tank != null) {
            // Favorite scenes layout: the tank's scene images are handed to every tile as its
            // customList, and the item's scenes fill the tiles in order. The card background is
            // hidden so the tiles stand alone.
            final List<SceneImage> favoriteScenes = tank.getSceneImages();
            final List<Scene> scenes = item.scenes();

            this.background.setVisibility(View.INVISIBLE);

            // The tile arrangement depends on the scene count. With 0 to 2 scenes there are two
            // stacked tiles, and a tile without a matching scene gets none. With 3 or 4 scenes
            // there is a two-by-two grid whose fourth tile exists only when there are 4 scenes.
            // With 5 or more scenes no tiles are added.
            if (scenes.size() < 3) {
                final SceneView scene0 = new SceneView(context);
                scene0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                scene0.customList = favoriteScenes;
                if (scenes.size() > 0) {
                    scene0.scene = scenes.get(0);
                }
                // Each tile routes taps to sceneSelected and long presses to sceneLongPressed, and
                // both pass the gesture on to the row.
                scene0.setOnClickListener(this::sceneSelected);
                scene0.setOnLongClickListener(this::sceneLongPressed);
                this.sceneContainer.addView(scene0);

                final SceneView scene1 = new SceneView(context);
                final LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                // Only the second tile gets the 8 dp top margin, so the stack has a gap between
                // tiles but none at its edge.
                secondLayout.topMargin = (int) (8f * px);
                scene1.setLayoutParams(secondLayout);
                scene1.customList = favoriteScenes;
                if (scenes.size() > 1) {
                    scene1.scene = scenes.get(1);
                }
                scene1.setOnClickListener(this::sceneSelected);
                scene1.setOnLongClickListener(this::sceneLongPressed);
                this.sceneContainer.addView(scene1);
            }
            else if (scenes.size() < 5) {
                // Grid: two horizontal rows share the height equally, each holding tiles of equal
                // weight, with 8 dp between the rows and between the tiles of a row.
                final LinearLayout topContainer = new LinearLayout(context);
                topContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                topContainer.setOrientation(LinearLayout.HORIZONTAL);
                this.sceneContainer.addView(topContainer);

                final SceneView scene0 = new SceneView(context);
                scene0.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                scene0.customList = favoriteScenes;
                // With 3 or 4 scenes the first two indexes always exist, so they are read without
                // a size check.
                scene0.scene = scenes.get(0);
                scene0.setOnClickListener(this::sceneSelected);
                scene0.setOnLongClickListener(this::sceneLongPressed);
                topContainer.addView(scene0);

                final SceneView scene1 = new SceneView(context);
                final LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                secondLayout.leftMargin = (int) (8f * px);
                scene1.setLayoutParams(secondLayout);
                scene1.customList = favoriteScenes;
                scene1.scene = scenes.get(1);
                scene1.setOnClickListener(this::sceneSelected);
                scene1.setOnLongClickListener(this::sceneLongPressed);
                topContainer.addView(scene1);

                final LinearLayout bottomContainer = new LinearLayout(context);
                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                layout.topMargin = (int) (8f * px);
                bottomContainer.setLayoutParams(layout);
                bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
                this.sceneContainer.addView(bottomContainer);

                final SceneView scene2 = new SceneView(context);
                scene2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                scene2.customList = favoriteScenes;
                if (scenes.size() > 2) {
                    scene2.scene = scenes.get(2);
                }
                scene2.setOnClickListener(this::sceneSelected);
                scene2.setOnLongClickListener(this::sceneLongPressed);
                bottomContainer.addView(scene2);

                if (scenes.size() > 3) {
                    final SceneView scene3 = new SceneView(context);
                    final LinearLayout.LayoutParams fourthLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    fourthLayout.leftMargin = (int) (8f * px);
                    scene3.setLayoutParams(fourthLayout);
                    scene3.customList = favoriteScenes;
                    scene3.scene = scenes.get(3);
                    scene3.setOnClickListener(this::sceneSelected);
                    scene3.setOnLongClickListener(this::sceneLongPressed);
                    bottomContainer.addView(scene3);
                }
            }
        }
    }

    /**
     * Passes a long press on a tile to the row view, so any long-press handling the row has also
     * runs for tiles. Returning true marks the event as handled.
     */
    private boolean sceneLongPressed(View button) {
        this.itemView.performLongClick();
        return true;
    }

    /**
     * Handles a tap on a scene tile by looking up the tile's scene by id among the selected tank's
     * devices. If that scene is already active, SceneCollectionView broadcasts an exit. Otherwise
     * the scene is marked active on every device that owns one with the same id and then broadcast
     * to the tank. After either path the tap is passed on to the row view.
     */
    private void sceneSelected(View button) {
        final Context context = button.getContext();
        final Tank tank = TankList.list(context).getSelectedTank();
        // A missing tank, a tile without a scene, or no device owning the id ends the tap here,
        // without forwarding it to the row.
        if (tank == null) return;

        if (button instanceof SceneView) {
            final SceneView scene = (SceneView)button;

            if (scene.scene == null) return;

            // Scenes are matched by id rather than by object, because the tile's scene comes from
            // the item while activation uses the instance in a device's own scene list.
            final short targetScene = scene.scene.id;

            final TDevice device = tank.devices.find(d -> d.scenes != null && d.scenes.scenes.contains(sceneItem -> sceneItem.id == targetScene));
            if (device == null || device.scenes == null) return;

            final Scene sceneToActivate = device.scenes.scenes.find(sceneItem -> sceneItem.id == targetScene);
            if (sceneToActivate == null) return;

            if (sceneToActivate.active()) {
                SceneCollectionView.exitSceneBroadcast(tank);
            }
            else {
                // Every device holding a scene with this id is updated, not just the first one
                // found, and each is given the Scene instance found on that first device. Each
                // such device's demo scene is switched off.
                for (TDevice d : tank.devices) {
                    if (d.scenes != null && d.scenes.scenes.contains(sceneItem -> sceneItem.id == sceneToActivate.id)) {

                        System.out.println("Set Scene Active: " + sceneToActivate.id);
                        d.scenes.setActive(sceneToActivate);

                        d.scenes.demoScene.active(false);
                    }
                }

                // The request goes out only when some device of the tank is connected. It is built
                // on the first connected device, carries the tank's group and is sent through
                // Comm.broadcast, and its empty callback ignores the reply.
                final List<CommDevice> list = Comm.findConnectedDevices(tank);
                if (list.size() > 0) {
                    final SetC2AttrFsciRequest req = new SetC2AttrFsciRequest(list.get(0), (response) -> { });
                    List<Byte> sceneData = new List<Byte>();
                    // The CurrentScene value is the scene id's bytes followed by the bytes of a
                    // zero short, joined into one byte array.
                    sceneData.addAll(ByteUtilities.classify(ByteUtilities.getBytes(sceneToActivate.id)));
                    sceneData.addAll(ByteUtilities.classify(ByteUtilities.getBytes(((short) 0))));
                    req.addAttribute(M.C2Attribute.CurrentScene, new byte[][]{ByteUtilities.declassify(sceneData)});
                    req.setGroup(tank.group);
                    Comm.broadcast(tank, req);
                }
            }
            // The tap is forwarded after the scene change, so the row's own click handling also
            // runs.
            this.itemView.performClick();
        }
    }
}
