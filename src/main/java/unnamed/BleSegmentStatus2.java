/*
 * Parses a BLE manufacturer-specific advertising structure with company id 1019 into device type,
 * serial and nickname. isValid screens the structure, and the constructor rejects anything that
 * fails it with InvalidMessageException.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleSegmentStatus2 {

    public static class InvalidMessageException extends Exception {

        public InvalidMessageException(String message) {
            super(message);
        }
    }

    public static boolean isValid(AdStructureParser parser) {
        if (parser.type != 0xff) {
            return false;
        }
        // Below 15 bytes, the fixed 8-byte head (2 id, 1 type, 1 unread, 4 serial) would leave
        // fewer than 7 nickname bytes.
        if (parser.data.length < 15) {
            return false;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(parser.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The company id is little-endian, and & 0xffff reads it unsigned.
        final int manufacturer = buffer.getShort() & 0xffff;
        if (manufacturer != 1019) {
            return false;
        }

        return true;
    }

    public final int deviceSerial, deviceType;
    public final String deviceNickName;

    public BleSegmentStatus2(AdStructureParser parser) throws InvalidMessageException {
        if (!isValid(parser)) {
            throw new InvalidMessageException("Invalid message");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(parser.data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Skips the company id that isValid already checked.
        buffer.getShort();

        deviceType = buffer.get() & 0xff;
        buffer.get();
        // Read as a signed little-endian int, so it can come out negative.
        deviceSerial = buffer.getInt();
        final byte[] nickNameBytes = new byte[buffer.remaining()];
        buffer.get(nickNameBytes);

        String tempNickName = new String(nickNameBytes, 0, nickNameBytes.length, Charsets.Utf8);
        // The nickname ends at the first NUL: bytes "Bob" followed by zeros give "Bob", and with
        // no NUL the whole decoded string is kept.
        final int nullPos = tempNickName.indexOf("\0");
        deviceNickName = tempNickName.substring(0, (nullPos > -1) ? nullPos : tempNickName.length());
    }

    @Override
    public String toString() {
        return "NoxBleSegmentStatus{" +
                "deviceType=" + deviceType +
                ", deviceSerial=" + deviceSerial +
                ", deviceNickName='" + deviceNickName + '\'' +
                '}';
    }
}
