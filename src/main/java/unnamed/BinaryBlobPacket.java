/*
 * Holds a packet with id 238 whose payload is an 8-byte long timestamp followed by raw bytes
 * filling the rest. The buffer constructor reads the timestamp first and then the data. serialize
 * writes the two fields back in that same order. The second constructor builds a packet in memory
 * and sets its length to the data size plus 8.
 */
package unnamed;

import java.io.IOException;

public class BinaryBlobPacket extends Packet {
    public final long timestamp;
    public final byte[] data;

    public BinaryBlobPacket(PacketBuffer buffer) throws IOException {
        super(238, buffer.getPayloadLength());
        this.timestamp = buffer.readLong();
        // dataLen is whatever follows the timestamp. For example, a payload length of 20 leaves 12
        // data bytes. Any length under 8 gives a negative count and is rejected with an
        // IOException.
        int dataLen = length - 8;
        if (length < 8 || dataLen < 0) {
            throw new IOException("Invalid binary blob length: " + length);
        }
        this.data = new byte[dataLen];
        buffer.readBytes(this.data, 0, dataLen);
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }

    public byte[] serialize() {
        PacketBuffer buffer = super.createBuffer();
        buffer.writeLong(this.timestamp);
        buffer.writeBytes(this.data);
        this.finish(buffer);
        return buffer.toByteArray();
    }

    public BinaryBlobPacket(long timestamp, byte[] data) {
        super(238, data.length + 8);  // timestamp + data
        this.timestamp = timestamp;
        this.data = data;
    }
}
