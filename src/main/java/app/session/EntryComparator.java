/*
 * Compares two gesture entries only by the times of their gestures, using Kotlin's compareValues
 * helper. Equal times compare as zero, and no other field breaks the tie.
 */
package app.session;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EntryComparator implements Comparator<GestureWithOrder> {
    /**
     * Orders entries by their gesture's time alone.
     */
    public int compare(GestureWithOrder url1, GestureWithOrder url2) {
        return ComparisonsKt.compareValues(url1.getGesture().getTime(), url2.getGesture().getTime());
    }
}
