/*
 * Exposes Bluetooth Classic operations to React Native JavaScript: a list of bonded devices, a
 * timed device scan that emits one "GarminClassicFound" event per result, and one RFCOMM session
 * at a time. open starts an RfcommSession on a daemon thread. That thread first dials the peer; if
 * the dial fails, it waits for the same peer to connect to a local listener. Once connected, it
 * streams received bytes as Base64 "GarminClassicData" events until the stream ends. write sends
 * Base64 payloads through a single-thread executor, so writes go out in call order. Discovery
 * fields change only in runnables posted to the main-looper handler, while the field current
 * decides which session may write and emit events.
 */
package com.vo2.garmin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GarminClassicModule extends ReactContextBaseJavaModule {
  /**
   * Service record UUID used both for the local RFCOMM listener and for the outgoing connection,
   * so either direction reaches the same service.
   */
  private static final UUID SERVICE =
      UUID.fromString("deab91e4-670f-11e1-9ace-30bc4824019b");
  /**
   * One thread, so queued writes never interleave on the socket and leave in submission order;
   * invalidate shuts it down and drops writes still queued.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper; every change to the discovery fields runs on it, so those fields
   * need no locking.
   */
  private final Handler discoveryHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because write and emit read it from the executor and session threads without the
   * module lock, while open, close and invalidate replace it under synchronized.
   */
  private volatile RfcommSession current;
  private BluetoothAdapter discoveryAdapter;
  private BroadcastReceiver discoveryReceiver;
  /**
   * Session id of the active scan, or null; receivers and the delayed auto-stop compare against
   * it, so a stale scan's callbacks do nothing.
   */
  private String discoveryId;
  /** Token of the auto-stop timer. */
  private final Object autoStop = new Object();

  GarminClassicModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "Vo2GarminClassic";
  }

  @SuppressLint("MissingPermission")
  @ReactMethod
  public void bondedDevices(Promise promise) {
    try {
      BluetoothManager manager =
          (BluetoothManager) getReactApplicationContext()
              .getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        promise.reject("DEVICE_BLUETOOTH", "DEVICE_BLUETOOTH");
        return;
      }
      WritableArray devices = Arguments.createArray();
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        WritableMap item = Arguments.createMap();
        item.putString("address", device.getAddress());
        item.putString("name", device.getName());
        devices.pushMap(item);
      }
      promise.resolve(devices);
    } catch (Exception e) {
      promise.reject("GARMIN_CLASSIC_BONDS", "GARMIN_CLASSIC_BONDS");
    }
  }

  @ReactMethod
  @SuppressLint("MissingPermission")
  public void startDiscovery(String sessionId, Promise promise) {
    discoveryHandler.post(
        () -> {
          // This also removes the previous scan's pending auto-stop, so the old timer cannot cut a
          // new scan short.
          stopDiscoveryInternal();
          try {
            BluetoothManager manager =
                (BluetoothManager) getReactApplicationContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
              promise.reject("DEVICE_BLUETOOTH", "DEVICE_BLUETOOTH");
              return;
            }
            discoveryId = sessionId;
            discoveryAdapter = adapter;
            discoveryReceiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                // Drops broadcasts delivered after this scan was stopped or replaced, since
                // discoveryId is then null or another id.
                if (!sessionId.equals(discoveryId)) return;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                  return;
                }
                WritableMap payload = Arguments.createMap();
                payload.putString("session", sessionId);
                payload.putString("address", device.getAddress());
                payload.putString("name", device.getName());
                // Reports -127 when the broadcast carries no RSSI extra.
                payload.putInt("rssi", intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -127));
                WritableArray services = Arguments.createArray();
                // getUuids can return null; the event then carries an empty services array.
                if (device.getUuids() != null) {
                  for (ParcelUuid uuid : device.getUuids()) services.pushString(uuid.toString());
                }
                payload.putArray("services", services);
                if (getReactApplicationContext().hasActiveReactInstance()) {
                  getReactApplicationContext()
                      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                      .emit("GarminClassicFound", payload);
                }
              }
            };
            getReactApplicationContext().registerReceiver(
                discoveryReceiver,
                new IntentFilter(BluetoothDevice.ACTION_FOUND),
                Context.RECEIVER_EXPORTED);
            // If discovery fails to start, the receiver is unregistered and the fields are cleared
            // before DEVICE_SCAN is rejected.
            if (!adapter.startDiscovery()) {
              stopDiscoveryInternal();
              promise.reject("DEVICE_SCAN", "DEVICE_SCAN");
              return;
            }
            // Stops the scan 25000 ms of uptime later; the session check keeps this runnable from
            // ending a newer scan.
            discoveryHandler.postAtTime(
                () -> {
                  if (sessionId.equals(discoveryId)) stopDiscoveryInternal();
                },
                autoStop,
                SystemClock.uptimeMillis() + 25000L);
            promise.resolve(null);
          } catch (Exception e) {
            // Any exception, such as one from registerReceiver, tears down whatever was set up
            // before rejecting.
            stopDiscoveryInternal();
            promise.reject("DEVICE_SCAN", "DEVICE_SCAN");
          }
        });
  }

  @ReactMethod
  public void stopDiscovery(String sessionId) {
    discoveryHandler.post(
        () -> {
          if (sessionId.equals(discoveryId)) stopDiscoveryInternal();
        });
  }

  @SuppressLint("MissingPermission")
  private void stopDiscoveryInternal() {
    // Removes the pending 25 s auto-stop only; queued start and stop calls still run.
    discoveryHandler.removeCallbacksAndMessages(autoStop);
    // cancelDiscovery runs only when this module registered a receiver. Errors from either step
    // are swallowed so that the fields below are always cleared, which makes repeated calls
    // harmless.
    if (discoveryReceiver != null) {
      try {
        getReactApplicationContext().unregisterReceiver(discoveryReceiver);
      } catch (Exception ignored) {
      }
      try {
        if (discoveryAdapter != null) discoveryAdapter.cancelDiscovery();
      } catch (Exception ignored) {
      }
    }
    discoveryReceiver = null;
    discoveryAdapter = null;
    discoveryId = null;
  }

  @ReactMethod
  @SuppressLint("MissingPermission")
  public synchronized void open(String address, String sessionId, Promise promise) {
    if (!BluetoothAdapter.checkBluetoothAddress(address) || sessionId.isEmpty()) {
      promise.reject("GARMIN_CLASSIC_ADDRESS", "GARMIN_CLASSIC_ADDRESS");
      return;
    }
    if (current != null) current.cancel();
    BluetoothManager manager =
        (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      promise.reject("DEVICE_BLUETOOTH", "DEVICE_BLUETOOTH");
      return;
    }
    // The session owns the promise and settles it from its own thread: it resolves on connection
    // and rejects on failure or cancel.
    RfcommSession next = new RfcommSession(sessionId, address, adapter, promise);
    current = next;
    // Daemon thread, so a blocked connect, accept or read does not keep the JVM from exiting.
    Thread thread = new Thread(next, "VO2 Garmin RFCOMM");
    thread.setDaemon(true);
    thread.start();
  }

  @ReactMethod
  public void write(String sessionId, String base64, Promise promise) {
    RfcommSession active = current;
    if (active == null || !active.session.equals(sessionId) || active.cancelled.get()) {
      promise.reject("DEVICE_DISCONNECTED", "DEVICE_DISCONNECTED");
      return;
    }
    writes.execute(
        () -> {
          try {
            // Caps the input before decoding: 90000 Base64 chars decode to at most 90000 / 4 * 3 =
            // 67500 bytes, so the string cap bounds memory and the 65536-byte check below is the
            // exact limit.
            if (base64.length() > 90000) throw new IOException();
            byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
            // peerSocket is null while the session waits on its listener. A write in that window
            // fails here, and through the catch it cancels the session and rejects its open
            // promise.
            if (bytes.length > 65536 || active.cancelled.get() || current != active
                || active.peerSocket == null) {
              throw new IOException();
            }
            OutputStream output = active.peerSocket.getOutputStream();
            output.write(bytes);
            output.flush();
            promise.resolve(null);
          } catch (Exception e) {
            promise.reject("GARMIN_CLASSIC_WRITE", "GARMIN_CLASSIC_WRITE");
            active.cancel();
          }
        });
  }

  @ReactMethod
  public synchronized void close(String sessionId, Promise promise) {
    if (current != null && current.session.equals(sessionId)) {
      current.cancel();
      current = null;
    }
    promise.resolve(null);
  }

  @Override
  public synchronized void invalidate() {
    discoveryHandler.post(this::stopDiscoveryInternal);
    if (current != null) current.cancel();
    current = null;
    writes.shutdownNow();
    super.invalidate();
  }

  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(double count) {
  }

  /**
   * Drops events from a session that is no longer current or has been cancelled, so late reads
   * from a replaced connection never reach JavaScript. It also drops events when no React instance
   * is active.
   */
  private void emit(String eventName, RfcommSession owner, String data) {
    if (current != owner || owner.cancelled.get()
        || !getReactApplicationContext().hasActiveReactInstance()) return;
    WritableMap payload = Arguments.createMap();
    payload.putString("session", owner.session);
    payload.putString("data", data);
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, payload);
  }

  /**
   * Holds one connection attempt and its read loop. cancelled is a one-way shutdown flag, and
   * settled makes sure the open promise is resolved or rejected at most once.
   */
  private final class RfcommSession implements Runnable {
    final String session;
    final String address;
    final BluetoothAdapter adapter;
    final Promise promise;
    final AtomicBoolean cancelled = new AtomicBoolean();
    final AtomicBoolean settled = new AtomicBoolean();
    /**
     * Both sockets are volatile because cancel runs on other threads and must see them in order to
     * close them, which unblocks a pending accept, connect or read.
     */
    volatile BluetoothServerSocket listenerSocket;
    volatile BluetoothSocket peerSocket;

    RfcommSession(String session, String address, BluetoothAdapter adapter, Promise promise) {
      this.session = session;
      this.address = address;
      this.adapter = adapter;
      this.promise = promise;
    }

    void cancel() {
      // compareAndSet lets only the first caller reject and close; later calls return at once.
      // run's finally always calls cancel, so a normal end of the read loop also marks the session
      // cancelled.
      if (!cancelled.compareAndSet(false, true)) return;
      rejectOnce("DEVICE_CANCELLED");
      try {
        if (listenerSocket != null) listenerSocket.close();
      } catch (IOException ignored) {
      }
      try {
        if (peerSocket != null) peerSocket.close();
      } catch (IOException ignored) {
      }
    }

    void rejectOnce(String code) {
      // settled is shared with the resolve in run, so whichever comes first wins: success, failure
      // or cancel.
      if (settled.compareAndSet(false, true)) promise.reject(code, code);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
      try {
        listenerSocket = adapter.listenUsingRfcommWithServiceRecord("VO2 Garmin", SERVICE);
        // A cancel that ran before listenerSocket was assigned could not close it, so this check
        // closes it here.
        if (cancelled.get()) {
          listenerSocket.close();
          return;
        }
        Log.i("GarminClassic", "RFCOMM listener ready");
        BluetoothDevice selected = adapter.getRemoteDevice(address);
        // The boolean only says whether the SDP request started; it is logged and does not gate
        // the connect.
        Log.i("GarminClassic", "SDP request accepted=" + selected.fetchUuidsWithSdp());
        BluetoothSocket outgoingSocket = selected.createRfcommSocketToServiceRecord(SERVICE);
        peerSocket = outgoingSocket;
        // The watchdog closes outgoingSocket after 25000 ms, which makes a hung connect throw
        // IOException and fall through to the listener path.
        ScheduledExecutorService watchdog = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        Future<?> outgoingWatchdog =
            watchdog.schedule(() -> closeQuietly(outgoingSocket), 25000L, TimeUnit.MILLISECONDS);
        boolean connected = false;
        try {
          // Handles a cancel that arrived between socket creation and connect; connected stays
          // false, so the check after the finally returns.
          if (cancelled.get()) {
            outgoingSocket.close();
          } else {
            outgoingSocket.connect();
            connected = true;
            Log.i("GarminClassic", "Outgoing RFCOMM connected");
          }
        } catch (IOException initiatorError) {
          try {
            outgoingSocket.close();
          } catch (IOException ignored) {
          }
          peerSocket = null;
          if (cancelled.get()) return;
          // Outgoing connect failed: wait for the selected peer to connect to our listener.
          long deadline = SystemClock.elapsedRealtime() + 15000L;
          BluetoothSocket candidate;
          while (true) {
            if (cancelled.get()) return;
            long left = deadline - SystemClock.elapsedRealtime();
            // On timeout the original connect error is rethrown, so the outer catch rejects
            // GARMIN_CLASSIC_CONNECTION.
            if (left <= 0) throw initiatorError;
            candidate = listenerSocket.accept((int) left);
            // Connections from any other device are closed and the wait resumes; the address
            // comparison ignores case.
            if (address.equalsIgnoreCase(candidate.getRemoteDevice().getAddress())) break;
            candidate.close();
          }
          peerSocket = candidate;
          connected = true;
        } finally {
          // Stops the watchdog on both paths, so it cannot later close a socket that is now in
          // use.
          outgoingWatchdog.cancel(false);
          watchdog.shutdownNow();
        }
        // Returning here still reaches the outer finally, which calls cancel.
        if (!connected || cancelled.get() || peerSocket == null) return;
        // Closing the listener once a peer is connected stops further incoming connections.
        listenerSocket.close();
        Log.i("GarminClassic", "Selected peer connected over RFCOMM");
        // Resolves only if no cancel or failure has already settled the promise.
        if (settled.compareAndSet(false, true)) promise.resolve(null);
        InputStream input = peerSocket.getInputStream();
        // Each read is copied to its exact length, so an event carries only the bytes received; a
        // 10-byte read is sent as 16 Base64 chars.
        byte[] buffer = new byte[4096];
        while (!cancelled.get()) {
          int read = input.read(buffer);
          if (read == -1) break;
          if (read > 0) {
            emit("GarminClassicData", this, Base64.encodeToString(java.util.Arrays.copyOf(buffer, read), Base64.NO_WRAP));
          }
        }
        // An end of stream not caused by cancel tells JavaScript the connection closed with
        // DEVICE_DISCONNECTED.
        if (!cancelled.get()) emit("GarminClassicClosed", this, "DEVICE_DISCONNECTED");
      } catch (Exception e) {
        Log.i("GarminClassic", "RFCOMM ended: " + e.getClass().getSimpleName());
        // After cancel, closed sockets make reads throw; those errors are expected and stay
        // silent. Any other error rejects the open promise if it is unsettled and emits a closed
        // event.
        if (!cancelled.get()) {
          rejectOnce("GARMIN_CLASSIC_CONNECTION");
          emit("GarminClassicClosed", this, "GARMIN_CLASSIC_CONNECTION");
        }
      } finally {
        // Always marks the session cancelled and closes its sockets, so later writes reject and
        // emit drops any further events.
        cancel();
      }
    }

    /**
     * Lets the watchdog lambda close the socket without having to handle IOException.
     */
    private static void closeQuietly(BluetoothSocket socket) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }
}
