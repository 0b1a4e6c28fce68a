/*
 * save validates the path, stores the promise and source file as the single pending request, and
 * opens a create-document dialog. The listener registered in init then takes that pending state
 * and clears it. It copies the file to the URI the user chose on a background thread. Only one
 * request can be pending at a time.
 */
package com.vo2.recording

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream

/**
 * Saves a prepared export file from the cache directory through Android's document picker.
 */
class Vo2RecordingExportModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Marks this module's picker results; the listener ignores results carrying any other code.
     */
    private val requestCode = 22095
    private var pending: Promise? = null
    private var source: File? = null
    private val listener =
        object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity?,
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                if (requestCode != this@Vo2RecordingExportModule.requestCode) return
                // Results with no pending request are dropped. The pending state is cleared before
                // the copy starts, so a new save can begin at once.
                val promise = pending ?: return
                val file = source
                pending = null
                source = null
                val uri = data?.data
                // A cancelled dialog or a missing URI resolves false rather than rejecting.
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    promise.resolve(false)
                    return
                }
                // The copy runs off the UI thread, and "wt" truncates any existing content at the
                // destination. A null output stream raises the error that becomes the SAVE_FAILED
                // rejection.
                Thread {
                        try {
                            val input = requireNotNull(file)
                            reactApplicationContext.contentResolver
                                .openOutputStream(uri, "wt")
                                ?.use { output -> FileInputStream(input).use { it.copyTo(output) } }
                                ?: error("Cannot open destination")
                            promise.resolve(true)
                        } catch (error: Exception) {
                            promise.reject(
                                "SAVE_FAILED",
                                "Could not save the file. The local workout is still retained.",
                                error,
                            )
                        }
                    }
                    .start()
            }
        }

    init {
        context.addActivityEventListener(listener)
    }

    override fun getName(): String = "Vo2RecordingExport"

    @ReactMethod
    fun save(path: String, name: String, mime: String, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Open the app to save this file.")
            return
        }

        activity.runOnUiThread {
            // The check runs on the UI thread, so a second save while a dialog is open is rejected
            // with BUSY.
            if (pending != null) {
                promise.reject("BUSY", "A save dialog is already open.")
                return@runOnUiThread
            }

            try {
                // Canonicalizing removes ".." segments and symlinks. The prefix check ends in a
                // separator, so it accepts regular files such as cacheDir/exports/run.fit. It
                // rejects cacheDir/../x, a sibling directory like cache2, and directories.
                val candidate = File(path).canonicalFile
                val exportRoot = reactApplicationContext.cacheDir.canonicalPath + File.separator
                require(candidate.path.startsWith(exportRoot) && candidate.isFile) {
                    "Invalid export file"
                }

                pending = promise
                source = candidate
                val intent =
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mime
                        putExtra(Intent.EXTRA_TITLE, name)
                    }
                activity.startActivityForResult(intent, requestCode)
            } catch (error: Exception) {
                // Clearing the stored state on failure lets the next save proceed.
                pending = null
                source = null
                promise.reject(
                    "SAVE_FAILED",
                    "Unable to open Android file saving.",
                    error,
                )
            }
        }
    }
}
