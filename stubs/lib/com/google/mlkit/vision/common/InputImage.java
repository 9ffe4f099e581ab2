// Stand-in for ML Kit barcode scanning (its detector is native Android code that cannot run on this host): called members only, decoding by zxing.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private InputImage() {
    }

    // Only made, never read: the scanner is handed the frame as a Bitmap.
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage();
    }
}
