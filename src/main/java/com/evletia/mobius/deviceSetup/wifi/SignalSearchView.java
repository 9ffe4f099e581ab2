/*
 * A RelativeLayout whose children are drawn only inside a fixed vector outline. Each time the
 * children are drawn, the outline is parsed from path data, scaled from dp to pixels and set as
 * the clip. The clip is applied in dispatchDraw, not in draw, so the layout's own background,
 * which is drawn before the children, is not clipped.
 */
package com.evletia.mobius.deviceSetup.wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import androidx.core.graphics.PathParser;

public class SignalSearchView extends RelativeLayout
{
    public SignalSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The path data is parsed on every child-draw pass. Its coordinates are taken as dp and
        // converted below.
        Path path = PathParser.createPathFromPathData("M68.375,97.2C70.849,94.659 74.56,94.659 77.034,97.2C78.271,98.471 78.89,99.741 78.89,101.647C78.89,103.553 78.271,104.824 77.034,106.094C75.797,107.365 74.56,108 72.704,108C71.467,108 70.849,107.365 70.23,107.365C69.612,107.365 68.993,106.729 68.375,106.094C67.138,104.824 66.519,103.553 66.519,101.647C66.519,100.376 67.138,99.741 67.138,99.106C67.138,98.471 67.756,97.835 68.375,97.2ZM47.964,71.788C62.808,60.988 82.601,60.988 98.682,71.788C101.156,73.694 101.775,77.506 99.919,80.682C98.682,82.588 96.827,83.224 94.971,83.224C93.734,83.224 92.497,82.588 91.26,81.953C80.745,74.329 65.901,74.329 55.386,81.953C52.293,84.494 48.582,83.859 46.727,80.682C44.252,77.506 44.871,73.694 47.964,71.788ZM120.33,49.553C122.805,52.094 123.423,55.906 120.949,58.447C118.475,60.988 114.764,61.624 112.29,59.082C89.404,39.388 56.004,39.388 33.119,59.082C31.882,60.353 30.645,60.353 29.408,60.353C27.552,60.353 25.697,59.718 24.46,57.812C21.986,55.271 22.604,50.824 25.078,48.918C52.912,26.047 93.116,26.047 120.33,49.553ZM2.812,26.682C42.397,-8.894 102.393,-8.894 141.979,26.682C145.071,29.224 145.071,33.035 142.597,36.212C140.123,38.753 136.412,39.388 133.938,36.847C99.301,5.082 46.727,5.082 11.471,36.847C10.234,37.482 8.378,38.118 7.141,38.118C5.286,38.118 4.049,37.482 2.193,35.576C-0.281,33.035 0.337,29.224 2.812,26.682Z");
        // This is the pixel size of 1 dp on this display. At a density of 3, a point at x=72 ends
        // up at x=216 px.
        float pixel =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        Matrix m = new Matrix();
        m.setScale(pixel, pixel);
        path.transform(m);


        // Clipping has to happen before super.dispatchDraw. Any child content outside the path is
        // then discarded for the rest of this pass.
        canvas.clipPath(path);

        super.dispatchDraw(canvas);
    }
}
