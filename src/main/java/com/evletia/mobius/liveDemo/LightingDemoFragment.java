/*
 * Edits one light primitive for a live demo using per-channel sliders or a lunar view, a
 * brightness seek bar, and a grid of saved palette swatches, switched by a radio group. Every edit
 * writes into lightPrimitive and reports it through the host's primitiveChanged. updateDisplay
 * then decides which views show, and updateFavoriteButton compares the primitive with the saved
 * swatches to mark a match and to enable or disable saving it. Values entered by dialog pass
 * through format and unformat: intensities are shown at a tenth of their stored value, and typed
 * Kelvin is mapped to slider progress. The host must implement LiveDemoDelegate, since the change
 * callbacks use demoDelegate directly.
 */
package com.evletia.mobius.liveDemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Palette;
import com.c2.comm.model.schedule.PaletteSwatch;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.utilities.NumberUtilities;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.Conicolor;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.KelvinData;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSideViewDelegate;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSlidersView;
import com.evletia.mobius.lighting.views.vPointScheduleView.VPSwatchesView;
import com.evletia.mobius.utilities.TextEditDialog;
import com.evletia.mobius.utilities.ValueEntryDialog;
import com.google.gson.Gson;

import java.util.Hashtable;

public class LightingDemoFragment extends PrimitiveFragment
        implements SeekBar.OnSeekBarChangeListener, VPSideViewDelegate,
        ValueEntryDialog.Listener, TextEditDialog.OnClose,
        VPSwatchesView.VPSwatchesViewDelegate {

    private LightPrimitive lightPrimitive = new LightPrimitive(new Hashtable<>());

    private VPSlidersView sliders;
    private SeekBar brightnessSlider;
    private TextView brightnessLabel;
    private RadioGroup segmentControl;
    private ImageButton favoriteButton;
    private VPSwatchesView swatchesView;
    private RadioButton lunarButton;
    private View separatorView;
    private LiveDemoDelegate demoDelegate;

    /**
     * Holds pixels per dp, measured in onCreate; the 1 applies only before then. It sizes the
     * favorite button's corner and border.
     */
    private float px = 1;

    //MARK: Fragment Cycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        // Saved state takes precedence over the arguments, and both hold the primitive as JSON.
        Bundle saveBundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (saveBundle != null) {
            lightPrimitive = TankList.getGson().fromJson(saveBundle.getString(KEY_PRIMITIVE), LightPrimitive.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_lighting_demo, container, false);

        sliders = root.findViewById(R.id.sliders);
        brightnessSlider = root.findViewById(R.id.brightnessSlider);
        brightnessLabel = root.findViewById(R.id.brightnessLabel);
        segmentControl = root.findViewById(R.id.controlOptionsView);
        favoriteButton = root.findViewById(R.id.favoriteButton);
        swatchesView = root.findViewById(R.id.swatchesView);
        lunarButton = root.findViewById(R.id.lunarButton);
        separatorView = root.findViewById(R.id.separator1);

        //Setup the brightness slider
        brightnessSlider.setMax(1000);
        // Progress is set before the listener is attached, so the starting value does not trigger
        // onProgressChanged and a needless report.
        brightnessSlider.setProgress(lightPrimitive.get(M.VisualID.Brightness));
        brightnessSlider.setOnSeekBarChangeListener(this);

        //Setup the sliders view
        sliders.delegate = this;
        sliders.showBrightness = false;
        // The sliders view holds a reference to this same primitive object, not a copy.
        sliders.single = lightPrimitive;
        // Starts the sliders in the sliderButton setting. updateDisplay later gives the view the
        // id of whichever of the slider or lunar button is checked.
        sliders.setId(R.id.sliderButton);

        //Setup the swatches view
        swatchesView.delegate = this;
        swatchesView.setOnClickListener(v -> swatchChanged());

        //Setup sliders vs swatches view
        segmentControl.setOnCheckedChangeListener((radioGroup, i) -> updateDisplay());

        favoriteButton.setOnClickListener(view -> heartPressed());

        updateDisplay();

        return root;
    }

    @Override
    public void updateDisplay() {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        // runOnUiThread lets this be called from any thread. With no activity the fragment is
        // detached and nothing is updated.
        a.runOnUiThread(() -> {
            // Show separator view and lunar section
            // if light primitive has moonlight data
            if (lightPrimitive.visuals().contains(M.VisualID::isMoonlight)) {
                separatorView.setVisibility(View.VISIBLE);
                lunarButton.setVisibility(View.VISIBLE);
            } else {
                separatorView.setVisibility(View.GONE);
                lunarButton.setVisibility(View.GONE);
            }

            // The slider and lunar buttons share the sliders view, which takes the checked
            // button's id. When no button is checked, neither branch runs and only the favorite
            // button is refreshed.
            if (segmentControl.getCheckedRadioButtonId() == R.id.sliderButton
                    || segmentControl.getCheckedRadioButtonId() == R.id.lunarButton) {
                sliders.setId(segmentControl.getCheckedRadioButtonId());
                sliders.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                swatchesView.setVisibility(View.INVISIBLE);
                boolean hasBrightness = lightPrimitive.visuals().contains(M.VisualID.Brightness);
                brightnessLabel.setVisibility(hasBrightness ? View.VISIBLE : View.INVISIBLE);
                brightnessSlider.setVisibility(hasBrightness ? View.VISIBLE : View.INVISIBLE);
                // The label reads the seek bar, which was set from the primitive and writes every
                // move back to it.
                brightnessLabel.setText(NumberUtilities.asPercent((short) brightnessSlider.getProgress()));
            } else if (segmentControl.getCheckedRadioButtonId() == R.id.heartButton) {
                sliders.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.INVISIBLE);
                swatchesView.setVisibility(View.VISIBLE);
                brightnessLabel.setVisibility(View.INVISIBLE);
                brightnessSlider.setVisibility(View.INVISIBLE);
                swatchesView.update();
            }
            updateFavoriteButton();
        });
    }

    //MARK: VPSideViewDelegate methods
    @Override
    public void pointChanging() {
        demoDelegate.primitiveChanged(lightPrimitive);
        updateFavoriteButton();
    }

    @Override
    public void pointChanged() {
        demoDelegate.primitiveChanged(lightPrimitive);
        updateFavoriteButton();
    }

    private M.VisualID _tmpVisual = M.VisualID.CoolWhite;

    @Override
    public void editIntensity(M.VisualID visualID) {
        // The dialog reports only its key, so the visual being edited is kept here until
        // onValueChanged.
        _tmpVisual = visualID;
        ValueEntryDialog.create(KEY_INTENSITY,
                getString(R.string.point_intensity),
                getString(visualID.getColorName()),
                "",
                (double)lightPrimitive.get(visualID),
                0, 1000)
                .show(getChildFragmentManager(), "intensity_dialog");
    }

    @Override
    public void editKelvin() {
        // A null result opens the dialog at 0. The dialog's range is 0 to 1000 in slider progress,
        // converted by format and unformat.
        Double kelvin = KelvinData.getExactKelvinForColors(lightPrimitive);
        ValueEntryDialog.create(KEY_KELVIN, getString(R.string.kelvin), "", "",
                kelvin == null ? (double)0 : kelvin, 0, 1000)
                .show(getChildFragmentManager(), "kelvin_dialog");
    }

    //MARK: Format / Unformat conversion
    @Override
    public String format(String key, double value) {
        if (key.equals(KEY_KELVIN)) {
            return String.valueOf(KelvinData.fixKelvin(value));
        } else {
            // Intensities display a tenth of the stored value, rounded, so 734 shows as 73.
            return String.valueOf((int)Math.round(value/10));
        }

    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        if (key.equals(KEY_KELVIN)) {
            // Turns typed Kelvin into slider progress: 6500 gives (6500 - 5000) / 15 = 100.
            return (Double.parseDouble(value) - 5000)/15;
        }
        return Double.parseDouble(value) * 10;
    }

    @Override
    public void onValueChanged(String key, double value) {
        if (key.equals(KEY_KELVIN)) {
            // The listener is detached so the programmatic setProgress does not reach
            // kelvinListener. kelvinChanged is then called directly once, and the listener is
            // restored.
            sliders.kelvinSlider.setOnSeekBarChangeListener(null);
            sliders.kelvinSlider.setProgress((int)value);
            sliders.kelvinSlider.setOnSeekBarChangeListener(sliders.kelvinListener);
            sliders.kelvinChanged(sliders.kelvinSlider);
        } else {
            // On the intensity path, the value arrives multiplied by 10 from unformat, so typing
            // 73 stores 730 for the visual remembered in _tmpVisual.
            lightPrimitive.set(_tmpVisual, (short)(int)value);
            sliders.updateSliders();
            demoDelegate.primitiveChanged(lightPrimitive);
        }
    }

    @Override
    public String info(String key, double value) {return "";}

    //MARK: Seekbar delegate methods
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The seek bar's range is 0 to 1000, so every progress value fits a short. This also runs
        // when the progress changes programmatically.
        lightPrimitive.set(M.VisualID.Brightness, (short)i);
        updateDisplay();

        demoDelegate.primitiveChanged(lightPrimitive);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    //MARK: VPSWatchesViewDelegate Methods
    @Override
    public void swatchChanged() {
        // Nothing is applied until the swatches view has a matched swatch.
        if (swatchesView.swatchMatch == null) {
            return;
        }
        // Only LED visuals this primitive already has are copied. Non-LED values stay as they are,
        // and visuals the swatch has but this primitive lacks are not added.
        for (M.VisualID visual : lightPrimitive.visuals()) {
            if (visual.isLed()) {
                lightPrimitive.set(visual, swatchesView.swatchMatch.lightPrimitive.get(visual));
            }
        }
        sliders.updateSliders();
        updateDisplay();
        demoDelegate.primitiveChanged(lightPrimitive);
    }


    //MARK: Favorites button
    private static final int KEY_SWATCH_NAME = 83750;
    /**
     * Asks for a swatch name. The dialog type KEY_SWATCH_NAME lets onClose recognise this dialog's
     * result.
     */
    private void heartPressed() {
        TextEditDialog dialog = new TextEditDialog();
        dialog.setStartText(getString(R.string.swatch_name));
        dialog.setTitle(getString(R.string.new_swatch_name));
        dialog.setType(KEY_SWATCH_NAME);
        dialog.show(getChildFragmentManager(), "name_dialog");
    }

    @Override
    public void onClose(int i, Object o) {
        if (i == KEY_SWATCH_NAME && o instanceof String) {
            String name = (String)o;
            // An empty name is ignored. Otherwise the swatch is built from lightPrimitive.copy()
            // data and added to the palette, and the display is refreshed.
            if (name.length() > 0) {
                PaletteSwatch swatch = new PaletteSwatch(name, lightPrimitive.copy().data);
                Palette.list(getContext()).addSwatch(getContext(), swatch);
                updateDisplay();
            }
        }
    }

    private void updateFavoriteButton() {
        // The button background is a rounded rectangle filled with the primitive's current color.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(6 * px);
        drawable.setStroke((int)(1 * px), getResources().getColor(R.color.foreground20, null));
        drawable.setColor(Conicolor.getColor(lightPrimitive, null));

        for (PaletteSwatch swatch : Palette.list(getContext()).swatches) {
            // A swatch is a candidate only if it has exactly the same set of visuals, checked by
            // equal size plus containsAll.
            if (lightPrimitive.visuals().size() != swatch.lightPrimitive.visuals().size() ||
                    !lightPrimitive.visuals().containsAll(swatch.lightPrimitive.visuals())) {
                continue;
            }
            boolean allMatch = true;
            // Every LED visual must then hold the same value; non-LED visuals are not compared.
            for (M.VisualID v : swatch.lightPrimitive.visuals()) {
                if (v.isLed() && lightPrimitive.visuals().contains(v)) {
                    if (lightPrimitive.get(v) != swatch.lightPrimitive.get(v)) {
                        allMatch = false;
                        break;
                    }
                }
            }
            // On the first match, the swatch is highlighted in the swatch view, saving is
            // disabled, and the border thickens from 1 to 2 dp.
            if (allMatch) {
                swatchesView.setSwatchMatch(swatch);
                favoriteButton.setEnabled(false);
                drawable.setStroke((int)(2 * px), getResources().getColor(R.color.foreground20, null));
                favoriteButton.setBackground(drawable);
                return;
            }
        }
        // With no match, the highlight is cleared and saving is allowed.
        swatchesView.setSwatchMatch(null);
        favoriteButton.setEnabled(true);
        favoriteButton.setBackground(drawable);
    }

    //MARK: Static Fields
    private static final String KEY_PRIMITIVE = "PRIMITIVE";
    private static final String KEY_INTENSITY = "KEY_INTENSITY";
    private static final String KEY_KELVIN = "KEY_KELVIN";

    /**
     * The primitive travels as JSON in the arguments and is read back in onCreate.
     */
    public static LightingDemoFragment createInstance(LightPrimitive p) {
        Bundle args = new Bundle();

        Gson gson = TankList.getGson();

        args.putString(KEY_PRIMITIVE, gson.toJson(p));

        LightingDemoFragment fragment = new LightingDemoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PRIMITIVE, TankList.getGson().toJson(lightPrimitive));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement LiveDemoDelegate makes the cast fail and leaves
            // demoDelegate null, yet the change callbacks need it set.
            demoDelegate = (LiveDemoDelegate)getActivity();
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public Primitive primitive() {
        // Returns the live object, so callers see later edits.
        return lightPrimitive;
    }
}
