/*
 * Encodes a bitmap into an output stream, as JPEG unless another format is passed, at the quality
 * taken from the session replay configurations. Every failure is reported as a
 * BitmapCompressionException.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurationsProvider
import com.instabug.library.sessionreplay.monitoring.BitmapCompressionException
import java.io.OutputStream

internal class BitmapCompressor(
    private val configurations: SessionReplayConfigurationsProvider,
    private val format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
) : ScreenshotCompressor {
    @Throws(BitmapCompressionException::class)
    override fun compress(bitmap: Bitmap, outStream: OutputStream) {
        // The fraction is scaled and truncated: 0.25 gives 25, and 0.257 also gives 25.
        val qualityPercentage = (configurations.screenshotsCompressionQuality * 100).toInt()
        bitmap.compressBitmap(format, qualityPercentage, outStream)
    }

    @Throws(BitmapCompressionException::class)
    private fun Bitmap.compressBitmap(
        compressFormat: Bitmap.CompressFormat,
        quality: Int,
        stream: OutputStream
    ) {
        // A recycled bitmap yields false without compressing; any exception from compress, such as
        // a quality outside 0 to 100, is wrapped as the cause.
        val compressed = runCatching { !isRecycled && compress(compressFormat, quality, stream) }
            .getOrElse {
                throw BitmapCompressionException(it)
            }

        if (!compressed) {
            throw BitmapCompressionException(null)
        }
    }
}
