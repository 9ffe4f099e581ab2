/*
 * Holds the session replay settings that come from remote config, combines them with locally
 * toggled flags, and answers which capture features are on. Values from config go through corePref
 * delegates, while the local enabled flags are plain fields that start true in each new instance.
 * onNewConfig reads the two log character limits from the top-level object, then the remaining
 * values from its session_replay object. handle applies the repro mode to the local flags. Most
 * feature checks AND an available flag from config with a local enabled flag.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.sessionreplay.SessionReplayPrefSpecs
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SessionReplayConfigurations : SessionReplayConfigurationsHandler {
    /**
     * Written only by onNewConfig, where a missing key yields false; isSessionReplayEnabled also
     * requires srEnabled.
     */
    override var srAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.srAvailablePref)
        private set
    private var srEnabled:Boolean = true
    override var srSyncInterval:Int by CoreServiceLocator.corePref(SessionReplayPrefSpecs.srSyncIntervalPref)
        private set

    override var networkLogsAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.networkLogsAvailablePref)
        private set
    private var networkLogsEnabled:Boolean = true
    /**
     * Returned by getLogLimit for NETWORK_LOG and rewritten by applyLogLimits on every parsed
     * config, falling back to 10240 when the key is absent.
     */
    var networkLogLimit:Int by CoreServiceLocator.corePref(SessionReplayPrefSpecs.networkLogLimitPref)
        private set


    override var ibgLogsAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.ibgLogsAvailablePref)
        private set
    private var ibgLogsEnabled:Boolean = true
    var ibgLogsLimit:Int by CoreServiceLocator.corePref(SessionReplayPrefSpecs.ibgLogsLimitPref)
        private set

    override var userStepsAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.userStepsAvailablePref)
        private set
    private var userStepsEnabled:Boolean = true

    override var screenshotsAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.screenshotsAvailablePref)
        private set
    private var screenshotsEnabled:Boolean = true
    /**
     * Kept as the raw fraction from config, 0.25 when the key is absent.
     */
    override var screenshotsCompressionQuality:Float by CoreServiceLocator.corePref(SessionReplayPrefSpecs.screenshotsCompressionQualityPref)
        private set

    private var crashEnabled:Boolean = true

    override var maxSDKSize:Float by CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxSDKSizePref)
        private set

    override var maxLogs:Int by CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxLogsPref)
        private set

    override var samplingRate:Int by CoreServiceLocator.corePref(SessionReplayPrefSpecs.samplingRatePref)
        private set

    override var maxSessionSize:Float by CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxSessionSizePref)
        private set

    override var maxScreenshotsSizePerSession:Float by CoreServiceLocator.corePref(SessionReplayPrefSpecs.maxScreenshotsSizePerSessionPref)
        private set

    /**
     * Unlike the other config values it has a public setter and is never written by onNewConfig.
     */
    override var lastSyncTime:Long by CoreServiceLocator.corePref(SessionReplayPrefSpecs.lastSyncTimePref)

    /**
     * This and dependOnSessionV3 keep public setters, yet each config carrying a session_replay
     * object overwrites them.
     */
    override var isMonitoringAvailable:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.monitoringAvailablePref)
    /**
     * Local flags set by handle; every check that reads them also requires isSessionReplayEnabled.
     */
    private var reproStepsEnabled:Boolean = true
    private var reproScreenshotsEnabled:Boolean = true
    override var dependOnSessionV3:Boolean by CoreServiceLocator.corePref(SessionReplayPrefSpecs.dependOnSessionV3Pref)

    override fun getReproProxyAuthId(): Int {
        return 3
    }

    override fun onNewConfig(newConfig: String) {
        // A malformed string makes JSONObject throw before any field is touched; that and any
        // other exception go to onFailure, which reports and logs it.
        runCatching {
            // Log limits are applied before the session_replay lookup, so they update even when
            // that object is missing, in which case let is skipped and every other value stays as
            // it was. Example: {"network_log_char_limit":2000} sets networkLogLimit to 2000,
            // resets ibgLogsLimit to 500 and changes nothing else.
            parseConfigs(applyLogLimits(JSONObject(newConfig)))?.let {
                // Missing keys fall back per field: availability defaults to false here, but
                // network, user steps, screenshots and ibgLogsAvailable default to true.
                srAvailable = it.optBoolean (FIELD_SR_AVAILABLE, false)
                srSyncInterval = it.optInt (FIELD_SR_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL)

                networkLogsAvailable = it.optBoolean (FIELD_NETWORK_AVAILABLE, true)
                userStepsAvailable = it.optBoolean (FIELD_USER_STEPS_AVAILABLE, true)
                screenshotsAvailable = it.optBoolean (FIELD_SCREENSHOTS_AVAILABLE, true)
                screenshotsCompressionQuality = it.optDouble (FIELD_SCREENSHOT_COMPRESSION_QUALITY, DEFAULT_COMPRESSION_QUALITY).toFloat()
                ibgLogsAvailable = it.optBoolean (FIELD_IBG_LOGS_AVAILABLE, true)
                maxSDKSize = it.optDouble(FIELD_MAX_SDK_SIZE, DEFAULT_MAX_SDK_SIZE).toFloat()
                maxLogs = it.optInt (FIELD_MAX_LOGS, DEFAULT_MAX_LOGS)
                samplingRate = it.optInt(FIELD_SAMPLING_RATE, DEFAULT_SAMPLING_RATE)
                maxSessionSize = it.optDouble(FIELD_MAX_SESSION_SIZE, DEFAULT_MAX_SESSION_SIZE).toFloat()
                maxScreenshotsSizePerSession = it.optDouble(FIELD_MAX_SCREENSHOTS_SIZE_PER_SESSION, DEFAULT_MAX_SCREENSHOTS_SIZE_PER_SESSION).toFloat()
                dependOnSessionV3 = it.optBoolean(FIELD_DEPEND_SYNC_V3, DEFAULT_DEPEND_ON_SYNC_SESSION_V3)
                isMonitoringAvailable = it.optBoolean(FIELD_MONITORING_METADATA_ENABLED, DEFAULT_IS_MONITORING_AVAILABLE)


            }
        }.onFailure {
            val message = "Something Went Wrong While Handling Session Replay Configurations Change".constructErrorMessage(it)

            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    /**
     * Unknown types get Int.MAX_VALUE, so no Int length can exceed the limit.
     */
    override fun getLogLimit(logType: String): Int {
        return when(logType){
            "IBG_LOG" -> ibgLogsLimit
            "NETWORK_LOG" -> networkLogLimit
            else -> Int.MAX_VALUE
        }
    }

    /**
     * optJSONObject returns null when the key is missing or holds a non-object value, which makes
     * onNewConfig skip the per-field assignments.
     */
    private fun parseConfigs(obj: JSONObject): JSONObject? {
        return obj.optJSONObject(KEY_SESSION_REPLAY)
    }


    /**
     * Changes both limits as a side effect and returns the same object so it can be passed
     * straight to parseConfigs; absent keys reset the limits to 10240 and 500.
     */
    private fun applyLogLimits(obj: JSONObject) : JSONObject{
        networkLogLimit = obj.optInt(FIELD_NW_LOG_LIMIT, DEFAULT_NW_LOG_LIMIT)
        ibgLogsLimit = obj.optInt(FIELD_IBG_LOG_LIMIT, DEFAULT_IBG_LOG_LIMIT)
        return obj
    }


    /**
     * Turning off either flag also turns off repro steps and repro screenshots, since both checks
     * call this.
     */
    override fun isSessionReplayEnabled(): Boolean {
        return srEnabled && srAvailable
    }

    override fun setSrEnabled(srEnabled:Boolean) {
        this.srEnabled = srEnabled
    }

    override fun isCrashEnabled(): Boolean {
        return crashEnabled
    }

    fun setCrashEnabled(crashEnabled: Boolean) {
        this.crashEnabled = crashEnabled
    }

    /**
     * Returns only the local flag set by handle; unlike isReproScreenshotsEnabled, it does not
     * consult screenshotsAvailable from config.
     */
    override fun isScreenshotsEnabled(): Boolean {
        return screenshotsEnabled
    }

    override fun isIbgLogsFeatureEnabled(): Boolean {
        return ibgLogsAvailable && isIbgLogsEnabled()
    }

    override fun isIbgLogsEnabled(): Boolean {
        return ibgLogsEnabled
    }

    override fun setIbgLogsEnabled(ibgLogsEnabled: Boolean) {
        this.ibgLogsEnabled = ibgLogsEnabled
    }

    /**
     * Requires both the config flag and the local flag; getNetworkLogsEnabled reads the local one
     * alone.
     */
    override fun isNetworkLogsEnabled(): Boolean {
        return networkLogsAvailable && getNetworkLogsEnabled()
    }

    override fun getNetworkLogsEnabled(): Boolean {
        return networkLogsEnabled
    }

    override fun setNetworkLogsEnabled(networkLogsEnabled: Boolean) {
        this.networkLogsEnabled = networkLogsEnabled
    }

    override fun isUserStepsEnabled(): Boolean {
        return userStepsEnabled
    }

    override fun areUserStepsEnabled(): Boolean {
        return userStepsAvailable && isUserStepsEnabled()
    }

    override fun setUserStepsEnabled(userStepsEnabled: Boolean) {
        this.userStepsEnabled = userStepsEnabled
    }

    fun setScreenshotsEnabled(screenshotsEnabled: Boolean) {
        this.screenshotsEnabled = screenshotsEnabled
    }

    override fun isReproStepsEnabled(): Boolean {
        return reproStepsEnabled && isSessionReplayEnabled()
    }

    override fun setReproStepsEnabled(reproStepsEnabled: Boolean) {
        this.reproStepsEnabled = reproStepsEnabled
    }

    /**
     * Example: with repro mode 2 and both session replay flags true, this still returns false if
     * the config turned screenshots off.
     */
    override fun isReproScreenshotsEnabled(): Boolean {
        return reproScreenshotsEnabled && isSessionReplayEnabled() && screenshotsAvailable
    }

    override fun setReproScreenshotsEnabled(reproScreenshotsEnabled: Boolean) {
        this.reproScreenshotsEnabled = reproScreenshotsEnabled
    }

    // A repro mode above 0 enables crash and steps capture, above 1 also screenshots
    override fun handle(modesMap: MutableMap<Any, Any>) {
        // The value at key 4 must be an Int or absent; any other type makes the cast throw
        // ClassCastException, and an absent key leaves all four flags unchanged.
        val reproMode = modesMap[4] as Int?

        if (reproMode != null) {
            // Example: mode 1 turns crash and repro steps on and both screenshot flags off; mode 0
            // or any negative value turns all four off.
            setCrashEnabled(reproMode > 0)
            setReproStepsEnabled(reproMode > 0)
            setScreenshotsEnabled(reproMode > 1)
            setReproScreenshotsEnabled(reproMode > 1)
        }
    }

    private companion object{
        /**
         * Only the two char limit keys are read from the top-level config; every other field key
         * is looked up inside the session_replay object.
         */
        const val KEY_SESSION_REPLAY = "session_replay"
        const val FIELD_NW_LOG_LIMIT = "network_log_char_limit"
        const val DEFAULT_NW_LOG_LIMIT = 10240
        const val FIELD_IBG_LOG_LIMIT = "instabug_log_char_limit"
        const val DEFAULT_IBG_LOG_LIMIT = 500
        const val FIELD_SR_AVAILABLE = "enabled"
        const val FIELD_SR_SYNC_INTERVAL = "sync_interval_min"
        const val DEFAULT_SYNC_INTERVAL = 360
        const val FIELD_NETWORK_AVAILABLE = "network"
        const val FIELD_USER_STEPS_AVAILABLE = "user_steps"
        const val FIELD_SCREENSHOTS_AVAILABLE = "screenshots"
        const val FIELD_SCREENSHOT_COMPRESSION_QUALITY = "screenshots_compression"
        const val DEFAULT_COMPRESSION_QUALITY = 0.25
        const val FIELD_IBG_LOGS_AVAILABLE = "instabug_log"
        const val FIELD_MAX_SDK_SIZE = "max_sdk_mb"
        const val DEFAULT_MAX_SDK_SIZE = 50.0
        const val FIELD_MAX_LOGS = "max_logs"
        const val DEFAULT_MAX_LOGS = 500
        const val FIELD_SAMPLING_RATE = "sampling_rate"
        const val DEFAULT_SAMPLING_RATE = 30
        const val FIELD_MAX_SESSION_SIZE = "max_session_mb"
        const val DEFAULT_MAX_SESSION_SIZE = 15.0
        const val FIELD_MAX_SCREENSHOTS_SIZE_PER_SESSION = "max_session_screenshots_mb"
        const val DEFAULT_MAX_SCREENSHOTS_SIZE_PER_SESSION = 2.0
        const val FIELD_DEPEND_SYNC_V3 = "depend_sync_v3"
        const val DEFAULT_DEPEND_ON_SYNC_SESSION_V3 = true
        const val FIELD_MONITORING_METADATA_ENABLED = "monitoring_metadata_enabled"
        const val DEFAULT_IS_MONITORING_AVAILABLE = true
    }
}
