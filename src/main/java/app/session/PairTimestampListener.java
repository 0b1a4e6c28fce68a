/*
 * Callback receiving an android.util.Pair together with a long timestamp.
 */
package app.session;

import android.util.Pair;

public interface PairTimestampListener {
    void onPairTimestamp(Pair pair, long timestamp);
}
