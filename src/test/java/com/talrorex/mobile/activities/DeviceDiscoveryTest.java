package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.fragments.DeviceListFragment;
import com.talrorex.mobile.stubs.NearbyRecorders;
import com.talrorex.mobile.us.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.NoxDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the device list starts the discovery service, which scans; the radio is Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private Application app;
    private AppHost host;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        host = new AppHost(app);
    }

    @Test
    public void scanListsClassicAndBleRecordersButNotOtherDevices() {
        DeviceListActivity activity = launch();
        View scanning = activity.findViewById(R.id.connectdevice_scannningsection);
        assertTrue(adapter.isDiscovering());

        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, scanning.getVisibility());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, NearbyRecorders.ble("C4:7F:51:00:20:07", 3, 40123, "Ward 2"));
        }
        found(NearbyRecorders.classic("00:1B:10:60:00:42", "A1_Bedroom 3_987654"));
        found(NearbyRecorders.classic("00:1B:10:60:00:43", "Headset_Kitchen"));
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.INVISIBLE, scanning.getVisibility());

        RecyclerView list = activity.findViewById(R.id.device_recyclerview);
        List<NoxDevice> rows = ((DeviceListFragment.DeviceAdapter) list.getAdapter()).devices;
        assertEquals(2, rows.size());
        assertEquals(NoxDevice.DeviceType.A1s, rows.get(0).deviceType);
        assertRow(list.getChildAt(0), "Ward 2", "40123");
        assertEquals(NoxDevice.DeviceType.A1, rows.get(1).deviceType);
        assertRow(list.getChildAt(1), "Bedroom 3", "987654");
    }

    @Test
    public void bluetoothOffShowsTheEnableDialogWhichTurnsItOnAndScans() {
        shadowOf(adapter).setEnabled(false);
        launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.bluetooth_enable), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(500);
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
    }

    private void assertRow(View row, String name, String serial) {
        assertEquals(name, ((TextView) row.findViewById(R.id.device_item_name)).getText().toString());
        assertEquals(app.getString(R.string.serial_no_x, serial), ((TextView) row.findViewById(R.id.device_item_serial)).getText().toString());
    }

    /** Opens the list as a user does; it asks the service to scan 500 ms later. */
    private DeviceListActivity launch() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle(500);
        return activity;
    }

    private void found(BluetoothDevice device) {
        radio(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** What the system sends during classic discovery (Robolectric's adapter only records the request). */
    private void radio(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    private void idle(long millis) {
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
