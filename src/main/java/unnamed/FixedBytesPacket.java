/*
 * Packet with a fixed 32-byte payload. One constructor reads the payload from a PacketBuffer,
 * another wraps given bytes, and serialize writes the payload and a zero int before finishing the
 * buffer.
 */
package unnamed;

import java.io.IOException;

public class FixedBytesPacket extends Packet {
    public final byte[] payload;

    /**
     * The payload length goes to the base constructor; exactly 32 payload bytes follow.
     */
    public FixedBytesPacket(PacketBuffer buffer) throws IOException {
        super(240, buffer.getPayloadLength());
        // The array size is fixed at 32, whatever payload length the buffer reports.
        this.payload = new byte[32];
        buffer.readBytes(this.payload, 0, this.payload.length);
    }

    @Override
    public void validate() throws Packet.PacketException {
        super.validate();
    }

    public byte[] serialize() {
        PacketBuffer buffer = super.createBuffer();
        buffer.writeBytes(this.payload);
        buffer.writeInt(0);
        this.finish(buffer);
        return buffer.toByteArray();
    }

    public FixedBytesPacket(byte[] payload) {
        super(240, 32);
        this.payload = payload;
    }
}
