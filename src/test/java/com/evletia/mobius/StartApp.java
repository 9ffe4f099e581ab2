/*
 * Produces a picture of the app's first screen after the launcher for the start command. launch()
 * starts the launcher activity, and next() waits for the activity it goes on to. That activity's
 * decor view is laid out at a fixed size, drawn into a bitmap and written out as PNG.
 */
package com.evletia.mobius;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app from its launcher with the stand-ins running, follows it to the first
 * screen that it shows, and saves a picture of that screen as target/start.png.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity first = launch();
        Activity shown = next("the first screen");
        View root = shown.getWindow().getDecorView();
        // Measuring and laying out at exactly 1080 by 1920 gives the drawing a fixed size that
        // matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and opening it throws if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // compress returns false when encoding fails, so a failed picture fails the test.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("started " + first.getClass().getName() + ", showing " + shown.getClass().getName() + ": target/start.png");
    }
}
