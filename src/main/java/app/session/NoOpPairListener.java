/*
 * Listener that ignores every pair and timestamp it receives.
 */
package app.session;

import android.util.Pair;

public final class NoOpPairListener implements PairTimestampListener {
    @Override
    public final void onPairTimestamp(Pair pair, long value) {
    }
}
