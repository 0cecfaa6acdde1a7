/*
 * Reassembles framed packets from a byte stream that may arrive in arbitrary pieces. feed keeps
 * its progress in fields between calls. It collects a six-byte header in a ring buffer and checks
 * the header checksum, then copies payload bytes until the announced size is reached. It verifies
 * the payload checksum and hands the payload to Packet.parse, queuing any result. Failures call
 * reset, which drops the partial packet and counts a resync.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class PacketParser {
    /**
     * Largest accepted payload size per packet type; types absent from the table fall back to 1024
     * wherever the table is read.
     */
    public static final SparseIntArray maxLengths = new SparseIntArray();
    static {
        maxLengths.put(90, 69);
        maxLengths.put(165, 8);
        maxLengths.put(255, 512);
        maxLengths.put(254, 512);
        maxLengths.put(253, 2);
        maxLengths.put(252, 2);
        maxLengths.put(251, 10);
        maxLengths.put(250, 513);
        maxLengths.put(249, 1024);
        maxLengths.put(248, 200);
        maxLengths.put(247, 37);
        maxLengths.put(246, 66817);
        maxLengths.put(245, 1281);
        maxLengths.put(244, 3);
        maxLengths.put(243, 50);
        maxLengths.put(242, 512);
        maxLengths.put(241, 6);
        maxLengths.put(240, 32);
        maxLengths.put(239, 32);
        maxLengths.put(238, 264);
        maxLengths.put(237, 512);

    }

    public final BlockingQueue<Packet> packetQueue;


    /**
     * Throws RuntimeException when the table's entry count differs from Packet.channelIds.length,
     * so a type added to one list but not the other fails at construction.
     */
    public PacketParser(BlockingQueue<Packet> packetQueue, String host) {
        this.packetQueue = packetQueue;
        // Sanity check
        if(maxLengths.size() != Packet.channelIds.length)
            throw new RuntimeException("Some channels exist without having a designated max length");
    }

    public static class PacketCount {
        public int type;
        public int count;
        public PacketCount(int t, int c) {
            type = t;
            count = c;
        }
    }

    /**
     * Per type, the payloads that passed both checksums and parsed without an exception, null
     * results included.
     */
    public final SparseIntArray packetCounts = new SparseIntArray();
    public final SparseIntArray errorCounts = new SparseIntArray();

    /**
     * Snapshot of packetCounts in ascending type order.
     */
    public PacketCount[] getPacketCounts() {
        PacketCount [] s = new PacketCount[packetCounts.size()];
        for(int i = 0; i < packetCounts.size(); i++) {
            s[i] = new PacketCount(packetCounts.keyAt(i), packetCounts.valueAt(i));
        }
        return s;
    }

    /**
     * Ring of the last six header bytes. headerWriteIndex keeps growing across packets and resets,
     * and the oldest byte sits at headerWriteIndex minus six, modulo six.
     */
    public int [] headerBuffer = new int[6];
    public int headerWriteIndex = 0;
    public int headerCount = 0;
    public int payloadPos = -1;
    public byte[] payload = null;
    public int headerChecksum = 0;
    public int expectedChecksum = 0;

    public int payloadSize = 0;
    public int packetType = -1;

    public int packetsRead = 0;

    /**
     * Clears header and payload state so the next six bytes form a new header. headerWriteIndex is
     * kept because header positions are computed relative to it.
     */
    public final void reset(boolean resyncInc) {

        if(resyncInc)
            resyncCount++;

        payloadSize = 0;

        expectedChecksum = 0;
        headerChecksum = 0;
        packetType = -1;

        payload = null;
        payloadPos = -1;
        headerCount = 0;
    }

    public int resyncCount = 0;
    public int getResyncCount() {
        return resyncCount;
    }

    /**
     * Consumes buf[offset, offset + size). A header or payload cut off at the end is finished by
     * the next call.
     */
    public void feed(byte[] buf, int offset, int size) {

        int pos = offset;
        while(pos < offset + size) {
            if(payload == null) {
                // In this branch we expect the header bytes to arrive.
                if(headerCount < 6) {
                    headerBuffer[(headerWriteIndex++) % 6] = ByteUtils.unsignedByte(buf[pos]);
                    headerCount++;
                    pos++;
                    continue;
                }
                else {
                    // Header layout from the oldest byte: header checksum, payload checksum low
                    // and high byte, packet type, and payload size low and high byte. Example:
                    // headerWriteIndex 8 gives headerPos 2, so the bytes are read from slots 2, 3,
                    // 4, 5, 0, 1.
                    int headerPos = ByteUtils.positiveMod(headerWriteIndex - 6, 6);

                    headerChecksum = headerBuffer[headerPos % 6];
                    expectedChecksum = headerBuffer[(headerPos + 1) % 6];
                    expectedChecksum |= headerBuffer[(headerPos + 2) % 6] << 8;
                    packetType = headerBuffer[(headerPos + 3) % 6];
                    payloadSize = headerBuffer[(headerPos + 4) % 6];
                    payloadSize |= headerBuffer[(headerPos + 5) % 6] << 8;

                    int actualChecksum = ByteBufferReader.computeChecksum(expectedChecksum, packetType, payloadSize);
                    if(headerChecksum != actualChecksum) {

                        Logger.warn("Bad header checksum, advancing reader by 1 and resetting state.");
                        this.resyncCount++;

                        // Does not consume bytes in buf, but does get rid of the oldest header byte stored in
                        // headerBuffer.
                        headerCount--;
                        continue;
                    }
                    else {
                        payload = new byte[payloadSize];
                        payloadPos = 0;
                    }
                }
            }

            // An oversized payload discards the whole header, so six fresh bytes are needed. A bad
            // header checksum, by contrast, slides the window by only one byte.
            if(payloadSize > maxLengths.get(packetType, 1024)){
                Logger.warn("Illegal packet size, payload size: %d, packet type: 0x%X", payloadSize, packetType);
                reset(true);
                continue;
            }

            // In this brach, we expect payload bytes to arrive. We read as much as possible from buf
            // into payload, then handle any residual bytes as new headers again.
            int bytesCanBeConsumed = Math.min(offset + size - pos, payload.length - payloadPos);
            System.arraycopy(buf, pos, payload, payloadPos, bytesCanBeConsumed);
            payloadPos += bytesCanBeConsumed;
            pos += bytesCanBeConsumed;

            // Once the last payload byte arrives, the payload checksum is compared with the
            // two-byte value from the header.
            if(payloadPos == payload.length) {
                ByteBufferReader reader = new ByteBufferReader(payload, 0, payload.length);
                PacketBuffer p = new PacketBuffer(reader, payloadSize, packetType);
                int crc = p.payloadChecksum();
                if (crc != expectedChecksum) {
                    p.payloadChecksum();
                    Logger.warn("Invalid checksum, skipping %d bytes, packetType: 0x%X", payloadSize, packetType);
                    Logger.warn("Dumping corrupted packet:");

                    String [] headerBytes = new String[6];
                    String [] payloadBytes = new String[payload.length];

                    int headerPos = ByteUtils.positiveMod(headerWriteIndex - 6, 6);
                    for(int i = 0; i < 6; i++) {
                        headerBytes[i] = String.format("%02X", (headerBuffer[(headerPos + i) % 6]));
                    }
                    for(int i = 0; i < payload.length; i++) {
                        payloadBytes[i] = String.format("%02X", payload[i] & 0xff);
                    }

                    Logger.warn("HEADER: %s", TextUtils.join(" ", headerBytes));
                    Logger.warn("PAYLOAD: %s", TextUtils.join(" ", payloadBytes));
                    // The whole payload is dropped, and header collection restarts with the next
                    // byte.
                    reset(true);
                    continue;
                }

                boolean isResync = false;
                try {
                    Packet packet = Packet.parse(p);
                    if(packet != null) {
                        // put blocks while the queue is full, so a slow consumer stalls feed. An
                        // interruption is handled as a parse failure below.
                        packetQueue.put(packet);
                    }
                    packetCounts.put(packetType, packetCounts.get(packetType, 0) + 1);
                } catch (IOException | Packet.PacketException | InterruptedException | IllegalArgumentException ex) {
                    // Any of these exceptions marks a resync and skips the per-type count.
                    isResync = true;
                    ex.printStackTrace();
                }
                finally {
                    // Runs for parsed and failed payloads alike, so packetsRead counts every
                    // payload that passed its checksum.
                    packetsRead++;
                    if(packetsRead % 1000 == 0) {
                        Logger.info("Just read packet no. %d", packetsRead);
                    }
                    reset(isResync);
                }
            }
        }
    }
}
