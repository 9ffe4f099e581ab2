/*
 * Shows one device group at a time as a carousel built from two overlapping slots, each an image
 * plus manufacturer, name and serial labels (suffixes 0 and 1). isFirstShown decides which slot is
 * the incoming one. The arrow buttons step selectedIndex with wraparound, flip the slots, fill the
 * incoming slot through setLabel, slide both slots across, and report the direction to the
 * delegate. The child DeviceSelectDotView reads devices, configured and selectedIndex straight
 * from this view's public fields, and invalidate passes the redraw on to it. Callers fill devices
 * and configured and then call showFirstDevice.
 */
package com.evletia.mobius.tankSetup.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;

public class DeviceSelectView extends RelativeLayout {
    /**
     * Receives true after the right button and false after the left button.
     */
    public interface DeviceSelectViewDelegate { void deviceChanged( boolean showlefToRight ); }

    public DeviceSelectViewDelegate delegate;

    ImageView deviceImage0;
    LinearLayout labelContainer0;
    TextView manufacturerLabel0;
    TextView nameLabel0;
    TextView serialLabel0;

    ImageView deviceImage1;
    LinearLayout labelContainer1;
    TextView manufacturerLabel1;
    TextView nameLabel1;
    TextView serialLabel1;

    DeviceSelectDotView dotView;
    ImageButton rightButton;
    ImageButton leftButton;

    /**
     * True means slot 0 is the incoming, visible slot and slot 1 is parked or sliding out; false
     * swaps them.
     */
    boolean isFirstShown = true;

    /**
     * Each entry is one group, shown as one page and one dot; configured runs parallel to it.
     */
    public List<List<TDevice>> devices = new List<>();
    public List<Boolean> configured = new List<>();
    public int selectedIndex = 0;

    public DeviceSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * MARGIN_LR and BUTTON_SIZE derive from px, so they must stay declared after it.
     */
    final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    final float MARGIN_LR = 16.0f * px;
    final float BUTTON_SIZE = 40.0f * px;

    /**
     * Same cap as the dot view, but measured on the width left between the two margins and
     * buttons: at px 2 and width 400, w is 176, and 4 groups give min(32, 44) = 32.
     */
    private float circleSpacing() {
        float w = getWidth() - MARGIN_LR * 2 - BUTTON_SIZE * 2;
        return Math.min( 16 * px, w / devices.size());
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        deviceImage0 = findViewById(R.id.deviceImage0);
        labelContainer0 = findViewById(R.id.labelContainer0);
        manufacturerLabel0 = findViewById(R.id.manufacturerLabel0);
        nameLabel0 = findViewById(R.id.nameLabel0);
        serialLabel0 = findViewById(R.id.serialLabel0);

        deviceImage1 = findViewById(R.id.deviceImage1);
        labelContainer1 = findViewById(R.id.labelContainer1);
        manufacturerLabel1 = findViewById(R.id.manufacturerLabel1);
        nameLabel1 = findViewById(R.id.nameLabel1);
        serialLabel1 = findViewById(R.id.serialLabel1);

        dotView = findViewById(R.id.dotView);

        rightButton = findViewById(R.id.rightButton);
        leftButton = findViewById(R.id.leftButton);

        rightButton.setOnClickListener( (v) -> rightPressed());
        leftButton.setOnClickListener( (v) -> leftPressed());
    }

    /**
     * dotView is looked up in onFinishInflate, so this relies on inflation having completed.
     */
    @Override public void invalidate() {
        super.invalidate();
        dotView.invalidate();
    }

    public void rightPressed() {
        System.out.println("Right Pressed");
        // Wraps past the last group: with 3 groups, index 2 becomes 0. An empty devices list makes
        // the int modulo throw ArithmeticException.
        selectedIndex = (selectedIndex + 1) % devices.size();
        // Because the flag is flipped right after being saved, the comparison is always true, so
        // the right button always brings the next group in from the right.
        boolean oldIsFirstShow = isFirstShown;
        isFirstShown = !isFirstShown;
        transition(oldIsFirstShow != isFirstShown,true);

        if( delegate != null ) delegate.deviceChanged(true);
    }

    private void leftPressed() {
        System.out.println("Left Pressed");
        // Adding the size before subtracting keeps the value non-negative: index 0 with 3 groups
        // gives (0+3-1)%3 = 2.
        selectedIndex = (selectedIndex + devices.size() - 1) % devices.size();
        isFirstShown = !isFirstShown;
        // Passing false makes the incoming slot enter from the left and the outgoing slot leave to
        // the right.
        transition(false, true);

        if( delegate != null ) delegate.deviceChanged(false);
    }

    /**
     * Does not flip isFirstShown. It relabels the current incoming slot and, since
     * rightToLeftAnimation is true, parks the outgoing slot at minus the width, off the left edge.
     * devices must not be empty.
     */
    public void showFirstDevice() {
        selectedIndex = 0;
        transition(true, false);
    }

    // rightToLeftAnimation should show the "next" page to the right, or the previous page to the left
    private void transition(boolean rightToLeftAnimation, boolean animated) {
        // Callers flip isFirstShown beforehand, so "in" now names the slot that was off screen,
        // while "out" keeps the group that was showing and slides away unchanged.
        setLabel(true, devices.get(selectedIndex));
        invalidate();

        if(animated) {
            // TranslateAnimation moves only the drawing, so the translations are zeroed first and
            // both animations then run from the slots' resting positions.
            imageIn().setTranslationX(0 );
            labelContainerIn().setTranslationX(0 );

            imageOut().setTranslationX(0 );
            labelContainerOut().setTranslationX(0 );

            // animate incoming from appropraite side
            int x = getWidth();
            // Moving right to left, the incoming slot starts one width to the right (for example
            // at 400 for width 400) and ends at 0.
            if(!rightToLeftAnimation) x = -x;
            TranslateAnimation anim = new TranslateAnimation(x, 0 , 0, 0);
            anim.setDuration(200);
            // Fill-after holds each slot at its end offset once the 200ms run ends, which keeps
            // the outgoing slot off screen.
            anim.setFillAfter(true);
            anim.setInterpolator(new LinearInterpolator());

            // One animation object is shared by image and labels, so they move together.
            imageIn().setAnimation(anim);
            labelContainerIn().setAnimation(anim);
            anim.start();

            // animate outgoing off to appropriate side
            x = getWidth();
            // The outgoing slot leaves toward the opposite side from where the incoming one
            // enters.
            if(rightToLeftAnimation) x = -x;
            anim = new TranslateAnimation(0, x, 0, 0);
            anim.setDuration(200);
            anim.setFillAfter(true);
            anim.setInterpolator(new LinearInterpolator());

            imageOut().setAnimation(anim);
            labelContainerOut().setAnimation(anim);
            anim.start();
        } else {
            imageIn().setTranslationX(0);
            labelContainerIn().setTranslationX(0);

            // Without animation, the outgoing slot is moved off screen by its translation instead.
            imageOut().setTranslationX(rightToLeftAnimation ? - getWidth() : getWidth());
            labelContainerOut().setTranslationX(rightToLeftAnimation ? - getWidth() : getWidth());
        }
    }

    /**
     * Fills either the incoming or the outgoing slot from one group. A single device shows its own
     * name, or the model name when the name is empty, plus its upper-cased serial. A larger group
     * shows the first device's image and manufacturer, a model summary and a device count. An
     * empty group leaves the labels unchanged.
     */
    private void setLabel(boolean mainlabel, List<TDevice> devices) {
        if(devices.size() == 1) {
            TDevice device = devices.get(0);

            // The model writes its own image into the given ImageView.
            device.model.setImageResource(mainlabel ? imageIn() : imageOut());

            (mainlabel ? manufacturerIn() : manufacturerOut()).setText(device.model.getManufacturer());

            (mainlabel ? nameIn() : nameOut()).setText(device.name.isEmpty() ? device.model.getName() : device.name);

            (mainlabel ? serialIn() : serialOut()).setText(device.serialNumber.toUpperCase());
        } else {
            if(devices.size() > 0) {
                TDevice device = devices.get(0);

                device.model.setImageResource(mainlabel ? imageIn() : imageOut());

                (mainlabel ? manufacturerIn() : manufacturerOut()).setText(device.model.getManufacturer());

                // determine if it is only one model or multiple
                if(devices.map(lhs -> lhs.model).removeDuplicates().size() > 1)
                    (mainlabel ? nameIn() : nameOut()).setText(R.string.various_models);
                else
                    (mainlabel ? nameIn() : nameOut()).setText(device.model.getShortName());

                if(devices.size() == 1) {
                    (mainlabel ? serialIn() : serialOut()).setText(R.string.device);
                } else {
                    (mainlabel ? serialIn() : serialOut()).setText(getContext().getString(R.string.i_devices, devices.size() ));
                }
            }
        }
    }

    /**
     * Each In/Out pair returns opposite members, so the two slots never resolve to the same view.
     */
    private ImageView imageIn() { return isFirstShown ? deviceImage0 : deviceImage1; }
    private ImageView imageOut() { return isFirstShown ? deviceImage1 : deviceImage0; }
    private LinearLayout labelContainerIn() { return isFirstShown ? labelContainer0 : labelContainer1; }
    private LinearLayout labelContainerOut() { return isFirstShown ? labelContainer1 : labelContainer0; }
    private TextView manufacturerIn() { return isFirstShown ? manufacturerLabel0 : manufacturerLabel1; }
    private TextView manufacturerOut() { return isFirstShown ? manufacturerLabel1 : manufacturerLabel0; }
    private TextView nameIn() { return isFirstShown ? nameLabel0 : nameLabel1; }
    private TextView nameOut() { return isFirstShown ? nameLabel1 : nameLabel0; }
    private TextView serialIn() { return isFirstShown ? serialLabel0 : serialLabel1; }
    private TextView serialOut() { return isFirstShown ? serialLabel1 : serialLabel0; }
}
