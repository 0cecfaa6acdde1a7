package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.zip.CRC32;

/**
 * Cuts the console's byte stream into SerialPacket frames (see SerialPacket: a 24-byte header with
 * its CRC32 over bytes 4..23 at offset 0, the payload CRC32 at 16 and the payload length at 20,
 * then the payload) and puts each one on the output queue. Bytes that do not start a valid header
 * are skipped one at a time; a frame with a bad payload CRC is dropped.
 */
public class CommandParser {
    private static final int HEADER_LENGTH = 24;
    private static final int MAX_PAYLOAD = 1 << 20;

    public final BlockingQueue<BinaryEncodable> out;
    private byte[] pending = new byte[0];

    public CommandParser(BlockingQueue<BinaryEncodable> out) {
        this.out = out;
    }

    public void parse(byte[] buf, int off, int len) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream(pending.length + len);
        joined.write(pending, 0, pending.length);
        joined.write(buf, off, len);
        byte[] data = joined.toByteArray();

        int pos = 0;
        while (data.length - pos >= HEADER_LENGTH) {
            if (crc(data, pos + 4, HEADER_LENGTH - 4) != ByteUtils.readInt(data, pos)) {
                pos++;
                continue;
            }
            int payloadLength = ByteUtils.readInt(data, pos + 20);
            if (payloadLength < 0 || payloadLength > MAX_PAYLOAD) {
                pos++;
                continue;
            }
            if (data.length - pos < HEADER_LENGTH + payloadLength) {
                break;
            }
            if (crc(data, pos + HEADER_LENGTH, payloadLength) != ByteUtils.readInt(data, pos + 16)) {
                Logger.warn("Console packet with a bad payload checksum dropped");
            } else {
                byte[] frame = new byte[HEADER_LENGTH + payloadLength];
                System.arraycopy(data, pos, frame, 0, frame.length);
                try {
                    out.put(new SerialPacket(frame));
                } catch (InterruptedException e) {
                    Logger.warn("interrupted");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            pos += HEADER_LENGTH + payloadLength;
        }
        pending = new byte[data.length - pos];
        System.arraycopy(data, pos, pending, 0, pending.length);
    }

    private static int crc(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        return (int) crc.getValue();
    }
}
