/*
 * Parses and validates a fixed 40-byte little-endian header starting at a given offset in a byte
 * array. The layout is a 16-bit marker, a 16-bit checksum over the remaining 36 bytes, a 64-bit
 * timestamp and fourteen 16-bit fields. The marker and checksum are checked before any field is
 * read, and a mismatch throws InvalidHeaderException, which is unchecked.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.Locale;

public class ConsoleHeader {
    public static class InvalidHeaderException extends InvalidParameterException {
        public InvalidHeaderException(String msg)
        {
            super(msg);
        }
    }

    public final short firmwareVersion;
    public final long timestamp;

    public final short productId;
    public final short hardwareRevision;

    public final short statusFlags;
    public final short deviceType;
    public final short configFlags;

    public final short reserved1;
    public final short length;

    public final short reserved2;
    public final short reserved3;
    public final short reserved4;
    public final short reserved5;
    public final short reserved6;
    public final short reserved7;

    public ConsoleHeader(byte[] payload, int offset) {
        // ByteBuffer.wrap starts at offset with 40 bytes allowed; if payload is shorter than
        // offset + 40, wrap throws IndexOutOfBoundsException.
        ByteBuffer buf = ByteBuffer.wrap(payload, offset, 4 + 4 + 32);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        short marker = buf.getShort();
        short checksum = buf.getShort();

        // Every header starts with the marker 0xBADE
        if (marker != (short) 0xBADE) {
            throw new InvalidHeaderException(String.format(Locale.US, "Got invalid marker: 0x%04X", (int) marker));
        }

        // The checksum covers bytes offset+4 through offset+39, everything after the marker and
        // the checksum.
        int checksum2 = computeChecksum(payload, offset + 2 + 2, 36);
        if (checksum != checksum2) {
            throw new InvalidHeaderException(String.format(Locale.US, "Got invalid checksum: 0x%04X, expected 0x%04X", (int) checksum, (int) checksum2));
        }

        // Fields are read in wire order, which differs from declaration order: firmwareVersion
        // comes after hardwareRevision.
        timestamp = buf.getLong();

        productId = buf.getShort();
        hardwareRevision = buf.getShort();
        firmwareVersion = buf.getShort();

        statusFlags = buf.getShort();
        deviceType = buf.getShort();
        configFlags = buf.getShort();

        reserved1 = buf.getShort();
        length = buf.getShort();

        reserved2 = buf.getShort();
        reserved3 = buf.getShort();
        reserved4 = buf.getShort();
        reserved5 = buf.getShort();
        reserved6 = buf.getShort();
        reserved7 = buf.getShort();
    }

    /**
     * Masking with 0xFF makes each byte count as 0 to 255, so a byte of -1 adds 255. For a 36-byte
     * header the sum is at most 161 + 36 × 255 = 9341, so the 16-bit truncation only matters for
     * larger sizes.
     */
    public static int computeChecksum(byte[] payload, int offset, int size) {
        // Sum of the bytes, seeded with 161, truncated to 16 bits
        int sum = 161;
        for (int idx = 0; idx < size; ++idx) {
            sum+= payload[offset + idx] & 0xFF;
        }
        return sum & 0xffff;
    }
}
