/*
 * Applies a session's verified settings to shared process state and saves parts of the raw server
 * response. applySettings runs one ordered pass: it clears the awaiting-settings flag, sets
 * offline and log-level state, and saves the backend session id to the session folder and
 * preferences. It then caches the raw response by session id and the settings and misc payload by
 * app key, and updates video quality. Next it syncs offline settings through a rule cache built on
 * first use, rebuilds the rage-click detector and filter config, and uploads SDK logs. The cache
 * helpers and the id save swallow their own errors; any other failure is logged and rethrown.
 */
package app.session

import android.content.Context
import com.uxcam.Backstop
import com.uxcam.screenaction.log.Verbose
import org.json.JSONObject
import java.io.File

internal class SettingsApplier(private val context: Context, private val serviceHandler: Backstop, lifecycleManager: LifecycleManager) {
    /**
     * Local session id of the last applied context; cacheVerificationResponse writes it into its
     * mapping, so it must be set before the cache step.
     */
    private var sessionId: String? = null

    fun applySettings(sessionCtx: SessionContext) {
        val settings = sessionCtx.verifiedSettings
        // Used only in the log message; the real id below stays nullable.
        val effectiveSessionId = settings.sessionId ?: "N/A (cache fallback)"
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "Applying verified settings for session: $effectiveSessionId",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (logFailure: Exception) {
                logFailure.printStackTrace()
            }
        }

        try {
            // This flag is cleared before the later steps, so a failure further down still leaves
            // it cleared.
            ServiceContainer.getInstance().sessionState.awaitingSettings = false
            sessionId = sessionCtx.localSessionId

            val raw = settings.rawSettings
            ServiceContainer.getInstance().sessionState.apply {
                // A missing raw response or missing key both give false, so the session is not
                // marked stopped.
                stopped = raw?.optBoolean("offlineSession") ?: false
            }

            settings.logLevel?.let { level ->
                val intValue = level.toInt()
                ServiceContainer.getInstance().logLevel = intValue
                UxLogger.setLogLevel(context, intValue)
            }

            // An empty id is treated like null: nothing is saved and only a warning is logged.
            if (!settings.sessionId.isNullOrEmpty()) {
                saveBackendSessionId(sessionCtx.sessionFolder, settings.sessionId)
                UxCamPreferenceCache(context.getSharedPreferences("UXCamPreferences", 0)).addBackendSessionId(settings.sessionId)
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SETTINGS_APPLY] BackendSessionId saved: ${settings.sessionId}",
                            Verbose.LogLevel.INFO,
                            Verbose.LogTag.SESSION
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            } else {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SETTINGS_APPLY] No sessionId available (cache fallback mode) - sessionId will be obtained before upload",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }

            // The response is cached per session id only when both exist; the offline payload
            // below needs only the raw response.
            if (raw != null && !settings.sessionId.isNullOrEmpty()) {
                cacheVerificationResponse(settings.sessionId, raw)
            }

            if (raw != null) {
                cacheOfflineSettings(raw)
            }

            // Quality changes only when recording is enabled and a quality is given; copy keeps
            // the other recording config fields.
            if (settings.recordingEnabled) {
                settings.videoQuality?.let { quality ->
                    ServiceContainer.getInstance().recordingConfig =
                        ServiceContainer.getInstance().recordingConfig.copy(videoQuality = quality.toInt())
                }
            }

            if (raw != null) {
                val currentState = ServiceContainer.getInstance()
                // Built once: the screenshot module is initialised before its occlusion store is
                // read, and the new cache is stored for later calls.
                val ruleCache2 = currentState.ruleCache ?: run {
                    currentState.screenshotModule.ensureInit()
                    val occlusionDb = currentState.screenshotModule.occlusionStore()
                    RuleCache(occlusionDb).also { currentState.ruleCache = it }
                }
                OfflineSettingsSync(raw, context, ruleCache2, serviceHandler, settings.sessionId).execute()
            }

            if (raw != null) {
                val data = raw.optJSONObject("data")
                val settingsObj = data?.optJSONObject("settings")
                var newConfig = RageConfig.DEFAULT
                if (settingsObj != null) {
                    val rageArray = settingsObj.optJSONArray("rage")
                    if (rageArray != null) {
                        // Each missing element falls back to 3 clicks, 500 ms or 50 percent, and
                        // imprecision is capped at 200, so a rage array of 4, 300, 250 gives 4,
                        // 300, 200.
                        val parsedClicks = rageArray.optInt(0, 3)
                        val parsedPeriod = rageArray.optInt(1, 500)
                        val parsedImprecisionPercent = rageArray.optInt(2, 50).coerceAtMost(200)
                        newConfig = RageConfig(
                            clicks = parsedClicks,
                            timePeriodMillis = parsedPeriod,
                            imprecisionPercent = parsedImprecisionPercent
                        )
                    }
                }
                // The detector is recreated for every raw response, so settings without a rage
                // array reset it to RageConfig.DEFAULT; with no settings object both filter rule
                // arrays below are null.
                ServiceContainer.getInstance().createRageClickDetector(newConfig)
                // The session filter rules, read by CrashHandler's crash-rule check.
                ServiceContainer.getInstance().filterConfig = FilterConfig(
                    settingsObj?.optJSONArray("sessionFilterRules"),
                    settingsObj?.optJSONArray("videoFilterRules")
                )
            }

            // Log upload failures are swallowed here so they never stop the remaining steps.
            try {
                SdkLogUploader().uploadSdkLogs(context)
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Failed to upload debug logs: ${e.message}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }

            // With recording disabled the session is marked not running and flagged for retry.
            if (!sessionCtx.verifiedSettings.recordingEnabled) {
                ServiceContainer.getInstance().sessionState.apply {
                    running = false
                    shouldRetry = true
                }
            }

            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("Settings applied successfully", Verbose.LogLevel.INFO, Verbose.LogTag.SESSION)
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }

        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Failed to apply settings: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            // Rethrown after logging, so the caller sees every failure not handled by the inner
            // catches.
            throw e
        }
    }

    /**
     * Writes two entries: the full response under the verification_response_ key for the backend
     * id, and a mapping under the bare backend id with the last stored app key, the local session
     * id and the current time. Failures are logged at most and not rethrown.
     */
    private fun cacheVerificationResponse(sessionId: String, response: JSONObject) {
        try {
            val store = SharedPrefsWriter(context)
            store.putString("verification_response_$sessionId", response.toString())

            val mappingObject = JSONObject()
            // With no stored entries lastOrNull gives null, and JSONObject.put with null leaves
            // the appKey key out.
            mappingObject.put("appKey", StoredListLoader.load().lastOrNull())
            // this.sessionId is the local id field, not the backend id parameter.
            mappingObject.put("sessionId", this.sessionId)
            mappingObject.put("timestamp", System.currentTimeMillis())
            store.putString(sessionId, mappingObject.toString())

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SETTINGS_APPLY] Cached response for sessionId: $sessionId",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }

        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SETTINGS_APPLY] Failed to cache response: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
        }
    }

    /**
     * Keeps only the settings and misc objects of data, wraps them again under a data key, and
     * stores the result per app key. It returns without writing when data is missing or no app key
     * is stored.
     */
    private fun cacheOfflineSettings(response: JSONObject) {
        try {
            val data = response.optJSONObject("data") ?: return
            val payload = JSONObject()
            data.optJSONObject("settings")?.let { payload.put("settings", it) }
            data.optJSONObject("misc")?.let { payload.put("misc", it) }

            val result = JSONObject()
            result.put("data", payload)

            val appKey = StoredListLoader.load().lastOrNull()
            if (appKey.isNullOrEmpty()) return

            // The key uses the app key's hashCode, so it holds a number rather than the app key
            // text.
            SharedPrefsWriter(context).putString("settings_${appKey.hashCode()}", result.toString())

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SETTINGS_APPLY] Cached offline settings payload for appKey",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SETTINGS_APPLY] Failed to cache offline settings payload: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * Stores the backend id against the folder name through the upload manager's store; errors
         * are logged at most, so applySettings continues.
         */
        private fun saveBackendSessionId(sessionFolder: File, sessionId: String) {
            try {
                UploadManager.getInstance().store.updateBackendSessionId(sessionFolder.name, sessionId, sessionFolder)
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SETTINGS_APPLY] Backend sessionId saved to folder: ${sessionFolder.name}",
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SETTINGS_APPLY] Failed to save backend sessionId: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }
        }
    }
}
