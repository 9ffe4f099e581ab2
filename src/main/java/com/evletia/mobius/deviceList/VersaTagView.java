/*
 * Draws a small coloured rounded tag for a device's dose info, with a two-character label and,
 * when there is room, a faded disclosure arrow. The paints and the arrow bitmap are prepared once
 * in the constructor. setDevice stores the device and requests a redraw. draw paints the tag over
 * whatever the base view draws, and adds nothing when there is no device or no dose info.
 */
package com.evletia.mobius.deviceList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

public class VersaTagView extends View {

    final RectF rect = new RectF();
    final Paint fillPaint = new Paint();
    final Paint labelFont = new Paint();
    final Paint imagePaint = new Paint();
    /**
     * One density-independent pixel in screen pixels, and every size below is a multiple of it;
     * for example, at 3.0 the tag can be up to 126 pixels wide.
     */
    final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    private final Bitmap disclosure;
    private TDevice device;

    public VersaTagView(Context context, AttributeSet attributes) {
        super(context, attributes);

        fillPaint.setStyle(Paint.Style.FILL);

        labelFont.setColor(Color.WHITE);
        labelFont.setStyle(Paint.Style.FILL);
        labelFont.setAntiAlias(true);
        labelFont.setFakeBoldText(true);
        labelFont.setTextSize(14 * px);

        imagePaint.setStyle(Paint.Style.FILL);
        // SRC_IN keeps the arrow's shape but replaces its colours with translucent white.
        imagePaint.setColorFilter(new PorterDuffColorFilter(
                UIColor.withAlpha(Color.WHITE, 0.4f),
                PorterDuff.Mode.SRC_IN
        ));

        disclosure = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_disclosure);
    }

    public void setDevice(TDevice device) {
        this.device = device;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (device == null || device.doseInfo == null) {
            return;
        }

        float width = 42 * px;

        // A doseInfo colour of 0 means none is set, so the application's default colour is used
        // instead.
        fillPaint.setColor(
                device.doseInfo.color == 0 ? UIColor.create(device.doseInfo.application.defaultColor()) : device.doseInfo.uicolor()
        );
        // The tag is 42 dp wide, capped by the view's own width.
        rect.set(0, 0, Math.min(width, getWidth()), getHeight());
        canvas.drawRoundRect(rect, px * 1.5f, px * 1.5f, fillPaint);
        String label = device.name.isEmpty() ? getContext().getString(device.doseInfo.application.abbreviation()) : device.name;
        // Keeps at most the first two characters; shorter labels stay as they are.
        label = label.substring(0, Math.min(label.length(), 2));
        canvas.drawText(label, px * 5, getHeight() / 2f + px * 5, labelFont);

        // The arrow is drawn only if the label leaves room inside the tag for the bitmap plus 9 dp
        // of spacing.
        if (labelFont.measureText(label) < rect.width() - disclosure.getWidth() - 9 * px) {
            canvas.drawBitmap(disclosure, rect.width() - 12 * px, getHeight() / 2f - disclosure.getHeight() / 2f - px, imagePaint);
        }
    }

}
