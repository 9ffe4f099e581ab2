/*
 * Bitmap helpers: fitting a bitmap into a box, drawing a drawable resource onto a new ARGB_8888
 * bitmap at its own size or a given size, and rotating a bitmap.
 */
package com.c2.comm.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public class ImageUtilities {

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that it fits within maxWidth by maxHeight;
     * a smaller one keeps its size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Capping the scale at 1 keeps small bitmaps from being enlarged. For example, 400x200 in
        // a 100x100 box gives min(0.25, 0.5) = 0.25 and a 100x50 result.
        float scale = Math.min(1, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = context.getDrawable(drawableId);
        // Draws at the drawable's declared size; the other overload stretches it to any width and
        // height.
        return getBitmapFromDrawable(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height) {
        return getBitmapFromDrawable(context.getDrawable(drawableId), width, height);
    }

    private static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds decide the drawn size, so the drawable fills the whole new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rotates the bitmap about its centre; recycle frees the source afterwards.
     */
    public static Bitmap rotateImage(Bitmap source, float degrees, boolean recycle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap can return the source itself, for example for a zero-degree turn, so
        // recycling is skipped then to keep the returned bitmap usable.
        if (recycle && rotated != source) source.recycle();
        return rotated;
    }
}
