package app.session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network call statistics that NetworkStatsParser adds each call record to.
 */
public final class NetworkStats {
    public int requestCount;
    public int failedCount;
    public final List<String> requestUrls = new ArrayList<>();
    public long totalDurationMs;
    public long maxDurationMs;
    // No completed call yet: the first one sets it.
    public long minDurationMs = Long.MAX_VALUE;
    // Call duration in milliseconds.
    public final Histogram durationHistogram = new Histogram(new int[] { 100, 250, 500, 1000, 2500, 5000, 10000 });
    // Response size in bytes.
    public final Histogram sizeHistogram = new Histogram(new int[] { 1024, 10240, 102400, 1048576 });

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestCount", requestCount);
        json.put("failedCount", failedCount);
        json.put("requestUrls", new JSONArray(requestUrls));
        json.put("totalDurationMs", totalDurationMs);
        json.put("maxDurationMs", maxDurationMs);
        json.put("minDurationMs", minDurationMs == Long.MAX_VALUE ? 0 : minDurationMs);
        json.put("durationHistogram", durationHistogram.toJson());
        json.put("sizeHistogram", sizeHistogram.toJson());
        return json;
    }
}
