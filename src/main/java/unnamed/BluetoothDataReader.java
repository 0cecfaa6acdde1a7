/*
 * Runs the data link of a Bluetooth connection. Every chunk read from the input stream goes onto
 * the shared outbound byte queue. Meanwhile, an inner KeepAliveWriter thread writes a single 255
 * byte whenever more than three seconds have passed since its last write. Both threads share
 * outputStream and lastWriteNanos, and the writer is asked to stop whenever the read loop ends,
 * normally or by exception.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class BluetoothDataReader extends BluetoothConnectionThread {
    /**
     * System.nanoTime of the last keepalive byte; in this file only the keepalive writer sets it
     * after the reset at connect.
     */
    public long lastWriteNanos;

    public BluetoothDataReader(String path, int typeId, SyncStateListener listener) {
        super(path, typeId, listener);
        this.messageType = NoxMessageType.NoxData;
    }

    @Override
    public void onConnected() {
        KeepAliveWriter keepAliveWriter = new KeepAliveWriter();
        try {
            this.lastWriteNanos = 0L;
            keepAliveWriter.start();
            BlockingQueue<byte[]> queue = QueueManager.getInstance().getOutboundBytes();
            while (this.inputStream != null) {
                byte[] buffer = new byte[1024];
                // Blocking read: -1 ends the loop, and an IOException leaves through the catch
                // below.
                int read = this.inputStream.read(buffer, 0, 1024);
                if (read != -1) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    try {
                        queue.put(chunk);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                Logger.debug("Bluetooth stream seems to have died...");
                break;
            }
            keepAliveWriter.requestStop();
            Logger.debug("Exiting onConnected()");
        } catch (Throwable throwable) {
            // The writer is stopped before rethrowing so it does not keep writing after the reader
            // has failed.
            keepAliveWriter.requestStop();
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions from the read loop without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public class KeepAliveWriter extends Thread {
        /**
         * Cleared by requestStop and checked once per loop pass.
         */
        public boolean running = true;

        public KeepAliveWriter() {
            super("BluetoothKeepaliveWriter");
        }

        public void requestStop() {
            this.running = false;
            // The interrupt wakes the writer from its 500 ms sleep so it notices running is false
            // sooner.
            interrupt();
        }

        @Override
        public void run() {
            while (this.running) {
                // 3000000000 ns is 3 s. Because this is checked every 500 ms, a keepalive goes out
                // between about 3 and 3.5 s after the previous one.
                if (System.nanoTime() - BluetoothDataReader.this.lastWriteNanos > 3000000000L) {
                    if (BluetoothDataReader.this.outputStream != null) {
                        try {
                            BluetoothDataReader.this.outputStream.write(255);
                            BluetoothDataReader.this.lastWriteNanos = System.nanoTime();
                        } catch (IOException e) {
                            Logger.warn("Exiting data write thread (Bluetooth keepalive thread)");
                            return;
                        }
                    } else {
                        // With no output stream, the writer ends for good instead of retrying.
                        return;
                    }
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop then re-checks running.
                    e.printStackTrace();
                }
            }
        }
    }
}
