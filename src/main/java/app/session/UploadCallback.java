/*
 * Callback for an upload request: the response, an IO error, or progress as uploaded and total
 * byte counts.
 */
package app.session;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Response;

public interface UploadCallback {
    void onResponse(Response response);
    void onError(IOException e);

    void onProgress(JSONObject jsonObject, long bytesUploaded, long bytesTotal);
}
