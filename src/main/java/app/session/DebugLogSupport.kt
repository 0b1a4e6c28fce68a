/*
 * Finds the S3 upload settings and reports whether they include a debug-log folder entry. The
 * container's session flags are checked first. If they have none, the settings come from the
 * verified settings of the lifecycle's current session.
 */
package app.session

import org.json.JSONObject

object DebugLogSupport {
    @JvmStatic
    fun isDebugLogEnabled(): Boolean {
        // The feature counts as off when there are no S3 settings or when no folder name is mapped
        // for debug logs.
        val obj = getS3Config() ?: return false
        val folderName = UploadFolders.FOLDER_NAMES[FileType.DEBUG_LOG] ?: return false
        return obj.optJSONObject(folderName) != null
    }

    fun getS3Config(): JSONObject? {
        val settings = ServiceContainer.getInstance().sessionConfigFlags
        // Missing flags and an empty object are treated the same way, so only a non-empty object
        // ends the search here.
        val jObj = settings?.s3 ?: JSONObject()
        if (jObj.length() > 0) {
            return jObj
        }
        val manager = LifecycleManager.instance ?: return null
        val sm = manager.stateFlow.value
        var ctx: SessionContext? = null
        // Only these three states carry a session; every other state leaves ctx null.
        when (sm) {
            is InitializingState -> ctx = sm.session
            is ServiceStarting -> ctx = sm.session
            is RunningState -> ctx = sm.session
            else -> ctx = null
        }
        // A stopping session still resolves to the pending context when the ids match
        if (ctx == null && sm is Stopping) {
            val pending = manager.pendingTarget
            if (pending?.localSessionId == sm.stoppingSessionId) {
                ctx = pending
            }
        }
        // Reads rawSettings.data.s3, and a missing link anywhere in that chain yields null.
        val rawSettings = ctx?.verifiedSettings?.rawSettings
        val data = rawSettings?.optJSONObject("data")
        return data?.optJSONObject("s3")
    }
}
