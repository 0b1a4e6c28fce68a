package com.vo2.devicesync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the configured device's new FIT files over Bluetooth LE into files/device-sync, records
 * them in SyncDatabase and hands them to UploadWorker. One run per start; it stops itself when the
 * run ends and yields to a workout lease between files.
 */
public final class DeviceSyncService extends Service {
    // True from the start command until the run has ended.
    static volatile boolean running;
    // The thread of the latest run; only that run may clear running.
    private static Thread activeWorker;

    /** The device's GATT service; its characteristics are FrameAssembler's lanes 0-3. */
    static final UUID SERVICE = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    static final UUID[] LANES = {
        UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000fd03-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000fd04-0000-1000-8000-00805f9b34fb")
    };
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_ID = 522;

    // GATT events in arrival order: "connected", "disconnected", "discovered", "written", frames
    // and the assembler's errors.
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ArrayDeque<SyncProtocol.Frame> frames = new ArrayDeque<>();
    private final SyncProtocol.FrameAssembler assembler = new SyncProtocol.FrameAssembler();
    private Thread worker;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            events.add(state == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected");
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { events.add("discovered"); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { events.add("written"); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { events.add("written"); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            try { events.addAll(assembler.feed(Arrays.asList(LANES).indexOf(c.getUuid()), c.getValue())); }
            catch (RuntimeException error) { events.add(error); }
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("vo2_device_sync", SyncNotifications.pickLocalized(this,
                "همگام‌سازی دستگاه", "Device sync", "مزامنة الجهاز"), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, SyncNotifications.buildNotification(this,
            SyncNotifications.formatProgressText(this, new JSONObject()), true));
        if (worker == null) {
            worker = new Thread(this::sync, "vo2-device-sync");
            synchronized (DeviceSyncService.class) { activeWorker = worker; running = true; }
            worker.start();
        }
        return START_NOT_STICKY;
    }

    // A stop (pause, lease, clear or reconfigure) interrupts the run, which then ends by itself.
    @Override public void onDestroy() { if (worker != null) worker.interrupt(); }

    private void sync() {
        try (SyncDatabase db = new SyncDatabase(this)) {
            String owner = db.prefs().getString("owner", ""), device = db.prefs().getString("device", "");
            try {
                if (owner.isEmpty() || db.isWorkoutLeaseActive()) return;
                db.prefs().edit().putLong("startedAt", System.currentTimeMillis()).putLong("bytes", 0).apply();
                db.setPhaseAndError("receiving", null);
                gatt = getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(device)
                    .connectGatt(this, false, callback);
                await("connected");
                gatt.discoverServices();
                await("discovered");
                for (UUID lane : LANES) {
                    BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(lane);
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor config = characteristic.getDescriptor(NOTIFY_CONFIG);
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                    await("written");
                }
                request(SyncProtocol.encodeFrame(2, 0));
                List<SyncProtocol.FileEntry> listed = SyncProtocol.parseRecords(nextFrame().payload);
                synchronized (SyncDatabase.dbLock) {
                    db.markUnlisted(owner, device);
                    for (SyncProtocol.FileEntry entry : listed) db.addFileEntry(owner, device, entry.stamp, entry.size);
                }
                JSONArray files = db.queryFiles(owner, device, true);
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    if (file.has("path") || file.has("receipt")) continue;
                    if (db.isWorkoutLeaseActive()) { db.setPhaseAndError("idle", null); return; }
                    long stamp = file.getLong("stamp"), size = file.getLong("size");
                    request(SyncProtocol.encodeFrame(3, stamp));
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while (data.size() < size) data.write(nextFrame().payload);
                    try {
                        SyncProtocol.checkFitHeader(data.toByteArray());
                        File target = new File(getFilesDir(), "device-sync/igpsport-" + stamp + ".fit");
                        target.getParentFile().mkdirs();
                        try (FileOutputStream output = new FileOutputStream(target)) { data.writeTo(output); }
                        db.updateFileColumn(owner, device, stamp, "path", target.getPath());
                        db.updateFileColumn(owner, device, stamp, "error", null);
                    } catch (IllegalArgumentException error) {
                        db.updateFileColumn(owner, device, stamp, "error", error.getMessage());
                    }
                    db.prefs().edit().putLong("bytes", db.prefs().getLong("bytes", 0) + data.size()).apply();
                    getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, SyncNotifications.buildNotification(
                        this, SyncNotifications.formatProgressText(this, db.getSyncStatus()), true));
                }
                db.prefs().edit().putLong("lastSync", System.currentTimeMillis()).apply();
                db.setPhaseAndError("processing", null);
                UploadWorker.enqueueUpload(this);
                SyncNotifications.notifyProgress(this, db.getSyncStatus());
            } catch (InterruptedException stopped) {
                db.setPhaseAndError("idle", null);
            } catch (Exception error) {
                db.setPhaseAndError("error", error.getMessage());
            }
        } finally {
            if (gatt != null) { gatt.disconnect(); gatt.close(); }
            synchronized (DeviceSyncService.class) { if (activeWorker == Thread.currentThread()) running = false; }
            stopSelf();
        }
    }

    // Writes a request frame: its 20-byte header on lane 1, its payload on lane 2 (header byte 1 = 6).
    private void request(byte[] frame) throws Exception {
        write(1, Arrays.copyOf(frame, 20));
        write(2, Arrays.copyOfRange(frame, 20, frame.length));
    }

    // Returns the next assembled frame and acknowledges it.
    private SyncProtocol.Frame nextFrame() throws Exception {
        SyncProtocol.Frame frame = frames.isEmpty() ? (SyncProtocol.Frame) await(null) : frames.remove();
        write(1, frame.toAckHeader());
        return frame;
    }

    private void write(int lane, byte[] value) throws Exception {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(LANES[lane]);
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) throw new IOException("DEVICE_WRITE");
        await("written");
    }

    // Waits for the named event, or for a frame when event is null; frames that come first wait.
    private Object await(String event) throws Exception {
        while (true) {
            Object next = events.poll(30, TimeUnit.SECONDS);
            if (next == null) throw new IOException("DEVICE_TIMEOUT");
            if (next instanceof RuntimeException) throw (RuntimeException) next;
            if (next.equals("disconnected")) throw new IOException("DEVICE_DISCONNECTED");
            if (next instanceof SyncProtocol.Frame) {
                if (event == null) return next;
                frames.add((SyncProtocol.Frame) next);
            } else if (next.equals(event)) return next;
        }
    }
}
