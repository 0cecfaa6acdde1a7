/*
 * Manages one BLE link to a recorder and turns its GATT callbacks into a fixed setup chain:
 * connect, request a 247-byte MTU, discover services, wait for bonding if needed, ask for the 2M
 * PHY, enable command notifications, then finishGattSetup marks the link connected and starts
 * commandChannel. Notifications are routed by characteristic UUID to commandChannel or
 * dataChannel. Outgoing bytes are split into 244-byte chunks held in writeQueue, and each write
 * callback sends the next chunk. Most GATT calls that start the next step are posted to the main
 * looper. A deliberate disconnect is marked with pendingDisconnect so that streaming is stopped
 * before teardown.
 */
package com.talrorex.mobile.bluecomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.ChannelRequestMessage;
import unnamed.CommandChannel;
import unnamed.DataThreadHandler;
import unnamed.EncodedPayloadCommand;
import unnamed.FileNamePacket;
import unnamed.Logger;
import unnamed.NamePacket;
import unnamed.RawDataPacket;
import unnamed.SetNameRequest;
import unnamed.StartStreamCommand;
import unnamed.StatusPacket;
import unnamed.TimeSyncCommand;
import unnamed.Transport;
import unnamed.ValueCommand;

public class DeviceLeCommService extends DeviceCommServiceBase implements CommandChannel.CommandCallback {
    /**
     * Thrown by setNotificationEnabled when bluetoothAdapter or bluetoothGatt is null; every
     * caller catches it, prints the trace and abandons the current step.
     */
    public class GattNotInitializedException extends Exception {
        public GattNotInitializedException() {
            super("Bluetooth Gatt has not been initialized");
        }
    }
    /**
     * onServicesDiscovered looks up this service and the two characteristics below, and
     * onCharacteristicChanged compares incoming UUIDs with cmdCharUuid and dataCharUuid to route
     * each notification.
     */
    public static final UUID serviceUuid  = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
    public static final UUID cmdCharUuid  = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");
    public static final UUID dataCharUuid = UUID.fromString("f3641402-00b0-4240-ba50-05ca45bf8abc");

    /**
     * Read only when the device is not yet bonded; the read's completion triggers
     * onCharacteristicRead, which decides from the bond state whether setup continues.
     */
    public static final UUID serialCharUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * setNotificationEnabled writes the notification value only to descriptors that carry this
     * UUID.
     */
    private static final UUID clientConfigDescUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice remoteDevice;

    /**
     * Set by connectGatt and again on STATE_CONNECTED, and nulled only by closeGatt on the main
     * looper; sendBytes, connectToAddress and setNotificationEnabled all test it for null.
     */
    public BluetoothGatt bluetoothGatt = null;

    /**
     * Both are filled in by onServicesDiscovered and are null when the service or either
     * characteristic is missing.
     */
    public BluetoothGattCharacteristic cmdCharacteristic = null;
    public BluetoothGattCharacteristic dataCharacteristic = null;

    /**
     * Set when we disconnect from the recorder on purpose.
     * If not set, a dropped connection triggers a reconnect.
     */
    public boolean pendingDisconnect = false;
    /**
     * Set to true on STATE_CONNECTED and cleared by scheduleGattClose; onConnectTimeout treats
     * false as "the retry never reached STATE_CONNECTED" and tears the connection down.
     */
    public boolean mtuRequested = false;

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
    		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.info("onConnectionStateChange status: " + status + " newState: " + newState);

            switch(newState) {
            	case BluetoothProfile.STATE_CONNECTED:
            		bluetoothGatt = gatt;
                Logger.debug("Requesting MTU with status: %d", status);
                mtuRequested = true;
                new Handler(getMainLooper()).post(() -> {
                  // 247 is the ATT MTU asked for; an ATT write carries MTU minus 3 bytes, so 247 -
                  // 3 = 244 bytes per write, which matches the chunk size in sendBytes.
                  gatt.requestMtu(247);
                });
                break;
            	case BluetoothProfile.STATE_CONNECTING:
            		Logger.debug("Connecting to GATT server.");
            		break;
            	case BluetoothProfile.STATE_DISCONNECTED:
            		Logger.debug("Disconnected from GATT server.");
                // A deliberate disconnect in online mode only releases the GATT object. Every
                // other disconnect goes through closeConnection, which does nothing once
                // recorderAddress is already null.
                if (pendingDisconnect && onlineMode) {
                	scheduleGattClose();
                } else {
                   closeConnection();
                }
                break;

            	case BluetoothProfile.STATE_DISCONNECTING:
            		Logger.debug("Disconnecting from GATT server.");
            		break;
                default:
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
           super.onServicesDiscovered(gatt, status);
           // A null service leaves both characteristics null, which sends the missing-service
           // branch below into teardown.
           BluetoothGattService service = gatt.getService(serviceUuid);

           cmdCharacteristic = service == null ? null : service.getCharacteristic(cmdCharUuid);
           dataCharacteristic = service == null ? null : service.getCharacteristic(dataCharUuid);
           if (cmdCharacteristic == null || dataCharacteristic == null) {
            Logger.warn("cmdBLE or dataBLE is null");
              // Both scheduleGattClose and handleConnectionDrop post to the same main looper in
              // this order, so closeGatt runs first. retryConnect then finds bluetoothGatt null
              // and creates a fresh connection instead of reusing the closed one.
              scheduleGattClose();
              if (!pendingDisconnect) {
                handleConnectionDrop();
              }
            } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
              requestPreferredPhy(gatt);
           } else {
              // Not bonded yet: read the serial number from the device
              // before using any other functionality of BLE
              BluetoothGattService serialService = gatt.getService(deviceInfoServiceUuid);
              BluetoothGattCharacteristic serialCharacteristic =
                                          serialService.getCharacteristic(serialCharUuid);
              gatt.readCharacteristic(serialCharacteristic);
           }
        }

        // Result of a characteristic read operation
        @Override
        public void  onCharacteristicRead(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Logger.info("onCharacteristicRead " + status +
                        " " + characteristic.getUuid());

            super.onCharacteristicRead(gatt, characteristic, status);

            // Once the device is bonded we proceed with normal GATT operations; a read that
            // answers while the bond is still being stored goes on once it is.
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            	requestPreferredPhy(gatt);
            } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                // While bonding is still in progress, a one-shot receiver waits for this device's
                // bond state to leave BONDING, unregisters itself, and continues only if the
                // result is BONDED. When the state is BOND_NONE, neither branch runs and setup
                // stops here.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                        // Bond events for other devices are ignored. A missing bond-state extra
                        // defaults to BOND_NONE, which counts as finished without continuing.
                        if (gatt.getDevice().equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)) && bondState != BluetoothDevice.BOND_BONDING) {
                            unregisterReceiver(this);
                            if (bondState == BluetoothDevice.BOND_BONDED) {
                                requestPreferredPhy(gatt);
                            }
                        }
                    }
                }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();

            // Notifications from any other characteristic are dropped.
            if (characteristic.getUuid().equals(cmdCharUuid)) {
            	commandChannel.onDataReceived(value);
            } else if (characteristic.getUuid().equals(dataCharUuid)) {
              dataChannel.onDataReceived(value);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Logger.info("onDescriptorRead: %d", status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Logger.info("onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger.info("onReadRemoteRssi");

            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Logger.info("onCharacteristicWrite %d %s, queue size: %d",
                        status, characteristic.getUuid(), writeQueue.size());

            super.onCharacteristicWrite(gatt, characteristic, status);

            // Whenever there is still data to send we push the next piece to the recorder
            if (characteristic.getUuid().equals(cmdCharUuid) && !writeQueue.isEmpty()) {
                cmdCharacteristic.setValue(writeQueue.poll());
                gatt.writeCharacteristic(cmdCharacteristic);
            }
        }

        @Override
    		public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
    			// Service discovery starts whatever the status or negotiated MTU is; it is posted
    			// to the main looper rather than called on the callback thread.
    			Logger.error("onMtuChanged " + status + " : " + mtu);
    			super.onMtuChanged(gatt, mtu, status);
    			new Handler(getMainLooper()).post(() -> {
            Logger.debug("Attempting to start service discovery:");
            gatt.discoverServices();
          });
    		}

        /** Action after the PHY has been changed */
        @Override
        public void onPhyUpdate(BluetoothGatt gatt,
                                int txPhy,
                                int rxPhy,
                                int status) {
            // Setup continues to notifications regardless of the resulting PHY or status.
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            enableNotifications();
        }

        /** Request max communication speed if possible */
        public final void requestPreferredPhy(final BluetoothGatt gatt) {
            // On API 26 and later it asks for LE 2M on both transmit and receive with option 0,
            // and onPhyUpdate continues the chain. Older versions have no PHY request, so
            // notifications are enabled directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK,
                                     BluetoothDevice.PHY_LE_2M_MASK,
                                     0);
            } else {
                enableNotifications();
            }
        }

        /** Set up the command receiver
         * After registering the receiver
         * internal states are updated accordingly
         */
        public final void enableNotifications() {
            try {
                // Retries on the main looper until setNotificationEnabled returns true, so the
                // callback thread is not blocked while the stack refuses.
                if (!setNotificationEnabled(bluetoothGatt, cmdCharacteristic, true)) {
                    new Handler(getMainLooper()).post(() -> enableNotifications());
                    return;
                }
            } catch (GattNotInitializedException e) {
                e.printStackTrace();
                return;
            }
            finishGattSetup();
         }
    };

    /**
     * Built with this service as its CommandCallback, so its responses come back through the
     * callback overrides below.
     */
    public final CommandChannel commandChannel = new CommandChannel(this);

    public final Transport dataChannel = new DataThreadHandler();

    /**
     * Holds the command chunks not yet written. A non-empty queue means a transfer is still in
     * progress, and sendBytes refuses new data until it drains.
     */
    public BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

    /**
     * Close the bluetoothGatt object
     */
    private void closeGatt() {
      // Safe to call repeatedly; nulling the field makes later null checks see that there is no
      // connection.
      if (bluetoothGatt != null) {
        bluetoothGatt.close();
        bluetoothGatt = null;
      }
    }

    /**
     * Use the remote object to create a connection
     */
    private void connectGatt() {
        Logger.debug("connect gatt");
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE. The returned
        // object replaces bluetoothGatt immediately, before STATE_CONNECTED arrives.
        bluetoothGatt = remoteDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * If we were unable to establish the connection,
     * then stop that operation
     */
    private void onConnectTimeout() {
        if (!mtuRequested) {
            closeConnection();
        }
    }

    /** Try to reconnect if the connection was unexpectedly aborted */
    private void retryConnect() {
      // connectToAddress posts connectGatt, so the 10000 ms (10 s) timer starts before the
      // connection attempt itself runs.
      connectToAddress(recorderAddress);
      // Give up if the connection is not recovered within the timeout
      Handler handler = new Handler();
      handler.postDelayed(() -> onConnectTimeout(), 10000L);
    }

    /** Commands */
    @Override
    public void setFriendlyName(String name) {
        commandChannel.issueCommand(new NamePacket(name));
    }

    @Override
    public void setImpedanceTestLevel(int level) {
        commandChannel.issueCommand(new ValueCommand(level));
    }

    @Override
    public void startRecording() {
        commandChannel.issueCommand(new ChannelRequestMessage());
    }

    @Override
    public void startStream() {
        Logger.debug("startStream called");
        try {
          // Keeps calling setNotificationEnabled until the stack accepts it, so data notifications
          // are on before StartStreamCommand is issued. If GattNotInitializedException is thrown,
          // no command is sent.
          while (!setNotificationEnabled(bluetoothGatt, dataCharacteristic, true)) {}
          commandChannel.issueCommand(new StartStreamCommand(0, 0x01));
        } catch (GattNotInitializedException e) {
          e.printStackTrace();
        }
    }

    @Override
    public void stopRecording() {
        commandChannel.issueCommand(new RawDataPacket());
    }

    @Override
    public void stopStream() {
        Logger.info("Stopping the stream");
        commandChannel.issueCommand(new StatusPacket());
    }

    @Override
    public void syncClock() {
        commandChannel.issueCommand(new TimeSyncCommand(0L));
    }

    /** End of commands */
    @Override
    public void onAuthResponse(boolean mode) {
        // impedanceTest takes the response flag and lowBattery is cleared every time; only a true
        // flag also clears sdCardReady and stores device details.
        impedanceTest = mode;
        lowBattery = false;

        if (mode) {

            sdCardReady = false;

            commandChannel.getFileName();
            int[] fwVersion = commandChannel.getDimensions();

            // getDimensions must return at least three entries, which are stored as major, minor
            // and patch under the "device.conn" preferences. apply() writes asynchronously.
            getSharedPreferences("device.conn", Context.MODE_PRIVATE).edit()
                    .putString("device.serial", commandChannel.getFileName())
                    .putInt("device.major", fwVersion[0])
                    .putInt("device.minor", fwVersion[1])
                    .putInt("device.patch", fwVersion[2]).apply();
        }

        publishStates();
    }

    @Override
    public void onStartStream() {
        Logger.debug("establishDataConnection");
        // Avoids reconnecting a data channel that is already up; active is set in either case.
        if (!dataChannel.isConnected()) {
          startDataChannel();
        }

        active = true;
        publishStates();
    }

    /** Stop receiving data. */
    @Override
    public void onStopStream() {
        Logger.info("onStreamStop()");
        stopDataStream();
    }

    @Override
    public void onPinChallenge() {
        // A PIN challenge sets both sensorFault and sdCardReady to true and republishes the state.
        sensorFault = true;
        sdCardReady = true;
        publishStates();
    }

    /**
     * Order matters: data notifications are turned off first, then the data channel is closed and
     * active cleared. When pendingDisconnect is set, the whole connection is torn down before the
     * final publishStates.
     */
    public final void stopDataStream() {
        try {
          while (!setNotificationEnabled(bluetoothGatt, dataCharacteristic, false)) {}
          if (dataChannel.isConnected()) {
              dataChannel.disconnect();
          }
          active = false;
          if (pendingDisconnect) {
              closeConnection();
          }
          publishStates();
        } catch (GattNotInitializedException e) {
          e.printStackTrace();
        }
    }

    @Override
    public boolean sendBytes(byte[] data) {
        // Only start writing when no earlier write is still pending
        if (bluetoothGatt != null && cmdCharacteristic != null && writeQueue.isEmpty()) {
            int pos = 0;
            // Split the data into chunks of at most 244 bytes
            while (pos < data.length) {
                // 244 bytes is the MTU of 247 minus the 3-byte ATT header. For 600 bytes the
                // ranges are [0,244), [244,488) and [488,600).
                writeQueue.add(Arrays.copyOfRange(data, pos, Math.min(pos + 244, data.length)));
                pos += 244;
            }

            // Only the first chunk is written here; onCharacteristicWrite sends the rest.
            cmdCharacteristic.setValue(writeQueue.poll());
            boolean ret = bluetoothGatt.writeCharacteristic(cmdCharacteristic);
            // If we can not write any data we clear the queue
            if (!ret) {
                // Drop the unsent chunks so the next sendBytes call is not refused because of a
                // stale queue.
                writeQueue.clear();
            }
            // true only means the first chunk was accepted by the stack; later chunks can still
            // fail.
            return ret;
        }

        return false;
    }

    public void scheduleGattClose() {
      Logger.info("closing GATT");
      // mtuRequested is cleared immediately so onConnectTimeout sees the link as down, while the
      // close itself is deferred to the main looper.
      mtuRequested = false;
      new Handler(getMainLooper()).post(() -> {
        closeGatt();
      });
    }

    /** Finds a remote device and creates a BluetoothGatt instance from it. */
    public boolean connectToAddress(final String address) {

        // Returns without changing any state, so recorderAddress keeps its previous value.
        if (bluetoothAdapter == null || address == null) {
            Logger.error("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(recorderAddress) && bluetoothGatt != null) {
            Logger.info("Trying to use an existing mBluetoothGatt for connection.");
            return bluetoothGatt.connect();
        }

        remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            Logger.error("Device not found.  Unable to connect.");
            return false;
        }

        // true means only that an attempt was scheduled; the outcome arrives later in
        // onConnectionStateChange.
        new Handler(getMainLooper()).post(() -> {
            connectGatt();
        });

        Logger.info("Trying to create a new connection.");
        recorderAddress = address;

        return true;
    }

    /* Disconnect the GATT connection if there is one */
    public void disconnectGatt() {
        // The disconnect is asynchronous, and its completion arrives as STATE_DISCONNECTED in
        // onConnectionStateChange.
        if (bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            Logger.error("BluetoothAdapter not initialized");
        }
    }

    /*
     * Initialize bluetooth, creates and sets the BluetoothAdapter to the object
     * which we use to function on Android BLE
     */
    public boolean initBluetooth() {
        // The manager is cached after the first success, but the adapter is fetched again on every
        // call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.warn("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.warn("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @Override
    public void closeConnection() {
        // recorderAddress acts as the "connected" guard, so repeated calls after the first do
        // nothing. Channels, foreground state and flags are reset before the GATT link is
        // disconnected and its close is posted.
        if (recorderAddress != null) {
            Logger.info("disconnect()");

            commandChannel.disconnect();
            dataChannel.disconnect();
            exitForeground();
            resetState();

            disconnectGatt();
            scheduleGattClose();
            
            recorderAddress = null;
            pendingDisconnect = false;
        }
    }

    @Override
    public void disconnectRecorder2() {
        // While streaming, it sets pendingDisconnect and stops the stream first. Online mode stops
        // locally through stopDataStream, which then calls closeConnection. Otherwise stopStream
        // asks the recorder, and its onStopStream reply reaches stopDataStream and closes the
        // connection there.
        Logger.info("disconnectRecorder: " + connected + " " + active);
        if (active) {
            pendingDisconnect = true;
            if (onlineMode) {
              stopDataStream();
            } else {
	             stopStream();
            }
        } else {
            super.disconnectRecorder2();
        }
    }

    @Override
    public void getFile(final String filename) {
        commandChannel.issueCommand(new FileNamePacket(filename));
    }

    @Override
    public void sendRaw(byte[] cmd) {
        commandChannel.issueCommand(new EncodedPayloadCommand(cmd));
    }

    /** Callback method for the CommandChannel driver */
    @Override
    public void handleCustomCommand(int command, Bundle data) {
        // Both cases read "pin" from the bundle. 113 sends a SetNameRequest and sets sensorFault
        // only for a non-empty value, while 112 passes the value to sendPin and updates the flags.
        // Any other command value is ignored.
        switch (command) {
            case 113:
                String pin = data.getString("pin");
                commandChannel.issueCommand(new SetNameRequest(pin));
                sensorFault = (pin != null && pin.length() > 0);
                publishStates();
                break;

            // User sends PIN code
            case 112:
                String code = data.getString("pin");
                commandChannel.sendPin(code);
                sdCardReady = false;
                lowBattery = true;
                publishStates();
        }
    }

    /** Reconnects after a dropped connection or an unknown error */
    public void handleConnectionDrop() {
        Logger.debug("Connection drop or an unknown error has occurred, reconnecting");
        // Posting to the main looper makes retryConnect run after any close already posted there.
        new Handler(getMainLooper()).post(() -> {
               retryConnect();
        });
    }

    /**
     * Enable or disable notifications for the characteristic
     */
    public boolean setNotificationEnabled(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          boolean enable)
            throws GattNotInitializedException {

        // The check is on the field bluetoothGatt, not on the gatt argument; every caller in this
        // class passes bluetoothGatt.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.error("BluetoothAdapter not initialized");
            throw new GattNotInitializedException();
        }
        // If the local registration is refused, false is returned before any descriptor write.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            Logger.info("notifying error");
            return false;
        }

        // The client configuration descriptor of the characteristic gets the notification value,
        // and a refused write returns false.
        for (BluetoothGattDescriptor descriptor: characteristic.getDescriptors()) {
            if (!clientConfigDescUuid.equals(descriptor.getUuid())) {
                continue;
            }
            // A characteristic without a matching descriptor returns true after only the local
            // registration.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                Logger.info("Descriptor error");
                return false;
            }
        }
        return true;
    }

    public final void finishGattSetup() {
        // Every later command write is sent without response. This runs only after command
        // notifications were accepted, so commandChannel can receive replies as soon as it
        // connects.
        cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        connected = true;
        streamRequested = false;
        commandChannel.connect();
        enterForeground();
    }

    public final void startDataChannel() {
        dataChannel.connect();
    }

    @Override
    public void connectDevice(String address,
                              int fileHandleLength,
                              int fileHeaderLength,
                              boolean onlineMode) {
        // When initBluetooth fails, bluetoothAdapter stays null, and connectToAddress then logs
        // and returns false.
        super.connectDevice(address, fileHandleLength, fileHeaderLength, onlineMode);
        initBluetooth();
        connectToAddress(address);
    }
}
