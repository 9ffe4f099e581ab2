package com.instabug.library.invocation.invoker.screenshotcaptorregistery

import android.app.Activity
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.invocation.InvocationManager

internal class RegistryScreenCaptureCallback(
    private val invocationManager: InvocationManager,
) : Activity.ScreenCaptureCallback {

    /**
     * Callback for screen capture event
     * If the screenshot invocation event (SCREENSHOT) is one of the current invocation events, the invocation manager is notified,
     * otherwise we do nothing
     */
    override fun onScreenCaptured() {
        // Every screen capture of the activity reaches this callback; only the SCREENSHOT event
        // turns it into an invocation request.
        if (hasScreenshotInvocation()) {
            invocationManager.getInvocationRequested()
        }
    }

    /**
     * A null event list counts as no screenshot invocation, so capture is ignored rather than
     * throwing.
     */
    private fun hasScreenshotInvocation(): Boolean =
        InvocationManager.getInstance()
            .currentInstabugInvocationEvents
            ?.any { it == InstabugInvocationEvent.SCREENSHOT } ?: false

}
