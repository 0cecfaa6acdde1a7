package unnamed;

import java.io.IOException;

/**
 * Packet type 239: the device's 32-byte PIN challenge, answered with a PinResponse.
 */
public class PinChallenge extends Packet {
    public final byte[] challenge;

    public PinChallenge(PacketBuffer buffer) throws IOException {
        super(239, buffer.getPayloadLength());
        this.challenge = new byte[32];
        buffer.readBytes(this.challenge, 0, this.challenge.length);
    }

    public byte[] serialize() {
        PacketBuffer buffer = super.createBuffer();
        buffer.writeBytes(this.challenge);
        finish(buffer);
        return buffer.toByteArray();
    }

    public PinChallenge(byte[] challenge) {
        super(239, 32);
        this.challenge = challenge;
    }
}
