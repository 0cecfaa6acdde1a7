/*
 * Turns a byte stream into Co2Packet events. Each byte goes into a 6-byte ring buffer, and a frame
 * is 0xFF, type, id, value and a two-byte big-endian checksum equal to id + value. Once a frame is
 * found, its phase is stored in chksumOffset and checked again every 6 bytes; a mismatch clears
 * the phase, and the parser goes back to testing every byte. Packets go to outQueue stamped with
 * the time from the last onTimestamp, and repeats of an id before the next onTimestamp are stamped
 * -1.
 */
package unnamed;

import android.util.SparseBooleanArray;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

public class FrameParser2 implements DataSink {

    public final BlockingQueue<ChannelEvent> outQueue;
    public final int sourceId;

    /**
     * Ring buffer of the last 6 bytes; after count is incremented, window[count % 6] is the oldest
     * byte, and a frame is read forward from there.
     */
    public int[] window = new int[6];
    /**
     * Total bytes written so far; it positions both the ring buffer and the frame phase.
     */
    public int count = 0;
    /**
     * Value of count % 6 at which a frame was found, or -1 while searching.
     */
    public int chksumOffset = -1;
    public int lastValue = 0;

    /**
     * Time given by the last onTimestamp, or -1 before any.
     */
    public long baseTime = -1;

    /**
     * Ids already emitted since the last onTimestamp.
     */
    public SparseBooleanArray seenSequences = new SparseBooleanArray();

    public int resyncCount = 0;

    public FrameParser2(BlockingQueue<ChannelEvent> outQueue, int sourceId) {
        this.outQueue = outQueue;
        this.sourceId = sourceId;
        Objects.requireNonNull(outQueue, "outQueue should never be null");
    }

    /**
     * Adds len entries starting at off, wrapping around the end of w.
     */
    public static int sumWindow(int[] w, int off, int len) {
        int s = 0;

        for (int i = 0; i < len; i++) {
            s += w[wrapIndex(off + i, w.length)];
        }

        return s;
    }

    /**
     * Modulo that stays non-negative: wrapIndex(-1, 6) is 5 and wrapIndex(7, 6) is 1.
     */
    public static int wrapIndex(int i, int windowSz) {
        return ((i % windowSz) + windowSz) % windowSz;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {

        for(int bi = 0; bi < count; ++ bi) {
            int curByte = ByteUtils.toUnsigned(buffer[offset + bi]);

            window[this.count++ % window.length] = curByte;

            // While searching, a frame can be found after any byte, and the phase is fixed from
            // that byte.
            if (this.chksumOffset < 0 && hasValidChecksum()) {
                this.chksumOffset = this.count % window.length;
                Logger.debug("Found chksum, offset: %d, loc: %d", this.chksumOffset, this.count);
            }

            // Once the phase is known, frames are checked only every 6 bytes. The byte that set
            // the phase passes this test too, so its frame is emitted at once.
            if (this.chksumOffset >= 0 && (this.count % window.length) == this.chksumOffset) {
                if (hasValidChecksum()) {
                    // Offsets 1 to 3 from the oldest byte are type, id and value. For example,
                    // window FF 01 F0 20 01 10 gives id 0xF0 and value 0x20, and the checksum
                    // 0x0110 equals 0xF0 + 0x20.
                    int t = window[(this.count + 1) % window.length];
                    int p = window[(this.count + 2) % window.length];
                    int v = window[(this.count + 3) % window.length];

                    Co2Packet v2pkt;

                    long timestamp = baseTime;

                    // we can mark *every* point after the base point as past by keeping track of what was seen after the base
                    if (seenSequences.get(p)) {
                        timestamp = -1;
                    }

                    v2pkt = new Co2Packet(timestamp, t, p, v, this.sourceId);
                    seenSequences.put(p, true);

                    try {
                        // put blocks while the queue is full; on interrupt, the flag is restored
                        // and the rest of the buffer is dropped.
                        outQueue.put(v2pkt);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                else { // lost checksum state, reset
                    Logger.warn("Lost checksum, resetting chksum location (loc: %d)", this.count);
                    resetState(true);
                }
            }
        }
    }

    public static class Co2Packet implements ChannelEvent {

        public final long timestamp;
        public final int type;
        public final int id;
        public final int value;
        public final int source;

        public Co2Packet(long timestamp, int type, int id, int value, int source) {
            this.timestamp = timestamp;
            this.type = type;
            this.id = id;
            this.value = value;
            this.source = source;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Only id 240 with type 171 is scaled: value 53 becomes 53 * 7.50061683 / 10 = 39.75,
         * truncated to 39. All other packets return value unchanged.
         */
        public int getScaledValue() {
            if (id == 240 && type == 171) return (int) (value * 7.50061683 / 10.0);

            return value;
        }

        public PacketType getPacketType() {
            // Maps each known id to a packet type; any other id is Unknown.
            switch(id) {
                case 0xf0: // etco2
                    return PacketType.Etco2;
                case 0xf1: // respiration
                    return PacketType.RespirationRate;
                case 0xf2: // graph
                    return PacketType.Co2Graph;
                case 0xf3: // alarm
                    return PacketType.CapnographyAlarm;
                case 0xf8: // system alarm
                    return PacketType.SystemAlarm;
                case 0xfa: // limit alarm
                    return PacketType.LimitAlarm;
                default:
                    return PacketType.Unknown;
            }
        }

        public int getSource() {
            return source;
        }

        public enum PacketType {
            Etco2,
            RespirationRate,
            Co2Graph,
            CapnographyAlarm,
            SystemAlarm,
            LimitAlarm,
            Unknown
        }
    }

    /**
     * Sets the base time and forgets the seen ids, so the next packet of each id carries this
     * time.
     */
    @Override
    public void onTimestamp(long tSystem) {
        baseTime = tSystem;
        seenSequences.clear();
    }


    /**
     * Clearing chksumOffset makes write search at every byte again; window and count are kept.
     */
    public final void resetState(boolean resync) {
        if (resync) {
            ++resyncCount;
        }

        chksumOffset = -1;
        Logger.warn("Clearing parser state");
    }

    /**
     * Checks the 6 bytes starting from the oldest: the first must be 0xFF, and bytes 4 and 5 read
     * as a big-endian number must equal the sum of bytes 2 and 3.
     */
    public final boolean hasValidChecksum() {
        if (window[count % window.length] != 0xff) return false;

        int checksum = sumWindow(window, (count + 2) % window.length, 2);

        int checkVal = (window[(count + 4) % window.length] << 8) + window[(count + 5) % window.length];

        return checksum == checkVal;
    }
}
