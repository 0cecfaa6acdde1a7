package unnamed;

import java.nio.ByteBuffer;

/**
 * Linear calibration of a C1 ADC channel: value * scale + offset. On the wire it is two
 * big-endian doubles, scale then offset (16 bytes).
 */
public class Calibrator {
    public final double scale;
    public final double offset;

    public Calibrator(double scale, double offset) {
        this.scale = scale;
        this.offset = offset;
    }

    public Calibrator(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        scale = buf.getDouble();
        offset = buf.getDouble();
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(16).putDouble(scale).putDouble(offset).array();
    }

    public double calibrate(double value) {
        return value * scale + offset;
    }
}
