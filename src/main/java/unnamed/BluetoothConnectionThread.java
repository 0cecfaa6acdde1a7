package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One RFCOMM link to a device: opens the link to address on channel port, hands its streams to the
 * subclass's onConnected(), and reports each step to its listener as (connecting, connected):
 * (true, false) before opening, (false, true) once open, (false, false) when the link is closed or
 * could not be opened. The demo device's address gets the app's MockDevice pipes instead of a socket.
 */
public abstract class BluetoothConnectionThread extends Thread {
    public static final String DEMO_ADDRESS = "9E:8B:10:11:00:11";

    /**
     * The one demo device; the command link creates and starts it and shuts it down on cancel(),
     * the data link uses the one the command link made.
     */
    public static MockDevice mockDevice;

    public final String address;
    public final int port;
    public final MessageListener listener;
    public NoxMessageType messageType;
    public InputStream inputStream;
    public OutputStream outputStream;
    public BluetoothSocket socket;
    public volatile boolean cancelled = false;
    private final Object streamLock = new Object();

    public BluetoothConnectionThread(String address, int port, MessageListener listener) {
        super("BluetoothConnectionThread " + address + ":" + port);
        this.address = address;
        this.port = port;
        this.listener = listener;
    }

    /**
     * Runs on this thread once the streams are open; returning closes the link.
     */
    public abstract void onConnected();

    @Override
    public void run() {
        listener.onMessage(messageType, true, false, address, port);
        try {
            if (DEMO_ADDRESS.equals(address)) {
                openDemoLink();
            } else {
                openSocket();
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            Logger.warn("Could not connect to %s on port %d (%s): %s", address, port, messageType, e.toString());
            closeStreams();
            listener.onMessage(messageType, false, false, address, port);
            return;
        }
        if (cancelled) {
            closeStreams();
            listener.onMessage(messageType, false, false, address, port);
            return;
        }

        Logger.info("Connected to %s on port %d (%s)", address, port, messageType);
        listener.writeTo(outputStream);
        listener.onMessage(messageType, false, true, address, port);
        try {
            onConnected();
        } catch (Throwable e) {
            Logger.info("Link to %s on port %d ended: %s", address, port, e.toString());
        }
        closeStreams();
        listener.onMessage(messageType, false, false, address, port);
    }

    private void openSocket() throws IOException, ReflectiveOperationException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("no Bluetooth adapter");
        }
        adapter.cancelDiscovery();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // RFCOMM on a fixed channel (the recorder serves its links on channels 1 to 3).
        socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, port);
        socket.connect();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    private void openDemoLink() throws IOException {
        synchronized (BluetoothConnectionThread.class) {
            if (messageType == NoxMessageType.NoxCmd) {
                if (mockDevice != null) {
                    mockDevice.shutdown();
                }
                mockDevice = new MockDevice();
                mockDevice.start();
                inputStream = new PipeInputStream(mockDevice.getCmdPipeIn());
                outputStream = mockDevice.getRespPipeOut();
            } else if (messageType == NoxMessageType.NoxData && mockDevice != null) {
                inputStream = new PipeInputStream(mockDevice.getDataPipeIn());
                outputStream = mockDevice.getStatePipeOut();
            } else {
                throw new IOException("the demo device has no " + messageType + " link");
            }
        }
    }

    /**
     * Closes the link; the cmd link of the demo device also shuts the device down.
     */
    public void cancel() {
        cancelled = true;
        closeStreams();
        if (DEMO_ADDRESS.equals(address) && messageType == NoxMessageType.NoxCmd) {
            synchronized (BluetoothConnectionThread.class) {
                if (mockDevice != null) {
                    mockDevice.shutdown();
                    mockDevice = null;
                }
            }
        }
        interrupt();
    }

    private void closeStreams() {
        synchronized (streamLock) {
            try {
                if (socket != null) {
                    socket.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.debug("Closing link to %s: %s", address, e.toString());
            }
        }
    }

    /**
     * A pipe end that, like a socket stream, fails available() once it is closed (a closed pipe
     * would report 0 bytes forever).
     */
    static class PipeInputStream extends FilterInputStream {
        private volatile boolean closed = false;

        PipeInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int available() throws IOException {
            if (closed) {
                throw new IOException("link closed");
            }
            return super.available();
        }

        /**
         * Like a socket, reading makes room for the writer at once: a pipe wakes a writer waiting on
         * its full 1 KB buffer only from a read that finds it empty, else after 1 s, so a reader that
         * polls available() would get 1 KB a second.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            synchronized (in) {
                in.notifyAll();
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            closed = true;
            super.close();
        }
    }
}
