/*
 * Draws a card for one pump mode. The card has a shadowed rounded background and a coloured 50 dp
 * band that holds a translucent white waveform built from the mode's graph section. The mode name
 * sits over the band and its short description below it. All sizes are dp values multiplied by px,
 * which is computed in the constructor. setMode swaps the mode and invalidates so the card is
 * redrawn; the mode starts as ConstantSpeed.
 */
package com.evletia.mobius.flow.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.M;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;

import org.javatuples.Quartet;

public class ModeListItemView extends View {

    /**
     * Becomes 20 dp in pixels once the constructor scales it; graph point y values are fractions
     * of it, so y 0.5 sits 10 dp above the band bottom.
     */
    private float GRAPH_HEIGHT = 20.f;

    private M.PumpMode mMode = M.PumpMode.ConstantSpeed;

    /**
     * Paints, path and rect are reused on every draw; mRect holds the card bounds first and then
     * the band bounds.
     */
    private final Paint mFillPaint = new Paint();
    private final Paint mWhitePaint = new Paint();
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    private final Paint mItemFont = new Paint();
    private final TextPaint mInfoFont = new TextPaint();

    final float px;

    public ModeListItemView(Context context) {
        super(context);

        Resources resources = getResources();

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        mItemFont.setColor(Color.WHITE);
        mItemFont.setStyle(Paint.Style.FILL);
        mItemFont.setTextAlign(Paint.Align.LEFT);
        mItemFont.setAntiAlias(true);
        mItemFont.setTextSize(12 * px);
        mItemFont.setFakeBoldText(true);

        mInfoFont.setColor(resources.getColor(R.color.foreground60, null));
        mInfoFont.setStyle(Paint.Style.FILL);
        mInfoFont.setTextAlign(Paint.Align.LEFT);
        mInfoFont.setAntiAlias(true);
        mInfoFont.setTextSize(12.f * px);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setColor(Color.WHITE);
        // Alpha 125 of 255 lets the band colour show through the waveform at about half strength.
        mWhitePaint.setAlpha(125);

        // Software rendering lets the shadow layer set on mFillPaint in draw appear around the
        // rounded card.
        setLayerType(LAYER_TYPE_SOFTWARE, mFillPaint);

        GRAPH_HEIGHT *= px;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        mRect.set(0, 0, getWidth(), getHeight());
        // Inset by 3 dp so the 3 dp shadow stays inside the view bounds.
        mRect.inset(3 * px, 3 * px);

        mFillPaint.setShadowLayer(3 * px, 0.f, 0.f, UIColor.withAlpha(Color.LTGRAY, 0.6f));
        mFillPaint.setColor(getResources().getColor(R.color.colorBackground, null));
        canvas.drawRoundRect(mRect, 12 * px, 12 * px, mFillPaint);

        // Band: 14 dp inside the card edges and 50 dp tall, from 14 dp to 64 dp below the card's
        // top.
        mRect.set(mRect.left + 14 * px, mRect.top + 14 * px, mRect.right - 14 * px, mRect.top + 64 * px);

        mPath.reset();
        mPath.addRoundRect(mRect, 4 * px, 4 * px, Path.Direction.CW);

        // Clears the card shadow so the band draws flat.
        mFillPaint.setShadowLayer(0, 0, 0, 0);
        mFillPaint.setColor(mMode.color1());
        canvas.drawPath(mPath, mFillPaint);

        // value0 holds one period of points with x in period units and y as a fraction of
        // GRAPH_HEIGHT; value1 is the period width in dp; value2 chooses curves over straight
        // lines. value3 is not read here.
        Quartet<PointF[], Float, Boolean, Boolean> gsection = mMode.graphSection();
        if ((gsection != null) && (gsection.getValue0().length > 0)) {
            canvas.save();

            // Clips to the band's rounded shape before mPath is reused, so the waveform cannot
            // spill past the band corners.
            canvas.clipPath(mPath);

            mPath.reset();
            // The outline runs from bottom-right to bottom-left and up to the first point. The
            // waveform then repeats period by period across the band, and close drops back to the
            // start, giving a filled area under the curve.
            mPath.moveTo(mRect.right, mRect.bottom);
            mPath.lineTo(mRect.left, mRect.bottom);

            PointF oldPoint = null;
            mPath.lineTo(mRect.left, mRect.bottom - GRAPH_HEIGHT * gsection.getValue0()[0].y);

            for (float xPos = 0; xPos < mRect.width(); xPos += gsection.getValue1() * px) {
                if (gsection.getValue2()) {
                    for (PointF point : gsection.getValue0()) {
                        float graphX = mRect.left + xPos + gsection.getValue1() * point.x * px;
                        float graphY = mRect.bottom - GRAPH_HEIGHT * point.y;

                        if (oldPoint != null) {
                            // Each segment uses the previous point as control and ends at the
                            // midpoint, so the curve passes through midpoints. oldPoint carries
                            // across periods, joining each period to the next.
                            float controlPointX1 = (oldPoint.x + graphX) / 2.f;
                            float controlPointY1 = (oldPoint.y + graphY) / 2.f;

                            mPath.quadTo(oldPoint.x, oldPoint.y, controlPointX1, controlPointY1);
                        }

                        oldPoint = new PointF(graphX, graphY);
                    }
                }
                else {
                    for (PointF point : gsection.getValue0()) {
                        mPath.lineTo(mRect.left + xPos + gsection.getValue1() * point.x * px, mRect.bottom - GRAPH_HEIGHT * point.y);
                    }
                }
            }

            mPath.close();

            canvas.drawPath(mPath, mWhitePaint);

            canvas.restore();
        }

        mItemFont.setColor(mMode.textColor());
        // The name's baseline sits 8 dp right of and 18 dp below the band's top-left corner.
        canvas.drawText(getContext().getString(mMode.text()), mRect.left + 8 * px, mRect.top + 18 * px, mItemFont);

        // Wraps the short description to the band width less 16 dp; it is rebuilt on every draw.
        StaticLayout infoLayout = new StaticLayout(getContext().getString(mMode.infoShort()),
                mInfoFont, (int) (mRect.width() - 16 * px), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        canvas.save();
        // mRect is still the band, so the description starts 14 dp below the band's bottom edge.
        canvas.translate(mRect.left + 8 * px, mRect.top + 64 * px);
        infoLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * invalidate is needed because draw reads mMode each time.
     */
    public void setMode(M.PumpMode mode) {
        mMode = mode;

        invalidate();
    }

    public M.PumpMode getMode() {
        return mMode;
    }
}
