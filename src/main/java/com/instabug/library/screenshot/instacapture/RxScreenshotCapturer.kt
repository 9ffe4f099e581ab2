/*
 * Captures the activity through ScreenshotTaker, skipping ignored view ids, and blocks the calling
 * thread until the first result is emitted. Failures are reported, logged and passed to the
 * callback's failure method, and a result goes to its success method. If ScreenshotTaker returns
 * null, neither callback method is invoked.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.core.InstabugCore
import com.instabug.library.instacapture.screenshot.ScreenshotTaker
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

internal object RxScreenshotCapturer : ScreenshotCapturer {
    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        kotlin
            .runCatching {
                // blockingFirst throws if the stream completes without emitting, so an empty
                // stream ends up in the failure path.
                ScreenshotTaker.takeScreenshot(
                    activity,
                    CoreServiceLocator.getIgnoredViewsIds()
                )?.blockingFirst()
            }.onFailure {
                val message = "something went wrong while capturing screenshot using rxjava"
                    .constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                InstabugSDKLogger.e("IBG-Core", message, it)
            }.onFailure(callback::onCapturingFailure)
            .getOrNull()?.let(callback::onCapturingSuccess)
    }
}
