/*
 * Color helpers over android.graphics.Color: build an opaque color from packed RGB, replace the
 * alpha, or scale the HSV saturation.
 */
package com.c2.comm.utilities;

import android.graphics.Color;

public class UIColor {
    /**
     * Drops the top byte, so 0x80FF0000 becomes opaque red, 0xFFFF0000.
     */
    public static int create(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;

        return Color.rgb(r, g, b);
    }

    public static int withAlpha(int color, float alpha) {
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int withSaturation(int color, float saturation) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] * saturation;

        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
