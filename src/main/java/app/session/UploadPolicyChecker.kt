/*
 * Decides whether a session file may be uploaded on the current network. Wi-Fi always allows it.
 * Mobile data allows it only when a positive monthly megabyte limit is configured and the file's
 * folder fits in what remains of that limit. The used-bytes counter is reset whenever the stored
 * month differs from the current one. Every other case refuses the upload.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.util.Calendar
import java.util.HashMap

internal class UploadPolicyChecker(val networkManager: NetworkTypeProvider) {

    fun canUpload(
        context: Context,
        file: File
    ): Boolean {
        val networkType: NetworkType = networkManager.currentNetworkType(context)

        val monthOfYear =
            context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)?.getInt(
                "current_month",
                0
            ) ?: 0

        // Calendar.MONTH is zero-based, so adding one gives 1 to 12. The stored default of 0
        // therefore never matches, and the first call resets the quota.
        val presentMonthOfYear: Int =
            Calendar.getInstance().get(Calendar.MONTH) + 1

        if (monthOfYear != presentMonthOfYear) {
            // The new month and the zeroed usage counter are both written before the limit check,
            // so usage recorded in an earlier month is never counted against this one.
            val prefs = SharedPrefsWriter(context)
            prefs.putInt("current_month", presentMonthOfYear)
            SharedPrefsWriter(context).setMobileDataUsedSize(0L)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "New Month $presentMonthOfYear, resetting quota",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // sessionConfigFlags must be set before this runs, because the !! throws when it is null.
        val config = ServiceContainer.getInstance().sessionConfigFlags!!

        // A mobile network with a limit of zero or less falls through to the final refusal, not to
        // an unlimited upload.
        if (networkType == NetworkType.MOBILE && config.count > 0) {

            // Check to see if the current session can be uploaded within the quota mentioned

            val mobileDataLimit = config.count * 1024L * 1024L
            // After obtaining the current data usage to date, we now compare this value with the session size supposed to be uploaded
            val mobileDataUsedSize = context.getSharedPreferences(
                "UXCamPreferences",
                Context.MODE_PRIVATE
            )?.getLong(
                "mobile_data_used_size", 0
            ) ?: 0L

            // If no session has been uploaded as yet, then this would be 0
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "Used mobile data: $mobileDataUsedSize",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The size of the whole parent directory is charged, not just the single file.
            // Example: a limit of 10 MB is 10,485,760 bytes; with 8,000,000 already used,
            // 2,485,760 remain, so a 3,000,000-byte folder is refused.
            val sessionSizeByte = file.parentFile.folderSize()

            // Session to be uploaded is too big to be uploaded with available quota number remaining.
            if (sessionSizeByte > mobileDataLimit - mobileDataUsedSize) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "Session upload failed with reason: due to monthly mobile data limit which is set to ${mobileDataLimit / 1024} kb",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val message = "[ #event# ]".replace("#event#", "Monthly Data Limit Reached")
                val metaProperties = HashMap<String, String>()
                metaProperties["site_of_error"] = "DataUsageTrackerImpl::isBelowDataSizeLimit"
                metaProperties["data_limit_kb"] = (mobileDataLimit / 1024).toString()
                // The error is reported with the limit in kilobytes, for example 10240 for a 10 MB
                // limit, before the upload is refused.
                UxLogger.logError(message, metaProperties as HashMap<String, Any>?)
                return false
            }

            // Move ahead with session uploading process
            return true
        }

        // Return true if wifi
        if (networkType == NetworkType.WIFI) {
            return true
        }

        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "Session upload failed with reason: due to 3G / WIFI policy",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached for mobile without a positive limit and for any network type other than WIFI or
        // MOBILE.
        return false
    }

}
