/*
 * Two independent lists, both created empty with each instance.
 */
package app.session;

import java.util.ArrayList;

public final class ListPair {
    public final ArrayList first = new ArrayList();
    public final ArrayList second = new ArrayList();

    public ListPair() {
    }
}
