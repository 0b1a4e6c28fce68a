package app.session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts values per bucket: bucket i holds values below bounds[i] (and at or above the bound
 * before it); the last slot, bounds.length, holds values at or past every bound.
 */
public final class Histogram {
    public final int[] bounds;
    public final int[] counts;

    public Histogram(int[] bounds) {
        this.bounds = bounds;
        this.counts = new int[bounds.length + 1];
    }

    public JSONObject toJson() throws JSONException {
        JSONArray boundsJson = new JSONArray();
        for (int bound : bounds) {
            boundsJson.put(bound);
        }
        JSONArray countsJson = new JSONArray();
        for (int count : counts) {
            countsJson.put(count);
        }
        return new JSONObject().put("bounds", boundsJson).put("counts", countsJson);
    }
}
