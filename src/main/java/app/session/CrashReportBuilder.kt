package app.session

import org.json.JSONObject

/**
 * The crash report CrashHandler stops the session with: the exception (UnhandledExceptionReport),
 * every thread's stack with the crashed one marked (ThreadDumpTask), and the crashed session's id.
 */
internal object CrashReportBuilder {
    fun build(thread: Thread, throwable: Throwable): JSONObject {
        val report = UnhandledExceptionReport(throwable).toJson()
        val (crashedThread, threads) = ThreadDumpTask(thread).invoke()
        report.put("crashedThread", crashedThread)
        report.put("threads", threads.threads)
        report.put("topOfStack", threads.topOfStack)
        LifecycleManager.instance?.state?.value?.name?.let { report.put(SESSION_ID, it) }
        return report
    }

    const val SESSION_ID = "sessionId"
}
