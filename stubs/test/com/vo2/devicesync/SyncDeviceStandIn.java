package com.vo2.devicesync;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the sync device (the bike computer) on Bluetooth LE, through Robolectric's
 * BluetoothGatt shadow: it offers the sync GATT service, reads SyncProtocol frames written to its
 * lanes, and answers a listing (field 2) and a download (field 3) with the FIT files it holds.
 */
public final class SyncDeviceStandIn {
    /** The FIT files on the device by stamp. */
    public final Map<Long, byte[]> files = new TreeMap<>();
    /** While set, download requests get no answer, as from a device that is busy. */
    public volatile boolean holdDownloads;

    private final String address;

    public SyncDeviceStandIn(String address) {
        this.address = address;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
            .setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(DeviceSyncService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID lane : DeviceSyncService.LANES) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(lane,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceSyncService.NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        SyncProtocol.FrameAssembler assembler = new SyncProtocol.FrameAssembler();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                List<SyncProtocol.Frame> frames = assembler.feed(Arrays.asList(DeviceSyncService.LANES).indexOf(c.getUuid()), c.getValue());
                app.onCharacteristicWrite(g, c, status);
                for (SyncProtocol.Frame frame : frames) answer(g, app, frame);
            }
        });
        shadow.notifyConnection(address);
    }

    private void answer(BluetoothGatt gatt, BluetoothGattCallback app, SyncProtocol.Frame request) {
        List fields = SyncProtocol.parseFields(request.payload, false);
        long kind = SyncProtocol.findField(fields, 2).varintValue;
        if (kind == 2) {
            ByteArrayOutputStream listing = new ByteArrayOutputStream();
            listing.write(0x08); listing.write(6); listing.write(0x10); listing.write(2);
            for (Map.Entry<Long, byte[]> file : files.entrySet()) {
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                record.write(0x08); SyncProtocol.writeVarint(record, file.getKey());
                record.write(0x10); SyncProtocol.writeVarint(record, file.getValue().length);
                listing.write(0x1A); SyncProtocol.writeVarint(listing, record.size());
                listing.write(record.toByteArray(), 0, record.size());
            }
            send(gatt, app, 6, 2, listing.toByteArray());
        } else if (kind == 3 && !holdDownloads) {
            long stamp = SyncProtocol.findField(SyncProtocol.parseFields(SyncProtocol.findField(fields, 3).bytesValue, false), 1).varintValue;
            byte[] file = files.get(stamp);
            // Files go out in frames of up to 128 bytes.
            for (int at = 0; at < file.length; at += 128) send(gatt, app, 15, 3, Arrays.copyOfRange(file, at, Math.min(file.length, at + 128)));
        }
    }

    // A header of type 1 on lane 1, then the payload in 20-byte notifications on the lane that
    // header byte 1 selects.
    private void send(BluetoothGatt gatt, BluetoothGattCallback app, int kind, int field, byte[] payload) {
        byte[] header = new byte[20];
        Arrays.fill(header, (byte) 0xFF);
        header[0] = 1; header[1] = (byte) kind; header[4] = (byte) field;
        header[7] = (byte) (payload.length >>> 8); header[8] = (byte) payload.length;
        header[9] = (byte) SyncProtocol.crc8(payload, payload.length);
        header[10] = 1;
        header[19] = (byte) SyncProtocol.crc8(header, 19);
        notify(gatt, app, 1, header);
        int lane = kind == 6 ? 2 : 3;
        for (int at = 0; at < payload.length; at += 20) notify(gatt, app, lane, Arrays.copyOfRange(payload, at, Math.min(payload.length, at + 20)));
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCallback app, int lane, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(DeviceSyncService.SERVICE).getCharacteristic(DeviceSyncService.LANES[lane]);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }
}
