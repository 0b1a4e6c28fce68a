/*
 * Process-wide switch that StateUpdateHandler sets on each lifecycle snapshot.
 */
package app.session;

public abstract class GlobalFlags {
    public static boolean enabled;
}
