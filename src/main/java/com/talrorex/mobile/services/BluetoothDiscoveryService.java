/*
 * Runs classic Bluetooth discovery and a BLE scan side by side and reports each recognised device
 * to the app through package-limited broadcasts. onCreate picks the adapter and LE scanner and
 * announces missing Bluetooth or BLE support. It then registers receivers for system discovery
 * events, for the start, stop and enable commands, and for pairing requests. Both discovery paths
 * feed addDevice, which stores each device in a map keyed by address and broadcasts it. startScan
 * empties that map whenever it starts a new discovery. The pairing receiver looks devices up in
 * the same map to supply a PIN, so it only answers for devices seen since the last scan start.
 */
package com.talrorex.mobile.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdStructureParser;
import unnamed.BleSegmentStatus;
import unnamed.BleSegmentStatus2;
import unnamed.Logger;
import unnamed.NoxDevice;

public class BluetoothDiscoveryService extends Service {

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;

    /**
     * Keyed by hardware address, so a repeat sighting replaces the earlier entry. LinkedHashMap
     * keeps the order of first insertion.
     */
    public final Map<String, NoxDevice> devices = new LinkedHashMap<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so clients control the service only through the command
        // broadcasts.
        return null;
    }

    /**
     * Receives BLE advertisements. Only records that parse as a BleSegmentStatus produce devices.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @Nullable ScanResult result) {
            super.onScanResult(callbackType, result);

            if (result == null || result.getScanRecord() == null) {
                return;
            }

            // C1 and A1s details are read from the advertisement record.
            BleSegmentStatus status = findDeviceRecord(result.getScanRecord().getBytes());
            if (status == null) {
                return;
            }

            // A C1 is re-added on every advertisement, so its status mask and serials stay
            // current. A serial of 0 is skipped.
            if (status.deviceType == NoxDevice.DeviceType.C1.getCode()) {
                if (status.deviceSerial != 0) {
                    addDevice(new NoxDevice.NoxDeviceBuilder(result.getDevice().getAddress(), NoxDevice.DeviceType.C1)
                            .setStatusMask(status.statusBitmask)
                            .setDeviceSerial(status.deviceSerial)
                            .setRecorderSerial(status.recorderSerial)
                            .setFirmwareBuildNo(status.firmwareBuildNo)
                            .setNick(status.deviceNickName)
                            .build());
                }
            } else if (status.deviceType == NoxDevice.DeviceType.A1s.getCode()) {
                // An A1s also needs a second, model record. It is added only the first time its
                // address is seen, so later advertisements do not update it.
                BleSegmentStatus2 model = findModelRecord(result.getScanRecord().getBytes());
                String address = result.getDevice().getAddress();

                if (model != null && devices.get(address) == null) {
                    addDevice(new NoxDevice.NoxDeviceBuilder(result.getDevice().getAddress(), NoxDevice.DeviceType.A1s)
                            .setDeviceSerial(model.deviceSerial)
                            .setNick(model.deviceNickName)
                            .build());
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.d("BLE onScanResult length: %d", results.size());

            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.d("BLE onScanFailed: %d", errorCode);

            super.onScanFailed(errorCode);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable t) {
        }

        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Without an adapter, no receivers are registered and the method returns early. The later
        // unregister calls in onDestroy then throw IllegalArgumentException, which the catch there
        // handles.
        if (this.bluetoothAdapter == null) {
            this.leScanner = null;
            sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_NOT_SUPPORTED).setPackage(getPackageName()));
            return;
        }

        // Classic discovery still runs on devices without BLE; only the LE scanner is left null.
        if (this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        } else {
            this.leScanner = null;
            sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BLE_NOT_SUPPORTED).setPackage(getPackageName()));
        }

        // One receiver handles all three system actions and tells them apart by the action string.
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        registerReceiver(this.discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Registered as not exported, so only broadcasts from this app can start or stop scans.
        ContextCompat.registerReceiver(this, this.commandReceiver, new IntentFilter(BluetoothDiscoveryService.CMD_START_SCAN), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.commandReceiver, new IntentFilter(BluetoothDiscoveryService.CMD_STOP_SCAN), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.commandReceiver, new IntentFilter(BluetoothDiscoveryService.CMD_ENABLE_BT), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The high priority lets this receiver get the ordered pairing broadcast early. Its
        // abortBroadcast calls can then keep the broadcast from reaching lower-priority receivers.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.setPriority(999);
        registerReceiver(this.pairingReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy");

        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        if (this.leScanner != null) {
            this.leScanner.stopScan(this.scanCallback);
        }

        // All three calls share one try block, so an IllegalArgumentException from one skips the
        // ones after it.
        try {
            unregisterReceiver(this.discoveryReceiver);
            unregisterReceiver(this.commandReceiver);
            unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    public final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                return;
            }

            Logger.d("PAIRING REQUEST");

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }

            // Pairing is handled only for devices found by the current scan. Any other address is
            // left to other receivers.
            NoxDevice dev = devices.get(device.getAddress());
            if (dev == null) {
                return;
            }

            switch (dev.deviceType) {
                case C1:
                    Logger.d("PAIRING C1");
                    break;
                case A1s:
                    Logger.d("PAIRING A1s");

                    // The PIN is the serial's last four digits plus 256482. For example, serial
                    // 123456789 gives 6789 + 256482 = 263271, sent as the text "263271".
                    device.setPin(String.valueOf((dev.deviceSerial % 10000) + 256482).getBytes());
                    abortBroadcast();
                    break;
                // A1 and T3 get a fixed PIN. A C1 is only logged, and the broadcast continues to
                // other receivers.
                case A1:
                case T3:
                    Logger.d("PAIRING A1/T3");

                    device.setPin("1234".getBytes());
                    abortBroadcast();
                    break;
            }
        }
    };

    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.d("ACTION_DISCOVERY_FINISHED");

                // Turns the system discovery events into this app's own scan start and stop
                // broadcasts.
                sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_SCAN_STOP).setPackage(getPackageName()));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.d("ACTION_DISCOVERY_STARTED");

                sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_SCAN_START).setPackage(getPackageName()));
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Logger.d("ACTION_FOUND");

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name is required because the type, nick and serial are all parsed from it.
                // Devices without a name are ignored.
                if (device.getName() != null) {
                    addDevice(new NoxDevice.NoxDeviceBuilder(device.getAddress(), NoxDevice.parseDeviceType(device.getName()))
                            .setNick(NoxDevice.parseNick(device.getName()))
                            .setDeviceSerial(NoxDevice.parseFirmwareBuildNo(device.getName()))
                            .build());
                }
            }
        }
    };

    /**
     * Command actions are private, yet any code in the app can still send them by their string
     * value.
     */
    private static final String CMD_START_SCAN = "BluetoothDiscoveryService.cmd.start.scan";
    private static final String CMD_STOP_SCAN = "BluetoothDiscoveryService.cmd.stop.scan";
    private static final String CMD_ENABLE_BT = "BluetoothDiscoveryService.cmd.enable.bt";

    private static final String INTENT_BT_SCAN_STOP = "BluetoothDiscoveryService.bt.scan.stop";
    private static final String INTENT_BT_SCAN_START = "BluetoothDiscoveryService.bt.scan.start";
    private static final String INTENT_BT_DEVICE_INFO = "BluetoothDiscoveryService.device.info";
    private static final String INTENT_BLE_NOT_SUPPORTED = "BluetoothDiscoveryService.ble.not.supported";
    private static final String INTENT_BT_NOT_SUPPORTED = "BluetoothDiscoveryService.bt.not.supported";
    private static final String INTENT_BT_ENABLE = "BluetoothDiscoveryService.enable.bt";

    /**
     * Extra key under which addDevice attaches the device to each device-info broadcast.
     */
    public static final String EXTRA_NOX_DEVICE = "BluetoothDiscoveryService.extra.nox.device";

    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case CMD_ENABLE_BT:
                    Logger.d("CMD_ENABLE_BT");

                    // enable() does not turn Bluetooth on at once, so the scan is retried after
                    // 500 ms. If Bluetooth is still off then, startScan broadcasts
                    // INTENT_BT_ENABLE again.
                    bluetoothAdapter.enable();

                    new Handler().postDelayed(this::startScanDelayed, 500);
                    break;

                case CMD_START_SCAN:
                    Logger.d("CMD_START_SCAN");

                    startScan();
                    break;

                case CMD_STOP_SCAN:
                    Logger.d("CMD_STOP_SCAN");

                    // Stops both discovery paths; the LE scan is stopped only if a scanner exists.
                    bluetoothAdapter.cancelDiscovery();
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                    break;
            }
        }

        private void startScanDelayed() {
            startScan();
        }
    };

    public void startScan() {

        // While Bluetooth is off, clients are asked to enable it and no scan starts.
        if (!bluetoothAdapter.isEnabled()) {
            sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_ENABLE).setPackage(getPackageName()));
            return;
        }

        // A discovery already in progress is not restarted. Only the start broadcast is repeated,
        // so new listeners still learn a scan is running.
        boolean isDiscovering = bluetoothAdapter.isDiscovering();

        if (!isDiscovering) {
            // Cleared before a new discovery so the map, and with it pairing, reflects only the
            // current scan.
            this.devices.clear();

            bluetoothAdapter.startDiscovery();

            // Fetched again here because getBluetoothLeScanner returns null while Bluetooth is
            // off, for example when onCreate ran before it was enabled.
            if (this.leScanner == null) {
                this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            }

            if (this.leScanner != null) {
                this.leScanner.startScan(this.scanCallback);
            }
        } else {
            sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_SCAN_START).setPackage(getPackageName()));
        }
    }

    /**
     * The single entry point for both discovery paths: it stores the device by its bda, then
     * announces it to the app.
     */
    public final void addDevice(NoxDevice device) {
        this.devices.put(device.bda, device);

        Logger.d("Device found %s", device.toString());

        sendBroadcast(new Intent(BluetoothDiscoveryService.INTENT_BT_DEVICE_INFO).setPackage(getPackageName()).putExtra(
                BluetoothDiscoveryService.EXTRA_NOX_DEVICE, device
        ));
    }

    /**
     * Returns the first AD structure that BleSegmentStatus accepts. It returns null when none
     * match or when parsing throws one of the caught exceptions.
     */
    public static BleSegmentStatus findDeviceRecord(byte[] bytes) {
        try {
            AdStructureParser[] packets = AdStructureParser.parse(bytes);

            for (AdStructureParser adStructure : packets) {
                if (BleSegmentStatus.isValid(adStructure)) {
                    return new BleSegmentStatus(adStructure);
                }
            }
        } catch (AdStructureParser.AdStructureException | BleSegmentStatus.BleStatusException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Works like findDeviceRecord but looks for the BleSegmentStatus2 model record used by A1s
     * devices.
     */
    public static BleSegmentStatus2 findModelRecord(byte[] bytes) {
        try {
            AdStructureParser[] packets = AdStructureParser.parse(bytes);

            for (AdStructureParser adStructure : packets) {
                if (BleSegmentStatus2.isValid(adStructure)) {
                    return new BleSegmentStatus2(adStructure);
                }
            }
        } catch (AdStructureParser.AdStructureException | BleSegmentStatus2.InvalidMessageException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Subscribes one receiver to all six outgoing broadcasts, non-exported. The caller owns the
     * receiver and must unregister it.
     */
    public static void registerInfoReceivers(Context context, BroadcastReceiver receiver) {
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BT_ENABLE), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BLE_NOT_SUPPORTED), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BT_NOT_SUPPORTED), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BT_SCAN_START), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BT_SCAN_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BluetoothDiscoveryService.INTENT_BT_DEVICE_INFO), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
