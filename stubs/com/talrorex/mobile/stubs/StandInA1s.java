package com.talrorex.mobile.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import unnamed.MockDevice;
import unnamed.Packet;
import unnamed.PacketParser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for an A1s recorder reached over BLE: the GATT server that the app's
 * DeviceLeCommService connects to (recorder service f3641400-..., command characteristic ...1401 and
 * data characteristic ...1402, each with a notification descriptor; device information service
 * 180a with the serial number 2a29). It sits behind Robolectric's GATT shadow: it accepts the app's
 * connection, hands what the app writes to the command characteristic to the app's own recorder
 * emulator (unnamed.MockDevice, the same packet protocol) and sends what the emulator answers on
 * its command and data pipes back as notifications of the two characteristics, at most MTU - 3
 * bytes each, while the app has them enabled. The app's writes (commands, notification switches)
 * reach the recorder at the next connection event, in order. The emulator's session starts when
 * the app first enables the command notifications and ends when the app disconnects. Once the app
 * enables the data notifications, the stream waits until the recorder's next command result (the
 * answer to its start command) has gone out. Reading the serial number bonds the device, as the
 * encrypted serial does on a tablet.
 */
public final class StandInA1s implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("f3641400-00b0-4240-ba50-05ca45bf8abc");
    static final UUID CMD = UUID.fromString("f3641401-00b0-4240-ba50-05ca45bf8abc");
    static final UUID DATA = UUID.fromString("f3641402-00b0-4240-ba50-05ca45bf8abc");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The largest ATT MTU the recorder accepts. */
    static final int MAX_MTU = 247;
    /** Time from one connection event to the next. */
    static final long CONNECTION_INTERVAL_MS = 30;
    /** Time from the answer to a start command to the first stream notification. */
    static final long STREAM_START_MS = 500;
    /** Time from the app's disconnect request to the end of the link (the terminate exchange). */
    static final long LINK_DOWN_MS = 100;

    public final BluetoothDevice device;
    private final String serial;
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    /** The radio: delivers the link's own events and the app's writes to the recorder, in order. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "A1s:radio");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic cmd;
    private BluetoothGattCharacteristic data;
    private volatile int mtu = 23;
    /** Set when the app enables the data notifications, cleared after the next command result. */
    private volatile boolean streamHeld;
    /** Finds the command results (244) among what the recorder sends on its command pipe. */
    private final BlockingQueue<Packet> answers = new LinkedBlockingQueue<>();
    private final PacketParser answerParser = new PacketParser(answers, "A1s");
    /** The recorder's session; null while the app is not subscribed. */
    public volatile MockDevice recorder;
    /** Set by storesTheBondAfterTheRead: the serial read answers while the tablet is still bonding. */
    private volatile boolean bondAfterRead;
    private Pump[] pumps;

    private StandInA1s(BluetoothDevice device, String serial) {
        this.device = device;
        this.serial = serial;
    }

    /** An A1s in range at address; the app's next GATT connection to it reaches this stand-in. */
    public static StandInA1s inRange(String address, String serial) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        StandInA1s a1s = new StandInA1s(device, serial);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setGattConnectionInterceptor(a1s);
        return a1s;
    }

    /**
     * Forgets the bond. The next serial read answers while the tablet is still storing the new bond,
     * which it reports one connection interval later with its bond-state broadcast.
     */
    public void storesTheBondAfterTheRead() {
        bondAfterRead = true;
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
    }

    /** True while the app holds an open GATT link to this recorder. */
    public synchronized boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    @Override
    public synchronized void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        notifying.clear();
        mtu = 23;

        BluetoothGattService recorderService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmd = characteristic(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        data = characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        recorderService.addCharacteristic(cmd);
        recorderService.addCharacteristic(data);
        BluetoothGattService infoService = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serialNumber = new BluetoothGattCharacteristic(SERIAL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        serialNumber.setValue(serial.getBytes(StandardCharsets.US_ASCII));
        infoService.addCharacteristic(serialNumber);
        shadow.addDiscoverableService(recorderService);
        shadow.addDiscoverableService(infoService);
        shadow.allowCharacteristicNotification(cmd);
        shadow.allowCharacteristicNotification(data);

        // The recorder answers the connection request a moment later, from the stack's thread.
        radio.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Starts the recorder's session and the two notification pumps. */
    private synchronized void startSession() {
        if (recorder != null) {
            return;
        }
        MockDevice session = new MockDevice();
        session.start();
        recorder = session;
        pumps = new Pump[] {
                new Pump("A1s:cmd", session, session.getCmdPipeIn(), cmd),
                new Pump("A1s:data", session, session.getDataPipeIn(), data)};
        for (Pump pump : pumps) {
            pump.start();
        }
    }

    private synchronized void endSession() {
        if (recorder != null) {
            recorder.shutdown();
            recorder = null;
            for (Pump pump : pumps) {
                pump.interrupt();
            }
        }
        notifying.clear();
    }

    /**
     * Sends one notification, as the stack delivers it to the app. It carries its value in a
     * characteristic of its own: the GATT shadow hands the app this stand-in's characteristic objects,
     * so a value set on them from the pump's thread could replace a command between the app's
     * setValue and the shadow's reading of it.
     */
    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        synchronized (this) {
            if (app == null || !notifying.contains(characteristic.getUuid())) {
                return;   // not subscribed: the recorder cannot send it
            }
            BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(characteristic.getUuid(),
                    characteristic.getProperties(), characteristic.getPermissions());
            notified.setValue(value);
            app.onCharacteristicChanged(gatt, notified, value);
        }
    }

    /** Releases a held stream a moment after a command result went out. */
    private void answered(byte[] sent, int length) {
        answerParser.feed(sent, 0, length);
        Packet packet;
        while ((packet = answers.poll()) != null) {
            if (packet.getType() == 244 && streamHeld) {
                radio.schedule(() -> streamHeld = false, STREAM_START_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** The app switched the notifications of a characteristic, as the recorder sees it. */
    private void subscribe(UUID target, boolean enable) {
        if (!enable) {
            notifying.remove(target);
            return;
        }
        if (DATA.equals(target)) {
            streamHeld = true;
        }
        notifying.add(target);
        if (CMD.equals(target)) {
            startSession();
        }
    }

    /** Reads what the recorder sends on one pipe and notifies it in pieces of at most MTU - 3 bytes. */
    private final class Pump extends Thread {
        private final MockDevice session;
        private final InputStream in;
        private final BluetoothGattCharacteristic characteristic;

        Pump(String name, MockDevice session, InputStream in, BluetoothGattCharacteristic characteristic) {
            super(name);
            setDaemon(true);
            this.session = session;
            this.in = in;
            this.characteristic = characteristic;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[MAX_MTU - 3];
            while (recorder == session) {
                try {
                    // Waits for the recorder to send (a waiting read also wakes the pipe's writer).
                    int read = in.read(buffer, 0, mtu - 3);
                    if (read < 0) {
                        return;
                    }
                    // The pump may wait in read before the hold begins, so what it read is held too.
                    while (characteristic == data && streamHeld) {
                        Thread.sleep(10);
                    }
                    if (read > 0) {
                        notifyApp(characteristic, Arrays.copyOf(buffer, read));
                        if (characteristic == cmd) {
                            answered(buffer, read);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** What the GATT shadow reports for the app's requests, seen by the recorder on the way. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The app's disconnect(): the recorder ends its session, and the stack reports the
                // link down once the terminate exchange is over, not inside the app's call. A link
                // that a quicker reconnect has replaced reports nothing: the app closed its handle.
                endSession();
                radio.schedule(() -> {
                    if (gatt == g) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                }, LINK_DOWN_MS, TimeUnit.MILLISECONDS);
            } else {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, MAX_MTU);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (SERIAL.equals(characteristic.getUuid())) {
                // The serial is readable only over an encrypted link: the read pairs the tablet.
                shadowOf(device).setBondState(bondAfterRead ? BluetoothDevice.BOND_BONDING : BluetoothDevice.BOND_BONDED);
                if (bondAfterRead) {
                    radio.schedule(() -> {
                        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
                    }, CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
                }
            }
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCC.equals(descriptor.getUuid())) {
                UUID target = descriptor.getCharacteristic().getUuid();
                boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                radio.schedule(() -> subscribe(target, enable), CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            MockDevice session = recorder;
            if (CMD.equals(characteristic.getUuid()) && session != null) {
                byte[] bytes = characteristic.getValue().clone();
                OutputStream toRecorder = session.getRespPipeOut();
                radio.schedule(() -> {
                    try {
                        toRecorder.write(bytes);
                        toRecorder.flush();
                    } catch (IOException e) {
                        // the session has ended
                    }
                }, CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
