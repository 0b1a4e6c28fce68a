package app.session;

/** Folds a boolean field into a data-class hash: (acc + hash(value)) * multiplier. */
final class HashUtil {
    private HashUtil() {}

    static int combineHash(boolean value, int acc, int multiplier) {
        return (acc + Boolean.hashCode(value)) * multiplier;
    }
}
