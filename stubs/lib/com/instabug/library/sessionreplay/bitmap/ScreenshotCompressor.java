// Stand-in for an Instabug SDK internal that the served SDK holds only under another name: called members only.
package com.instabug.library.sessionreplay.bitmap;

import android.graphics.Bitmap;

import com.instabug.library.sessionreplay.monitoring.BitmapCompressionException;

import java.io.OutputStream;

public interface ScreenshotCompressor {
    void compress(Bitmap bitmap, OutputStream outStream) throws BitmapCompressionException;
}
