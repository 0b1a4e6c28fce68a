/*
 * Callback receiving an earlier and a newer Planes value together.
 */
package app.session;

public interface PairCallback {
    void handlePair(Planes previous, Planes latest);
}
