/*
 * Mutable holder for one JSONObject, null until a caller assigns it.
 */
package app.session;

import org.json.JSONObject;

public final class JsonHolder {
    public JSONObject json;

    public JsonHolder() {
    }
}
