/*
 * Runs the command link of a Bluetooth connection. Once connected, it pauses briefly and starts
 * the shared ConnectionTracker with this thread's output stream, its listener and the BLE manager.
 * It then polls the input stream and pushes each chunk it reads onto the shared inbound byte
 * queue. When the stream ends or fails, the tracker is stopped.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Copies raw bytes from the command stream into the shared command queue, and runs the command
 * session (ConnectionTracker) on this link while it is open.
 */
public class BluetoothCommandReader extends BluetoothConnectionThread {
    public BluetoothCommandReader(String path, int typeId, SyncStateListener listener) {
        super(path, typeId, listener);
        this.messageType = NoxMessageType.NoxCmd;
    }

    @Override
    public void onConnected() {
        try {
            // A 200 ms pause before the session starts; an interrupt here is only logged and the
            // method carries on.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ConnectionTracker parser = ResponseHandlerHolder.getInstance();
        // The tracker writes through outputStream, so it starts before any reading; the finally
        // block stops it however the read loop ends.
        parser.start(this, this.outputStream, (SyncStateListener) this.listener, BleManagerHolder.getInstance());
        BlockingQueue<byte[]> queue = QueueManager.getInstance().getInboundBytes();
        try {
            readLoop:
            while (true) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read;
                    // The stream is polled with available() instead of blocking in read. Zero
                    // bytes means sleep 20 ms and check again; a negative count or a null stream
                    // counts as end of stream.
                    if (this.inputStream != null) {
                        int available = this.inputStream.available();
                        if (available >= 0) {
                            if (available <= 0) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            read = this.inputStream.read(buffer, 0, 1024);
                        } else {
                            read = -1;
                        }
                    } else {
                        read = -1;
                    }
                    if (read == -1) {
                        Logger.debug("Bluetooth stream seems to have died...");
                        break readLoop;
                    }
                    // Only the bytes actually read are queued, e.g. a 37-byte read gives a 37-byte
                    // chunk, not the 1024-byte buffer.
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    try {
                        // put blocks while the queue is full; if the thread is interrupted, this
                        // chunk is dropped and only logged.
                        queue.put(chunk);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Leaves only the inner loop, so the outer loop allocates a fresh buffer
                    // before the next read.
                    break;
                }
            }
        } catch (IOException e) {
            // An IOException from available or read ends the session the same way end of stream
            // does.
            Logger.info("Exiting cmd parser read thread");
            e.printStackTrace();
        } finally {
            parser.stop();
        }
        Logger.debug("Exiting onConnected()");
    }
}
