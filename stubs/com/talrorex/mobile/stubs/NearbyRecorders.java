package com.talrorex.mobile.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for recorders lying near the tablet during a scan: a Bluetooth Classic recorder that
 * answers discovery with its name ("TYPE_nick_serial"), and a BLE recorder whose advertisement
 * carries the manufacturer-specific AD (company 1019: type, one spare byte, serial LE32, nickname).
 * Both are handed to Robolectric's Bluetooth shadows, which report them to the app.
 */
public final class NearbyRecorders {

    private NearbyRecorders() {
    }

    /** A classic device with the given address and Bluetooth name. */
    public static BluetoothDevice classic(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A BLE scan result whose scan record is the recorder's advertisement. */
    public static ScanResult ble(String address, int deviceType, int serial, String nick) {
        byte[] record = advertisement(deviceType, serial, nick);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
    }

    /** Flags AD, then the manufacturer-specific AD, then zero padding to 31 bytes. */
    static byte[] advertisement(int deviceType, int serial, String nick) {
        ByteArrayOutputStream manufacturer = new ByteArrayOutputStream();
        manufacturer.write(1019 & 0xFF);
        manufacturer.write(1019 >> 8);
        manufacturer.write(deviceType);
        manufacturer.write(0);
        for (int i = 0; i < 4; i++) {
            manufacturer.write(serial >> (8 * i));
        }
        byte[] name = nick.getBytes(StandardCharsets.UTF_8);
        manufacturer.write(name, 0, name.length);
        while (manufacturer.size() < 15) {
            manufacturer.write(0);
        }
        byte[] data = manufacturer.toByteArray();

        byte[] record = new byte[Math.max(31, 3 + 2 + data.length)];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + data.length);
        record[4] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }
}
