/*
 * Shared capture flow for the screenshot capturers that the companion factory chooses. capture
 * skips activities that are finishing, stops any active screen recording, then hands off to the
 * subclass's captureScreenshot. Any exception is reported, logged and sent to the callback's
 * failure method. The factory returns a capturer only when media projection screenshots are
 * enabled in settings.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AutoScreenRecordingEventBus
import com.instabug.library.internal.video.ScreenRecordingService
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

internal sealed class BaseScreenshotCapturer : ScreenshotCapturer {

    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        InstabugSDKLogger.d(
            "IBG-Core",
            "start capture screenshot Using MediaProjection"
        )
        // Only exceptions thrown by captureScreenshot are caught here; reporting a success through
        // the callback is left to the subclass.
        kotlin
            .runCatching {
                // A finishing activity is skipped silently, so neither callback method is called
                // on this path.
                if (!activity.isFinishing) {
                    stopRecordingIfActive()
                    captureScreenshot(activity, callback)
                }
            }.onFailure {
                val message = "something went wrong while capturing screenshot Using MediaProjection"
                    .constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                InstabugSDKLogger.e("IBG-Core", message, it)
            }
            .onFailure(callback::onCapturingFailure)
    }

    /**
     * Stops the ongoing screen recording (keeping the trimmed part) if the screen is currently being recorded
     */
    private fun stopRecordingIfActive() {
        if (SettingsManager.getInstance().isScreenCurrentlyRecorded) {
            AutoScreenRecordingEventBus.getInstance().post(ScreenRecordingService.Action.STOP_TRIM_KEEP)
        }
    }

    abstract fun captureScreenshot(
        activity: Activity,
        callback: ScreenshotCaptor.CapturingCallback
    )

    companion object CapturerFactory {
        fun getCapturer(api: Int): ScreenshotCapturer? {
            return if (isMediaProjectionEnabled()) selectCapturer(api) else null
        }

        // Maps the api code to a capturer: 0 gives media projection, 1 gives PixelCopy, and any
        // other value, such as 2, gives null.
        private fun selectCapturer(api: Int): BaseScreenshotCapturer? = when (api) {
            0 -> MediaProjectionScreenshotCapturer
            1 -> PixelCopyScreenshotCapturer
            else -> null
        }

        private fun isMediaProjectionEnabled() =
            SettingsManager.getInstance().isScreenshotByMediaProjectionEnabled
    }
}
