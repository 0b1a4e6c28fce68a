package app.session;

/** Field-by-field hash steps of the value classes' hashCode. */
final class HashCodes {
    private HashCodes() {
    }

    /** Adds {@code value} to the hash so far and multiplies by {@code multiplier} for the next field. */
    static int combine(int value, int hashSoFar, int multiplier) {
        return (hashSoFar + value) * multiplier;
    }
}
