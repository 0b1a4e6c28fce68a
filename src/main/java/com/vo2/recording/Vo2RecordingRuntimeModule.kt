/*
 * All tone work runs on the main looper. One ToneGenerator is reused across cues and released 500
 * ms after the last cue or when the module is invalidated. setContext records a short text summary
 * that Android attaches to the process record. Acknowledged exits are stored as a timestamp in
 * private shared preferences. getPreviousExit then reports only an exit from an earlier process
 * that is newer than that stored value.
 */
package com.vo2.recording

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Android capabilities used by the recording package: platform audio cues and process exit
 * diagnostics.
 */
class Vo2RecordingRuntimeModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val preferences =
        context.getSharedPreferences("vo2-recording-diagnostics", Context.MODE_PRIVATE)
    private val manager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private var tone: ToneGenerator? = null
    private val releaseTone = Runnable { disposeTone() }

    private fun disposeTone() {
        try {
            tone?.release()
        } catch (_: Exception) {
        }
        tone = null
    }

    override fun getName(): String = "Vo2RecordingRuntime"

    override fun invalidate() {
        // Cleanup is posted to the main thread, where the generator is always used. The pending
        // delayed release is cancelled first so it cannot run afterwards.
        handler.post {
            handler.removeCallbacks(releaseTone)
            disposeTone()
        }
        super.invalidate()
    }

    @ReactMethod
    fun playCue(promise: Promise) {
        handler.post {
            try {
                // Cancelling the pending release keeps a burst of cues on one generator. For
                // example, cues 300 ms apart never reach the 500 ms release.
                handler.removeCallbacks(releaseTone)
                // Created lazily on the music stream at volume 65 out of 100.
                val current = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 65).also { tone = it }
                current.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                handler.postDelayed(releaseTone, 500)
                promise.resolve(true)
            } catch (_: Exception) {
                // A failure discards the generator so the next cue builds a new one, and the
                // promise resolves false instead of rejecting.
                disposeTone()
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun setContext(summary: String, promise: Promise) {
        try {
            val bytes = summary.toByteArray(Charsets.UTF_8)
            // Summaries longer than 128 UTF-8 bytes, or API levels below 30, are skipped, but the
            // promise still resolves true.
            if (bytes.size <= 128 && Build.VERSION.SDK_INT >= 30) {
                manager.setProcessStateSummary(summary.toByteArray(Charsets.UTF_8))
            }
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun acknowledgeExit(exitTimestamp: Double, promise: Promise) {
        try {
            // The JavaScript number is truncated to a Long to match the exit timestamps it is
            // later compared with.
            preferences.edit().putLong("acknowledgedExit", exitTimestamp.toLong()).apply()
            promise.resolve(true)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getPreviousExit(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT < 30) {
                promise.resolve(null)
                return
            }
            // 0 means nothing has been acknowledged yet, so any earlier exit qualifies.
            val acknowledged = preferences.getLong("acknowledgedExit", 0L)
            val exit =
                manager
                    .getHistoricalProcessExitReasons(context.packageName, 0, 8)
                    .firstOrNull {
                        it.processName == context.packageName &&
                            it.pid != Process.myPid() &&
                            it.timestamp > acknowledged
                    }

            if (exit == null) {
                promise.resolve(null)
                return
            }

            val result =
                Arguments.createMap().apply {
                    // Values are sent as doubles because the bridge map has no long setter; memory
                    // figures are in kilobytes.
                    putDouble("timestamp", exit.timestamp.toDouble())
                    putInt("reason", exit.reason)
                    putInt("status", exit.status)
                    putDouble("pssKb", exit.pss.toDouble())
                    putDouble("rssKb", exit.rss.toDouble())
                    putString(
                        "context",
                        exit.processStateSummary?.toString(Charsets.UTF_8),
                    )
                    putString("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    putInt("androidApi", Build.VERSION.SDK_INT)
                    putString("apkVersion", "3.14.76")
                }
            promise.resolve(result)
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }
}
