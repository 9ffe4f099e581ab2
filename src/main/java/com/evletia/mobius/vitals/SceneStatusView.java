/*
 * Draws a circular scene status badge whose look has three states. While loading is true, it shows
 * only a faint filled circle. When the scene is active, it shows a ring with a countdown arc and a
 * tinted stop icon. Otherwise it shows a filled circle with the scene's icon. setScene stores the
 * scene and schedules a redraw, and customList is passed to Scene.image to resolve the icon name
 * used by getBitmap and shouldMaskImage.
 */
package com.evletia.mobius.vitals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.model.Scene;
import com.c2.comm.model.SceneImage;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.scenes.SceneIconFragment;

public class SceneStatusView extends View
{
    private final int STROKE_COLOR = UIColor.withAlpha(Color.BLACK, 0.2f);
    private final int FILL_COLOR = UIColor.withAlpha(Color.WHITE, 0.1f);
    private final int STOP_COLOR = UIColor.create(0xFC553E);
    private final float CIRCLE_MARGIN;
    private final float OUTER_STROKE;
    private final float IMAGE_DIM;

    private final Bitmap stopImage;

    public boolean isLiveDemo = false;

    public SceneStatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // One dp converted to pixels for this display, so each dimension below scales with screen
        // density; on a display where this is 3.0, IMAGE_DIM becomes 54 px and OUTER_STROKE 6 px.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        CIRCLE_MARGIN = 0 * density;
        OUTER_STROKE = 2 * density;
        IMAGE_DIM = 18 * density;

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        // The stop icon is rasterised and scaled once here, because it is the same for every
        // scene, while scene icons are rebuilt on each draw.
        stopImage = ImageUtilities.scaleBitmap(ImageUtilities.getBitmapFromVectorDrawable(context, R.drawable.icon_stop), (int)IMAGE_DIM, (int)IMAGE_DIM);
    }

    /**
     * Chooses the icon source in priority order: the demo drawable when there is no scene or
     * isLiveDemo is set, the raster color-cycle resource for that one image name, and otherwise a
     * vector looked up by name through SceneIconFragment.getNamedImage with scene_custom as its
     * second argument.
     */
    private Bitmap getBitmap()
    {
        if (scene == null || isLiveDemo)
        {
            return ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.scene_demo);
        }
        if (scene.image(customList).equals("scene_color_cycle"))
        {
            return BitmapFactory.decodeResource(getResources(), R.drawable.scene_color_cycle);
        }
        return ImageUtilities.getBitmapFromVectorDrawable(getContext(), SceneIconFragment.getNamedImage(scene.image(customList), R.drawable.scene_custom));
    }

    /**
     * The tint is skipped only for the color-cycle image, so that multicoloured bitmap keeps its
     * own colours; with a null scene the demo icon is tinted.
     */
    private boolean shouldMaskImage()
    {
        if (scene == null)
        {
            return true;
        }
        return !scene.image(customList).equals("scene_color_cycle");
    }

    public boolean loading = true;

    Scene scene;

    public List<SceneImage> customList = new List<>();

    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    private final Paint imagePaint = new Paint();

    private final RectF rect = new RectF();

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // rect is reused across draws and reset here first, because the active branch insets it in
        // place.
        rect.set(CIRCLE_MARGIN, CIRCLE_MARGIN, getWidth() - CIRCLE_MARGIN, getHeight() - CIRCLE_MARGIN);

        mStrokePaint.setColor(STROKE_COLOR);

        if (loading)
        {
            mFillPaint.setColor(FILL_COLOR);
            canvas.drawOval(rect, mFillPaint);
        }
        else if (scene != null && scene.active())
        {
            // Insetting by half the stroke width keeps the stroked ring inside the view bounds,
            // since a stroke is centred on the oval's edge; with a 6 px stroke the oval shrinks 3
            // px per side.
            rect.inset(OUTER_STROKE / 2.0f, OUTER_STROKE / 2.0f);

            mStrokePaint.setColor(STROKE_COLOR);
            canvas.drawOval(rect, mStrokePaint);

            // Fraction of the scene still to run, e.g. 30 of 120 remaining gives 0.25, drawn below
            // as a 90 degree arc.
            float sweep = (float)scene.timeRemaining() / (float)scene.totalTime();

            mStrokePaint.setColor(STOP_COLOR);
            mStrokePaint.setStrokeWidth(OUTER_STROKE);
            // -90 degrees starts the arc at twelve o'clock, and a positive sweep runs clockwise.
            canvas.drawArc(rect, -90.0f, sweep * 360.0f, false, mStrokePaint);

            imagePaint.setColorFilter(new PorterDuffColorFilter(STOP_COLOR, PorterDuff.Mode.SRC_IN));
            // Centres the bitmap; in a 100 px wide view a 54 px icon is drawn at x = 50 - 27 = 23.
            canvas.drawBitmap(stopImage, getWidth() / 2.0f - stopImage.getWidth() / 2.0f, getHeight() / 2.0f - stopImage.getHeight() / 2.0f, imagePaint);
        }
        else
        {
            mFillPaint.setColor(FILL_COLOR);
            canvas.drawOval(rect, mFillPaint);

            // SRC_IN paints the icon's opaque pixels in 70% white, while DST leaves the bitmap's
            // own pixels untouched.
            imagePaint.setColorFilter(new PorterDuffColorFilter(UIColor.withAlpha(Color.WHITE, 0.7f), shouldMaskImage() ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.DST));
            Bitmap icon = getBitmap();
            icon = ImageUtilities.scaleBitmap(icon, (int)IMAGE_DIM, (int)IMAGE_DIM);
            canvas.drawBitmap(icon, getWidth() / 2.0f - icon.getWidth() / 2.0f, getHeight() / 2.0f - icon.getHeight() / 2.0f, imagePaint);
        }
    }

    /**
     * Only scene changes trigger invalidate here; assigning loading or customList directly does
     * not schedule a redraw on its own.
     */
    public void setScene(Scene s)
    {
        scene = s;
        invalidate();
    }
}
