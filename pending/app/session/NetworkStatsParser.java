/*
 * Parses one network-call record from a JSON string and folds it into the shared static
 * NetworkStats instance. It counts the request and keeps its URL, adds the call duration to the
 * total and to a duration histogram, and places the response size in a size histogram. Calls with
 * status -1 and an empty protocol are counted as failed and skip the min/max duration tracking.
 */
package app.session;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkStatsParser {
    public static final NetworkStats stats = new NetworkStats();


    public static void parse(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        int statusCode = json.getInt("httpStatusCode");
        String protocol = json.getString("protocol");
        NetworkStats networkStats = stats;
        // The count and URL are recorded before the duration and size are read, so a record
        // missing those keys throws JSONException after these updates have already been applied.
        networkStats.requestCount++;
        networkStats.requestUrls.add(json.getString("requestUrl"));
        if (statusCode == -1 && protocol.isEmpty()) {
            networkStats.failedCount++;
            long duration = json.getLong("callDurationMs");
            networkStats.totalDurationMs += duration;
            Histogram histogram = networkStats.durationHistogram;
            // Finds the first bound greater than the duration: with bounds {100, 500}, a 250 ms
            // call lands in counts[1], and anything at or above the last bound goes to
            // counts[bounds.length], so counts must have one more slot than bounds.
            int bucket = 0;
            while (true) {
                int[] bounds = histogram.bounds;
                if (bucket >= bounds.length) {
                    break;
                }
                if (duration < bounds[bucket]) {
                    break;
                } else {
                    bucket++;
                }
            }
            histogram.counts[bucket]++;
        } else {
            long duration = json.getLong("callDurationMs");
            networkStats.totalDurationMs += duration;
            if (duration > networkStats.maxDurationMs) {
                networkStats.maxDurationMs = duration;
            }
            if (duration < networkStats.minDurationMs) {
                networkStats.minDurationMs = duration;
            }
            Histogram histogram = networkStats.durationHistogram;
            int bucket = 0;
            while (true) {
                int[] bounds = histogram.bounds;
                if (bucket >= bounds.length) {
                    break;
                }
                if (duration < bounds[bucket]) {
                    break;
                } else {
                    bucket++;
                }
            }
            histogram.counts[bucket]++;
        }
        long responseSize = json.getLong("responseSizeBytes");
        Histogram sizeHistogram = networkStats.sizeHistogram;
        // Same bucket rule as the durations, applied to the response size in bytes.
        int sizeBucket = 0;
        while (true) {
            int[] bounds = sizeHistogram.bounds;
            if (sizeBucket < bounds.length) {
                if (responseSize < bounds[sizeBucket]) {
                    break;
                }
                sizeBucket++;
            } else {
                break;
            }
        }
        sizeHistogram.counts[sizeBucket]++;
        try {
            networkStats.toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
