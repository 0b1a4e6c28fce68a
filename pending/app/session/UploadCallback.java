package app.session;

import java.io.IOException;

import org.json.JSONObject;

import network.UploadResponse;

public interface UploadCallback {
    void onResponse(UploadResponse response);
    void onError(IOException e);

    /**
     * Reports progress as bytes sent so far out of the total.
     */
    void onProgress(JSONObject jsonObject, long bytesUploaded, long bytesTotal);
}
