/*
 * Parses a manufacturer-specific Bluetooth advertisement record into read-only status fields.
 * isValid is the gate: the AD type must be 0xFF, the data must be at least 15 bytes, and the first
 * little-endian 16-bit value must equal 1019. The constructor rechecks this before reading a fixed
 * 15-byte little-endian header. It then decodes whatever bytes follow the header as a UTF-8
 * nickname, cut at the first NUL character.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleSegmentStatus {
    public final int deviceType;
    public final int statusBitmask;
    public final int firmwareBuildNo;
    public final int deviceSerial;
    public final int recorderSerial;
    public final String deviceNickName;

    public static class BleStatusException extends Exception {
        public BleStatusException(String message) {
            super(message);
        }
    }

    /**
     * Checks that given advertisement data has the expected manufacturer specific identifier.
     */
    public static boolean isValid(AdStructureParser result) {
        // Check that only valid data came in:
        if (result.type != 0xFF) return false;
        final int MANUFACTURER_SPECIFIC_CODE = 1019;

        // Fifteen bytes is exactly the fixed header (2 + 1 + 2 + 2 + 4 + 4), so shorter data could
        // not be read fully by the constructor.
        if (result.data.length < 15) return false;
        ByteBuffer buffer = ByteBuffer.wrap(result.data);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        short manufacturerSpecificCode = buffer.getShort();
        // Masking with 0xffff makes the signed short an unsigned value from 0 to 65535 before it
        // is compared.
        return (manufacturerSpecificCode & 0xffff) == MANUFACTURER_SPECIFIC_CODE;
    }

    /**
     * Parses a <code>NoxBleSegmentStatus</code> from the given advertisement data.
     */
    public BleSegmentStatus(AdStructureParser result) throws BleStatusException {
        if (!isValid(result)) {
            throw new BleStatusException("Invalid message");
        }

        ByteBuffer buffer = ByteBuffer.wrap(result.data);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // skip the manufacturer specific code
        buffer.getShort();

        deviceType = buffer.get() & 0xFF;
        statusBitmask = buffer.getShort() & 0xFFFF;
        firmwareBuildNo = buffer.getShort() & 0xFFFF;
        // Both serials are read as signed ints with no mask, so a value with its top bit set comes
        // out negative.
        deviceSerial = buffer.getInt();
        recorderSerial = buffer.getInt();

        // After the 15-byte header the position is 15, and both measures equal data.length - 15:
        // for 20 bytes of data that leaves 5 nickname bytes, and for exactly 15 bytes it leaves an
        // empty array.
        int notEnteredLength = result.data.length - buffer.position();
        int remaining = buffer.remaining();
        int rawLength = Math.max(notEnteredLength, remaining);

        byte[] raw = new byte[rawLength];
        buffer.get(raw);
        // The length data.length + 1 - 16 equals data.length - 15, the size of raw, so the whole
        // tail is decoded.
        String converted = new String(raw, 0, result.data.length + 1 - 16, Charsets.Utf8);

        // Bytes after the first NUL, such as zero padding, are dropped; if there is no NUL, the
        // whole tail becomes the nickname.
        int nullCharIndex = converted.indexOf("\0");
        if (nullCharIndex > -1) {
            deviceNickName = converted.substring(0, nullCharIndex);
        } else {
            deviceNickName = converted;
        }
    }

    @Override
    public String toString() {
        return "NoxBleSegmentStatus{" +
                "deviceType=" + deviceType +
                ", statusBitmask=" + statusBitmask +
                ", firmwareBuildNo=" + firmwareBuildNo +
                ", deviceSerial=" + deviceSerial +
                ", recorderSerial=" + recorderSerial +
                ", deviceNickName='" + deviceNickName + '\'' +
                '}';
    }
}
