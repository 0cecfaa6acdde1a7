/*
 * Reads raw bytes from a Bluetooth input stream on its connection thread and hands each chunk to
 * the CommandParser. onConnected polls available() every 20 ms while nothing is buffered and reads
 * up to 1024 bytes once data is there. The loop stops when the stream ends or is missing, the
 * thread is interrupted, or an IOException occurs.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader extends BluetoothConnectionThread {

    public final CommandParser commandParser;

    public StreamReader(String streamId, MessageListener messageListener, CommandParser commandParser) {
        super(streamId, 3, messageListener);
        this.messageType = NoxMessageType.NoxConsole;
        this.commandParser = commandParser;
    }

    @Override
    public void onConnected() {
        try {

            while (true) {
                byte[] bytes = new byte[1024];
                // len stays -1 if the stream is null or available() is negative, and that is then
                // treated as a dead stream.
                int len = -1;
                InputStream stream = inputStream;

                if (stream != null) {
                    int available = stream.available();

                    if (0 <= available) {

                        if (0 < available) {
                            len = stream.read(bytes, 0, bytes.length);
                        }
                        else {
                            // Nothing buffered yet, wait a little and poll again
                            try {
                                Thread.sleep(20L);
                                continue;
                            }
                            catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                                // Restores the interrupt flag before leaving the loop so the
                                // caller can still see it.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }

                if (len == -1) {
                    Logger.info("Bluetooth stream seems to have died...");
                    break;
                }

                // Copies only the bytes read; for example, a 37-byte read yields a 37-byte array
                // passed with offset 0 and length 37.
                byte[] readBuffer = new byte[len];
                System.arraycopy(bytes, 0, readBuffer, 0, len);

                commandParser.parse(readBuffer, 0, len);

            }
        }
        catch (IOException e) {
            Logger.debug("Exiting cmd parser read thread");
            e.printStackTrace();
        }

        Logger.info("Exiting onConnected()");
    }
}
