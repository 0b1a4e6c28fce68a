/*
 * Routes log messages: when remoteLogger is set, every level goes there with a null params map
 * replaced by an empty one; otherwise a message is logged locally only if ServiceContainer's
 * logLevel allows its level. logLocal needs a Context from BackendSessionStore, honours the
 * enableDebugLog preference and passes a built entry to the HTTP client's log writer.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.BackendSessionStore;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public abstract class UxLogger {
    public static SharedPreferences prefs;
    public static EventLogger remoteLogger;

    /**
     * Stores the level in the same UXCamLog preferences file that logLocal reads.
     */
    public static void setLogLevel(Context context, int level) {
        context.getSharedPreferences("UXCamLog", 0).edit().putInt("logLevel", level).apply();
    }

    public static void logLocal(String level, String message, Map params) {
        try {
            Context context = BackendSessionStore.getContext();
            // Without a Context the message is dropped silently.
            if (context == null) return;
            // Preferences are fetched once and cached for later calls.
            if (prefs == null) {
                prefs = context.getSharedPreferences("UXCamLog", 0);
            }
            // Local logging stays on unless enableDebugLog has been set to false.
            if (!prefs.getBoolean("enableDebugLog", true)) return;
            LogEvent entry = new LogEntryFactory(context).buildEntry(message, level, params);
            DebugLogWriter logWriter = ServiceContainer.getInstance().getHttpClient().getLogWriter();
            if (logWriter != null) {
                LogLevel logLevel = LogLevel.DEBUG;
                try {
                    // An unknown level name keeps the DEBUG fallback instead of throwing.
                    logLevel = LogLevel.valueOf(level);
                } catch (IllegalArgumentException ignored) {
                }
                logWriter.log(entry.toString(), logLevel);
            }
        } catch (ArrayIndexOutOfBoundsException | ConcurrentModificationException | OutOfMemoryError e) {
            e.getMessage();
        }
    }

    // Local log levels: 1 errors, 2 also warnings, 3 also info, 4 everything.
    public static void logDebug(String message, Map params) {
        EventLogger logger = remoteLogger;
        if (logger != null) {
            if (params == null) params = new HashMap<>();
            logger.log(LogLevel.DEBUG, message, params);
        } else if (ServiceContainer.getInstance().logLevel == 4) {
            logLocal("DEBUG", message, params);
        }
    }

    public static void logInfo(String message, Map params) {
        EventLogger logger = remoteLogger;
        if (logger != null) {
            if (params == null) params = new HashMap<>();
            logger.log(LogLevel.INFO, message, params);
        } else if (ServiceContainer.getInstance().logLevel >= 3) {
            logLocal("INFO", message, params);
        }
    }

    public static void logError(String message, Map params) {
        EventLogger logger = remoteLogger;
        if (logger != null) {
            if (params == null) params = new HashMap<>();
            logger.log(LogLevel.ERROR, message, params);
        } else if (ServiceContainer.getInstance().logLevel >= 1) {
            logLocal("ERROR", message, params);
        }
    }

    public static void logWarning(String message, Map params) {
        EventLogger logger = remoteLogger;
        if (logger != null) {
            if (params == null) params = new HashMap<>();
            logger.log(LogLevel.WARNING, message, params);
        } else if (ServiceContainer.getInstance().logLevel >= 2) {
            logLocal("WARNING", message, params);
        }
    }
}
