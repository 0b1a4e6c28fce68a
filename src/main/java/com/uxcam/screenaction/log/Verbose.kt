/*
 * Sends SDK log lines to android.util.Log behind two process-wide switches. The plain level
 * methods write only when verboseEnabled is set, and the debug-prefixed ones need debugEnabled as
 * well. Messages arrive as LogMessage lambdas that are built only after the flag check, so
 * disabled logging builds no strings. Any exception from building or writing a line is caught and
 * printed rather than thrown. logInternal does the level-to-Log mapping with no flag check and is
 * also called directly by code that checks the flags itself.
 */
package com.uxcam.screenaction.log

import android.util.Log

class Verbose {
    companion object {
        /**
         * Volatile, so a change made by configure on one thread is seen by logging calls on other
         * threads. The two flags are written one after the other, so a reader can briefly see only
         * one of them changed.
         */
        @JvmField
        @Volatile
        var verboseEnabled = false
        /**
         * Has no effect alone: every debug-prefixed method also requires verboseEnabled.
         */
        @JvmField
        @Volatile
        var debugEnabled = false

        /**
         * JvmOverloads gives Java callers a form without logTag, which then defaults to DEFAULT;
         * for example e with a lambda returning "x" logs "x" at ERROR under the tag "UXCam:".
         */
        @JvmStatic
        @JvmOverloads
        fun e(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled) {
                try {
                    // build() runs inside the try, so an exception thrown while building the
                    // message is caught as well as one from Log.
                    logInternal(message.build(), LogLevel.ERROR, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        @JvmStatic
        @JvmOverloads
        fun i(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled) {
                try {
                    logInternal(message.build(), LogLevel.INFO, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun w(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled) {
                try {
                    logInternal(message.build(), LogLevel.WARNING, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Writes at DEBUG like debugD, but needs only verboseEnabled, while debugD also needs
         * debugEnabled.
         */
        @JvmStatic
        @JvmOverloads
        fun d(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled) {
                try {
                    logInternal(message.build(), LogLevel.DEBUG, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        /**
         * The only method that writes at VERBOSE, which logInternal maps to Log.v.
         */
        @JvmStatic
        @JvmOverloads
        fun debugV(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(message.build(), LogLevel.VERBOSE, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugD(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(message.build(), LogLevel.DEBUG, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugW(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(message.build(), LogLevel.WARNING, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugE(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(message.build(), LogLevel.ERROR, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugI(
            message: LogMessage,
            logTag: LogTag = LogTag.DEFAULT
        ) {
            if (verboseEnabled && debugEnabled) {
                try {
                    logInternal(message.build(), LogLevel.INFO, logTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun configure(verboseEnabled: Boolean, debugEnabled: Boolean = false) {
            this.verboseEnabled = verboseEnabled
            this.debugEnabled = debugEnabled
        }

        @JvmStatic
        fun logInternal(message: String, level: LogLevel, logTag: LogTag) {
            val tag = logTag.tag
            // Each LogLevel constant maps to the android.util.Log method of the same severity.
            when (level) {
                LogLevel.INFO -> {
                    Log.i(tag, message)
                }

                LogLevel.ERROR -> {
                    Log.e(tag, message)
                }

                LogLevel.DEBUG -> {
                    Log.d(tag, message)
                }
                LogLevel.VERBOSE -> {
                    Log.v(tag, message)
                }
                LogLevel.WARNING -> {
                    Log.w(tag, message)
                }
            }

        }
    }

    /**
     * tag is passed as the android.util.Log tag; toString returns it, so string templates show the
     * tag rather than the constant name.
     */
    enum class LogTag(val tag: String) {
        DEFAULT("UXCam:"),
        VERIFY("UXCam: Verify"),
        SESSION("UXCam: Session"),
        RECORDING("UXCam: Recording"),
        SESSION_UPLOAD("UXCam: Session Upload"),
        USER_PROPERTIES("UXCam: UserProperties"),
        EVENT("UXCam: Event"),
        OCCLUSION("UXCam: Occlusion"),
        SCREEN_RECORDING("UXCam: Screen Recording");

        override fun toString(): String {
            return tag
        }
    }

    /** A log line built only once the level check has passed. */
    fun interface LogMessage {
        /**
         * Called only after the enabling flags pass, and inside the try block, so its cost and
         * exceptions stay within the logging call.
         */
        fun build(): String
    }

    /**
     * Constant order plays no part in filtering; the level only chooses which Log method
     * logInternal calls.
     */
    enum class LogLevel {
        DEBUG,
        VERBOSE,
        INFO,
        ERROR,
        WARNING
    }
}
