/*
 * Config command carrying a short-break delay in milliseconds, with value equality: two instances
 * are equal exactly when their delayMs match, and hashCode comes from delayMs so equal instances
 * hash alike.
 */
package app.session;

public final class ShortBreakConfig extends ConfigCommand {
    public final long delayMs;

    public ShortBreakConfig(long delayMs) {
        super();
        this.delayMs = delayMs;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShortBreakConfig)) {
            return false;
        }
        return this.delayMs == ((ShortBreakConfig) obj).delayMs;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Long.hashCode(this.delayMs);
    }

    @Override // java.lang.Object
    public final String toString() {
        // Produces "ConfigureShortBreak(delayMs=N)", with the helper appending the value and the
        // closing parenthesis.
        return TimestampToStringHelper.appendAndClose(new StringBuilder("ConfigureShortBreak(delayMs="), this.delayMs, ')');
    }
}
