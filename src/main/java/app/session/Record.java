/*
 * A timestamp and JSON data, with a mutable progress starting at zero.
 */
package app.session;

import org.json.JSONObject;

public final class Record {
    public final long timestamp;
    public final JSONObject data;
    public float progress;

    public Record(long timestamp, JSONObject data) {
        this.timestamp = timestamp;
        this.data = data;
        this.progress = 0.0F;
    }
}
