/*
 * Sends a detail string to UxLogger at a severity picked by a numeric level, tagged with a fixed
 * site name and that detail as the reason.
 */
package app.session;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal logging utility for Data Flow operations.
 */
public abstract class DataFlowLogger {

    public static volatile boolean debugEnabled = false;
    public static final ReentrantLock logLock = new ReentrantLock();


    public static void logDataFlowEvent(String details, int level) {
        HashMap tags = new HashMap();
        // The replacement always produces "[ DataFlowFeatureFacade ]", so every event shares one
        // message and differs only in its reason tag.
        String message = "[ #event# ]".replace("#event#", "DataFlowFeatureFacade");
        tags.put("site_of_error", "DataFlowFeatureFacade");
        tags.put("reason", details);
        // Level 2 logs an error, 4 a warning, 1 info and 3 debug; any other level logs nothing at
        // all.
        if (level == 2) {
            UxLogger.logError(message, tags);
        } else if (level == 4) {
            UxLogger.logWarning(message, tags);
        } else if (level == 1) {
            UxLogger.logInfo(message, tags);
        } else if (level == 3) {
            UxLogger.logDebug(message, tags);
        }
    }
}
