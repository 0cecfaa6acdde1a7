package unnamed;

/** Little-endian sample reads from raw channel data, each at a byte offset. */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    public static int readUInt8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUInt16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static int readUInt24(byte[] data, int offset) {
        return readUInt16(data, offset) | (data[offset + 2] & 0xFF) << 16;
    }

    /** The unsigned value does not fit an int above 0x7FFFFFFF: its low 32 bits are returned. */
    public static int readUInt32(byte[] data, int offset) {
        return readUInt24(data, offset) | (data[offset + 3] & 0xFF) << 24;
    }

    public static int readInt8(byte[] data, int offset) {
        return data[offset];
    }

    public static int readInt16(byte[] data, int offset) {
        return (short) readUInt16(data, offset);
    }

    public static int readInt24(byte[] data, int offset) {
        return readUInt24(data, offset) << 8 >> 8;
    }

    public static int readInt32(byte[] data, int offset) {
        return readUInt32(data, offset);
    }

    /** One G.711 mu-law byte as a 16-bit linear sample. */
    public static int readULaw8(byte[] data, int offset) {
        int u = ~data[offset] & 0xFF;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0F;
        int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return (u & 0x80) != 0 ? -sample : sample;
    }
}
