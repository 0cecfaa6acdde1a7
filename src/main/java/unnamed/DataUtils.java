package unnamed;

import java.nio.ByteBuffer;

/** Helpers for the channel info bytes and the sample filters. */
public final class DataUtils {

    private DataUtils() {
    }

    /** The mean of each whole block of factor values; a partial block at the end is dropped. */
    public static double[] decimate(double[] values, int factor) {
        double[] out = new double[values.length / factor];
        for (int i = 0; i < out.length; i++) {
            double sum = 0;
            for (int j = 0; j < factor; j++) {
                sum += values[i * factor + j];
            }
            out[i] = sum / factor;
        }
        return out;
    }

    /** A big-endian int byte count followed by the UTF-8 bytes; read back by decodeString. */
    public static byte[] encodeString(String s) {
        byte[] bytes = ByteUtils.nullToEmpty(s).getBytes(Charsets.Utf8);
        return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }

    public static String decodeString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, Charsets.Utf8);
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }
}
