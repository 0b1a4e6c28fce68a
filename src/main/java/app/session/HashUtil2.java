package app.session;

/** Folds a long field into a data-class hash: (acc + hash(value)) * multiplier. */
final class HashUtil2 {
    private HashUtil2() {}

    static int combineHash(long value, int acc, int multiplier) {
        return (acc + Long.hashCode(value)) * multiplier;
    }
}
