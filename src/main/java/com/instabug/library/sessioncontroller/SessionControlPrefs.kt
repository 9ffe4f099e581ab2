/*
 * Stores the manual session control flag through a SessionV3 preference delegate and reconciles
 * the running session when a config update flips it. updateFromJson writes the new value before
 * acting on it. That order means ManualSessionControl.endSession already sees the flag enabled and
 * does not ignore the call.
 */
package com.instabug.library.sessioncontroller

import com.instabug.library.SessionManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.di.SessionV3ServiceLocator
import com.instabug.library.sessionV3.manager.SessionManagerV3
import org.json.JSONObject

internal object SessionControlPrefs : ManualSessionControlConfig {

    private var controlSessionManuallyEnabled by
        SessionV3ServiceLocator.preference("ibg_control_session_manually", false)

    override fun isControlSessionManually() = controlSessionManuallyEnabled

    fun setControlSessionManually(isControlSessionManually: Boolean) {
        controlSessionManuallyEnabled = isControlSessionManually
    }

    override fun updateFromJson(json: JSONObject?) {
        // A null object and a missing key both yield false.
        val isControlSessionManually = json?.optBoolean("control_session_manually", false) ?: false
        val wasControlSessionManually = isControlSessionManually()
        setControlSessionManually(isControlSessionManually)

        if (isControlSessionManually != wasControlSessionManually) {
            // Example: flag false to true with a session running ends that session; true to false
            // with none running starts one; any other combination, or an unchanged flag, does
            // nothing.
            if (!wasControlSessionManually && InstabugCore.getRunningSession() != null) {
                ManualSessionControl.endSession()
                return
            }

            if (wasControlSessionManually && InstabugCore.getRunningSession() == null) {
                SessionManager.getInstance().startNewSession()
                SessionManagerV3.emit(SessionEvent.Start())
            }
        }
    }
}
