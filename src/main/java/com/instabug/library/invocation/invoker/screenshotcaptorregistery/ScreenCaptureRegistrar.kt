package com.instabug.library.invocation.invoker.screenshotcaptorregistery

import android.app.Activity
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.util.threading.PoolProvider

internal class ScreenCaptureRegistrar(
    private val ibgRegistryScreenCaptureCallback: RegistryScreenCaptureCallback,
) : ScreenCaptureRegistry {

    /**
     * Register screen capture callback on the given activity (API 34 and above only)
     */
    override fun register(activity: Activity) {
        // registerScreenCaptureCallback exists only from API 34, so older devices skip
        // registration entirely instead of failing.
        if (BuildFieldsProvider.isAtleastVersion34OrAbove) {
            // The callback runs on the main executor, so the invocation request it triggers starts
            // on the main thread.
            activity.registerScreenCaptureCallback(
                PoolProvider.getInstance().mainExecutor,
                ibgRegistryScreenCaptureCallback
            )
        }
    }

    /**
     * Unregister screen capture callback on the given activity (API 34 and above only)
     */
    override fun unregister(activity: Activity) {
        // Same API 34 guard as register; unregistering must pass the same callback instance that
        // was registered.
        if (BuildFieldsProvider.isAtleastVersion34OrAbove) {
            activity.unregisterScreenCaptureCallback(ibgRegistryScreenCaptureCallback)
        }
    }

}
