/*
 * Initializes the backend session store when the provider is created, then installs app-launch
 * timing and process-visibility monitoring. The flow resolves the Application, marks a cold start
 * on the shared app-start tracker under its lock and wraps that tracker in an observer. It then
 * binds the shared visibility tracker to the application, attaches the observer and registers the
 * tracker. Each of the two stages runs inside runCatching, so a failure is only logged, and only
 * when both verbose and debug logging are on. Both return paths give true, and the data methods do
 * nothing.
 */
package com.uxcam.performance

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.session.BackendSessionStore
import com.uxcam.screenaction.log.Verbose
import kotlin.concurrent.withLock
import app.session.AppStartObserver
import app.session.LazyInstance
import app.session.AppStartTracker
import app.session.ApplicationProvider
import app.session.ProcessVisibilityTracker

/**
 * Installs app-launch and process-visibility tracking when the provider is
 * created, which happens before [android.app.Application.onCreate].
 */
internal class AppLaunchContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Runs before the Application check, so the session store receives the context even when
        // no Application can be resolved below.
        BackendSessionStore.init(context)

        // The as? cast yields null both when context is null and when applicationContext is not an
        // Application; either case takes the early return.
        val app = context?.applicationContext as? Application
        if (app == null) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Unable to install UXCam process probes: Application unavailable",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Still reports the provider as created; only the launch and visibility probes are
            // skipped.
            return true
        }

        // Marks the provider start on the shared app-start tracker and wraps it
        // in an observer for the process-visibility tracker.
        val launchObserver = runCatching {
            val tracker = LazyInstance.getInstance()
            // All three fields are written under the tracker's lock, so code holding the same lock
            // sees them set together.
            tracker.lock.withLock {
                tracker.isColdStart = true
                tracker.startTimeMs = System.currentTimeMillis()
                tracker.pendingRecord = true
            }
            // This observer is the runCatching result; on failure getOrNull turns it into null and
            // the next stage runs without it.
            AppStartObserver(tracker)
        }.onFailure { throwable ->
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Unable to initialize app-launch tracking: ${throwable.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.getOrNull()

        // Creates the shared process-visibility tracker once (double-checked),
        // binds it to the application and starts it.
        runCatching {
            val applicationProvider = ApplicationProvider(app)
            // The first read skips locking once an instance exists; the second read inside LOCK
            // stops two threads from both constructing one. Only the creating call's
            // applicationProvider is used; the one built on later calls is dropped.
            val tracker = ProcessVisibilityTracker.instance ?: synchronized(ProcessVisibilityTracker.LOCK) {
                ProcessVisibilityTracker.instance ?: ProcessVisibilityTracker(applicationProvider).also {
                    ProcessVisibilityTracker.instance = it
                }
            }
            // compareAndSet keeps whichever Application was bound first; a tracker that already
            // has one is left unchanged.
            tracker.application.compareAndSet(null, app)
            if (launchObserver != null) {
                // Added only when the launch stage above succeeded.
                tracker.activityObservers.add(launchObserver)
            }
            // Runs after the observer is added, so the observer is already in the list when
            // registration happens.
            tracker.ensureRegistered()
        }.onFailure { throwable ->
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "Unable to install process-visibility monitor: ${throwable.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Reached even when either runCatching stage failed.
        return true
    }

    /**
     * The provider serves no data: query, getType and insert return null, and delete and update
     * report 0 rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
