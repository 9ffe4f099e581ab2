/*
 * Gates the public start and end session calls behind the manual session control flag and the
 * presence of a running session. Each call checks the flag first, then the session state, and logs
 * and returns if either check fails. Only after both checks pass does it drive the legacy
 * SessionManager and then emit the matching event to SessionManagerV3, in that order.
 * Collaborators are read through getters on every access rather than held in fields.
 */
package com.instabug.library.sessioncontroller

import com.instabug.library.SessionManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.manager.SessionManagerV3
import com.instabug.library.util.InstabugSDKLogger

internal object ManualSessionControl {

    /**
     * Resolved from the service locator on every read rather than cached, so each check sees
     * whatever the locator returns at that moment.
     */
    private val sessionControlPrefs: ManualSessionControlConfig
        get() = SessionControllerServiceLocator.getControlPrefs()

    private val sessionManager: SessionManager
        get() = SessionManager.getInstance()

    private val sessionV3Manager: SessionManagerV3
        get() = SessionManagerV3

    @JvmStatic
    fun isManualSessionControlEnabled(): Boolean = sessionControlPrefs.isControlSessionManually()

    /**
     * Starts a new session when manual session control is enabled and no session is running.
     */
    @JvmStatic
    fun startSession() {
        if (!isManualSessionControlEnabled()) {
            logError("Manual session control feature is disabled, start a new session call is ignored!")
            return
        }
        if (InstabugCore.getRunningSession() != null) {
            logError("Current session must end before starting a new one, start a new session call is ignored!")
            return
        }

        sessionManager.startSession(true)
        sessionV3Manager.emit(SessionEvent.Start(true))
    }

    /**
     * Ends the running session when manual session control is enabled.
     */
    @JvmStatic
    fun endSession() {
        if (!isManualSessionControlEnabled()) {
            logError("Manual session control feature is disabled, end a session call is ignored!")
            return
        }
        if (InstabugCore.getRunningSession() == null) {
            logError("There is no running session to end, end a session call is ignored!")
            return
        }

        sessionManager.stopSession()
        sessionV3Manager.emit(SessionEvent.Stop())
    }


    private fun logError(message: String) = InstabugSDKLogger.e("IBG-Core", message)

}
