/*
 * Static shortcut returning FileTracker's companion instance, cast to FileTracker.
 */
package app.session;

public abstract class ConfigAccessor {
    public static FileTracker config() {
        return (FileTracker) FileTracker.Companion.getInstance();
    }
}
