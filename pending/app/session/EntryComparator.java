package app.session;

import java.util.Comparator;

import app.util.ComparatorUtils;

public final class EntryComparator implements Comparator<GestureWithOrder> {
    /**
     * Orders entries by their gesture's sortKey alone.
     */
    public int compare(GestureWithOrder url1, GestureWithOrder url2) {
        return ComparatorUtils.compareValues(url1.gesture.sortKey(), url2.gesture.sortKey());
    }
}
