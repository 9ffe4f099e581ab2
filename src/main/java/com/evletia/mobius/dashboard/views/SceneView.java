/*
 * Renders one scene as an icon, and the layout depends on the view's aspect ratio. onMeasure
 * passes the spec sizes to update, which chooses one of three states: a wide layout with a left
 * icon, the name and an on/off label; a compact layout with a centred icon and empty labels; or
 * both icons hidden when no scene is set. getBitmap and shouldMaskImage both resolve the scene's
 * image name against customList, so scene and customList should be assigned before the view is
 * measured.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.c2.comm.model.Scene;
import com.c2.comm.model.SceneImage;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.evletia.mobius.R;
import com.evletia.mobius.scenes.SceneIconFragment;

@SuppressWarnings("FieldCanBeLocal")
public class SceneView extends ConstraintLayout {

    // MARK: - Properties

    public List<SceneImage> customList = new List<>();
    /**
     * When this is null, update hides both icon cards and clears the labels.
     */
    public Scene scene = null;

    // MARK: - Views

    TextView mainLabel;
    TextView subLabel;

    CardView imageBackgroundLeft;
    ImageView imageViewLeft;

    CardView imageBackgroundCenter;
    ImageView imageViewCenter;

    // MARK: - Constructors

    public SceneView(Context context) {
        super(context);

        initView();
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public SceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    // MARK: - View

    private void initView() {
        inflate(getContext(), R.layout.view_scene, this);

        mainLabel = findViewById(R.id.mainLabel);
        subLabel = findViewById(R.id.subLabel);

        imageBackgroundLeft = findViewById(R.id.imageBackgroundLeft);
        imageViewLeft = findViewById(R.id.imageViewLeft);

        imageBackgroundCenter = findViewById(R.id.imageBackgroundCenter);
        imageViewCenter = findViewById(R.id.imageViewCenter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        update(width, height);
    }

    public void update(float width, float height) {
        if (this.scene != null) {

            // A height-to-width ratio below 0.6 selects the wide layout. For example, 300x150
            // gives 0.5 and shows the left icon with labels, while 150x150 gives 1.0 and shows
            // only the centred icon. A zero width gives Infinity or NaN, which both fail the test,
            // so the compact layout is used.
            if (height / width < 0.6) {
                imageBackgroundCenter.setVisibility(INVISIBLE);

                imageBackgroundLeft.setVisibility(VISIBLE);
                imageViewLeft.setImageBitmap(getBitmap());
                mainLabel.setText(this.scene.name);
                // The sub-label is the localized on or off string in upper case, chosen by
                // scene.active().
                subLabel.setText(this.scene.active() ? getContext().getString(R.string.on).toUpperCase() : getContext().getString(R.string.off).toUpperCase());

            } else {
                imageBackgroundLeft.setVisibility(INVISIBLE);

                imageBackgroundCenter.setVisibility(VISIBLE);
                imageViewCenter.setImageBitmap(getBitmap());
                mainLabel.setText("");
                subLabel.setText("");
            }

            // Update colors
            imageViewLeft.setColorFilter(UIColor.withAlpha(Color.WHITE, 0.7f), shouldMaskImage() ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.DST);
            imageViewCenter.setColorFilter(UIColor.withAlpha(Color.WHITE, 0.7f), shouldMaskImage() ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.DST);

        } else {
            imageBackgroundLeft.setVisibility(INVISIBLE);
            imageBackgroundCenter.setVisibility(INVISIBLE);
            mainLabel.setText("");
            subLabel.setText("");
        }
    }

    private Bitmap getBitmap() {
        if (this.scene == null)
            return null;

        // The colour-cycle image is a raster resource and is decoded directly. Every other name
        // goes through SceneIconFragment.getNamedImage, with R.drawable.scene_custom passed
        // alongside it, and is rendered from a vector drawable.
        if(this.scene.image(this.customList).equals("scene_color_cycle")) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.scene_color_cycle);
        }
        else {
            return ImageUtilities.getBitmapFromVectorDrawable(getContext(), SceneIconFragment.getNamedImage(this.scene.image(this.customList), R.drawable.scene_custom));
        }
    }

    private boolean shouldMaskImage() {
        if (this.scene == null)
            return true;

        return !this.scene.image(this.customList).equals("scene_color_cycle");
    }
}
