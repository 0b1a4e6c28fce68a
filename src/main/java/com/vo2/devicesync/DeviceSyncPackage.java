/*
 * Exposes device-sync control to React Native as the Vo2DeviceSync module, with no view managers.
 * Each module method opens a SyncDatabase for that call and checks the caller's owner, and often
 * the device, against stored values. It then edits shared preference keys such as auto, recipient,
 * lastSync and the workout lease keys, and starts, stops or reschedules DeviceSyncService and
 * SyncWakeReceiver. A workout runs begin, then renew within each 65-second window, then end,
 * passing the lease id that begin resolved.
 */
package com.vo2.devicesync;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import androidx.work.WorkManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSyncPackage implements ReactPackage {
    private static final int DEVICE_WORKOUT_TRANSPORT_VERSION = 1;
    /**
     * clear cancels both jobs by these unique WorkManager names.
     */
    private static final String WORKOUT_UPLOAD_WORK = "vo2-device-upload";
    private static final String WORKOUT_RECEIPT_WORK = "vo2-device-receipts";
    public static final String NAME = "Vo2DeviceSync";

  @Override
  public List createViewManagers(
      ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List createNativeModules(
      ReactApplicationContext reactContext) {
    return Collections.singletonList(new Module(reactContext));
  }

  public static final class Module extends ReactContextBaseJavaModule {
    Module(ReactApplicationContext c) { super(c); }
    @Override public String getName() { return NAME; }
    @Override public Map<String, Object> getConstants() {
      Map<String, Object> constants = new HashMap<>();
      constants.put("workoutTransportVersion", DEVICE_WORKOUT_TRANSPORT_VERSION);
      return constants;
    }

    /**
     * Saves credentials and language, imports visible workout files and receipts, and resolves the
     * sync status JSON as a string. Any failure, including malformed JSON, rejects with
     * DEVICE_CONFIG.
     */
    @ReactMethod public void configure(String owner, String device, String secret, String left,
                                       String visible, String language, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        // A new owner or device stops any sync for the old pair. It also restores auto from the
        // pair's own auto:owner:device flag, which defaults to true for an unseen pair.
        if (!database.isOwner(owner) || !device.equals(database.prefs().getString("device", ""))) {
          SyncWakeReceiver.cancel(getReactApplicationContext());
          getReactApplicationContext().stopService(new Intent(getReactApplicationContext(), DeviceSyncService.class));
          database.prefs().edit().putBoolean("auto", database.prefs().getBoolean("auto:" + owner + ":" + device, true)).commit();
        }
        database.saveCredentials(owner, device, secret, left);
        database.prefs().edit().putString("lang", language).apply();
        // An empty string skips the import; otherwise visible must be a JSON object, with optional
        // items and receipts arrays.
        if (!visible.isEmpty()) {
          JSONObject workouts = new JSONObject(visible);
          JSONArray items = workouts.optJSONArray("items");
          JSONArray receipts = workouts.optJSONArray("receipts");
          if (items != null) {
            for (int i = 0; i < items.length(); i++) {
              JSONObject item = items.getJSONObject(i);
              // Recipient is the id inside an optional recipient object, else the owner.
              database.insertFile(owner, device, item.getLong("timestamp"), item.getLong("size"),
                      workouts.optJSONObject("recipient") == null ? owner : workouts.getJSONObject("recipient").getString("id"));
            }
          }
          if (receipts != null) {
            JSONArray files = database.listFiles(owner, device);
            for (int i = 0; i < receipts.length(); i++) {
              JSONObject receipt = receipts.getJSONObject(i);
              // A file's stamp is compared with the receipt's timestamp. A receipt is written only
              // when no file with that stamp already holds one, so existing receipts are not
              // overwritten here.
              boolean present = false;
              for (int f = 0; f < files.length(); f++) {
                if (files.getJSONObject(f).getLong("stamp") == receipt.getLong("timestamp")
                    && files.getJSONObject(f).has("receipt")) present = true;
              }
              if (!present) database.updateFileColumn(owner, device, receipt.getLong("timestamp"), "receipt", receipt.getJSONObject("row").toString());
            }
          }
        }
        SyncWakeReceiver.schedule(getReactApplicationContext());
        promise.resolve(database.getSyncStatus().toString());
      } catch (Exception error) { promise.reject("DEVICE_CONFIG", error); }
    }

    /**
     * A non-owner gets the string {} rather than a rejection.
     */
    @ReactMethod public void status(String owner, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        promise.resolve(database.isOwner(owner) ? database.getSyncStatus().toString() : "{}");
      } catch (Exception error) { promise.reject("DEVICE_STATUS", error); }
    }

    /**
     * Checks run in a fixed order and each can end the call: for example, a mismatched device
     * rejects DEVICE_CANCELLED before auto, lease or recipient are looked at. On success it
     * resolves a new lease id once the service has stopped.
     */
    @ReactMethod public void beginWorkoutSession(String owner, String device, String recipient,
                                                 String recipientName, boolean requireAuto,
                                                 Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        if (!database.isOwner(owner) || !device.equals(database.prefs().getString("device", "")))
          { promise.reject("DEVICE_CANCELLED", "DEVICE_CANCELLED"); return; }
        // With requireAuto, auto being off is a normal outcome and resolves false.
        if (requireAuto && !database.prefs().getBoolean("auto", true))
          { promise.resolve(false); return; }
        if (database.isWorkoutLeaseActive()) { promise.reject("DEVICE_BUSY", "DEVICE_BUSY"); return; }
        // A running service blocks the lease only if it serves a different recipient; the stored
        // recipient defaults to the owner.
        if (DeviceSyncService.running && !recipient.equals(
            database.prefs().getString("recipient", owner)))
          { promise.reject("DEVICE_OTHER_JOB", "DEVICE_OTHER_JOB"); return; }
        // Requires 1 to 16 digits with no leading zero: 42 passes, while 042 and an empty string
        // fail. The exception is caught below as DEVICE_WORKOUT_LEASE.
        if (!recipient.matches("[1-9][0-9]{0,15}"))
          throw new IllegalArgumentException("DEVICE_RECIPIENT");
        String leaseId = UUID.randomUUID().toString();
        // The lease runs 65 s from now and is committed synchronously before the service is
        // stopped.
        database.prefs().edit()
            .putLong("workoutLeaseUntil", System.currentTimeMillis() + 65_000)
            .putString("workoutLeaseId", leaseId)
            .putString("recipient", recipient)
            .putString("recipientName", recipientName)
            .commit();
        SyncWakeReceiver.cancel(getReactApplicationContext());
        getReactApplicationContext().stopService(new Intent(getReactApplicationContext(), DeviceSyncService.class));
        SyncWakeReceiver.schedule(getReactApplicationContext());
        Handler handler = new Handler(Looper.getMainLooper());
        // elapsedRealtime is monotonic, so wall-clock changes can't shorten or stretch the
        // 8-second wait.
        long deadline = SystemClock.elapsedRealtime() + 8000;
        // Polls until the running sync service has stopped, or gives up at the deadline.
        handler.postDelayed(new Runnable() { @Override public void run() {
          // The first check comes after 200 ms, then every 100 ms. A timeout rejects DEVICE_BUSY
          // while the lease written above stays stored.
          if (!DeviceSyncService.running) { promise.resolve(leaseId); return; }
          if (SystemClock.elapsedRealtime() >= deadline) promise.reject("DEVICE_BUSY", "DEVICE_BUSY");
          else handler.postDelayed(this, 100);
        }}, 200);
      } catch (Exception error) { promise.reject("DEVICE_WORKOUT_LEASE", error); }
    }

    /**
     * Pushes the lease to 65 s from now only if owner, device and lease id match and the lease is
     * still active; otherwise it rejects DEVICE_CANCELLED.
     */
    @ReactMethod public void renewWorkoutSession(String owner, String device,
                                                 String workoutLeaseId, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        if (!database.isOwner(owner) || !device.equals(database.prefs().getString("device", ""))
            || !workoutLeaseId.equals(database.prefs().getString("workoutLeaseId", ""))
            || !database.isWorkoutLeaseActive()) { promise.reject("DEVICE_CANCELLED", "DEVICE_CANCELLED"); return; }
        database.prefs().edit().putLong("workoutLeaseUntil",
            System.currentTimeMillis() + 65_000).apply();
        promise.resolve(null);
      } catch (Exception error) { promise.reject("DEVICE_WORKOUT_LEASE", error); }
    }

    /**
     * Resolves null even when nothing matched, so a stale lease id is ignored without error.
     */
    @ReactMethod public void endWorkoutSession(String owner, String device,
                                               String workoutLeaseId, boolean completed,
                                               boolean autoSync, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        if (database.isOwner(owner) && device.equals(database.prefs().getString("device", ""))
            && workoutLeaseId.equals(database.prefs().getString("workoutLeaseId", ""))) {
          // lastSync moves to now only for a completed session; otherwise its current value, 0 if
          // unset, is written back.
          database.prefs().edit().remove("workoutLeaseUntil").remove("workoutLeaseId")
              .putLong("lastSync", completed ? System.currentTimeMillis()
                  : database.prefs().getLong("lastSync", 0))
              .commit();
          // A completed session without autoSync turns auto on both globally and for this owner
          // and device pair.
          if (completed && !autoSync) database.prefs().edit().putBoolean("auto", true)
              .putBoolean("auto:" + owner + ":" + device, true).commit();
          SyncWakeReceiver.schedule(getReactApplicationContext());
        }
        promise.resolve(null);
      } catch (Exception error) { promise.reject("DEVICE_WORKOUT_LEASE", error); }
    }

    /**
     * pending requests a deferred sync. Otherwise it is a manual start that re-enables auto,
     * clears file errors and failed receipts, and starts the service at once.
     */
    @ReactMethod public void start(boolean pending, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        // For example, a lastSync two minutes ago gives 120000 < 300000, so a pending request does
        // nothing; auto being off does the same.
        if (pending && (!database.prefs().getBoolean("auto", true)
            || System.currentTimeMillis() - database.prefs().getLong("lastSync", 0) < 300000))
          { promise.resolve(null); return; }
        if (pending) { SyncWakeReceiver.schedule(getReactApplicationContext()); promise.resolve(null); return; }
        database.prefs().edit().putBoolean("auto", true)
            .putBoolean("auto:" + database.prefs().getString("owner", "") + ":" + database.prefs().getString("device", ""), true).commit();
        if (!pending) database.getWritableDatabase().execSQL("UPDATE files SET error=NULL WHERE owner=? AND device=?", new Object[]{database.prefs().getString("owner", ""), database.prefs().getString("device", "")});
        if (!pending) {
          JSONArray files = database.listFiles(database.prefs().getString("owner", ""), database.prefs().getString("device", ""));
          for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Only receipts whose JSON status is failed are reset to null.
            if (file.has("receipt") && new JSONObject(file.getString("receipt")).optString("status").equals("failed")) database.updateFileColumn(database.prefs().getString("owner", ""), database.prefs().getString("device", ""), file.getLong("stamp"), "receipt", null);
          }
        }
        SyncWakeReceiver.cancel(getReactApplicationContext());
        Intent service = new Intent(getReactApplicationContext(), DeviceSyncService.class);
        // API 26 and later restrict background service starts, so there it starts as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= 26) getReactApplicationContext().startForegroundService(service);
        else getReactApplicationContext().startService(service);
        promise.resolve(null);
      } catch (Exception error) { promise.reject("DEVICE_START", error); }
    }

    /**
     * Hands the PAUSE action straight to a new SyncWakeReceiver and resolves once onReceive
     * returns.
     */
    @ReactMethod public void pause(Promise promise) {
      new SyncWakeReceiver().onReceive(getReactApplicationContext(), new Intent("com.vo2.devicesync.PAUSE"));
      promise.resolve(null);
    }

    /**
     * An owner of * clears whatever is stored; any other non-matching owner changes nothing. Both
     * cases resolve null.
     */
    @ReactMethod public void clear(String owner, Promise promise) {
      try (SyncDatabase database = new SyncDatabase(getReactApplicationContext())) {
        if (owner.equals("*") || database.isOwner(owner)) {
          SyncWakeReceiver.cancel(getReactApplicationContext());
          // The auto:owner:device key reads the stored owner before the same edit removes it, so
          // that pair's auto flag is switched off too.
          database.prefs().edit().putBoolean("auto:" + database.prefs().getString("owner", "") + ":" + database.prefs().getString("device", ""), false).remove("owner").remove("secret").remove("workoutLeaseUntil").remove("recipient").remove("recipientName").putBoolean("auto", false).commit();
          getReactApplicationContext().stopService(new Intent(getReactApplicationContext(), DeviceSyncService.class));
          WorkManager.getInstance(getReactApplicationContext()).cancelUniqueWork(WORKOUT_UPLOAD_WORK);
          WorkManager.getInstance(getReactApplicationContext()).cancelUniqueWork(WORKOUT_RECEIPT_WORK);
        }
        promise.resolve(null);
      }
    }
  }
}
