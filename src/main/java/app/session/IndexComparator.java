package app.session;

import java.util.Comparator;

/**
 * Orders OcclusionStateChanged values by session time; any other type throws ClassCastException.
 */
public final class IndexComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        OcclusionStateChanged s1 = (OcclusionStateChanged) o1;
        OcclusionStateChanged s2 = (OcclusionStateChanged) o2;
        return Long.compare(s1.getRawSessionTimeUs(), s2.getRawSessionTimeUs());
    }
}
