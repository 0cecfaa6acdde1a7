/*
 * Runs the read loop for a Bluetooth command stream once connected. It polls the input stream and
 * decodes the bytes with a single PacketDecoder that is reused across reads. Each decoded event
 * goes to the command handler. When an event's timestamp is a multiple of 250 and the state
 * tracker reports stale state, the event is sent along with the current wall-clock time, converted
 * by the tracker and multiplied by 1000. Every other event is added plainly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CommandReadThread extends BluetoothConnectionThread {
    public final PacketDecoder packetDecoder = new PacketDecoder();

    public final CommandHandler packetHandler;
    public final DeviceStateTracker syncClock;

    public CommandReadThread(String displayName, int protocolVersion, MessageListener callback, CommandHandler packetHandler, DeviceStateTracker syncClock) {
        super(displayName, protocolVersion, callback);
        this.messageType = NoxMessageType.NoxC1Adc;
        this.packetHandler = packetHandler;
        this.syncClock = syncClock;
    }

    @Override
    public void onConnected() {
        final byte[] buf = new byte[1024];
        int read;
        try {
            while (true) {
                final InputStream stream = inputStream;
                if (stream != null) {
                    // available() is checked first so the loop sleeps 20 ms instead of blocking in
                    // read when no data has arrived.
                    final int available = stream.available();
                    if (available == 0) {
                        // Nothing to read yet, poll again shortly
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // At most the buffer's 1024 bytes are read, and only the first read bytes are
                    // decoded.
                    read = available > 0 ? stream.read(buf, 0, 1024) : -1;
                } else {
                    read = -1;
                }
                if (read == -1) {
                    Logger.info("Bluetooth stream seems to have died...");
                    break;
                }
                {
                    ConsoleHeader[] events = packetDecoder.decode(buf, 0, read);
                    for (ConsoleHeader event : events) {
                        // A timestamp of 1000 passes the test (1000 % 250 == 0) while 1001 does
                        // not, so a sync is attempted only on those ticks.
                        if (event.timestamp%250L == 0L && syncClock.isDeviceStateStale()) {
                            packetHandler.addSampleAndSync(event, syncClock.convertToDeviceTime(System.currentTimeMillis())*1000L);
                        } else {
                            packetHandler.addSample(event);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException from the stream or decoder ends the loop, just as a -1 read or a
            // null stream does.
            Logger.error("Exiting cmd parser read thread");
            e.printStackTrace();
        }
        Logger.info("Exiting onConnected()");
    }

}
