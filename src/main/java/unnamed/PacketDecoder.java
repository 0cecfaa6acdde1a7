package unnamed;

import java.util.ArrayList;

/**
 * Cuts the C1 ADC byte stream into 40-byte ConsoleHeader frames, each starting with the marker
 * 0xBADE (little-endian). Bytes before a marker, and a marker whose frame fails its checksum, are
 * skipped; an unfinished frame is kept for the next call.
 */
public class PacketDecoder {
    private static final int FRAME_LENGTH = 40;

    private byte[] pending = new byte[0];

    public ConsoleHeader[] decode(byte[] buf, int off, int len) {
        byte[] data = new byte[pending.length + len];
        System.arraycopy(pending, 0, data, 0, pending.length);
        System.arraycopy(buf, off, data, pending.length, len);

        ArrayList<ConsoleHeader> frames = new ArrayList<>();
        int pos = 0;
        while (data.length - pos >= FRAME_LENGTH) {
            if ((data[pos] & 0xFF) != 0xDE || (data[pos + 1] & 0xFF) != 0xBA) {
                pos++;
                continue;
            }
            try {
                frames.add(new ConsoleHeader(data, pos));
                pos += FRAME_LENGTH;
            } catch (ConsoleHeader.InvalidHeaderException e) {
                Logger.debug("Skipping ADC frame: %s", e.getMessage());
                pos++;
            }
        }
        pending = new byte[data.length - pos];
        System.arraycopy(data, pos, pending, 0, pending.length);
        return frames.toArray(new ConsoleHeader[0]);
    }
}
