/*
 * Holds one ValidationStats created at construction in a final field.
 */
package app.session;

public final class SessionStatsHolder {
    public final ValidationStats stats = new ValidationStats();

    public SessionStatsHolder() {
    }
}
