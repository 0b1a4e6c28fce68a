/*
 * Fills the inherited mappings table with three four-character type codes, each mapped to its
 * class.
 */
package app.session;

import java.util.HashMap;

public final class TypeMapRegistry extends BoxRegistry {
    public TypeMapRegistry() {
        HashMap map = this.mappings;
        map.put("url ", AbstractBox2.class);
        int defaultFlags = AbstractBox.defaultFlags;
        map.put("alis", AbstractBox.class);
        map.put("cios", AbstractBox.class);
    }
}
