/*
 * Builds a scrollable panel of SeekBars for the light primitive being edited: the selected point
 * of schedule, or single when there is no schedule. The panel holds an optional brightness slider,
 * a kelvin slider on the daytime tab, and one slider per LED channel, each with a tappable value
 * button. updateSliders rebuilds every child on each size or tab change, placing rows by absolute
 * margins inside a FrameLayout and summing each row's advance into an offset. In landscape the
 * rows are rotated -90 degrees and run left to right. Drags write rounded values into the
 * primitive, refresh the buttons and the kelvin readout, and report pointChanging while moving and
 * pointChanged on release.
 */
package com.evletia.mobius.lighting.views.vPointScheduleView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.c2.comm.M;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.lighting.views.bPointScheduleView.kelvin.KelvinData;

public class VPSlidersView extends FrameLayout {

    /**
     * These six sizes are written in dp and multiplied by px once in the constructor, so after
     * construction they hold pixels.
     */
    public float MARGIN_LEFT = 30;
    public float MARGIN_RIGHT = 10;

    private float LABEL_SPACE = 10;

    private float BUTTON_WIDTH = 42;
    private float BUTTON_HEIGHT = 24;
    float SLIDER_HEIGHT = 48;

    /**
     * Parallel lists: each drawSlider call adds one slider and one value button, so index i in
     * both refers to the same channel. The kelvin slider is in neither.
     */
    final List<SeekBar> sliders = new List<>();
    final List<Button> valueLabels = new List<>();
    /**
     * Unattached placeholders until drawKelvinSlider replaces them, so updateKelvin and
     * kelvinChanging have something to write to before any kelvin row is drawn.
     */
    public SeekBar kelvinSlider = new SeekBar(getContext());
    Button kelvinLabel = new Button(getContext());

    /**
     * Tab id set through setId. R.id.sliderButton adds the kelvin slider and daytime LED channels,
     * and R.id.lunarButton selects moonlight channels.
     */
    int id = 0;

    public boolean showBrightness = true;
    public boolean forceVertical = false;

    public PointSchedule schedule = null;
    /**
     * Edited only when schedule is null; when schedule is set, its selected point is used instead.
     */
    public LightPrimitive single = null;

    public VPSideViewDelegate delegate;

    /**
     * Outer scrolling container, replaced by updateSliders when its direction stops matching
     * isLandscape. scrollView is the content frame holding every row, and it is moved into each
     * new container.
     */
    FrameLayout scroll;
    final FrameLayout scrollView;

    /**
     * This decides from the view's own size, not the device orientation, and forceVertical can
     * override it. The constructor picks the scroll direction from the configuration, and
     * updateSliders turns it to match this.
     */
    boolean isLandscape() {
        return getWidth() > getHeight() && !forceVertical;
    }

    /**
     * Length across the rows: the view's width in portrait, and its height in landscape, where
     * rotated rows stack left to right.
     */
    float WIDTH() {
        return (isLandscape() ? getHeight() : getWidth());
    }

    /**
     * Room left for the SeekBar after margins, label space and the value button. Example in
     * portrait at 1 px per dp, 360 px wide: 360 - 30 - 10 - 10 - 42 = 268.
     */
    float SLIDER_WIDTH() {
        return (isLandscape() ?
                (WIDTH() - MARGIN_LEFT - MARGIN_RIGHT - LABEL_SPACE) - BUTTON_HEIGHT :
                (WIDTH() - MARGIN_LEFT - MARGIN_RIGHT - LABEL_SPACE) - BUTTON_WIDTH);
    }

    public VPSlidersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        scroll = new ScrollView(context);

        FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scroll = new HorizontalScrollView(context);
            layout2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        scroll.setLayoutParams(layout);

        addView(scroll);

        // Kept for the life of the view so the rows survive when the scroll container is swapped.
        scrollView = new FrameLayout(context);
        scrollView.setLayoutParams(layout2);
        scroll.addView(scrollView);

        // px is already set here, because field initializers run after super() and before this
        // body even though px is declared further down.
        MARGIN_LEFT *= px;
        MARGIN_RIGHT *= px;
        LABEL_SPACE *= px;
        SLIDER_HEIGHT *= px;
        BUTTON_WIDTH *= px;
        BUTTON_HEIGHT *= px;
    }

    /**
     * Pixels per dp for this display.
     */
    public final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    // Stores the selected tab id instead of the view id and rebuilds the sliders
    @Override
    public void setId(int id) {
        this.id = id;
        updateSliders();
    }

    /**
     * Returns null when a schedule is set but has no selected point, even if single is also set.
     */
    private LightPrimitive primitive() {
        if (schedule != null) {
            Point selected = schedule.getSelected();
            if (selected != null) return selected.getLightPrimitive();
            return null;
        }
        return single;
    }

    /**
     * Returns the total length of all rows along the scroll axis, in pixels. It returns 0 when
     * there is no primitive, and then the old rows stay on screen.
     */
    public float updateSliders() {

        LightPrimitive primitive = primitive();
        if (primitive == null) return 0;

        // Clearing both lists together keeps slider and button indices aligned for the rebuilt
        // rows.
        scrollView.removeAllViews();
        sliders.clear();
        valueLabels.clear();

        // The scroll runs along the axis that the content is laid out on, which the view's size and
        // forceVertical decide after the constructor has made the scroll from the configuration.
        if ((scroll instanceof HorizontalScrollView) != isLandscape()) {
            scroll.removeView(scrollView);
            removeView(scroll);
            ViewGroup.LayoutParams layout = scroll.getLayoutParams();
            scroll = isLandscape() ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
            scroll.setLayoutParams(layout);
            addView(scroll);
            scrollView.setLayoutParams(isLandscape()
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroll.addView(scrollView);
        }

        // Each draw call below places its views at offset and returns how far on the next row must
        // start.
        float offset = (isLandscape() ? 20 * px : 0);

        if (primitive.visuals().contains(M.VisualID.Brightness) && showBrightness) {
            offset += drawSectionLabel(getContext().getString(R.string.point_intensity), offset);
            offset += drawSlider(M.VisualID.Brightness, primitive.get(M.VisualID.Brightness), offset);
        }

        if (id == R.id.sliderButton) {
            Double kelvin = KelvinData.getExactKelvinForColors(primitive);
            offset += drawSectionLabel(getContext().getString(R.string.kelvin), offset);
            offset += drawKelvinSlider(kelvin, offset);
        }

        offset += (id == R.id.sliderButton
                 ? drawSectionLabel(getContext().getString(R.string.daytime_colors), offset)
                 : drawSectionLabel(getContext().getString(R.string.moonlight_colors), offset));

        // When any channel is moonlight, the tab picks which LEDs show; otherwise every LED
        // channel shows on either tab.
        if (primitive.visuals().contains(visual -> visual.isMoonlight())) {
            for (M.VisualID id : primitive.visuals()) {

                if ((id.isMoonlight() && this.id == R.id.lunarButton) ||
                    (id.isLed() && !id.isMoonlight() && this.id == R.id.sliderButton)) {

                    offset += drawSlider(id, primitive.get(id), offset);
                }
            }
        } else {
            for (M.VisualID id : primitive.visuals()) {
                if (id.isLed()) offset += drawSlider(id, primitive.get(id), offset);
            }
        }

        // Measures each placed child at its own layout size.
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getChildAt(i).getLayoutParams();
            scrollView.getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
        }

        // Sizes the content frame to offset along the scroll axis so the scroll range covers every
        // row.
        for (int i = 0; i < scroll.getChildCount(); i++) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scroll.getChildAt(i).getLayoutParams();
                scroll.getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec((int) (isLandscape() ? offset : params.width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (isLandscape() ? params.height : offset), MeasureSpec.EXACTLY));
        }

        return offset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every position depends on the width, the height and isLandscape, so a size change
        // rebuilds the rows.
        updateSliders();
    }

    /**
     * Returns the label's measured height plus 6 dp. Rotation does not change the measured size,
     * so in landscape this height is the label's on-screen width and still advances offset along
     * the row axis.
     */
    private float drawSectionLabel(String label, float offset) {
        TextView labelView = new TextView(getContext());

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams((int) (WIDTH() - MARGIN_LEFT - MARGIN_RIGHT), ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isLandscape()) {
            // Same centre-rotation shift as the sliders use in drawSlider, moving the layout box
            // so the rotated text starts at offset.
            labelParams.setMargins((int)(-labelParams.width / 2 + labelParams.height / 2 + offset + (MARGIN_RIGHT)), -labelParams.height / 2 + labelParams.width / 2, 0, 0);
        } else {
            labelParams.setMargins((int)(MARGIN_LEFT), (int)offset, 0, 0);
        }

        labelView.setLayoutParams(labelParams);
        labelView.setTextSize(17);
        labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        labelView.setTextColor(getResources().getColor(R.color.foreground85, null));
        labelView.setText(label);
        labelView.setRotation((isLandscape() ? -90 : 0));

        scrollView.addView(labelView);

        labelView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return labelView.getMeasuredHeight() + px * 6;
    }

    /**
     * Adds an optional channel-name label, the SeekBar and its value button for one visual, and
     * returns 10 dp plus the label height plus 48 dp. Example in portrait at 1 px per dp: offset
     * 100 and label height 20 put the slider top at 120 and the next row at 100 + 10 + 20 + 48 =
     * 178.
     */
    private float drawSlider(M.VisualID visual, short value, float offset) {

        float rotation = (isLandscape() ? -90 : 0);
        float advance = 10 * px;

        float labelHeight = 0;
        // Brightness gets no name label, so its slider starts right at offset.
        if (visual != M.VisualID.Brightness) {
            TextView label = new TextView(getContext());

            FrameLayout.LayoutParams sliderParams = new FrameLayout.LayoutParams((int) (WIDTH() - MARGIN_RIGHT - MARGIN_LEFT), ViewGroup.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(sliderParams);
            label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            if (isLandscape()) {
                sliderParams.setMargins((int)(-sliderParams.width / 2 + sliderParams.height / 2 + offset + MARGIN_RIGHT), -sliderParams.height / 2 + sliderParams.width / 2, 0, 0);
            } else {
                sliderParams.setMargins((int)(MARGIN_LEFT), (int)offset, 0, 0);
            }

            label.setTextSize(15);
            label.setTextColor(getResources().getColor(R.color.foreground50, null));
            label.setRotation(rotation);
            label.setText(getContext().getString(visual.getColorName()));

            scrollView.addView(label);
            labelHeight = label.getMeasuredHeight();
            advance += labelHeight;
        }

        SeekBar slider = new SeekBar(getContext());

        FrameLayout.LayoutParams sliderParams = new FrameLayout.LayoutParams((int) SLIDER_WIDTH(), (int) SLIDER_HEIGHT);

        advance += 48 * px;

        if (isLandscape()) {
            // A view rotated -90 degrees turns about its centre, so its layout box must be shifted
            // by w/2 - h/2 left and down to put its visible edge where wanted. For a 300 by 48
            // slider that is 126 pixels each way. The top also clears the unrotated value button
            // above it.
            sliderParams.setMargins((int) (-sliderParams.width / 2 + sliderParams.height / 2 + offset + labelHeight), (int) (-sliderParams.height / 2 + sliderParams.width / 2 + LABEL_SPACE + BUTTON_HEIGHT + MARGIN_RIGHT), 0, 0);
        } else {
            sliderParams.setMargins((int) (MARGIN_LEFT), (int) (offset + labelHeight), 0, 0);
        }

        slider.setLayoutParams(sliderParams);
        slider.setPadding((int) (24 * px), 0, (int) (24 * px), 0);

        slider.setRotation(rotation);

        // Progress runs 0 to 1000 and holds the primitive's raw short value; the button shows it
        // through asPercent.
        slider.setMax(1000);
        slider.setProgress(value);

        slider.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.foreground20, null), PorterDuff.Mode.SRC_IN));

        Drawable thumb = createThumb(visual);
        slider.setThumb(thumb);
        // The tag is how sliderChanging and kelvinChanging map a SeekBar back to its channel.
        slider.setTag(visual.getValue());

        scrollView.addView(slider);

        sliders.add(slider);
        // Attached after setProgress, so building the row does not write back into the primitive
        // or notify the delegate.
        slider.setOnSeekBarChangeListener(barChangeListener);

        Button valueLabel = new Button(getContext(), null, android.R.style.Widget_DeviceDefault_Button_Borderless);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int) BUTTON_WIDTH, (int) BUTTON_HEIGHT);

        if (isLandscape()) {
            // In landscape the button is not rotated and sits MARGIN_RIGHT from the top, above
            // where the rotated slider starts.
            buttonParams.setMargins((int) (offset + (labelHeight) + (3 * px)), (int) MARGIN_RIGHT, 0, 0);
        } else {
            // Right-aligned, and centred on the slider: (48 - 24) / 2 = 12 dp below the slider's
            // top.
            buttonParams.setMargins((int) (WIDTH() - MARGIN_RIGHT - BUTTON_WIDTH), (int) (offset + labelHeight + (SLIDER_HEIGHT - BUTTON_HEIGHT) / 2), 0, 0);
        }

        valueLabel.setLayoutParams(buttonParams);
        valueLabel.setTextSize(12);
        valueLabel.setTextColor(getResources().getColor(R.color.foreground60, null));
        valueLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        valueLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_gray_round_button, null));
        valueLabel.setText(NumberUtilities.asPercent(value));
        valueLabel.setPadding(0, (int) (3 * px), 0, 0);

        valueLabel.setOnClickListener(v -> intensityTapped(visual));

        valueLabel.setStateListAnimator(null);

        scrollView.addView(valueLabel);
        valueLabels.add(valueLabel);

        return advance;
    }

    /**
     * Like drawSlider but with no name label, no tag and no entry in sliders or valueLabels, so
     * the channel loops never touch it. A null kelvin gives progress 0 and the text --.
     */
    private float drawKelvinSlider(Double kelvin, float offset) {

        float rotation = (isLandscape() ? -90 : 0);
        float advance = (10 * px);

        SeekBar slider = new SeekBar(getContext());

        FrameLayout.LayoutParams sliderParams = new FrameLayout.LayoutParams((int) SLIDER_WIDTH(), (int) SLIDER_HEIGHT);

        advance += (48 * px);

        if (isLandscape()) {
            sliderParams.setMargins((int) (-sliderParams.width / 2 + sliderParams.height / 2 + offset + 0), (int) (-sliderParams.height / 2 + sliderParams.width / 2 + LABEL_SPACE + BUTTON_HEIGHT + MARGIN_RIGHT), 0, 0);
        } else {
            sliderParams.setMargins((int) (MARGIN_LEFT), (int) (offset + 0), 0, 0);
        }

        slider.setLayoutParams(sliderParams);
        slider.setPadding((int) (24 * px), 0, (int) (24 * px), 0);
        slider.setRotation(rotation);

        slider.setMax(1000);
        // SeekBar clamps progress to the range 0 to max, here 1000.
        slider.setProgress((kelvin == null ? 0 : kelvin.intValue()));

        slider.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.foreground20, null), PorterDuff.Mode.SRC_IN));

        Drawable thumb = createThumb(M.VisualID.Brightness);
        slider.setThumb(thumb);

        scrollView.addView(slider);
        // Replaces the field so updateKelvin and kelvinChanging drive the slider now on screen.
        this.kelvinSlider = slider;

        slider.setOnSeekBarChangeListener(kelvinListener);

        Button kelvinLabel = new Button(getContext(), null, android.R.style.Widget_DeviceDefault_Button_Borderless);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int) BUTTON_WIDTH, (int) BUTTON_HEIGHT);

        if (isLandscape()) {
            buttonParams.setMargins((int) (offset + 0 + (3 * px)), (int) MARGIN_RIGHT, 0, 0);
        } else {
            buttonParams.setMargins((int) (WIDTH() - MARGIN_RIGHT - BUTTON_WIDTH), (int) (offset + 0 + (SLIDER_HEIGHT - BUTTON_HEIGHT) / 2), 0, 0);
        }

        kelvinLabel.setLayoutParams(buttonParams);

        String title = (kelvin != null ? String.format(getContext().getString(R.string.kelvin_format), KelvinData.fixKelvin(kelvin)) : "--");
        kelvinLabel.setTextSize(10);
        kelvinLabel.setTextColor(getResources().getColor(R.color.foreground60, null));
        kelvinLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        kelvinLabel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_gray_round_button, null));
        kelvinLabel.setText(title);
        kelvinLabel.setPadding(0, (int) (3 * px), 0, 0);

        kelvinLabel.setOnClickListener(v -> kelvinTapped());

        kelvinLabel.setStateListAnimator(null);

        scrollView.addView(kelvinLabel);
        this.kelvinLabel = kelvinLabel;

        return advance;
    }

    /**
     * Hands the tapped visual to the delegate to edit; without a delegate the tap does nothing.
     */
    void intensityTapped(M.VisualID visual) {
        if (delegate != null) delegate.editIntensity(visual);
    }

    private void kelvinTapped() {
        if (delegate != null) delegate.editKelvin();
    }

    public void kelvinChanging(SeekBar slider) {
        kelvinChanging(slider, true);
    }

    /**
     * Writes the kelvin slider's position into the primitive's channels through KelvinData, then
     * pulls each channel back onto its slider and button. finished true sends pointChanging;
     * kelvinChanged passes false and sends pointChanged instead.
     */
    public void kelvinChanging(SeekBar slider, boolean finished) {

        LightPrimitive primitive = primitive();
        if (primitive == null) return;

        double kelvin = slider.getProgress();
        KelvinData.setIntensityForKelvin(primitive, kelvin, null);

        kelvinLabel.setText(String.format(getContext().getString(R.string.kelvin_format), KelvinData.fixKelvin(kelvin)));

        for (int i = 0; i < sliders.size(); i++) {
            SeekBar seek = sliders.get(i);
            M.VisualID visual = M.VisualID.getVisualID((Byte)seek.getTag());

            // Brightness is left as it is, and the index check guards the paired valueLabels list.
            if (visual != null && visual != M.VisualID.Brightness && i < valueLabels.size()) {
                // Detaching barChangeListener stops setProgress from calling sliderChanging, which
                // would round the value, store it again and recompute kelvin from the channels.
                seek.setOnSeekBarChangeListener(null);
                seek.setProgress(primitive.get(visual));
                seek.setOnSeekBarChangeListener(barChangeListener);

                valueLabels.get(i).setText(NumberUtilities.asPercent(primitive.get(visual)));
            }
        }

        if (finished) {
            valueChanged();
        }
    }

    public void kelvinChanged(SeekBar slider) {
        kelvinChanging(slider, false);
        editingDidEnd();
    }

    /**
     * Every progress change while attached, programmatic ones included, goes to sliderChanging,
     * and release goes to sliderChanged.
     */
    private final SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            sliderChanging(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            sliderChanging(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sliderChanged(seekBar);
        }
    };

    /**
     * Same pattern as barChangeListener, routed to the kelvin methods.
     */
    public final SeekBar.OnSeekBarChangeListener kelvinListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            kelvinChanging(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            kelvinChanging(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            kelvinChanged(seekBar);
        }
    };

    void sliderChanging(SeekBar slider) {
        sliderChanging(slider, true);
    }

    /**
     * Does nothing for a SeekBar whose tag is not a Byte, whose visual is unknown, or that is not
     * in sliders.
     */
    void sliderChanging(SeekBar slider, boolean finished) {

        LightPrimitive primitive = primitive();
        if (primitive == null) return;

        if (slider.getTag() instanceof Byte) {
            M.VisualID visual = M.VisualID.getVisualID((Byte) slider.getTag());
            if (visual == null) return;

            int index = sliders.indexOf(slider);
            if (index == -1) return;

            // Rounds to the nearest 10: progress 437 gives 43.7, rounded to 44, stored as 440; 995
            // gives 99.5, rounded to 100, stored as 1000.
            long approx = Math.round((double)slider.getProgress() / 10.0) * 10;
            primitive.set(visual, (short) approx);

            // Shows the value read back from the primitive, so the button matches what was stored.
            valueLabels.get(index).setText(NumberUtilities.asPercent(primitive.get(visual)));

            // Keeps the kelvin slider and its button in step with the new channel mix.
            updateKelvin();

            if (finished) {
                valueChanged();
            }
        }
    }

    /**
     * When the mix yields no kelvin, the slider stays where it was and only the button shows --.
     * kelvinListener is removed during setProgress so kelvinChanging does not rewrite the channels
     * just set.
     */
    private void updateKelvin() {
        LightPrimitive primitive = primitive();
        if (primitive == null) return;

        Double kelvin = KelvinData.getExactKelvinForColors(primitive);
        if (kelvin != null) {
            kelvinSlider.setOnSeekBarChangeListener(null);
            kelvinSlider.setProgress(kelvin.intValue());
            kelvinSlider.setOnSeekBarChangeListener(kelvinListener);
        }

        String title = (kelvin != null ? String.format(getContext().getString(R.string.kelvin_format), KelvinData.fixKelvin(kelvin)) : "--");
        kelvinLabel.setText(title);
    }

    /**
     * Final pass with finished false, so pointChanging is not sent again before pointChanged.
     */
    void sliderChanged(SeekBar slider) {
        sliderChanging(slider, false);
        editingDidEnd();
    }

    /**
     * Stacks the shared thumb drawable under an oval filled with the visual's colour; the insets
     * move the base 2 dp down and the oval 1 dp up.
     */
    private Drawable createThumb(M.VisualID visual) {
        Drawable baseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.thumb, null);

        GradientDrawable gradientColor = new GradientDrawable();
        gradientColor.setShape(GradientDrawable.OVAL);
        gradientColor.setStroke((int) (px * 38), Color.argb(0, 155, 0, 0));
        gradientColor.setColor(UIColor.create(visual.getColor()));

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { baseDrawable, gradientColor });
        layerDrawable.setLayerInset(0, 0,
                (int) (2 * px),
                0,
                (int) (-2 * px));

        layerDrawable.setLayerInset(1, 0,
                (int) (-1 * px),
                0,
                (int) (1 * px));

        return layerDrawable;
    }

    /**
     * Sent for each in-progress change; does nothing without a delegate.
     */
    public void valueChanged() {
       if (delegate != null) delegate.pointChanging();
    }

    /**
     * Sent once when a drag ends; does nothing without a delegate.
     */
    public void editingDidEnd() {
        if (delegate != null) delegate.pointChanged();
    }
}
