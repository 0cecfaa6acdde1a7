/*
 * Represents a type-246 packet holding a 4-byte counter, a 13-byte fixed name field and a trailing
 * payload, either read from a PacketBuffer or built from values and serialized back with toBytes.
 */
package unnamed;

import java.io.IOException;

public class DeviceIdMessage extends Packet {
    private static final int NAME_LENGTH = 13;

    public final int counter;
    public final String deviceName;
    public final byte[] payload;

    public DeviceIdMessage(PacketBuffer buffer) throws IOException {
        super(246, buffer.getPayloadLength());
        counter = (int) buffer.readUInt32();
        deviceName = buffer.readString(NAME_LENGTH);
        // Skips what remains of the 13-byte name field, counting the name plus one terminator byte
        // as already read; a 3-character name skips 9 bytes.
        buffer.skip(NAME_LENGTH - (deviceName.length() + 1));
        // The payload is whatever follows the 17 header bytes; a length of 30 gives 13 payload
        // bytes.
        final int payloadLength = length - 4 - NAME_LENGTH;
        if (payloadLength < 0) {
            throw new IOException("Invalid device id message length: " + length);
        }
        payload = new byte[payloadLength];
        buffer.readBytes(payload, 0, payload.length);
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }

    public byte[] toBytes() {
        PacketBuffer body = super.createBuffer();

        body.writeInt(counter);

        byte[] name = ByteUtils.encodeFixed(deviceName, Charsets.ASCII, NAME_LENGTH);

        body.writeBytes(name);

        body.writeBytes(payload);

        finish(body);

        return body.toByteArray();
    }

    public DeviceIdMessage(String deviceName, int counter, byte[] payload) {
        // 17 is the 4-byte counter plus the 13-byte name field.
        super(246, payload.length + 17);
        this.counter = counter;
        this.deviceName = deviceName;
        this.payload = payload;
    }
}
