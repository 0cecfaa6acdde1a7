package com.talrorex.mobile.services;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.stubs.NearbyRecorders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.NoxDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 up to the device list's receiver: the service started and asked to scan as DeviceListActivity does,
 * the radio being Robolectric's Bluetooth shadows; what the service broadcasts back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryServiceTest {
    private Application app;
    private BluetoothAdapter adapter;
    private final List<String> actions = new ArrayList<>();
    private final List<NoxDevice> found = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppHost host = new AppHost(app);
        // as DeviceListActivity.startDiscovery registers its DeviceInfoReceiver and starts the service
        BluetoothDiscoveryService.registerInfoReceivers(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                if (intent.hasExtra(BluetoothDiscoveryService.EXTRA_NOX_DEVICE)) {
                    found.add((NoxDevice) intent.getSerializableExtra(BluetoothDiscoveryService.EXTRA_NOX_DEVICE));
                }
            }
        });
        app.startService(new Intent(app, BluetoothDiscoveryService.class));
        host.deliverStarts();
    }

    @Test
    public void scanReportsClassicAndBleRecorders() {
        app.sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.start.scan"));
        idle();
        assertTrue(adapter.isDiscovering());

        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals("BluetoothDiscoveryService.bt.scan.start", actions.get(actions.size() - 1));
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, NearbyRecorders.ble("C4:7F:51:00:20:07", 3, 40123, "Ward 2"));
        }
        radio(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                NearbyRecorders.classic("00:1B:10:60:00:42", "A1_Bedroom 3_987654")));
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("BluetoothDiscoveryService.bt.scan.stop", actions.get(actions.size() - 1));

        assertEquals(2, found.size());
        assertDevice(found.get(0), NoxDevice.DeviceType.A1s, "Ward 2", 40123);
        assertDevice(found.get(1), NoxDevice.DeviceType.A1, "Bedroom 3", 987654);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheAnswerStartsTheScan() {
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.start.scan"));
        idle();
        assertEquals("BluetoothDiscoveryService.enable.bt", actions.get(actions.size() - 1));
        assertFalse(adapter.isDiscovering());

        // what the enable dialog's button sends
        app.sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.enable.bt"));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
    }

    private static void assertDevice(NoxDevice device, NoxDevice.DeviceType type, String nick, int serial) {
        assertEquals(type, device.deviceType);
        assertEquals(nick, device.nick);
        assertEquals(serial, device.deviceSerial);
    }

    /** What the system sends during classic discovery (Robolectric's adapter only records the request). */
    private void radio(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
