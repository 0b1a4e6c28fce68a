/*
 * Uploads locally stored FIT workout files to a server in a background WorkManager job and then
 * polls the server until every upload has a final status. doWork reads the owner, device and
 * server URL from SyncDatabase preferences, uploads each record that has a path but no receipt,
 * and stores the server's import entry as that record's receipt. It then re-lists the records and
 * asks the server for status, once per recipient, refreshing the stored receipts. If any receipt
 * is still unfinished, a separate poll-only job is scheduled. Once all receipts are final, the
 * sync phase is updated and a progress notification is shown.
 */
package com.vo2.devicesync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadWorker extends Worker {
    /**
     * WorkManager creates this worker through this constructor, so its signature must stay as
     * shown.
     */
    public UploadWorker(Context context, WorkerParameters params) { super(context, params); }

    // Reads the whole file, refusing anything larger than 20 MiB.
    static byte[] readFileBytes(File file) throws java.io.IOException {
        // The size check runs before the file is opened. An oversized file throws, and doWork
        // skips that record.
        if (file.length() > 20971520L) throw new java.io.IOException("IGP_FILE_SIZE");
        try (java.io.FileInputStream input = new java.io.FileInputStream(file); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Queues an upload run that waits for a network connection and retries with exponential
     * backoff starting at 30 seconds.
     */
    static void enqueueUpload(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
        // APPEND_OR_REPLACE chains this request after any upload run already queued under the same
        // name, so two upload runs never execute at the same time.
        WorkManager.getInstance(context).enqueueUniqueWork("vo2-device-upload", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @Override public Result doWork() {
        try (SyncDatabase db = new SyncDatabase(getApplicationContext())) {
            String owner = db.prefs().getString("owner", ""), device = db.prefs().getString("device", "");
            // With no owner stored there is nothing to upload for, so the run ends as a success
            // rather than a retry.
            if (owner.isEmpty()) return Result.success();
            OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
            String token = db.decryptSecret();
            // The ownership check repeats at each stage, and whenever it fails the run ends with
            // success without writing anything more.
            if (!db.isOwner(owner)) return Result.success();
            JSONArray files = db.listFiles(owner, device);
            // A poll run (input "poll" true) skips every upload in the loop below and only
            // refreshes receipt status.
            boolean poll = getInputData().getBoolean("poll", false);
            for (int i = 0; i < files.length(); i++) {
                if (isStopped() || !db.isOwner(owner)) return Result.success();
                JSONObject record = files.getJSONObject(i);
                // The stamp is read before the skip test, so a record without a stamp throws, and
                // the outer catch turns the run into a retry.
                long stamp = record.getLong("stamp");
                // A record that already has a receipt is never uploaded again, and this is what
                // keeps retried runs from sending duplicates.
                if (poll || !record.has("path") || record.has("receipt")) continue;
                File file = new File(record.getString("path")); if (!file.isFile()) continue;
                try {
                    // The bytes are read only to enforce the size limit and check the FIT header;
                    // the request body below streams the file itself.
                    byte[] bytes = readFileBytes(file);
                    SyncProtocol.checkFitHeader(bytes);
                } catch (Exception e) {
                    continue;
                }
                // The server must report back this exact name; for example, stamp 42 gives
                // "igpsport-42.fit".
                String name = "igpsport-" + stamp + ".fit";
                MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", record.optString("recipient", owner))
                    .addFormDataPart("fit_file", name, RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
                Request upload = new Request.Builder().url(db.prefs().getString("url", "") + "/workout/upload-fit-file")
                    .header("Authorization", "Bearer " + token).post(multipart).build();
                try (Response response = http.newCall(upload).execute()) {
                    if (!db.isOwner(owner)) return Result.success();
                    // Auth rejection records an error phase and fails permanently, because
                    // retrying with the same token cannot succeed.
                    if (response.code() == 401 || response.code() == 403) {
                        db.setPhaseAndError("error", "DEVICE_AUTH_REQUIRED");
                        return Result.failure();
                    }
                    if (!response.isSuccessful()) return Result.retry();
                    JSONObject body = new JSONObject(response.body().string());
                    JSONObject data = body.optJSONObject("data");
                    // Accepts the import list either at the top level or wrapped in a "data"
                    // object.
                    if (data != null) body = data;
                    JSONObject imported = body.getJSONArray("imports").getJSONObject(0);
                    // Only the first import is checked: it needs a positive id, a filename equal
                    // to name ignoring case, and a matching size if one is reported. Any mismatch
                    // throws, and the run retries.
                    if (imported.optLong("id") <= 0 || !imported.optString("normalized_filename", imported.optString("filename")).equalsIgnoreCase(name)
                        || imported.has("file_size") && imported.getLong("file_size") != file.length())
                        throw new java.io.IOException("DEVICE_UPLOAD_RECEIPT");
                    // Saving the receipt right after each upload keeps completed files from being
                    // uploaded again if a later file fails.
                    db.updateFileColumn(owner, device, stamp, "receipt", imported.toString());
                }
            }
            if (!db.isOwner(owner)) return Result.success();
            // The records are listed again so the receipts written above are included.
            files = db.listFiles(owner, device);
            boolean incomplete = false;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                if (file.has("receipt")) {
                    String status = new JSONObject(file.getString("receipt")).optString("status");
                    // A receipt with no status gives an empty string, so it also counts as
                    // unfinished.
                    incomplete |= !status.equals("processed") && !status.equals("failed");
                }
            }
            if (incomplete) {
                Set<String> statusRecipients = new HashSet<>();
                // Collecting recipients into a set means each one gets a single status request,
                // however many records share it.
                for (int i = 0; i < files.length(); i++) if (files.getJSONObject(i).has("receipt")) statusRecipients.add(files.getJSONObject(i).optString("recipient", owner));
                // Recomputed from the receipts reported by the server.
                incomplete = false;
                for (String recipient : statusRecipients) {
                    try (Response status = http.newCall(new Request.Builder().url(
                        db.prefs().getString("url", "") + "/workout/synced-fit-files?user_id=" + recipient)
                        .header("Authorization", "Bearer " + token).build()).execute()) {
                        if (!status.isSuccessful()) return Result.retry();
                        JSONObject payload = new JSONObject(status.body().string()).getJSONObject("data");
                        JSONArray imports = payload.optJSONArray("items");
                        // The status response may name its array "items" or "imports".
                        if (imports == null) imports = payload.getJSONArray("imports");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject record = files.getJSONObject(i);
                            if (!record.has("receipt") || !record.optString("recipient", owner).equals(recipient)) continue;
                            JSONObject receipt = new JSONObject(record.getString("receipt"));
                            for (int j = 0; j < imports.length(); j++) {
                                JSONObject imported = imports.getJSONObject(j);
                                // A server entry replaces the stored receipt only when both the id
                                // and the filename match. Without a match, the old receipt is
                                // judged as it is.
                                if (imported.optLong("id") == receipt.optLong("id") && imported.optString("normalized_filename",
                                    imported.optString("filename")).equalsIgnoreCase(receipt.optString("normalized_filename",
                                    receipt.optString("filename")))) {
                                    if (db.isOwner(owner)) db.updateFileColumn(owner, device, record.getLong("stamp"), "receipt", imported.toString());
                                    receipt = imported;
                                    break;
                                }
                            }
                            incomplete |= !receipt.optString("status").equals("processed") && !receipt.optString("status").equals("failed");
                        }
                    }
                }
            }
            if (incomplete) {
                // A poll run that is still unfinished retries under WorkManager backoff. An upload
                // run instead hands off to the poll job below.
                if (poll) return Result.retry();
                OneTimeWorkRequest retry = new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(new Data.Builder().putBoolean("poll", true).build())
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();
                // KEEP leaves an already queued poll job in place, so only one poller exists at a
                // time.
                WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("vo2-device-receipts", ExistingWorkPolicy.KEEP, retry);
                return Result.success();
            }
            if (db.isOwner(owner) && !isStopped()) {
                JSONObject progress = db.getSyncStatus();
                // The phase changes only when every file has been received, no workout lease is
                // active and the phase is not "receiving". For example, total 3, received 3, done
                // 2 and failed 0 gives "processing", while any failure gives "error".
                if (progress.optInt("total") > 0 && progress.optInt("received") == progress.optInt("total")
                    && !db.isWorkoutLeaseActive() && !db.prefs().getString("phase", "").equals("receiving"))
                    db.setPhaseAndError(progress.optInt("failed") > 0 ? "error" : progress.optInt("done") == progress.optInt("total") ? "complete" : "processing",
                        progress.optInt("failed") > 0 ? "DEVICE_PROCESSING_FAILED" : null);
                // The notification has the same conditions as the phase update, except that the
                // phase is not checked.
                if (!db.isWorkoutLeaseActive() && progress.optInt("total") > 0 && progress.optInt("received") == progress.optInt("total"))
                    SyncNotifications.notifyProgress(getApplicationContext(), progress);
            }
            return Result.success();
        } catch (Exception e) {
            // Any other exception, including a JSON parse error or a receipt mismatch, becomes a
            // retry.
            return Result.retry();
        }
    }
}
