package app.session;

import app.compare.Comparisons;

import java.util.Comparator;

/**
 * Orders OcclusionStateChanged values by screenIndex; any other type throws ClassCastException.
 */
public final class IndexComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        OcclusionStateChanged s1 = (OcclusionStateChanged) o1;
        OcclusionStateChanged s2 = (OcclusionStateChanged) o2;
        return Comparisons.compare(s1.screenIndex, s2.screenIndex);
    }
}
